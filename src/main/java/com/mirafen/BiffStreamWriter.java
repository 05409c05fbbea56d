package com.mirafen;

import com.mirafen.util.CellContext;
import com.mirafen.util.CellRecord;
import com.mirafen.util.CharBuffer;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Writes BIFF records into memory: beginRecord opens a record, the write methods add little-endian
 * values to it, endRecord puts in its length, and data past the 8224 bytes a record may hold goes
 * on in CONTINUE records. writeTo hands the stream on. As the drawing encoder's output it writes
 * what a sheet's drawing keeps in the file around its records: the shapes' cell anchors, and the
 * places where their OBJ and TXO records go.
 */
public class BiffStreamWriter extends BiffHeader implements app.render.ShapeDataWriter {
    /**
     * Most data bytes one record may hold. endRecord moves the rest into CONTINUE records, and
     * writeStrings uses room() to break strings before this limit.
     */
    private static final int MAX_DATA = 8224;
    private byte[] data = new byte[4096];
    private int size;
    /**
     * -1 while no record is open. beginRecord closes any open record, so callers need not call
     * endRecord between records.
     */
    private int recordStart = -1;
    /** formula tokens are compiled through this, see formatText */
    private final formula2.RangeIterator formulas;
    /** bytes of array data that follow the tokens of the formula formatText compiled last */
    public int extraLength;
    /**
     * Token length from the last formatText. At zero, commitFormula and flushExtra write nothing.
     */
    private int formulaLength;
    public CharBuffer nameBuffer = new CharBuffer();
    /** The drawings' encoder (app.render), made on first use. */
    private app.render.RecordEncoder drawings;
    /**
     * The sheet's drawing being encoded: after each shape's client data an OBJ record, after its
     * client text box a TXO record ({position in the drawing's data, shape, whether a TXO}).
     */
    private final ArrayList drawingRecords = new ArrayList();

    public BiffStreamWriter(formula2.RangeIterator formulas) {
        this.formulas = formulas;
    }

    public final void beginRecord(int type) {
        if (recordStart >= 0) {
            endRecord();
        }
        recordStart = size;
        writeShort((short) type);
        // Placeholder length that endRecord patches once the record's data is complete.
        writeShort((short) 0);
    }

    public final void endRecord() {
        if (recordStart < 0) {
            return;
        }
        // The 4-byte type and length header is not counted. For example, 10 bytes written since
        // beginRecord give a length of 6.
        int length = size - recordStart - 4;
        if (length > MAX_DATA) {
            splitRecord(length);
        } else {
            putShort(recordStart + 2, length);
        }
        recordStart = -1;
    }

    private void splitRecord(int length) {
        // Number of CONTINUE records needed. For example, length 20000 gives (19999 / 8224) = 2
        // pieces of 8224 and 3552 bytes, and length 8225 gives 1 piece of 1 byte.
        int pieces = (length - 1) / MAX_DATA;
        // The overflow is copied out first because each CONTINUE header inserts 4 bytes, which
        // would overwrite data not yet moved.
        byte[] tail = new byte[length - MAX_DATA];
        System.arraycopy(data, recordStart + 4 + MAX_DATA, tail, 0, tail.length);
        // The buffer is cut back to the end of the first record's 8224 bytes, and the pieces are
        // appended from there.
        size = recordStart + 4 + MAX_DATA;
        putShort(recordStart + 2, MAX_DATA);
        for (int i = 0; i < pieces; i++) {
            int count = Math.min(MAX_DATA, tail.length - i * MAX_DATA);
            ensureCapacity(4 + count);
            // CONTINUE headers are put in directly rather than through beginRecord, so recordStart
            // stays on the first record until endRecord clears it.
            putShort(size, 0x3C);
            putShort(size + 2, count);
            System.arraycopy(tail, i * MAX_DATA, data, size + 4, count);
            size += 4 + count;
        }
    }

    private void ensureCapacity(int count) {
        if (size + count > data.length) {
            // Growth is at least double, so a long run of small writes copies the array only a
            // logarithmic number of times.
            data = java.util.Arrays.copyOf(data, Math.max(data.length * 2, size + count));
        }
    }

