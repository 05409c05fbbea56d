/*
 * Keeps a byte array and a cursor, position, through which formula tokens are written and read in
 * little-endian order. The ...At methods, readRef and tokenSize look at bytes relative to position
 * without moving it, while the plain read and write methods advance it. Writers do not grow the
 * array, so callers reserve room with ensureCapacity first, as writeTable and writeString do.
 * writeRef encodes cell and area references and readRef decodes them, in layouts chosen by
 * biffVersion, with relative parts offset by rowBase and colBase. addCell reserves two bytes and
 * removeCell later fills them with a distance computed from the current position.
 */
package formula2;

import com.mirafen.util.CellContext;
import com.mirafen.util.CharBuffer;
import com.mirafen.util.CellMatrix;
import math.MathUtil;

/**
 * Reads and writes formula tokens in a growable little-endian byte buffer,
 * tracking the current position and encoding cell references.
 */
public class RecordWriter extends ParserBase {
    com.mirafen.Workbook sheet;
    /**
     * Cursor into buffer: the next byte to write or read, and the base for every ...At offset.
     */
    int position;
    /**
     * These four bounds and the ...Rel flags below hold the reference last decoded by readRef, or
     * the one writeRef will encode.
     */
    int firstRow;
    int firstCol;
    int lastRow;
    int lastCol;
    byte[] buffer;
    RecordWriter subWriter;
    /**
     * cells, cellOffsets and cellLengths are parallel arrays with cellCount live entries, one for
     * each two-byte slot reserved by addCell.
     */
    ChainNode[] cells;
    int[] cellOffsets;
    int[] cellLengths;
    int cellCount;
    /**
     * Set by writeRef when a reference falls outside rowMask or colMask.
     */
    boolean overflow;
    /**
     * Selects the reference layout: 3 uses 32-bit rows and 16-bit columns, 2 uses 16-bit rows and
     * columns with the flags in the column words, and any other value uses 16-bit rows that carry
     * the flags and 8-bit columns.
     */
    short biffVersion;
    /**
     * Only the bit with value 2 is tested, by readRef and writeRef.
     */
    int options;
    /**
     * Serves both as the bit mask for row and column fields and as the largest valid row and
     * column in writeRef's range check.
     */
    int rowMask;
    int colMask;
    int rowSign;
    int colSign;
    /**
     * Added to relative parts when writing and subtracted when reading, so relative references are
     * stored offset from this row and column.
     */
    int rowBase;
    int colBase;
    boolean firstRowRel;
    boolean firstColRel;
    boolean lastRowRel;
    boolean lastColRel;
    /**
     * When true, strings carry a flag byte and an optional high length byte, tables store their
     * dimensions minus one, and RangeRefBase writes only a two-byte index.
     */
    boolean compressedStrings = true;
    boolean active = true;
    /** Set when a function written needs the wide form of the record (function 70 with more than one argument). */
    boolean hasWideFlag;

    RecordWriter(byte[] buf) {
        buffer = buf;
    }

    RecordWriter() {
    }

    /**
     * Reserves two bytes at position for a value that removeCell patches later, recording the
     * node, that offset and the length; the arrays grow by ten entries at a time.
     */
    final void addCell(ChainNode expression, int length) {
        int prevCount = cellCount;
        if (cells == null || prevCount == cells.length) {
            ChainNode[] newCells = new ChainNode[prevCount + 10];
            int[] newOffsets = new int[prevCount + 10];
            int[] newLengths = new int[prevCount + 10];
            if (prevCount > 0) {
                System.arraycopy(cells, 0, newCells, 0, prevCount);
                System.arraycopy(cellOffsets, 0, newOffsets, 0, prevCount);
                System.arraycopy(cellLengths, 0, newLengths, 0, prevCount);
            }
            cells = newCells;
            cellOffsets = newOffsets;
            cellLengths = newLengths;
        }
        cells[prevCount] = expression;
        cellOffsets[prevCount] = position;
        cellLengths[prevCount] = length;
        cellCount++;
        position += 2;
    }

