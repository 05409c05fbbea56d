package com.mirafen;

import com.mirafen.util.CharBuffer;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes BIFF records into memory: beginRecord opens a record, the write methods add little-endian
 * values to it, endRecord puts in its length, and data past the 8224 bytes a record may hold goes
 * on in CONTINUE records. writeTo hands the stream on.
 */
public class BiffStreamWriter extends BiffHeader {
    private static final int MAX_DATA = 8224;
    private byte[] data = new byte[4096];
    private int size;
    private int recordStart = -1;
    /** formula tokens are compiled through this, see formatText */
    private final formula2.RangeIterator formulas;
    /** bytes of array data that follow the tokens of the formula formatText compiled last */
    public int extraLength;
    private int formulaLength;
    public CharBuffer nameBuffer = new CharBuffer();

    public BiffStreamWriter(formula2.RangeIterator formulas) {
        this.formulas = formulas;
    }

    public final void beginRecord(int type) {
        if (recordStart >= 0) {
            endRecord();
        }
        recordStart = size;
        writeShort((short) type);
        writeShort((short) 0);
    }

    public final void endRecord() {
        if (recordStart < 0) {
            return;
        }
        int length = size - recordStart - 4;
        if (length > MAX_DATA) {
            splitRecord(length);
        } else {
            putShort(recordStart + 2, length);
        }
        recordStart = -1;
    }

    private void splitRecord(int length) {
        int pieces = (length - 1) / MAX_DATA;
        byte[] tail = new byte[length - MAX_DATA];
        System.arraycopy(data, recordStart + 4 + MAX_DATA, tail, 0, tail.length);
        size = recordStart + 4 + MAX_DATA;
        putShort(recordStart + 2, MAX_DATA);
        for (int i = 0; i < pieces; i++) {
            int count = Math.min(MAX_DATA, tail.length - i * MAX_DATA);
            ensureCapacity(4 + count);
            putShort(size, 0x3C);
            putShort(size + 2, count);
            System.arraycopy(tail, i * MAX_DATA, data, size + 4, count);
            size += 4 + count;
        }
    }

    private void ensureCapacity(int count) {
        if (size + count > data.length) {
            data = java.util.Arrays.copyOf(data, Math.max(data.length * 2, size + count));
        }
    }

    private void putShort(int index, int value) {
        data[index] = (byte) value;
        data[index + 1] = (byte) (value >> 8);
    }

    public final void writeByte(byte value) {
        ensureCapacity(1);
        data[size++] = value;
    }

    public final void writeShort(short value) {
        ensureCapacity(2);
        putShort(size, value);
        size += 2;
    }

    public final void writeInt(int value) {
        writeShort((short) value);
        writeShort((short) (value >> 16));
    }

    public final void writeDouble(double value) {
        long bits = Double.doubleToLongBits(value);
        writeInt((int) bits);
        writeInt((int) (bits >> 32));
    }

    public final void writeBytesCount(byte[] bytes, int count) {
        ensureCapacity(count);
        System.arraycopy(bytes, 0, data, size, count);
        size += count;
    }

    public final void writeRow(int row) {
        writeShort((short) row);
    }

    public final void writeCol(int col) {
        writeShort((short) col);
    }

    /** The smaller of a colour index and the automatic colour that stands for any index above it. */
    public final int clampToMin(int value, int limit) {
        return Math.min(value, limit);
    }

    /** A string with a 16-bit character count, read back by SheetReader.readString(). */
    public final void writeString(String text) {
        writeShort((short) text.length());
        writeStringFixed(text, text.length());
    }

    /** A string with an 8-bit character count, read back by SheetReader.readShortString(). */
    public final void writeShortString(CharBuffer text) {
        writeByte((byte) text.length);
        writeStringFixed(new String(text.buffer, 0, text.length), text.length);
    }

    /**
     * The first count characters of text without a count: in biff8 an option byte, then 16-bit
     * characters if any is past 0xFF and 8-bit ones otherwise; without biff8 8-bit characters.
     */
    public final void writeStringFixed(String text, int count) {
        count = Math.min(count, text.length());
        boolean wide = false;
        for (int i = 0; biff8 && i < count; i++) {
            wide |= text.charAt(i) > 0xFF;
        }
        if (biff8) {
            writeByte((byte) (wide ? 1 : 0));
        }
        for (int i = 0; i < count; i++) {
            if (wide) {
                writeShort((short) text.charAt(i));
            } else {
                writeByte((byte) text.charAt(i));
            }
        }
    }

    /** count characters as 8-bit ones. */
    public final void writeChars(char[] chars, int count) {
        writeCharsRange(chars, 0, count);
    }

    public final void writeCharsRange(char[] chars, int start, int count) {
        for (int i = start; i < start + count; i++) {
            writeByte((byte) chars[i]);
        }
    }

    /** text as 16-bit characters, without a count. */
    public final void writeUnicodeChars(String text) {
        for (int i = 0; i < text.length(); i++) {
            writeShort((short) text.charAt(i));
        }
    }

    /**
     * Compiles formula at the given cell and returns the length of its tokens; extraLength is set
     * to the array data after them. commitFormula writes the tokens, flushExtra the tokens and the
     * array data. A missing formula has no tokens.
     */
    public final int formatText(formula2.Formula2 formula, int row, int col, int flags) {
        if (formula == null) {
            extraLength = 0;
            formulaLength = 0;
            return 0;
        }
        formulas.compile(formula, row, col, flags, 0);
        formulaLength = formulas.getEndOffset();
        extraLength = formulas.getTotalLength() - formulaLength;
        return formulaLength;
    }

    public final void commitFormula() {
        if (formulaLength > 0) {
            writeBytesCount(formulas.getBytes(), formulaLength);
        }
    }

    public final void flushExtra() {
        if (formulaLength > 0) {
            writeBytesCount(formulas.getBytes(), formulaLength + extraLength);
        }
    }

    /** Writes the records so far to out. */
    public final void writeTo(OutputStream out) throws IOException {
        endRecord();
        out.write(data, 0, size);
    }
}
