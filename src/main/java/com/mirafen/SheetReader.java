package com.mirafen;

import java.io.EOFException;
import java.io.IOException;

/**
 * Reads the records of a BIFF stream. nextRecord makes the next record current, with the CONTINUE
 * records after it joined to its data; the read methods take little-endian values from the current
 * record at offset and throw an EOFException past its end.
 */
public class SheetReader extends BiffHeader {
    /** the whole stream and the position of the next record header in it */
    private final byte[] stream;
    private int streamPos;
    /** data of the current record; offset is the read position, recordEnd the end of the data */
    public byte[] buffer = new byte[256];
    public int offset;
    public int recordEnd;
    public int recordType = -1;
    public int lastRecord = -1;
    /** where each joined CONTINUE record's data starts in buffer, so strings can re-read their option byte */
    private int[] continues = new int[4];
    private int continueCount;
    /** formula tokens are read through this, see createValueRecord */
    formula2.RangeIterator formulas;

    public SheetReader(byte[] stream) {
        this.stream = stream;
    }

    /**
     * Makes the next record current. At the end of the stream the record type is -1 and the data
     * empty.
     */
    public final void nextRecord() throws IOException {
        lastRecord = recordType;
        offset = 0;
        recordEnd = 0;
        continueCount = 0;
        if (streamPos + 4 > stream.length) {
            recordType = -1;
            return;
        }
        recordType = readNumber(stream, streamPos, 2);
        appendData();
        while (streamPos + 4 <= stream.length && readNumber(stream, streamPos, 2) == 0x3C) {
            if (continueCount == continues.length) {
                continues = java.util.Arrays.copyOf(continues, continueCount * 2);
            }
            continues[continueCount++] = recordEnd;
            appendData();
        }
    }

    private void appendData() throws IOException {
        int length = readNumber(stream, streamPos + 2, 2);
        if (streamPos + 4 + length > stream.length) {
            throw new EOFException("Corrupt file");
        }
        if (recordEnd + length > buffer.length) {
            buffer = java.util.Arrays.copyOf(buffer, Math.max(buffer.length * 2, recordEnd + length));
        }
        System.arraycopy(stream, streamPos + 4, buffer, recordEnd, length);
        recordEnd += length;
        streamPos += 4 + length;
    }

    public final int remaining() {
        return recordEnd - offset;
    }

    /** Throws unless count more bytes of the current record can be read. */
    public final void ensure(int count) throws EOFException {
        if (offset + count > recordEnd) {
            throw new EOFException("Corrupt file");
        }
    }

    /** The little-endian value of count bytes (1 to 4) at index. */
    public static int readNumber(byte[] bytes, int index, int count) {
        int value = 0;
        for (int i = count - 1; i >= 0; i--) {
            value = value << 8 | bytes[index + i] & 0xff;
        }
        return value;
    }

    public final void skip(int count) throws IOException {
        ensure(count);
        offset += count;
    }

    /** Skips the rest of the current record. */
    public final void skip() {
        offset = recordEnd;
    }

    public final int readUnsignedByte() throws IOException {
        ensure(1);
        return buffer[offset++] & 0xff;
    }

    public final int readUnsignedShort() throws IOException {
        ensure(2);
        int value = readNumber(buffer, offset, 2);
        offset += 2;
        return value;
    }

    public final short readShort() throws IOException {
        return (short) readUnsignedShort();
    }

    public final boolean readBoolean() throws IOException {
        return readUnsignedShort() != 0;
    }

    public final int readInt() throws IOException {
        ensure(4);
        int value = readNumber(buffer, offset, 4);
        offset += 4;
        return value;
    }

    public final double readDouble() throws IOException {
        ensure(8);
        long low = readNumber(buffer, offset, 4) & 0xffffffffL;
        long high = readNumber(buffer, offset + 4, 4) & 0xffffffffL;
        offset += 8;
        return Double.longBitsToDouble(high << 32 | low);
    }

    public final void readFully(byte[] bytes, int count) throws IOException {
        ensure(count);
        System.arraycopy(buffer, offset, bytes, 0, count);
        offset += count;
    }

    /** A string with a 16-bit character count. */
    public final String readString() throws IOException {
        return readString(readUnsignedShort());
    }

    /** A string with an 8-bit character count. */
    public final String readShortString() throws IOException {
        return readString(readUnsignedByte());
    }

    /** The 16-bit character count of a string whose characters follow. */
    public final int readCharCount() throws IOException {
        return readUnsignedShort();
    }

    /**
     * count characters. In biff8 an option byte comes first: bit 0 set for 16-bit characters, bit 3
     * for rich text runs (a 16-bit run count before the characters, 4 bytes a run after them), bit
     * 2 for extended data (a 32-bit size before the characters, the data after them). A string
     * that goes on in a CONTINUE record has a new option byte there. Without biff8 each character
     * is one byte.
     */
    public final String readString(int count) throws IOException {
        if (!biff8) {
            return readChars(count, false);
        }
        int options = readUnsignedByte();
        int runs = (options & 8) != 0 ? readUnsignedShort() : 0;
        int extended = (options & 4) != 0 ? readInt() : 0;
        String text = readChars(count, (options & 1) != 0);
        skip(4 * runs + extended);
        return text;
    }

    private String readChars(int count, boolean wide) throws IOException {
        char[] chars = new char[count];
        for (int i = 0; i < count; i++) {
            if (i > 0 && biff8 && isContinueStart(offset)) {
                wide = (readUnsignedByte() & 1) != 0;
            }
            chars[i] = wide ? (char) readUnsignedShort() : (char) readUnsignedByte();
        }
        return new String(chars);
    }

    private boolean isContinueStart(int position) {
        for (int i = 0; i < continueCount; i++) {
            if (continues[i] == position) {
                return true;
            }
        }
        return false;
    }

    /** count bytes of 16-bit characters. */
    public final String readUtf16String(int count) throws IOException {
        ensure(count);
        char[] chars = new char[count / 2];
        for (int i = 0; i < chars.length; i++) {
            chars[i] = (char) readUnsignedShort();
        }
        offset += count & 1;
        return new String(chars);
    }

    /** count 8-bit characters. */
    public final String readCharString(int count) throws IOException {
        ensure(count);
        return readChars(count, false);
    }

    /** The rest of the record as 16-bit characters. */
    public final String readPrefixedString() throws IOException {
        return readUtf16String(remaining());
    }

    /**
     * Reads a formula whose tokens stand in buffer at start: length bytes of tokens in size bytes
     * of formula data, at the given cell of metrics' sheet.
     */
    public final formula2.Formula2 createValueRecord(AxisMetrics metrics, int row, int col, int start, int length, int size, int flags) {
        return formulas.parse(buffer, start, length, size, metrics, row, col, flags);
    }
}