    final void removeCell(ChainNode cell) {
        int i = cellCount;
        while (--i >= 0) {
            if (cells[i] != cell) {
                continue;
            }
            // Patches the reserved bytes at cellOffsets[i] (the offset is passed relative to
            // position) with position − offset + length − 2; e.g. a slot at 10 with length 4 and
            // position 30 gets 22. The loop goes on, so every entry for the same node is patched
            // and removed.
            writeShortAt(position - cellOffsets[i] + cellLengths[i] - 2, cellOffsets[i] - position);
            if (i < --cellCount) {
                System.arraycopy(cells, i + 1, cells, i, cellCount - i);
                System.arraycopy(cellOffsets, i + 1, cellOffsets, i, cellCount - i);
                System.arraycopy(cellLengths, i + 1, cellLengths, i, cellCount - i);
            }
        }
    }

    final void ensureCapacity(int additional) {
        int len = buffer.length;
        // Grows when the request would reach the end of the array, to the larger of the exact need
        // and double the length; e.g. length 100, position 90 and 20 more gives 200.
        if (position + additional >= len) {
            int newLen = position + additional;
            if (newLen < len * 2) {
                newLen = len * 2;
            }
            byte[] newBuf = new byte[newLen];
            System.arraycopy(buffer, 0, newBuf, 0, buffer.length);
            buffer = newBuf;
        }
    }

    final double readDouble() {
        double v = MathUtil.readDouble(buffer, position);
        position += 8;
        return v;
    }

    final int readIntAt(int offset) {
        int pos = position + offset;
        return buffer[pos] & 255 | (buffer[pos + 1] & 255) << 8
                | (buffer[pos + 2] & 255) << 16 | (buffer[pos + 3] & 255) << 24;
    }

