package com.mirafen;

import com.mirafen.util.CellRecord;
import com.mirafen.util.CharBuffer;

import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Reads the records of a BIFF stream. nextRecord makes the next record current, with the CONTINUE
 * records after it joined to its data; the read methods take little-endian values from the current
 * record at offset and throw an EOFException past its end. As the drawing reader's codec it hands
 * on the records that a sheet's drawing goes on in (MSODRAWING, OBJ, TXO).
 */
public class SheetReader extends BiffHeader implements app.render.ImageCodec {
    /** the whole stream and the position of the next record header in it */
    private final byte[] stream;
    private int streamPos;
    /** data of the current record; offset is the read position, recordEnd the end of the data */
    public byte[] buffer = new byte[8224];
    public int offset;
    public int recordEnd;
    /**
     * -1 before the first record and at the end of the stream.
     */
    public int recordType = -1;
    public int lastRecord = -1;
    /** where each joined CONTINUE record's data starts in buffer, so strings can re-read their option byte */
    private int[] continues = new int[4];
    private int continueCount;
    /** formula tokens are read through this, see createValueRecord */
    formula2.RangeIterator formulas;
    /** what the globals give the sheets: shared strings, the cell records by XF index, number formats by id */
    private Workbook book;
    private final ArrayList strings = new ArrayList();
    private final ArrayList fonts = new ArrayList();
    private final ArrayList cellFormats = new ArrayList();
    private final java.util.HashMap numberFormats = new java.util.HashMap();
    private final ArrayList sheetNames = new ArrayList();
    private final ArrayList sheetOffsets = new ArrayList();
    private final ArrayList names = new ArrayList();
    /**
     * Chart substreams: newFormat when their records carry the fields BIFF8 added (colour indexes,
     * rotation, the longer counts), nativeFormat when they hold this program's own chart records
     * rather than Excel's, which are then read as they stand.
     */
    public boolean newFormat = true;
    public boolean nativeFormat;
    /** The fonts and number formats of the globals, by the indexes the records use. */
    public final Formats formats = new Formats();
    /**
     * The drawing group's reader (MSODRAWINGGROUP), which then reads the sheets' drawings and
     * which the charts' drawing readers share.
     */
    private app.render.RecordReader drawings = new app.render.RecordReader(this);
    /** whether the last WINDOW2 record froze its panes */
    private boolean frozenPanes;

    public SheetReader(byte[] stream) {
        this.stream = stream;
    }

    /**
     * Makes the next record current. At the end of the stream the record type is -1 and the data
     * empty.
     */
    public final void nextRecord() throws IOException {
        // lastRecord takes the type that was current before, even when the stream has ended.
        lastRecord = recordType;
        offset = 0;
        recordEnd = 0;
        continueCount = 0;
        // Fewer than the 4 header bytes left means the end; a partial header is ignored.
        if (streamPos + 4 > stream.length) {
            recordType = -1;
            return;
        }
        recordType = readNumber(stream, streamPos, 2);
        appendData();
        // the records of a sheet's drawing (MSODRAWING, OBJ, TXO) keep the CONTINUE records after
        // them apart: the drawing goes on in them (sizeOf), one at a time in the buffer that the
        // drawing reader reads, and a TXO record's text stands in them (encodeInto); the drawing
        // group goes on in the MSODRAWINGGROUP records after the first as in CONTINUE records
        boolean joins = recordType != 0xEC && recordType != 0x3C && recordType != 0x5D && recordType != 0x1B6;
        // An MSODRAWINGGROUP record also joins the MSODRAWINGGROUP records straight after it.
        while (joins && streamPos + 4 <= stream.length && (readNumber(stream, streamPos, 2) == 0x3C
                || recordType == 0xEB && readNumber(stream, streamPos, 2) == 0xEB)) {
            if (continueCount == continues.length) {
                continues = java.util.Arrays.copyOf(continues, continueCount * 2);
            }
            // This is where the joined data starts in buffer: a 100-byte record with one CONTINUE
            // records 100.
            continues[continueCount++] = recordEnd;
            appendData();
        }
    }

    private void appendData() throws IOException {
        int length = readNumber(stream, streamPos + 2, 2);
        // A length past the stream throws before any position moves.
        if (streamPos + 4 + length > stream.length) {
            throw new EOFException("Corrupt file");
        }
        if (recordEnd + length > buffer.length) {
            // The buffer at least doubles, so a record with many CONTINUE records grows it only a
            // few times.
            buffer = java.util.Arrays.copyOf(buffer, Math.max(buffer.length * 2, recordEnd + length));
        }
        System.arraycopy(stream, streamPos + 4, buffer, recordEnd, length);
        recordEnd += length;
        // Moves past the 4-byte header (type and length) and the data.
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
        // The highest byte comes first: bytes 0x34 0x12 give 0x1234. With count 4, a set top bit
        // makes the value negative.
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
        // The sign comes from bit 15, so 0xFFFF gives -1.
        return (short) readUnsignedShort();
    }