    /**
     * Writes the low 16 bits, low byte first. It does not advance size or grow the buffer, so
     * index + 1 must already lie inside data.
     */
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
        // Low half first, which keeps the whole int little-endian.
        writeShort((short) value);
        writeShort((short) (value >> 16));
    }

    public final void writeDouble(double value) {
        // The IEEE 754 bits are written as two ints, low word first, giving the 8-byte
        // little-endian double.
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
        // The count keeps only the low 16 bits of the length, while every character is still
        // written.
        writeShort((short) text.length());
        writeStringFixed(text, text.length());
    }

    /** A string with an 8-bit character count, read back by SheetReader.readShortString(). */
    public final void writeShortString(CharBuffer text) {
        // The count keeps only the low 8 bits of text.length.
        writeByte((byte) text.length);
        writeStringFixed(new String(text.buffer, 0, text.length), text.length);
    }

    /**
     * The first count characters of text without a count: in biff8 an option byte, then 16-bit
     * characters if any is past 0xFF and 8-bit ones otherwise; without biff8 8-bit characters.
     */
    public final void writeStringFixed(String text, int count) {
        // A count past the text's end writes only the text's characters.
        count = Math.min(count, text.length());
        boolean wide = false;
        // The scan only runs in biff8. Otherwise wide stays false and each character is written as
        // its low byte. A single character past 0xFF makes the whole string 16-bit. For example,
        // three characters with one above 0xFF give an option byte of 1 and then 6 bytes.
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
            // The cast keeps only each character's low byte.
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
        // Zeroing both lengths makes commitFormula and flushExtra write nothing for a missing
        // formula.
        if (formula == null) {
            extraLength = 0;
            formulaLength = 0;
            return 0;
        }
        formulas.compile(formula, row, col, flags, 0);
        formulaLength = formulas.getEndOffset();
        // The array data is whatever the compiled buffer holds past the end of the tokens.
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
        // The open record is closed first so that its length field is filled in before the bytes
        // go out.
        endRecord();
        out.write(data, 0, size);
    }

    private void putInt(int index, int value) {
        putShort(index, value);
        putShort(index + 2, value >> 16);
    }

    /**
     * Writes book as a BIFF8 workbook stream, the mirror of SheetReader.read: the globals (window
     * with the active sheet, fonts, number formats, cell records, palette, sheets, external
     * references, names, shared strings), then each worksheet.
     */
    public final void write(Workbook book, int activeSheet) throws CellException {
        // Shared strings are collected in order of first appearance, and duplicates are stored
        // once. Only non-formula text cells are included. A formula's text result goes into a
        // STRING record instead. writeCell looks up LABELSST indexes in stringIndexes.
        ArrayList strings = new ArrayList();
        HashMap stringIndexes = new HashMap();
        int count = book.getSheetCount();
        for (int s = 0; s < count; s++) {
            AxisMetrics sheet = book.getSheet(s);
            for (int r = 0; r < sheet.size; r++) {
                for (int c = 0; sheet.rows[r] != null && c < sheet.rows[r].size; c++) {
                    CellRef2 cell = sheet.rows[r].cells[c];
                    if (cell != null && cell.getContext() == null && cell.type == 2 && !stringIndexes.containsKey(cell.getText())) {
                        stringIndexes.put(cell.getText(), Integer.valueOf(strings.size()));
                        strings.add(cell.getText());
                    }
                }
            }
        }
        // 5 opens the workbook globals, and writeSheet uses 0x10 for each worksheet.
        writeBof(5);
        beginRecord(0x42); // CODEPAGE: UTF-16
        writeShort((short) 1200);
        beginRecord(0x3D); // WINDOW1
        writeShort((short) 0);
        writeShort((short) 0);
        writeShort((short) 0x3000);
        writeShort((short) 0x2000);
        writeShort((short) 0x38);
        writeShort((short) activeSheet);
        writeShort((short) 0);
        writeShort((short) 1);
        writeShort((short) 600);
        beginRecord(0x22); // DATEMODE
        writeShort((short) 0);
        for (int i = 0; i < book.fonts.getSize(); i++) {
            writeFont((app.format.Style) book.fonts.get2(i));
        }
        // Format 0 is never written. An XF with valueFormat 0 refers to format 0, and format i
        // becomes number 164 + i, matching writeCellFormat. For example, valueFormat 2 is format
        // 166.
        for (int i = 1; i < book.valueFormats.getSize(); i++) {
            CharBuffer pattern = new CharBuffer();
            ((CellRecord) book.valueFormats.get2(i)).emit(book.getLock(), 0, pattern);
            beginRecord(0x41E); // FORMAT
            writeShort((short) (164 + i));
            writeString(new String(pattern.buffer, 0, pattern.length));
        }
        for (int i = 0; i < book.cellFormats.getSize(); i++) {
            // The first 15 XF records are written as style XFs, and the rest as cell XFs.
            writeCellFormat(book.cellFormats.getFormat(i), i < 15);
        }
        beginRecord(0x92); // PALETTE
        writeShort((short) 56);
        // Only palette entries 8 to 63 are written, which matches the count of 56 above.
        for (int i = 8; i < 64; i++) {
            int rgb = book.getPalette().getColor(i);
            // 0xRRGGBB is reordered so that the little-endian int comes out as bytes R, G, B, 0.
            // For example, 0x112233 is written as 11 22 33 00. The top byte of rgb is dropped.
            writeInt((rgb >> 16 & 0xff) | (rgb & 0xff00) | (rgb & 0xff) << 16);
        }
        int[] positions = new int[count];
        for (int s = 0; s < count; s++) {
            beginRecord(0x85); // BOUNDSHEET, its stream position filled in below
            // The offset of the 4-byte stream position is remembered so it can be patched with the
            // sheet's BOF offset once that is known, after the globals.
            positions[s] = size;
            writeInt(0);
            writeShort((short) 0);
            writeByte((byte) book.getSheet(s).getName().length());
            writeStringFixed(book.getSheet(s).getName(), book.getSheet(s).getName().length());
        }
        endRecord();
        formulas.writeNames(this);
        for (int i = 0; i < book.getNameCount(); i++) {
            NameEntry name = book.nameAt(i);
            beginRecord(0x18); // NAME
            writeShort((short) 0);
            writeByte((byte) 0);
            writeByte((byte) name.getName().length());
            // The formula length field sits before the name text but is only known after
            // formatText. It is patched through start once the name is written.
            int start = size;
            writeShort((short) 0);
            writeShort((short) 0);
            writeShort((short) 0);
            writeInt(0);
            writeStringFixed(name.getName(), name.getName().length());
            putShort(start, formatText(name.formula, 0, 0, 0));
            flushExtra();
        }
        java.nio.ByteBuffer group = getDrawings().encodeTable(book.getDrawingGroup());
        // The drawing group record is written only when the encoder produces bytes.
        if (group.hasRemaining()) {
            beginRecord(0xEB); // MSODRAWINGGROUP
            writeBuffer(group, group.remaining());
        }
        writeStrings(strings);
        beginRecord(0x0A); // EOF
        endRecord();
        for (int s = 0; s < count; s++) {
            // Buffer indexes stand for stream offsets, since writeTo writes data from its start.
            // This holds only if the buffer was empty when write began.
            putInt(positions[s], size);
            writeSheet(book.getSheet(s), s == activeSheet, stringIndexes);
        }
    }

    private void writeBof(int type) {
        beginRecord(0x809);
        writeShort((short) 0x600);
        writeShort((short) type);
        writeShort((short) 0x0DBB);
        writeShort((short) 0x07CC);
        writeInt(0x41);
        writeInt(6);
        endRecord();
    }

    private void writeFont(app.format.Style font) {
        beginRecord(0x31);
        writeShort((short) font.size);
        writeShort((short) ((font.italic ? 2 : 0) | (font.strikethrough ? 8 : 0) | (font.outline ? 0x10 : 0) | (font.shadow ? 0x20 : 0)));
        writeShort((short) font.colorIndex);
        writeShort((short) (font.bold ? 700 : 400));
        writeShort((short) 0);
        writeByte((byte) (font.underline ? 1 : 0));
        writeByte((byte) 0);
        writeByte((byte) font.charset);
        writeByte((byte) 0);
        String name = font.fontName == null ? "Arial" : font.fontName;
        writeByte((byte) name.length());
        writeStringFixed(name, name.length());
    }

    /** An XF record: fonts past the fourth are numbered one up, since font index 4 is never written. */
    private void writeCellFormat(CellFormatRecord record, boolean style) {
        beginRecord(0xE0);
        // Font indexes 0 to 3 stay as they are, and 4 becomes 5.
        writeShort((short) (record.fontIndex >= 4 ? record.fontIndex + 1 : record.fontIndex));
        writeShort((short) (record.valueFormat == 0 ? 0 : 164 + record.valueFormat));
        writeShort((short) ((record.locked ? 1 : 0) | (record.hidden ? 2 : 0) | (style ? 0xFFF4 : 0)));
        writeByte((byte) (record.getAlignment() & 7 | (record.wordWrap ? 8 : 0) | (record.verticalAlignment & 7) << 4));
        writeByte((byte) record.rotation);
        writeByte((byte) (record.getIndent() & 0x0F));
        writeByte((byte) (style ? 0 : 0xFC));
        app.format.BorderSpec borders = record.borders;
        // Each field is masked to its width, so an out-of-range value is cut short rather than
        // spilling into the next field.
        writeInt(borders.leftStyle & 0x0F | (borders.rightStyle & 0x0F) << 4 | (borders.topStyle & 0x0F) << 8 | (borders.bottomStyle & 0x0F) << 12
                | (borders.leftColor & 0x7F) << 16 | (borders.rightColor & 0x7F) << 23);
        writeInt(borders.topColor & 0x7F | (borders.bottomColor & 0x7F) << 7 | (record.patternType & 0x3F) << 26);
        writeShort((short) (record.patternColor & 0x7F | (record.patternBackground & 0x7F) << 7));
    }

    /**
     * The SST record. A string is never cut before its first character: one that would be starts
     * a CONTINUE record, and one cut later goes on there after a new option byte.
     */
    private void writeStrings(ArrayList strings) {
        beginRecord(0xFC);
        // The total and unique counts are equal because the list holds no duplicates.
        writeInt(strings.size());
        writeInt(strings.size());
        for (int i = 0; i < strings.size(); i++) {
            String text = (String) strings.get(i);
            boolean wide = false;
            for (int c = 0; c < text.length(); c++) {
                wide |= text.charAt(c) > 0xFF;
            }
            // 5 bytes fit the 2-byte count, the option byte and one 16-bit character. This keeps a
            // string's header together with its first character.
            if (room() < 5) {
                // beginRecord closes the current SST or CONTINUE record. Every record here stays
                // within MAX_DATA, so endRecord never splits one.
                beginRecord(0x3C);
            }
            writeShort((short) text.length());
            writeByte((byte) (wide ? 1 : 0));
            for (int c = 0; c < text.length(); c++) {
                if (room() < (wide ? 2 : 1)) {
                    beginRecord(0x3C);
                    // Each CONTINUE that carries on a string starts with the option byte repeated.
                    writeByte((byte) (wide ? 1 : 0));
                }
                if (wide) {
                    writeShort((short) text.charAt(c));
                } else {
                    writeByte((byte) text.charAt(c));
                }
            }
        }
        endRecord();
    }

    /**
     * Bytes still free in the open record, counted without its 4-byte header.
     */
    private int room() {
        return MAX_DATA - (size - recordStart - 4);
    }

    private void writeSheet(AxisMetrics sheet, boolean active, HashMap strings) throws CellException {
        writeBof(0x10);
        beginRecord(0x225); // DEFAULTROWHEIGHT
        writeShort((short) 0);
        writeShort((short) sheet.getDefaultRowHeight());
        beginRecord(0x55); // DEFCOLWIDTH
        // The stored default width is in 1/256 of a character, so it is divided down here.
        writeShort((short) (sheet.getDefaultColumnWidth() / 256));
        int lastCol = sheet.getLastCol();
        // At least columns 0 to 255 are checked. Each differing or hidden column gets its own
        // COLINFO covering just that column.
        for (int c = 0; c <= Math.max(lastCol, 255); c++) {
            if (sheet.getColumnWidthChars(c) != sheet.getDefaultColumnWidth() || sheet.isColHidden(c)) {
                beginRecord(0x7D); // COLINFO
                writeShort((short) c);
                writeShort((short) c);
                writeShort((short) sheet.getShownColumnWidthChars(c));
                writeShort((short) 15);
                writeShort((short) (sheet.isColHidden(c) ? 1 : 0));
                writeShort((short) 0);
            }
        }
        beginRecord(0x200); // DIMENSIONS
        writeInt(0);
        // The row end is one past the last row, as the column end is lastCol + 1.
        writeInt(sheet.size);
        writeShort((short) 0);
        writeShort((short) (lastCol + 1));
        writeShort((short) 0);
        for (int r = 0; r < sheet.size; r++) {
            boolean custom = sheet.getRowHeight(r) != sheet.getDefaultRowHeight();
            // ROW records are written only for rows with a custom height or a hidden flag.
            if (custom || sheet.isRowHidden(r)) {
                beginRecord(0x208); // ROW
                writeShort((short) r);
                writeShort((short) 0);
                writeShort((short) (sheet.rows[r] == null ? 0 : sheet.rows[r].size));
                writeShort((short) sheet.getRowHeight(r));
                writeInt(0);
                writeInt(0x100 | (sheet.isRowHidden(r) ? 0x20 : 0) | (custom ? 0x40 : 0));
            }
        }
        for (int r = 0; r < sheet.size; r++) {
            for (int c = 0; sheet.rows[r] != null && c < sheet.rows[r].size; c++) {
                CellRef2 cell = sheet.rows[r].cells[c];
                if (cell != null) {
                    writeCell(cell, r, c, strings);
                }
            }
        }
        // The drawing comes after the cells and before WINDOW2.
        app.render.PaintOptions drawing = sheet.findDrawing();
        if (drawing != null) {
            writeDrawing(drawing, sheet);
        }
        beginRecord(0x23E); // WINDOW2
        // Only the active sheet gets the 0x600 bits.
        writeShort((short) (0xB6 | (active ? 0x600 : 0)));
        writeShort((short) 0);
        writeShort((short) 0);
        writeShort((short) 64);
        writeShort((short) 0);
        writeShort((short) 0);
        writeShort((short) 0);
        writeInt(0);
        if (sheet.merges.size > 0) {
            beginRecord(0xE5); // MERGEDCELLS
            // A long list of areas goes on in CONTINUE records through endRecord.
            writeShort((short) sheet.merges.size);
            for (int i = 0; i < sheet.merges.size; i++) {
                CellArea area = (CellArea) sheet.merges.items[i];
                writeRow(area.getFirstRow());
                writeRow(area.getLastRow());
                writeCol(area.getFirstColumn());
                writeCol(area.getLastColumn());
            }
        }
        for (int r = 0; r < sheet.size; r++) {
            for (int c = 0; sheet.rows[r] != null && c < sheet.rows[r].size; c++) {
                // Links are looked up only at cells that fall within a row's size, keyed as
                // "row,col".
                HLinkRecord link = sheet.findHyperlink(r + "," + c);
                if (link != null) {
                    try {
                        link.writeTo(this);
                    } catch (IOException e) {
                        throw new CellException(CellException.UNABLE_TO_WRITE_FILE, e.getMessage());
                    }
                }
            }
        }
        if (sheet.validations.size > 0) {
            beginRecord(0x1B2); // DVAL: no drop-down object of its own, then the count of DV records
            writeShort((short) 0);
            writeInt(0);
            writeInt(0);
            writeInt(-1);
            writeInt(sheet.validations.size);
            for (int i = 0; i < sheet.validations.size; i++) {
                try {
                    ((DVRecord) sheet.validations.items[i]).InfillInternalData(this);
                } catch (Exception e) {
                    throw new CellException(CellException.UNABLE_TO_WRITE_FILE, e.getMessage());
                }
            }
        }
        beginRecord(0x0A); // EOF
        endRecord();
    }

    private void writeCell(CellRef2 cell, int row, int col, HashMap strings) {
        // Only the low 12 bits of styleIndex are used as the XF index.
        int xf = cell.styleIndex & 0x0FFF;
        formula2.Formula2 formula = cell.getContext();
        if (formula != null) {
            beginRecord(0x06); // FORMULA
            writeShort((short) row);
            writeShort((short) col);
            writeShort((short) xf);
            if (cell.type == 1) {
                writeDouble(cell.number);
            } else {
                // Type byte 0 is text, 1 is boolean, 2 is error, and 3 is anything else.
                writeByte((byte) (cell.type == 2 ? 0 : cell.type == 3 ? 1 : cell.type == 4 ? 2 : 3));
                writeByte((byte) 0);
                writeByte(cell.type == 3 ? (byte) (cell.getBoolean() ? 1 : 0) : cell.type == 4 ? CellContext.encodeShort(cell.getErrorCode()) : 0);
                writeByte((byte) 0);
                writeShort((short) 0);
                // 0xFFFF in the top two bytes marks the result as not a double.
                writeShort((short) -1);
            }
            // Option bit 2 asks for recalculation when the file is loaded.
            writeShort((short) 2);
            writeInt(0);
            // start marks the token length field, which is patched once formatText has compiled
            // the formula.
            int start = size;
            writeShort((short) 0);
            // 2: a cell's formula keeps its references' rows and columns as they stand, not relative
            putShort(start, formatText(formula, row, col, 2));
            flushExtra();
            if (cell.type == 2) {
                // The text result must follow its FORMULA record directly.
                beginRecord(0x207); // STRING
                writeString(cell.getText());
            }
        } else if (cell.type == 1) {
            beginRecord(0x203); // NUMBER
            writeShort((short) row);
            writeShort((short) col);
            writeShort((short) xf);
            writeDouble(cell.number);
        } else if (cell.type == 2) {
            beginRecord(0xFD); // LABELSST
            writeShort((short) row);
            writeShort((short) col);
            writeShort((short) xf);
            // The text must be in strings, or unboxing the missing index throws. Cells reaching
            // here from write always have their text there.
            writeInt(((Integer) strings.get(cell.getText())).intValue());
        } else if (cell.type == 3 || cell.type == 4) {
            beginRecord(0x205); // BOOLERR
            writeShort((short) row);
            writeShort((short) col);
            writeShort((short) xf);
            writeByte(cell.type == 3 ? (byte) (cell.getBoolean() ? 1 : 0) : CellContext.encodeShort(cell.getErrorCode()));
            // The second byte tells an error code (1) from a boolean (0).
            writeByte((byte) (cell.type == 4 ? 1 : 0));
        } else {
            beginRecord(0x201); // BLANK
            writeShort((short) row);
            writeShort((short) col);
            writeShort((short) xf);
        }
        endRecord();
    }

    private app.render.RecordEncoder getDrawings() {
        if (drawings == null) {
            // The encoder calls back into this writer for anchors, client data and text boxes.
            // That fills drawingRecords during encodeCell.
            drawings = new app.render.RecordEncoder(this);
        }
        return drawings;
    }

    /** count bytes of buffer from its position on. */
    private void writeBuffer(java.nio.ByteBuffer buffer, int count) {
        ensureCapacity(count);
        // Advances buffer's position by count. count must not exceed buffer.remaining().
        buffer.get(data, size, count);
        size += count;
    }

    /**
     * A sheet's drawing, as SheetReader reads it: MSODRAWING records with its data, each shape's
     * OBJ record after its client data and its TXO record after its client text box.
     */
    private void writeDrawing(app.render.PaintOptions drawing, AxisMetrics sheet) throws CellException {
        // Records are collected per sheet, so those of an earlier sheet are cleared before
        // encoding.
        drawingRecords.clear();
        java.nio.ByteBuffer escher;
        try {
            escher = getDrawings().encodeCell(drawing, sheet);
        } catch (IOException e) {
            throw new CellException(CellException.UNABLE_TO_WRITE_FILE, e.getMessage());
        }
        for (int i = 0; i < drawingRecords.size(); i++) {
            Object[] record = (Object[]) drawingRecords.get(i);
            beginRecord(0xEC); // MSODRAWING
            // Each MSODRAWING takes the drawing bytes up to the position recorded for a shape, so
            // its OBJ or TXO follows directly. For example, positions 120 and 300 give 120 bytes,
            // a record, 180 bytes and a record.
            writeBuffer(escher, ((Integer) record[0]).intValue() - escher.position());
            if (record[2] == Boolean.TRUE) {
                writeTextObject((app.render.CellContent) record[1]);
            } else {
                writeObject(((app.render.CellContent) record[1]).cellData);
            }
        }
        // The drawing bytes after the last shape's record.
        if (escher.hasRemaining()) {
            beginRecord(0xEC); // MSODRAWING
            writeBuffer(escher, escher.remaining());
        }
        // NOTE records come after all drawing records, one for each comment shape registered
        // through its client data.
        for (int i = 0; i < drawingRecords.size(); i++) {
            app.sheet.CellData object = ((app.render.CellContent) ((Object[]) drawingRecords.get(i))[1]).cellData;
            if (object.type == 25 && ((Object[]) drawingRecords.get(i))[2] == Boolean.FALSE) {
                writeNote(object, sheet);
            }
        }
        // Closes the last NOTE, OBJ, TXO or MSODRAWING record.
        endRecord();
    }

    /** An OBJ record: the common part (ftCmo) with the object's type, id, locked and printed flags. */
    private void writeObject(app.sheet.CellData object) {
        beginRecord(0x5D);
        // ftCmo, with 18 bytes of data: type, id, flags and 12 zero bytes.
        writeShort((short) 0x15);
        writeShort((short) 18);
        writeShort(object.type);
        writeShort((short) object.id);
        writeShort((short) ((object.locked ? 1 : 0) | (object.printable ? 0x10 : 0)));
        writeInt(0);
        writeInt(0);
        writeInt(0);
        if (object.type == 25) { // a comment's ftNts, its id left zero
            writeShort((short) 0x0D);
            writeShort((short) 22);
            for (int i = 0; i < 22; i++) {
                writeByte((byte) 0);
            }
        }
        writeInt(0); // ftEnd
    }

    /**
     * A comment's NOTE record: its cell, whether it is shown and its author as the file read gave
     * them (AxisMetrics.notes), else the cell at the comment's top left corner, hidden, no author.
     */
    private void writeNote(app.sheet.CellData object, AxisMetrics sheet) {
        Object[] note = (Object[]) sheet.notes.get(Integer.valueOf(object.id));
        CellArea cells = object.getArea();
        // A note read from the file holds {row, column, flags} and its author. Without one, the
        // comment is placed at its area's top left corner with flags 0.
        int[] place = note != null ? (int[]) note[0] : new int[] {cells.getRow1(), cells.getCol1(), 0};
        beginRecord(0x1C);
        writeShort((short) place[0]);
        writeShort((short) place[1]);
        writeShort((short) place[2]);
        writeShort((short) object.id);
        // A missing author is written as an empty string: a zero count and, in biff8, the option
        // byte.
        writeString(note != null ? (String) note[1] : "");
        writeByte((byte) 0);
    }

    /**
     * A TXO record with the shape's text in a CONTINUE record and its two formatting runs (the
     * text's start and end, font 0) in another.
     */
    private void writeTextObject(app.render.CellContent shape) {
        String text = shape.annotation == null ? "" : shape.annotation.getText();
        beginRecord(0x1B6);
        writeShort((short) 0x212);
        writeShort((short) 0);
        writeShort((short) 0);
        writeInt(0);
        writeShort((short) text.length());
        // 16 bytes for the two 8-byte formatting runs. Empty text has no runs and no CONTINUE
        // records.
        writeShort((short) (text.length() > 0 ? 16 : 0));
        writeInt(0);
        if (text.length() > 0) {
            beginRecord(0x3C);
            // In biff8 the text carries its option byte in front.
            writeStringFixed(text, text.length());
            beginRecord(0x3C);
            writeInt(0);
            writeInt(0);
            // The second run starts at the text's end, also with font 0.
            writeShort((short) text.length());
            writeShort((short) 0);
            writeInt(0);
        }
    }

    /**
     * The client anchor of a shape on a sheet: the flags (bit 0: it does not move with its cells,
     * bit 1: it does not size with them), the first column and row and the last column and row,
     * each with its offset, as SheetReader.decodeBlock reads them.
     */
    public final void writeAnchor(app.io.ByteWriter buffer, Object context, app.render.CellStorage anchor, int position) {
        app.sheet.AnchoredShape cells = (app.sheet.AnchoredShape) anchor;
        buffer.put((short) ((cells.keepSize ? 1 : 0) | (cells.visible ? 2 : 0)));
        buffer.put((short) cells.getFirstColumn());
        buffer.put(cells.topFrac);
        buffer.put((short) cells.getFirstRow());
        buffer.put(cells.leftFrac);
        buffer.put((short) cells.getLastColumn());
        buffer.put(cells.bottomFrac);
        buffer.put((short) cells.getLastRow());
        buffer.put(cells.rightFrac);
    }

    /** The client data stays empty; the shape's OBJ record follows the drawing's data up to here. */
    public final void writeClientData(app.io.ByteWriter buffer, Object context, app.render.CellContent shape) {
        drawingRecords.add(new Object[] {Integer.valueOf(buffer.position()), shape, Boolean.FALSE});
    }

    /** The client text box stays empty; the shape's TXO record follows the drawing's data up to here. */
    public final void writeTextbox(app.io.ByteWriter buffer, Object context, app.render.CellContent shape) {
        drawingRecords.add(new Object[] {Integer.valueOf(buffer.position()), shape, Boolean.TRUE});
    }
}