    /**
     * Decodes a cell or area reference at the given offset into the
     * reference fields and returns the number of bytes it occupies.
     */
    final int readRef(int offset, boolean hasRange, boolean relative) {
        int row1;
        int row2;
        int col1;
        int col2;
        boolean isRelFirstRow;
        boolean isRelFirstCol;
        boolean isRelLastRow;
        boolean isRelLastCol;
        int size;

        // In layout 3 the first column is stored before the last, so col2 holds the first column
        // and col1 the last throughout; the relative flags are bit 31 of each row and bit 15 of
        // each column, and no base or mask adjustment is made.
        if (biffVersion == 3) {
            row1 = row2 = readIntAt(offset);
            if (hasRange) {
                row2 = readIntAt(offset + 4);
                col2 = col1 = readUnsignedShortAt(offset + 8);
                col1 = readUnsignedShortAt(offset + 10);
                size = 12;
            } else {
                col2 = col1 = readUnsignedShortAt(offset + 4);
                size = 6;
            }
            isRelFirstRow = (row1 & 0x80000000) != 0;
            isRelFirstCol = (col2 & 0x8000) != 0;
            isRelLastRow = (row2 & 0x80000000) != 0;
            isRelLastCol = (col1 & 0x8000) != 0;
        } else {
            int rawRow1;
            int rawRow2;
            int rawCol1;
            int rawCol2;
            if (biffVersion == 2) {
                rawRow1 = rawRow2 = readUnsignedShortAt(offset);
                if (hasRange) {
                    rawRow2 = readUnsignedShortAt(offset + 2);
                    rawCol2 = rawCol1 = readUnsignedShortAt(offset + 4);
                    rawCol1 = readUnsignedShortAt(offset + 6);
                    size = 8;
                } else {
                    rawCol2 = rawCol1 = readUnsignedShortAt(offset + 2);
                    size = 4;
                }
                // Layout 2 keeps both flags in the column word: 0x8000 marks a relative row and
                // 0x4000 a relative column.
                isRelFirstRow = (rawCol2 & 0x8000) != 0;
                isRelFirstCol = (rawCol2 & 0x4000) != 0;
                isRelLastRow = (rawCol1 & 0x8000) != 0;
                isRelLastCol = (rawCol1 & 0x4000) != 0;
            } else {
                rawRow1 = rawRow2 = readUnsignedShortAt(offset);
                if (hasRange) {
                    rawRow2 = readUnsignedShortAt(offset + 2);
                    // The remaining layout reads one byte per column, so its flags sit in the row
                    // words instead.
                    rawCol2 = rawCol1 = buffer[offset + 4 + position] & 255;
                    rawCol1 = buffer[offset + 5 + position] & 255;
                    size = 6;
                } else {
                    rawCol2 = rawCol1 = buffer[offset + 2 + position] & 255;
                    size = 3;
                }
                isRelFirstRow = (rawRow1 & 0x8000) != 0;
                isRelFirstCol = (rawRow1 & 0x4000) != 0;
                isRelLastRow = (rawRow2 & 0x8000) != 0;
                isRelLastCol = (rawRow2 & 0x4000) != 0;
            }
            // When relative is set, the base is added to relative parts before masking; every
            // relative part then has the base subtracted after masking, since writeRef adds it
            // when writing.
            if (relative) {
                if (isRelFirstRow) {
                    rawRow1 = rawRow1 + rowBase;
                }
                if (isRelFirstCol) {
                    rawCol2 = rawCol2 + colBase;
                }
                if (isRelLastRow) {
                    rawRow2 = rawRow2 + rowBase;
                }
                if (isRelLastCol) {
                    rawCol1 = rawCol1 + colBase;
                }
            }
            row1 = rawRow1 & rowMask;
            col2 = rawCol2 & colMask;
            row2 = rawRow2 & rowMask;
            col1 = rawCol1 & colMask;
            if ((options & 2) == 0) {
                if (isRelFirstRow && (row1 & rowSign) != 0) {
                    row1 = row1 | rowSign;
                }
                if (isRelLastRow && (row2 & rowSign) != 0) {
                    row2 = row2 | rowSign;
                }
                if (isRelFirstCol && (col2 & colSign) != 0) {
                    col2 = col2 | colSign;
                }
                if (isRelLastCol && (col1 & colSign) != 0) {
                    col1 = col1 | colSign;
                }
            }
            if (isRelFirstRow) {
                row1 = row1 - rowBase;
            }
            if (isRelLastRow) {
                row2 = row2 - rowBase;
            }
            if (isRelFirstCol) {
                col2 = col2 - colBase;
            }
            if (isRelLastCol) {
                col1 = col1 - colBase;
            }
        }

        // The final masks keep 30 bits of each row and 15 of each column, so a negative relative
        // offset becomes a large positive value.
        firstRow = row1 & 0x3fffffff;
        firstCol = col2 & 0x7fff;
        lastRow = row2 & 0x3fffffff;
        lastCol = col1 & 0x7fff;
        // An area from the first to the format's last row or column, with both ends absolute,
        // is a whole column or row, as writeRef writes it.
        if (hasRange && firstRow == 0 && lastRow == rowMask && !isRelFirstRow && !isRelLastRow) {
            lastRow = 0x3fffffff;
        }
        if (hasRange && firstCol == 0 && lastCol == colMask && !isRelFirstCol && !isRelLastCol) {
            lastCol = 0x7fff;
        }
        firstRowRel = isRelFirstRow;
        firstColRel = isRelFirstCol;
        lastRowRel = isRelLastRow;
        lastColRel = isRelLastCol;
        // The byte count is 12 or 6 in layout 3, 8 or 4 in layout 2, and 6 or 3 otherwise, for an
        // area or a single cell.
        return size;
    }

