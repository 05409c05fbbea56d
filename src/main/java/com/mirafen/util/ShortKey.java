package com.mirafen.util;

/**
 * A shared constant told apart by a short code; instances are compared by identity, the code is
 * what gets stored.
 */
public class ShortKey
{
    /**
     * Kept only for storage; equality stays identity, since equals is not overridden.
     */
    private final short code;

    public ShortKey(short code)
    {
        this.code = code;
    }

    public final short getCode()
    {
        return code;
    }
}
