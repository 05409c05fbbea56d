package com.mirafen;

/**
 * What the reader and the writer of a BIFF stream share: biff8 when strings carry an option byte
 * and may be stored as 16-bit characters, and the version of the file (11 for Excel 97, 13 for the
 * current one).
 */
public class BiffHeader {
    /**
     * Both fields start at the newer format: biff8 on and version 13, which writers keep unless
     * set otherwise.
     */
    public boolean biff8 = true;
    public int version = 13;
}