    /**
     * Reads a length byte, then a high length byte when hasHeader and compressedStrings are both
     * set, then in the compressed form a flag byte whose bit 0 selects 16-bit characters;
     * otherwise len single bytes follow, as writeString writes them.
     */
    final void readString(CharBuffer out, boolean hasHeader) {
        int len = buffer[position++] & 255;
        if (hasHeader && compressedStrings) {
            len |= (buffer[position++] & 255) << 8;
        }
        if (compressedStrings) {
            int flag = buffer[position++] & 255;
            if ((flag & 1) != 0) {
                for (int i = len; --i >= 0; ) {
                    out.appendChar((char) readUnsignedShort());
                }
                return;
            }
        }
        out.appendBytes(buffer, position, len);
        position += len;
    }

    /**
     * A table entry of -1 means the size comes from the bytes at position. For opcode 23 it is the
     * length byte, doubled when flag bit 0 is set, plus 2, so 5 wide characters give 12. Otherwise
     * it is 3, plus (n + 1) * 2 when the first byte has the 4 bit set, with n the next 16-bit
     * value; n = 3 gives 11.
     */
    final int tokenSize(short opcode) {
        int size = ParserBase.tokenSizes[opcode];
        if (size == -1) {
            if (opcode == 23) {
                size = buffer[position] & 255;
                if ((buffer[position + 1] & 255 & 1) != 0) {
                    size = size * 2;
                }
                size += 2;
            } else {
                size = 3;
                int rawA = buffer[position] & 255;
                int rawB = readUnsignedShortAt(1);
                if ((rawA & 4) != 0) {
                    size += (rawB + 1) * 2;
                }
            }
        }
        return size;
    }

    /**
     * Signed 16-bit read that advances position by 2; readShortAt does the same without moving it.
     */
    final short readShort() {
        short v = (short) (buffer[position] & 255 | (buffer[position + 1] & 255) << 8);
        position += 2;
        return v;
    }

    final int readShortAt(int offset) {
        int pos = position + offset;
        return (short) (buffer[pos] & 255 | (buffer[pos + 1] & 255) << 8);
    }

    final int readUnsignedShort() {
        int v = buffer[position] & 255 | (buffer[position + 1] & 255) << 8;
        position += 2;
        return v;
    }

    final int readUnsignedShortAt(int offset) {
        int pos = position + offset;
        return buffer[pos] & 255 | (buffer[pos + 1] & 255) << 8;
    }