    public final boolean readBoolean() throws IOException {
        // Reads two bytes; any nonzero value is true.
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
        // The mask keeps a negative low half from filling the high bits when the two halves are
        // joined.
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
        // The run count comes before the extended size, and both come before the characters. What
        // they cover is skipped after the characters.
        int options = readUnsignedByte();
        int runs = (options & 8) != 0 ? readUnsignedShort() : 0;
        int extended = (options & 4) != 0 ? readInt() : 0;
        String text = readChars(count, (options & 1) != 0);
        // Throws when the runs or extended data run past the record.
        skip(4 * runs + extended);
        return text;
    }

    private String readChars(int count, boolean wide) throws IOException {
        char[] chars = new char[count];
        for (int i = 0; i < count; i++) {
            // No check at i 0, because a boundary there is covered by the option byte readString
            // has just read. Boundaries are looked for only between characters, not within runs or
            // extended data.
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
        // An odd count's last byte is skipped: count 5 gives 2 characters and moves 5 bytes.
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
        // no tokens, no formula (a data validation's unused second formula)
        return length == 0 ? null : formulas.parse(buffer, start, length, size, metrics, row, col, flags);
    }

    /**
     * Reads a whole workbook stream into book: the globals (strings, fonts, number formats, cell
     * records, palette, sheets, names), then each worksheet. A stream that does not start with a
     * BIFF8 workbook BOF is refused.
     */
    public final void read(Workbook book) throws IOException, CellException {
        this.book = book;
        // Made before any record, because the EXTERNNAME and NAME records in the globals read
        // their formulas through it.
        formulas = book.getCalc().newNode(book, (short) 2);
        nextRecord();
        // The first record must be a BOF with version 0x600 and type 5; anything else is refused
        // before the globals are read.
        if (recordType != 0x809 || readUnsignedShort() != 0x600 || readUnsignedShort() != 5) {
            throw new CellException(CellException.INVALID_FILE);
        }
        readGlobals();
        // count is the number of worksheets the BOUNDSHEET records named.
        int count = sheetNames.size();
        // Needed again here, since without an EXTERNSHEET record the sheets are made only now.
        makeSheets();
        // names no sheet has first, so that renaming never meets a name the book still holds
        for (int i = 0; i < count; i++) {
            book.getSheet(i).setName("\0" + i);
        }
        for (int i = 0; i < count; i++) {
            book.getSheet(i).setName((String) sheetNames.get(i));
        }
        for (int i = 0; i < names.size(); i++) {
            Object[] name = (Object[]) names.get(i);
            // Names are added once every sheet exists and is named; their formulas were already
            // read in the globals.
            NameEntry entry = book.addName(0, 0, (String) name[0], null, 0);
            entry.formula = (formula2.Formula2) name[1];
        }
        for (int i = 0; i < count; i++) {
            // Each sheet is read from the offset its BOUNDSHEET gave, in BOUNDSHEET order. The
            // offset counts from the start of stream.
            streamPos = ((Integer) sheetOffsets.get(i)).intValue();
            // There is no earlier record, so lastRecord is -1 at the sheet's BOF.
            recordType = -1;
            nextRecord();
            // Without a BOF at that offset, the sheet stays empty.
            if (recordType == 0x809) {
                // The BOF's data is not used.
                skip();
                readSheet(book.getSheet(i));
            }
        }
        // the cells went in as read, with the values the file gave: the engine orders the
        // formulas anew at its next recalculation
        book.getCalc().clearRow(book);
    }

    private void readGlobals() throws IOException, CellException {
        int supBooks = 0;
        while (true) {
            nextRecord();
            switch (recordType) {
            case -1:
            case 0x0A: // EOF
                return;
            case 0x85: { // BOUNDSHEET
                int position = readInt();
                readUnsignedByte();
                int type = readUnsignedByte();
                String name = readShortString();
                // Only type 0 sheets are kept, so sheet indexes count those alone and sheetNames
                // and sheetOffsets stay in step.
                if (type == 0) {
                    sheetOffsets.add(Integer.valueOf(position));
                    sheetNames.add(name);
                }
                break;
            }
            case 0xFC: // SST
                // The first count is not kept. The second gives how many strings follow, read
                // across the CONTINUE records joined to the SST.
                readInt();
                for (int i = readInt(); i > 0; i--) {
                    strings.add(readString());
                }
                break;
            case 0x31: { // FONT
                app.format.Style font = new app.format.Style();
                font.size = readUnsignedShort();
                int flags = readUnsignedShort();
                font.italic = (flags & 2) != 0;
                font.strikethrough = (flags & 8) != 0;
                font.outline = (flags & 0x10) != 0;
                font.shadow = (flags & 0x20) != 0;
                int color = readUnsignedShort();
                // 0x7FFF is the automatic colour, which a new style's 0 stands for here
                font.colorIndex = color == 0x7FFF ? 0 : XlsxDirector.mapColorIndex(color, 0);
                // Weight 400 is plain; 700 and above is bold.
                font.bold = readUnsignedShort() >= 700;
                readUnsignedShort();
                font.underline = readUnsignedByte() != 0;
                readUnsignedByte();
                font.charset = readUnsignedByte();
                readUnsignedByte();
                font.fontName = readShortString();
                // font index 4 is never written, so the fifth font record stands for index 5
                if (fonts.size() == 4) {
                    // Index 4 and index 5 then hold the same font.
                    fonts.add(font);
                }
                fonts.add(font);
                break;
            }
            case 0x41E: { // FORMAT
                int id = readUnsignedShort();
                // Maps the record's id to the book's index; a second record with the same id
                // replaces the first.
                numberFormats.put(Integer.valueOf(id), Integer.valueOf(addNumberFormat(readString())));
                break;
            }
            case 0xE0: // XF
                // Kept as read; styleOf adds each one to the book on first use.
                cellFormats.add(readCellFormat());
                break;
            case 0x92: { // PALETTE
                int count = readUnsignedShort();
                for (int i = 0; i < count; i++) {
                    int rgb = readInt();
                    // The record's bytes are red, green, blue: bytes 11 22 33 00 read as
                    // 0x00332211 and are stored as 0x112233. Entries start at palette index 8.
                    book.getPalette().setColor(8 + i, (rgb & 0xff) << 16 | rgb & 0xff00 | rgb >> 16 & 0xff);
                }
                break;
            }
            case 0x1AE: { // SUPBOOK
                int sheets = readUnsignedShort();
                int kind = readUnsignedShort();
                if (kind == 0x401) {
                    formulas.addName(true, false, null, null);
                } else if (kind == 0x3A01) {
                    formulas.addName(false, true, null, null);
                } else {
                    // Any other SUPBOOK's second field is the start of its path's 16-bit character
                    // count, so the reader steps back over it.
                    offset -= 2;
                    String path = readString();
                    String[] refs = new String[sheets];
                    for (int i = 0; i < sheets; i++) {
                        refs[i] = readString();
                    }
                    formulas.addName(false, false, path, refs);
                }
                supBooks++;
                break;
            }
            case 0x17: { // EXTERNSHEET
                // the references it gives must find their sheets in the book
                makeSheets();
                int count = readUnsignedShort();
                for (int i = 0; i < count; i++) {
                    // The first and last sheet go through short, so 0xFFFF becomes -1.
                    formulas.addRange(count, i, readUnsignedShort(), (short) readUnsignedShort(), (short) readUnsignedShort());
                }
                break;
            }
            case 0x23: { // EXTERNNAME
                boolean caseSensitive = (readUnsignedShort() & 1) != 0;
                skip(4);
                String name = readString(readUnsignedByte());
                // A record that ends after the name has no formula.
                int length = remaining() >= 2 ? readUnsignedShort() : 0;
                // The formula's tokens stand at offset in buffer, length bytes of them.
                formulas.addExternalName(name, caseSensitive, length > 0 ? createValueRecord(null, 0, 0, offset, length, length, 0) : null);
                break;
            }
            case 0xEB: // MSODRAWINGGROUP
                try {
                    // Reads the whole record from the start of buffer, since the MSODRAWINGGROUP
                    // records after it were joined to it.
                    drawings.readBlock(book.getDrawingGroup(), null, buffer, 0, recordEnd);
                } catch (com.mirafen.util.FormatException e) {
                    // The drawing reader's FormatException reaches the caller as the same
                    // EOFException the other reads throw.
                    throw new EOFException("Corrupt file");
                }
                break;
            case 0x18: { // NAME
                int flags = readUnsignedShort();
                readUnsignedByte();
                int length = readUnsignedByte();
                // length counts the name's characters, and tokens counts the formula's bytes.
                int tokens = readUnsignedShort();
                skip(8);
                String name = readString(length);
                // built-in names (print area and the like) are not the book's defined names
                if ((flags & 0x20) == 0) {
                    // The formula data runs to the record's end. Names keep the order of the file.
                    names.add(new Object[] {name, tokens > 0 ? createValueRecord(null, 0, 0, offset, tokens, remaining(), 0) : null});
                }
                break;
            }
            default:
                break;
            }
        }
    }

    /** Gives the book as many sheets as the BOUNDSHEET records named. */
    private void makeSheets() throws CellException {
        int count = sheetNames.size();
        // without the recalculation that a change of sheets runs: it would drop the references
        // read so far
        boolean reading = book.reading;
        book.reading = true;
        try {
            if (book.getSheetCount() < count) {
                book.insertSheets(book.getSheetCount(), count - book.getSheetCount());
            } else if (book.getSheetCount() > count && count > 0) {
                book.deleteSheets(count, book.getSheetCount() - count);
            }
        } finally {
            // Restored even when inserting or deleting throws.
            book.reading = reading;
        }
    }

    /** The book's index of the number format with this pattern. */
    private int addNumberFormat(String pattern) {
        CellRecord numberFormat = new CellRecord(0, false);
        numberFormat.parse(book.getLock().obtainFrom(new CharBuffer(pattern)), 768);
        return book.addFormat(numberFormat).getIndex();
    }

    /** An XF record as the cell record the model keeps. */
    private CellFormatRecord readCellFormat() throws IOException {
        CellFormatRecord record = new CellFormatRecord();
        int font = readUnsignedShort();
        int format = readUnsignedShort();
        int flags = readUnsignedShort();
        int alignment = readUnsignedByte();
        int rotation = readUnsignedByte();
        int indent = readUnsignedByte();
        readUnsignedByte();
        int borders = readInt();
        int borders2 = readInt();
        int fill = readUnsignedShort();
        // A font index past the fonts read leaves the record's default font, and font 0 does not
        // count as set.
        if (font < fonts.size()) {
            record.setFontIndex(book.addStyle((app.format.Style) fonts.get(font)));
            record.hasFont = font != 0;
        }
        Integer custom = (Integer) numberFormats.get(Integer.valueOf(format));
        if (custom == null) {
            // a built-in format: its pattern, where the parser knows one, becomes one of the book's
            String pattern = format > 0 && format < 50 ? sheet.format.ParserBase.current().getNumberFormat(format) : null;
            custom = Integer.valueOf(pattern == null || pattern.length() == 0 ? 0 : addNumberFormat(pattern));
            // Cached, so each id adds its pattern to the book only once. An id with no pattern
            // maps to 0.
            numberFormats.put(Integer.valueOf(format), custom);
        }
        record.setNumberFormat(custom.intValue());
        record.hasNumberFormat = format != 0;
        record.locked = (flags & 1) != 0;
        record.hidden = (flags & 2) != 0;
        // In the alignment byte, bits 0-2 are horizontal, bit 3 is wrap, and bits 4-6 are
        // vertical.
        record.setHorizontalAlignment((short) (alignment & 7));
        record.wordWrap = (alignment & 8) != 0;
        record.verticalAlignment = (short) (alignment >> 4 & 7);
        record.rotation = (short) rotation;
        record.indent = indent & 0x0F;
        // A byte of 0x20 (vertical 2, horizontal 0, no wrap) with no rotation or indent counts as
        // no alignment set.
        record.hasAlignment = alignment != 0x20 || rotation != 0 || (indent & 0x0F) != 0;
        // Four styles of 4 bits each fill the low 16 bits; the left and right colours are 7 bits
        // each at bits 16 and 23.
        record.borders.leftStyle = (byte) (borders & 0x0F);
        record.borders.rightStyle = (byte) (borders >> 4 & 0x0F);
        record.borders.topStyle = (byte) (borders >> 8 & 0x0F);
        record.borders.bottomStyle = (byte) (borders >> 12 & 0x0F);
        record.borders.leftColor = (byte) XlsxDirector.mapColorIndex(borders >> 16 & 0x7F, 0);
        record.borders.rightColor = (byte) XlsxDirector.mapColorIndex(borders >> 23 & 0x7F, 0);
        // The top and bottom colours are the low two 7-bit fields of the second word.
        record.borders.topColor = (byte) XlsxDirector.mapColorIndex(borders2 & 0x7F, 0);
        record.borders.bottomColor = (byte) XlsxDirector.mapColorIndex(borders2 >> 7 & 0x7F, 0);
        // Whether borders are set goes by the styles alone, not the colours.
        record.hasBorders = (borders & 0xFFFF) != 0;
        // The top 6 bits, taken unsigned: 0x04000000 gives pattern 1.
        int pattern = borders2 >>> 26;
        if (pattern != 0) {
            // The foreground colour comes from the low 7 bits of fill, the background from the
            // next 7.
            record.setFill(pattern, XlsxDirector.mapColorIndex(fill & 0x7F, 0), XlsxDirector.mapColorIndex(fill >> 7 & 0x7F, 1));
            record.hasBackground = true;
        }
        return record;
    }

    /** The model's index of the cell record that XF index xf stands for. */
    private int styleOf(int xf) {
        // An XF record is added to the book on first use and its index is stored in its place, so
        // each XF is added once and unused ones never are. An XF index past the list gives 15.
        Object record = xf < cellFormats.size() ? cellFormats.get(xf) : null;
        if (record instanceof CellFormatRecord) {
            record = Integer.valueOf(book.cellFormats.addFormat((CellFormatRecord) record));
            cellFormats.set(xf, record);
        }
        return record == null ? 15 : ((Integer) record).intValue();
    }

    /** Reads one worksheet's records up to its EOF into sheet. */
    private void readSheet(AxisMetrics sheet) throws IOException, CellException {
        // The last FORMULA record's cell, for the STRING and SHRFMLA records after it.
        CellRef2 formula = null;
        // Shared formulas hold for this sheet only.
        ArrayList shared = new ArrayList();
        while (true) {
            nextRecord();
            // Cell records start with row and column; a record shorter than 4 bytes gives 0 for
            // both. For COLINFO, row holds the first column.
            int row = recordType == 0x0A || recordType < 0 || recordEnd < 4 ? 0 : readNumber(buffer, 0, 2);
            int col = recordEnd < 4 ? 0 : readNumber(buffer, 2, 2);
            switch (recordType) {
            case -1:
            case 0x0A: // EOF
                return;
            case 0x809: // BOF of an embedded substream: skipped to its EOF
                // Skipped to its EOF, which does not end the sheet.
                do {
                    nextRecord();
                } while (recordType != 0x0A && recordType != -1);
                break;
            case 0x203: // NUMBER
                // offset is still 0 here, because row and column were read with readNumber.
                skip(4);
                cell(sheet, row, col, readUnsignedShort()).setNumber(readDouble());
                break;
            case 0x27E: // RK
                skip(4);
                cell(sheet, row, col, readUnsignedShort()).setNumber(rkValue(readInt()));
                break;
            case 0xBD: // MULRK
                skip(4);
                // Each entry is an XF index and an RK, 6 bytes in all, and the last column's 2
                // bytes end the record. Three cells make 4 + 18 + 2 = 24 bytes.
                for (; remaining() > 2; col++) {
                    cell(sheet, row, col, readUnsignedShort()).setNumber(rkValue(readInt()));
                }
                break;
            case 0xFD: { // LABELSST
                skip(4);
                CellRef2 cell = cell(sheet, row, col, readUnsignedShort());
                int index = readInt();
                // An index past the SST gives empty text.
                cell.setText(index < strings.size() ? (String) strings.get(index) : "");
                break;
            }
            case 0x204: // LABEL
                skip(4);
                cell(sheet, row, col, readUnsignedShort()).setText(readString());
                break;
            case 0x205: { // BOOLERR
                skip(4);
                CellRef2 cell = cell(sheet, row, col, readUnsignedShort());
                int value = readUnsignedByte();
                // The byte after the value tells a boolean (0) from an error code.
                if (readUnsignedByte() == 0) {
                    cell.setBoolean(value != 0);
                } else {
                    cell.setErrorCode(value);
                }
                break;
            }
            case 0x201: // BLANK
                skip(4);
                // A cell with a format only.
                cell(sheet, row, col, readUnsignedShort());
                break;
            case 0xBE: // MULBLANK
                skip(4);
                for (; remaining() > 2; col++) {
                    cell(sheet, row, col, readUnsignedShort());
                }
                break;
            case 0x06: // FORMULA
                formula = readFormula(sheet, row, col, shared);
                break;
            case 0x207: // STRING, the text a formula gave
                // formula is not cleared by other records, so a STRING goes to the last FORMULA
                // read in this sheet.
                if (formula != null) {
                    formula.setText(readString());
                }
                break;
            case 0x4BC: { // SHRFMLA
                // The first and last row are 16 bits each, the first and last column 8 bits each.
                int[] range = {readUnsignedShort(), readUnsignedShort(), readUnsignedByte(), readUnsignedByte()};
                readUnsignedByte();
                readUnsignedByte();
                int length = readUnsignedShort();
                // Copied out because the next record overwrites buffer.
                byte[] tokens = new byte[remaining()];
                System.arraycopy(buffer, offset, tokens, 0, tokens.length);
                shared.add(new Object[] {range, tokens, Integer.valueOf(length)});
                // the first cell of the range was read before its tokens came
                if (formula != null && formula.sheet == sheet) {
                    // The range's top-left cell is made again from these tokens, keeping the low
                    // 12 bits of formula's style.
                    formula = readShared(sheet, range[0], range[2], shared, formula);
                }
                break;
            }
            case 0x7D: { // COLINFO
                // The last column comes from bytes 2-3; row above holds the first.
                int last = readNumber(buffer, 2, 2);
                skip(4);
                int width = readUnsignedShort();
                readUnsignedShort();
                boolean hidden = (readUnsignedShort() & 1) != 0;
                // Columns from 16384 on are not set.
                for (int c = row; c <= last && c < 16384; c++) {
                    sheet.setColumnWidth(c, width);
                    if (hidden) {
                        sheet.setColHidden(c, true);
                    }
                }
                break;
            }
            case 0x55: // DEFCOLWIDTH
                // The value times 256: 8 gives 2048.
                sheet.setDefaultColumnWidth(readUnsignedShort() * 256);
                break;
            case 0x225: { // DEFAULTROWHEIGHT
                int flags = readUnsignedShort();
                // A clear flag bit 0 passes true.
                sheet.setDefaultRowHeight(readUnsignedShort(), (flags & 1) == 0);
                break;
            }
            case 0x208: { // ROW
                // offset starts at 0: 6 bytes lead to the height, then 4 more to the 32-bit flags.
                skip(6);
                int height = readUnsignedShort();
                skip(4);
                int flags = readInt();
                if ((flags & 0x40) != 0) {
                    // Set only with flag 0x40, and the height's top bit is dropped: 0x8120 gives
                    // 0x120.
                    sheet.setRowHeight(row, height & 0x7FFF);
                }
                if ((flags & 0x20) != 0) {
                    sheet.setRowHidden(row, true);
                }
                break;
            }
            case 0xE5: // MERGEDCELLS
                for (int count = readUnsignedShort(); count > 0; count--) {
                    int first = readUnsignedShort();
                    int last = readUnsignedShort();
                    int firstCol = readUnsignedShort();
                    // Each entry holds first row, last row, first column, last column.
                    sheet.merge(new CellArea(first, firstCol, last, readUnsignedShort()));
                }
                break;
            case 0x23E: // WINDOW2
                readWindow(sheet.getDesignSettings(), sheet);
                break;
            case 0xA0: // SCL
                readZoom(sheet);
                break;
            case 0x41: { // PANE: frozen columns and rows
                int cols = readUnsignedShort();
                int rows = readUnsignedShort();
                // frozenPanes comes from the last WINDOW2 read, so a PANE after this sheet's
                // WINDOW2 uses this sheet's flag.
                if (frozenPanes) {
                    sheet.getDesignSettings().setFixedCols(cols);
                    sheet.getDesignSettings().setFixedRows(rows);
                }
                break;
            }
            case 0x1B8: { // HLINK
                HLinkRecord link = new HLinkRecord();
                link.readFrom(this);
                sheet.addHyperlink(link);
                break;
            }
            case 0x1C: { // NOTE: the cell, shown flag and author of the comment whose OBJ has the id
                int[] place = {readUnsignedShort(), readUnsignedShort(), readUnsignedShort()};
                // A later NOTE with the same object id replaces the earlier one.
                sheet.notes.put(Integer.valueOf(readUnsignedShort()), new Object[] {place, readString()});
                break;
            }
            case 0x1BE: { // DV, one data validation (the DVAL record before them holds nothing kept)
                DVRecord validation = new DVRecord(sheet);
                validation.ParseStructure(this);
                sheet.addValidation(validation);
                break;
            }
            case 0xEC: // MSODRAWING: the sheet's drawing, read on through the records after it
                try {
                    // The drawing reader reads on through this reader (sizeOf, decodeInto,
                    // encodeInto), so afterwards the current record is the last one it used.
                    drawings.readObjectStream(sheet, SheetStateManager.forSheet(sheet), buffer, 0, recordEnd);
                } catch (com.mirafen.util.FormatException e) {
                    throw new EOFException("Corrupt file");
                }
                break;
            default:
                break;
            }
        }
    }

    /** The cell at row and col of sheet with the cell record of XF index xf, put in the sheet. */
    private CellRef2 cell(AxisMetrics sheet, int row, int col, int xf) {
        // Always a new cell, replacing any cell already at row and col.
        CellRef2 cell = new CellRef2(sheet, styleOf(xf));
        sheet.getRowRange(row).setCell(col, cell);
        return cell;
    }

    /** An RK number: bit 1 for an integer, else the top 30 bits of a double; bit 0 for a hundredth. */
    static double rkValue(int rk) {
        // An integer keeps its sign through >> 2. 0x4B3 has both bits set: 0x4B3 >> 2 = 300, and
        // 300 / 100 gives 3.0. A double 0x3FF00000 gives 1.0.
        double value = (rk & 2) != 0 ? (double) (rk >> 2) : Double.longBitsToDouble((long) (rk & 0xFFFFFFFC) << 32);
        return (rk & 1) != 0 ? value / 100 : value;
    }

    /** A FORMULA record: its tokens at row and col, its last value, and a STRING record for text. */
    private CellRef2 readFormula(AxisMetrics sheet, int row, int col, ArrayList shared) throws IOException {
        // Moves past the row and column, which were read already.
        skip(4);
        int xf = readUnsignedShort();
        byte[] value = new byte[8];
        // The cached result, 8 bytes.
        readFully(value, 8);
        // 6 bytes that are not kept, then the token length.
        skip(6);
        int length = readUnsignedShort();
        CellRef2 cell;
        if (length == 5 && buffer[offset] == 1) { // ptgExp: the tokens stand in a SHRFMLA record
            cell = readShared(sheet, row, col, shared, null);
            // The SHRFMLA record comes after the first cell of its range. Until then this cell
            // holds the format only, and the SHRFMLA record makes it again.
            if (cell == null) {
                cell = new CellRef2(sheet, styleOf(xf));
                sheet.getRowRange(row).setCell(col, cell);
                return cell;
            }
        } else {
            cell = book.getCalc().newFormulaCell(sheet, row, col, createValueRecord(sheet, row, col, offset, length, remaining(), 2));
        }
        cell.setStyle(styleOf(xf));
        // Bytes 6 and 7 both 0xFF mark a non-number. Byte 0 then tells a boolean (1) or an error
        // (2), with the value in byte 2. Other kinds set nothing here; text comes in a STRING
        // record.
        if ((value[6] & 0xff) != 0xff || (value[7] & 0xff) != 0xff) {
            // Bytes 4-7 are the high half and 0-3 the low half, masked against sign extension.
            cell.setNumber(Double.longBitsToDouble((long) readNumber(value, 4, 4) << 32 | readNumber(value, 0, 4) & 0xffffffffL));
        } else if (value[0] == 1) {
            cell.setBoolean(value[2] != 0);
        } else if (value[0] == 2) {
            cell.setErrorCode(value[2] & 0xff);
        }
        // Put in the row only after the value is set.
        sheet.getRowRange(row).setCell(col, cell);
        return cell;
    }

    /** The formula cell at row and col made from the shared formula whose range holds it, or null. */
    private CellRef2 readShared(AxisMetrics sheet, int row, int col, ArrayList shared, CellRef2 old) {
        for (int i = 0; i < shared.size(); i++) {
            Object[] entry = (Object[]) shared.get(i);
            int[] range = (int[]) entry[0];
            // Bounds are inclusive, and the first SHRFMLA that covers the cell is used.
            if (row >= range[0] && row <= range[1] && col >= range[2] && col <= range[3]) {
                byte[] tokens = (byte[]) entry[1];
                int length = ((Integer) entry[2]).intValue();
                // Parsed at this cell, so relative references count from it.
                CellRef2 cell = book.getCalc().newFormulaCell(sheet, row, col, formulas.parse(tokens, 0, length, tokens.length, sheet, row, col, 4));
                // The cell is put in the sheet only when it replaces old; readFormula places its
                // own.
                if (old != null) {
                    cell.setStyle(old.styleIndex & 0x0FFF);
                    sheet.getRowRange(row).setCell(col, cell);
                }
                return cell;
            }
        }
        // With no covering range this is old, which is null when called from readFormula.
        return old;
    }

    /**
     * A WINDOW2 record into window, the view settings of sheet: formulas, gridlines, headings,
     * zero values and whether panes are frozen (the PANE record after it gives how many rows and
     * columns).
     */
    public final void readWindow(ObjectProperties window, AxisMetrics sheet) throws IOException {
        int flags = readUnsignedShort();
        window.setShowFormulas((flags & 1) != 0);
        window.setShowGridLines((flags & 2) != 0);
        // Bit 2 shows both headings.
        window.setShowRowHeading((flags & 4) != 0);
        window.setShowColHeading((flags & 4) != 0);
        window.setShowZeroValues((flags & 0x10) != 0);
        // Kept for the PANE record that follows.
        frozenPanes = (flags & 8) != 0;
    }

    /** An SCL record, the zoom as a fraction, into sheet's view settings as a percentage. */
    public final void readZoom(AxisMetrics sheet) throws IOException {
        int numerator = readUnsignedShort();
        int denominator = readUnsignedShort();
        if (numerator > 0 && denominator > 0) {
            // An integer percent, truncated: 3/4 gives 75 and 2/3 gives 66.
            sheet.getDesignSettings().setViewScale(numerator * 100 / denominator);
        }
    }

    /** The drawing group's record reader; it holds the group once the globals held one. */
    public final app.render.RecordReader getDocument() {
        return drawings;
    }

    /** An .xls load hands the objects it reads no load context: their ids stand as written. */
    public final Object getNullValue() {
        return null;
    }

    /**
     * Drawing data that goes on past the current record: the next record (MSODRAWING or
     * CONTINUE) is made current, its data at the start of buffer, and its end returned.
     */
    public final int sizeOf(Object input) throws IOException {
        nextRecord();
        // the OBJ (with a chart's substream) and TXO records of shapes the drawing reader passed over
        while (recordType == 0x5D || recordType == 0x1B6 || recordType == 0x809) {
            if (recordType == 0x809) {
                do {
                    nextRecord();
                } while (recordType != 0x0A && recordType != -1);
            }
            // A TXO record's text length is at bytes 10-11. When it has text, its CONTINUE records
            // follow and are passed over.
            boolean text = recordType == 0x1B6 && readNumber(buffer, 10, 2) > 0;
            nextRecord();
            while (text && recordType == 0x3C) {
                nextRecord();
            }
        }
        // Anything else where drawing data should go on is taken as a corrupt stream.
        if (recordType != 0xEC && recordType != 0x3C) {
            throw new EOFException("Corrupt file");
        }
        // The data starts at 0, so its end is its length.
        return recordEnd;
    }

    /**
     * The OBJ record that follows a drawing's client data. Its common part (ftCmo) gives the
     * object type, and the object's id in its sheet, whether it is locked and whether it prints
     * for block's cell data. A chart's substream (BOF to EOF) follows the OBJ record: the control
     * shape read becomes the chart (SheetEngine) that ChartRecordReader reads it into; after any
     * other shape it is passed. Either way the drawing's next record comes next.
     */
    public final app.render.CellContent decodeInto(Object input, app.render.CellContent block, byte[] bytes, int start, int length) throws IOException {
        nextRecord();
        if (recordType != 0x5D) {
            throw new EOFException("Corrupt file");
        }
        int type = -1;
        // Each subrecord is a 16-bit kind, a 16-bit size, then data; reading goes on while a
        // header still fits.
        while (remaining() >= 4) {
            int kind = readUnsignedShort();
            int size = readUnsignedShort();
            if (kind == 0x15 && size >= 6) { // ftCmo
                type = readUnsignedShort();
                // Made once per block, so a second ftCmo updates the same data.
                if (block.cellData == null) {
                    block.cellData = new app.sheet.CellData(block);
                }
                block.cellData.id = readUnsignedShort();
                if (type == 25) { // a comment's text box stays a comment
                    block.cellData.type = 25;
                }
                int flags = readUnsignedShort();
                block.cellData.locked = (flags & 1) != 0;
                block.cellData.printable = (flags & 0x10) != 0;
                // 6 bytes have been read; the rest of the subrecord is passed over.
                skip(size - 6);
            } else if (kind == 0) { // ftEnd
                break;
            } else {
                // Never skips past the record's end, even when size claims more.
                skip(Math.min(size, remaining()));
            }
        }
        // Only an object of type 5 with a BOF straight after has a substream.
        if (type == 5 && streamPos + 4 <= stream.length && readNumber(stream, streamPos, 2) == 0x809) {
            if (block instanceof app.render.StreamShape) {
                // the chart's substream (its BOF to its EOF) makes the shape a chart on the sheet
                app.sheet.SheetEngine chart = new app.sheet.SheetEngine((AxisMetrics) input, (app.render.StreamShape) block);
                chart.initialize();
                chart.cellData.setContent(chart);
                try {
                    new app.sheet.ChartRecordReader(chart, this, false).parseRecords();
                } catch (com.mirafen.util.FormatException e) {
                    throw new EOFException("Corrupt file");
                }
                return chart;
            }
            // A substream after a shape that is no StreamShape is passed over up to its EOF.
            do {
                nextRecord();
            } while (recordType != 0x0A && recordType != -1);
        }
        return block;
    }

    /**
     * The TXO record that follows a text box's client data and, when it has text, the CONTINUE
     * records of its text (each with its option byte) and then of its formatting runs: the text
     * becomes block's annotation text, the annotation made by the drawing's object factory when
     * block has none yet.
     */
    public final void encodeInto(Object input, app.render.CellContent block, byte[] bytes, int start, int length) throws IOException {
        nextRecord();
        if (recordType != 0x1B6) {
            throw new EOFException("Corrupt file");
        }
        if (block.annotation == null) {
            block.annotation = block.owner.getFactory().getLock();
        }
        // The text length is at bytes 10-11.
        skip(10);
        int count = readUnsignedShort();
        StringBuilder text = new StringBuilder();
        // The text can take several CONTINUE records, each starting with its own option byte.
        while (text.length() < count) {
            nextRecord();
            if (recordType != 0x3C) {
                throw new EOFException("Corrupt file");
            }
            boolean wide = (readUnsignedByte() & 1) != 0;
            while (text.length() < count && remaining() > 0) {
                text.append(wide ? (char) readUnsignedShort() : (char) readUnsignedByte());
            }
        }
        if (count > 0) {
            // The record after the text, holding the formatting runs, is read and passed over.
            nextRecord();
            // With no annotation, the text is read and dropped.
            if (block.annotation != null) {
                block.annotation.setText(text.toString());
            }
        }
        // Whatever is left of the current record is not used.
        skip();
    }

    /** An .xls load hands the objects it reads no load context. */
    public final Object getContext() {
        return getNullValue();
    }

    /** A sheet's drawing needs no setting up: its anchors are the sheet's, which input is. */
    public final void setup(app.render.ObjectFactory factory, app.render.PaintOptions drawing) {
    }

    /**
     * A shape's client anchor in a sheet's drawing (input is the sheet): its flags (bit 0: the
     * shape does not move with its cells, bit 1: it does not size with them), then the first
     * column and row and the last column and row, each with its offset in 1/1024 of the column's
     * width or 1/256 of the row's height. A shape that keeps its size keeps the position and size
     * the anchor gives now.
     */
    public final app.render.CellStorage decodeBlock(Object input, byte[] bytes, int start, int length) throws IOException {
        // Flags and eight 16-bit values make 18 bytes.
        if (length < 18) {
            throw new EOFException("Corrupt file");
        }
        app.sheet.AnchoredShape anchor = new app.sheet.AnchoredShape();
        int flags = readNumber(bytes, start, 2);
        anchor.keepSize = (flags & 1) != 0;
        anchor.visible = (flags & 2) != 0;
        anchor.setTopCell(readNumber(bytes, start + 2, 2));
        anchor.topFrac = (short) readNumber(bytes, start + 4, 2);
        anchor.setLeftCell(readNumber(bytes, start + 6, 2));
        anchor.leftFrac = (short) readNumber(bytes, start + 8, 2);
        anchor.setBottomCell(readNumber(bytes, start + 10, 2));
        anchor.bottomFrac = (short) readNumber(bytes, start + 12, 2);
        anchor.setRightCell(readNumber(bytes, start + 14, 2));
        anchor.rightFrac = (short) readNumber(bytes, start + 16, 2);
        // Position and size come from the sheet's columns and rows.
        anchor.computeBounds((AxisMetrics) input);
        return anchor;
    }

    /** The globals' fonts and number formats as the chart records name them. */
    public final class Formats {
        /** A copy of the font at index, font 0 where there is none. */
        public final app.format.Style getFont(int index) {
            app.format.Style font = new app.format.Style();
            // A copy, so callers can change it without touching the globals. With no fonts read, a
            // new Style is returned.
            if (index >= 0 && index < fonts.size()) {
                font.copy((app.format.Style) fonts.get(index));
            } else if (fonts.size() > 0) {
                font.copy((app.format.Style) fonts.get(0));
            }
            return font;
        }

        /**
         * The book's number format that id names: a FORMAT record's, else, when builtIn, the
         * built-in format's pattern made one of the book's, else the book's format otherwise.
         */
        public final CellRecord getNumberFormat(int id, int otherwise, boolean builtIn) {
            Integer custom = (Integer) numberFormats.get(Integer.valueOf(id));
            // Not cached when it falls back to otherwise, so a later call with builtIn may still
            // add the pattern.
            if (custom == null) {
                String pattern = builtIn && id > 0 && id < 50 ? sheet.format.ParserBase.current().getNumberFormat(id) : null;
                if (pattern == null || pattern.length() == 0) {
                    return book.getValueFormat(otherwise);
                }
                custom = Integer.valueOf(addNumberFormat(pattern));
                numberFormats.put(Integer.valueOf(id), custom);
            }
            return book.getValueFormat(custom.intValue());
        }

        /**
         * The basis of the font at index (an FBI record's), kept with the font itself so that the
         * copies getFont hands out carry it; font 0 where there is none.
         */
        public final app.format.FontSpec getBasis(int index) {
            // An index out of range reads font 0; with no fonts at all, a new FontSpec is
            // returned.
            if (index < 0 || index >= fonts.size()) {
                index = 0;
            }
            return fonts.size() > 0 ? ((app.format.Style) fonts.get(index)).getBasis() : new app.format.FontSpec();
        }
    }
}