    /**
     * Writes the column count as one byte and the row count as two, both minus one in the
     * compressed form, so 3 columns by 2 rows give 2 then 1. Each cell then follows row by row as
     * a tag byte plus 8 payload bytes, or a tag byte plus a string for text.
     */
    final void writeTable(CellMatrix array) {
        int rows = array.getRowCount();
        int cols = array.getColumnCount();
        ensureCapacity(3);
        if (compressedStrings) {
            writeByte(cols - 1);
            writeUnsignedShort(rows - 1);
        } else {
            writeByte(cols);
            writeUnsignedShort(rows);
        }
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < cols; col++) {
                CellContext cell = array.getCell(row, col);
                // Tags are 2 for text, 4 for boolean (0 or 1 then 7 zeros) and 16 for error
                // (encoded code then 7 zeros); every other type is written as tag 1 with its
                // number as a double.
                switch (cell.type) {
                    case 2:
                        ensureCapacity(3 + cell.text.length * 2);
                        writeByte(2);
                        writeString(cell.text.toCharArray(), true);
                        break;
                    case 3:
                        ensureCapacity(9);
                        writeByte(4);
                        writeByte(cell.getBoolean() ? 1 : 0);
                        writeZeros(7);
                        break;
                    case 4:
                        ensureCapacity(9);
                        writeByte(16);
                        writeByte(CellContext.encodeShort((short) (int) cell.number));
                        writeZeros(7);
                        break;
                    default:
                        ensureCapacity(9);
                        writeByte(1);
                        writeDouble(cell.number);
                }
            }
        }
    }

    public final void writeByte(int value) {
        buffer[position++] = (byte) value;
    }

    /**
     * offset counts from position, which does not move; writeRef uses this to store the opcode at
     * the caller's offset on overflow.
     */
    private final void writeByteAt(int value, int offset) {
        buffer[position + offset] = (byte) value;
    }

    final void writeBytes(byte[] data, int length) {
        System.arraycopy(data, 0, buffer, position, length);
        position += length;
    }

    private final void writeLatin1(char[] text, int start, int length) {
        for (int i = 0; i < length; i++) {
            buffer[position++] = (byte) text[start++];
        }
    }

    private final void writeWideChars(char[] text, int start, int length) {
        for (int i = 0; i < length; i++) {
            writeUnsignedShort(text[start++]);
        }
    }

    public final void writeDouble(double value) {
        MathUtil.writeDouble(value, buffer, position);
        position += 8;
    }

    final void writeInt(int value) {
        buffer[position] = (byte) value;
        buffer[position + 1] = (byte) (value >> 8);
        buffer[position + 2] = (byte) (value >> 16);
        buffer[position + 3] = (byte) (value >> 24);
        position += 4;
    }

    public final void writeByteValue(int value) {
        buffer[position++] = (byte) value;
    }

    /**
     * Loads an area's bounds and flags into the fields and writes it with writeRef; offset and
     * opcode are used only if it overflows.
     */
    final void setRange(int minRow, int minCol, int maxRow, int maxCol, boolean relFirst, boolean relCol, boolean relMax, boolean relMaxCol, int offset, short opcode) {
        firstRow = minRow;
        firstCol = minCol;
        lastRow = maxRow;
        lastCol = maxCol;
        firstRowRel = relFirst;
        firstColRel = relCol;
        lastRowRel = relMax;
        lastColRel = relMaxCol;
        writeRef(true, offset, opcode);
    }

    /**
     * Single-cell form: lastRow, lastCol and their flags keep earlier values, which writeRef reads
     * but does not write.
     */
    final void setRelRange(int row, int col, boolean relRow, boolean relCol, int offset, short opcode) {
        firstRow = row;
        firstCol = col;
        firstRowRel = relRow;
        firstColRel = relCol;
        writeRef(false, offset, opcode);
    }

    private final void writeRef(boolean hasRange, int offset, short opcode) {
        int row1 = firstRow;
        int row2 = lastRow;
        int col1 = firstCol;
        int col2 = lastCol;

        // Layout 3 writes rows as 32 bits with bit 31 as the relative flag and columns as 16 bits
        // with bit 15, unmasked and without the base.
        if (biffVersion == 3) {
            if (firstRowRel) {
                row1 |= 0x80000000;
            }
            if (firstColRel) {
                col1 |= 0x8000;
            }
            writeInt(row1);
            if (hasRange) {
                if (lastRowRel) {
                    row2 |= 0x80000000;
                }
                writeInt(row2);
                writeUnsignedShort(col1);
                if (lastColRel) {
                    col2 |= 0x8000;
                }
                writeUnsignedShort(col2);
            } else {
                writeUnsignedShort(col1);
            }
            return;
        }

        // A whole column or row (an absolute far end on the last row or column) ends on the
        // format's last row or column, which readRef reads back as the whole column or row.
        if (hasRange && row2 == 0x3fffffff && !lastRowRel) {
            row2 = rowMask;
        }
        if (hasRange && col2 == 0x7fff && !lastColRel) {
            col2 = colMask;
        }

        // Relative parts are shifted by the base before the range check, so the check applies to
        // the values that will be stored.
        if (firstRowRel) {
            row1 += rowBase;
        }
        if (lastRowRel) {
            row2 += rowBase;
        }
        if (firstColRel) {
            col1 += colBase;
        }
        if (lastColRel) {
            col2 += colBase;
        }

        int row1Masked = row1 & 0x3fffffff;
        int row2Masked = row2 & 0x3fffffff;
        int col1Masked = col1 & 0x7fff;
        int col2Masked = col2 & 0x7fff;
        // Anything past rowMask or colMask writes opcode at offset from position and sets
        // overflow; the reference is still written, cut by the masks.
        if (row1Masked < 0 || row1Masked > rowMask || col1Masked < 0 || col1Masked > colMask
                || (hasRange && (row2Masked < 0 || row2Masked > rowMask || col2Masked < 0 || col2Masked > colMask))) {
            writeByteAt(opcode, offset);
            overflow = true;
        }

        if ((options & 2) == 0) {
            if (firstRowRel) {
                row1Masked += rowBase;
            }
            if (firstColRel) {
                col1Masked += colBase;
            }
            if (lastRowRel) {
                row2Masked += rowBase;
            }
            if (lastColRel) {
                col2Masked += colBase;
            }
        }

        row1 = row1Masked & rowMask;
        col1 = col1Masked & colMask;
        row2 = row2Masked & rowMask;
        col2 = col2Masked & colMask;

        // Layout 2 puts 0x8000 (relative row) and 0x4000 (relative column) in the column words and
        // writes 4 bytes for a cell or 8 for an area; the other layout puts them in the row words
        // with one byte per column, 3 or 6 bytes, matching readRef.
        if (biffVersion == 2) {
            if (firstRowRel) {
                col1 |= 32768;
            }
            if (lastRowRel) {
                col2 |= 32768;
            }
            if (firstColRel) {
                col1 |= 16384;
            }
            if (lastColRel) {
                col2 |= 16384;
            }
            writeUnsignedShort(row1);
            if (hasRange) {
                writeUnsignedShort(row2);
                writeUnsignedShort(col1);
                writeUnsignedShort(col2);
            } else {
                writeUnsignedShort(col1);
            }
        } else {
            if (firstRowRel) {
                row1 |= 32768;
            }
            if (lastRowRel) {
                row2 |= 32768;
            }
            if (firstColRel) {
                row1 |= 16384;
            }
            if (lastColRel) {
                row2 |= 16384;
            }
            writeUnsignedShort(row1);
            if (hasRange) {
                writeUnsignedShort(row2);
                writeByte(col1);
                writeByte(col2);
            } else {
                writeByte(col1);
            }
        }
    }

    final void writeShortLe(int value) {
        buffer[position] = (byte) value;
        buffer[position + 1] = (byte) (value >> 8);
        position += 2;
    }

    /**
     * Writes the low byte of the length, the high byte only when compressed with hasHeader, and in
     * the compressed form a flag that is 1 if any character exceeds 0xFF; wide text then takes 2
     * bytes per character. "Ab" with a header gives 02 00 00 41 62, and uncompressed gives 02 41
     * 62.
     */
    public final void writeString(char[] text, boolean hasHeader) {
        int len = text.length;
        ensureCapacity(len * 2 + 3);
        writeByte(len);
        boolean isWide = false;
        if (compressedStrings) {
            if (hasHeader) {
                writeByte(len >> 8);
            }
            for (int i = 0; i < len; i++) {
                if (text[i] > '\u00FF') {
                    isWide = true;
                    break;
                }
            }
            writeByte(isWide ? 1 : 0);
        }
        if (isWide) {
            writeWideChars(text, 0, len);
        } else {
            writeLatin1(text, 0, len);
        }
    }

    public final void writeOpcode(int value) {
        buffer[position++] = (byte) value;
    }

    public final void writeOp(int opcode) {
        buffer[position++] = (byte) opcode;
    }

    public final void writeUnsignedShort(int value) {
        buffer[position] = (byte) value;
        buffer[position + 1] = (byte) (value >> 8);
        position += 2;
    }

    /**
     * Little-endian 16-bit write at position + offset that leaves position unchanged; removeCell
     * uses it to fill a reserved slot.
     */
    private final void writeShortAt(int value, int offset) {
        buffer[position + offset] = (byte) value;
        buffer[position + offset + 1] = (byte) (value >> 8);
    }

    final void writeZeros(int count) {
        while (--count >= 0) {
            buffer[position++] = 0;
        }
    }
}
