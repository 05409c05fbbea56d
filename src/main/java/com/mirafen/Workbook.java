package com.mirafen;

import com.mirafen.util.CellRecord;
import com.mirafen.util.CharBuffer;
import com.mirafen.util.CharScanner;
import com.mirafen.util.ObjectList;
import com.mirafen.util.ThreadContext;

/**
 * A workbook: the list of its sheets (AxisMetrics), its defined names and its settings. Every
 * workbook of a thread context is held by that context's CellList, which owns the calc engine.
 */
public class Workbook extends report.ChartModel
{
    /** The scope of copies made within one workbook, such as undo copies and private formula chains. */
    public static final CellSpan sharedPool = new CellSpan();
    /** The workbooks of this thread context, and through them the calc engine. */
    public CellList books;
    /** The state of the engine the workbook's formulas are kept in, shared with the other books of its CellList. */
    AdvancedFormatState formatState;
    /** The defined names (NameEntry). */
    ObjectList names = new ObjectList();
    /** The path the workbook was read from or written to, or null. */
    String path;
    public boolean updatesDisabled;
    public boolean autoCalc = true;
    public boolean iterative;
    public int iterationCount = 100;
    public double tolerance = 0.001;
    /** Whether numbers are kept at the precision their format shows. */
    public boolean formulaView;
    /** The workbooks calculated together with this one, because their formulas refer to each other. */
    public ExpressionGroup events = new ExpressionGroup(this);

    public Workbook()
    {
        // Makes one sheet, Sheet1, as Workbook(context) does with a null context.
        this((ThreadContext) null);
    }

    public Workbook(ThreadContext context)
    {
        this(context, false);
        // The sheet is added after the empty constructor has made the format tables.
        insertSheets(0, 1);
    }

    /**
     * A workbook with no sheet yet, for copies that the caller fills.
     */
    public Workbook(ThreadContext context, boolean empty)
    {
        applyTo(context);
        ThreadContext tc = getFormat();
        // All books of one thread context get the same CellList from its cache, and with it the
        // same formatState and calc engine.
        books = (CellList) tc.getCached(CellList.class.getName());
        books.lookup = tc;
        formatState = books.formatState;
        // Registered before any sheet exists; from here on the CellList holds the book.
        books.addItem(this);
        // the 16 records a book starts with: 15 for styles and the default cell record
        for (int i = 0; i < 16; i++)
            cellFormats.addItem(new CellFormatRecord());
        // Slot 0 of each table is the default font, General and a validation that checks nothing.
        // formatOf's record 15 and getDataBlock's General rely on these slots.
        fonts.addItem(com.mirafen.util.BaseValue.defaultFont);
        valueFormats.addItem(generalFormat());
        validationTable.addItem(new ValidationRecord());
    }

    public final ThreadContext getLock()
    {
        return getFormat();
    }

    public final void lock()
    {
        flushBuffers();
    }

    public final void unlock()
    {
        finish();
    }

    public final CalcEngine getCalc()
    {
        return books.getCalc();
    }

    /**
     * Recalculates all the formulas of the workbook, whether or not any wait for it (View.recalc,
     * F9): RAND gets a new value, and a circle iterates once iteration is on.
     */
    public final void recalc()
    {
        // The marking comes first, so recalcPending runs every formula rather than only those
        // waiting.
        getCalc().markDeleted(this);
        recalcPending();
    }

    /**
     * Recalculates the formulas of the workbook that wait for it; its clients hear when it starts
     * and ends.
     */
    final void recalcPending()
    {
        // Every client hears recalcStarted and later recalcEnded, also after an interrupted run.
        // An exception other than InterruptedException skips recalcEnded.
        for (int i = 0; i < clients.size(); i++)
            getClient(i).recalcStarted();
        try
        {
            // run to the end: the interruptible run (true) gives way to any thread waiting for
            // the book's lock and leaves the rest of the formulas uncalculated
            if (autoCalc)
                getCalc().recalc(this, false);
            else
                getCalc().recalcSheet(this, false);
        }
        catch (InterruptedException ex)
        {
            // only the interruptible run throws it
        }
        // Drawing objects recalculate after the formulas, so they see the new values.
        for (int i = 0; i < getSheetCount(); i++)
            getSheet(i).recalcObjects();
        for (int i = 0; i < clients.size(); i++)
            getClient(i).recalcEnded();
    }

    public final boolean isAutoCalc()
    {
        return autoCalc;
    }

    //===========SHEETS==============

    public final int getSheetCount()
    {
        return size;
    }

    public final AxisMetrics getSheet(int index)
    {
        return (AxisMetrics) items[index];
    }

    /**
     * Returns the index of the sheet of that name, compared without case, or -1.
     */
    public final int findSheet(String name)
    {
        for (int i = 0; i < size; i++)
            if (getSheet(i).getName().equalsIgnoreCase(name))
                return i;
        return -1;
    }

    /**
     * Inserts count new sheets before index, named SheetN with the first N not taken; references
     * to the sheets that move up follow them.
     */
    public final void insertSheets(int index, int count)
    {
        // The map is built from the old count: 3 sheets with 2 inserted at 1 give [0, 3, 4].
        int[] map = shiftMap(index, count);
        for (int i = 0; i < count; i++)
        {
            AxisMetrics sheet = new AxisMetrics(this, index + i, false);
            // Names start one past the current count, so with Sheet1 and Sheet2 the new sheet
            // tries Sheet3 first; size grows after each insert.
            int n = size + 1;
            while (findSheet("Sheet" + n) >= 0)
                n++;
            sheet.name = "Sheet" + n;
            insert(sheet, index + i);
        }
        reindex(map);
        // the views measure their tabs again, as after a sheet's new name
        updateViews(2, 0);
    }

    /**
     * Inserts a copy of the sheet at from before index to, named as its source with a number
     * added.
     */
    public final void copySheet(int from, int to)
    {
        int[] map = shiftMap(to, 1);
        AxisMetrics source = getSheet(from);
        AxisMetrics copy = new AxisMetrics(this, to, false);
        // The copy is filled before it is inserted, through a span from the source to the copy.
        copy.copy(source, new CellSpan(copy, source));
        // Names go Sheet1 (2), then Sheet1 (3) and so on: the first that no sheet has, compared
        // without case.
        int n = 2;
        while (findSheet(source.getName() + " (" + n + ")") >= 0)
            n++;
        copy.name = source.getName() + " (" + n + ")";
        insert(copy, to);
        reindex(map);
    }

    /**
     * Deletes count sheets from index. References to them become #REF!; a workbook keeps at
     * least one sheet.
     */
    public final void deleteSheets(int index, int count) throws CellException
    {
        // Deleting every sheet is refused before anything changes.
        if (count >= size)
            throw new CellException((short) 37);
        // References are clipped while the sheets still exist, and the undo step opened last
        // records the formulas rewritten.
        getCalc().clipRanges(this, index, index + count - 1, -count, getChangeListener());
        // Deleted sheets map to index with the sign bit set, and later sheets move down by count.
        // With 5 sheets and 2 deleted at 1 the map is [0, 1|MIN_VALUE, 1|MIN_VALUE, 1, 2].
        int[] map = new int[size];
        for (int i = 0; i < size; i++)
            map[i] = i < index ? i : i < index + count ? index | Integer.MIN_VALUE : i - count;
        delete(index, count);
        reindex(map);
        // a view on a deleted sheet goes to the sheet that took its place, or to the last one
        updateViews(4, 512);
    }

    /**
     * Moves the sheet at from to index to; references follow the sheets.
     */
    public final void moveSheet(int from, int to)
    {
        // With 4 sheets, moving 0 to 2 gives [2, 0, 1, 3]. Deleting and then inserting at to
        // leaves the sheet at index to of the final order.
        int[] map = new int[size];
        for (int i = 0; i < size; i++)
        {
            int j = i;
            if (i == from)
                j = to;
            else if (from < to && i > from && i <= to)
                j = i - 1;
            else if (from > to && i >= to && i < from)
                j = i + 1;
            map[i] = j;
        }
        Object sheet = items[from];
        delete(from, 1);
        insert(sheet, to);
        reindex(map);
    }

    private final int[] shiftMap(int index, int count)
    {
        int[] map = new int[size];
        for (int i = 0; i < size; i++)
            map[i] = i < index ? i : i + count;
        return map;
    }

    private final void reindex(int[] map)
    {
        // Each sheet's index is set before the engine remaps, so both agree on the new order.
        for (int i = 0; i < size; i++)
            getSheet(i).index = i;
        getCalc().remapIndexes(this, map);
        // formulas that refer to the sheets are worked out again, now when the book calculates
        // by itself
        getCalc().clearRow(this);
        // Recalculates only with automatic calculation on and no read under way.
        checkRecalc(false);
    }

    //===========NAMES==============

    public final int getNameCount()
    {
        return names.size;
    }

    public final NameEntry nameAt(int index)
    {
        return (NameEntry) names.items[index];
    }

    /**
     * The defined name at index; when a formula read from a file refers to a name before its
     * definition, the name is made empty until then.
     */
    public final NameEntry getOrCreateSheetInfo(int index)
    {
        // Every gap up to index is filled, so a name read at index 5 of an empty list adds six
        // entries.
        while (names.size <= index)
            names.addItem(new NameEntry(this, "", 0));
        return nameAt(index);
    }

    /**
     * Returns the defined name of that name, compared without case, or null.
     */
    public final NameEntry findName(String name)
    {
        for (int i = 0; i < names.size; i++)
            if (nameAt(i).getName().equalsIgnoreCase(name))
                return nameAt(i);
        return null;
    }

    /**
     * Defines a name, or gives an existing one new text. The text is compiled at row and col of
     * the first sheet; a null text leaves the name without a formula.
     */
    public final NameEntry addName(int row, int col, String name, String text, int flags) throws CellException
    {
        // Matched without case. An existing name keeps its flags, so here flags only steer the
        // compile.
        NameEntry entry = findName(name);
        if (entry == null)
        {
            entry = new NameEntry(this, name, flags);
            names.addItem(entry);
        }
        // When compileText throws, a name just added stays in the list without a formula.
        if (text != null)
            entry.formula = getCalc().compileText(text, this, getSheet(0), row, col, 0, flags);
        // formulas that use the name, some perhaps entered before it, are worked out again at the
        // next recalculation
        getCalc().clearRow(this);
        getCalc().finishChange();
        return entry;
    }

    /**
     * The defined name that stands for an add-in function of that name, added empty when the
     * workbook has none yet.
     */
    public final NameEntry findOrAddReferer(String name)
    {
        NameEntry entry = findName(name);
        if (entry == null)
        {
            entry = new NameEntry(this, name, 0);
            names.addItem(entry);
        }
        return entry;
    }

    /**
     * The formula of the defined name, written as seen from row and col; an unknown name is
     * refused.
     */
    public final String getDefinedNameFormula(String name, int row, int col) throws CellException
    {
        NameEntry entry = findName(name);
        if (entry == null)
            throw new CellException((short) 6);
        return entry.getFormula(this, row, col, 256);
    }

    public final void removeName(String name)
    {
        NameEntry entry = findName(name);
        if (entry != null)
        {
            names.removeItem(entry);
            getCalc().finishChange();
        }
    }

    //===========FILES==============

    /**
     * Whether name is this workbook's path, or, when full is false, the last part of the path.
     */
    public final boolean matchPath(CharScanner name, boolean full)
    {
        if (path == null)
            return false;
        String wanted = name.toString();
        if (full)
            return path.equalsIgnoreCase(wanted);
        // Either separator counts; with none, lastIndexOf gives -1 and the whole path is compared.
        // C:\books\a.xls matches a.xls.
        int slash = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
        return path.substring(slash + 1).equalsIgnoreCase(wanted);
    }

    //===========PRINTING==============

    /**
     * The print area of sheet as a reference in the form how asks for (1 with the local
     * separators), or "" when the whole sheet prints.
     */
    public final String getPrintArea(AxisMetrics sheet, int how)
    {
        return sheet.printArea == null ? "" : getCalc().formatRef(sheet.printArea, this, sheet, 0, 0, how).toString();
    }

    /**
     * Sets the print area of sheet from a reference in the form how gives; null or "" clears it.
     */
    public final void setPrintArea(AxisMetrics sheet, String reference, int how) throws CellException
    {
        sheet.printArea = getCalc().compileText(reference, this, sheet, 0, 0, 0, how);
    }

    public final String getPrintTitles(AxisMetrics sheet, int how)
    {
        return sheet.printTitles == null ? "" : getCalc().formatRef(sheet.printTitles, this, sheet, 0, 0, how).toString();
    }

    /**
     * Sets the rows or columns of sheet printed on every page; null or "" clears them.
     */
    public final void setPrintTitles(AxisMetrics sheet, String reference, int how) throws CellException
    {
        sheet.printTitles = getCalc().compileText(reference, this, sheet, 0, 0, 0, how);
    }

    /**
     * Appends the letters of a column: A to Z, then AA to ZZ, and so on.
     */
    public static final void appendColumnName(int col, CharBuffer buffer)
    {
        // Columns count from 0 in bijective base 26: 0 is A, 25 is Z, 26 is AA, 701 is ZZ and 702
        // is AAA.
        if (col >= 26)
            appendColumnName(col / 26 - 1, buffer);
        buffer.appendChar((char) ('A' + col % 26));
    }

    /**
     * The name other workbooks' references use for this one: the last part of its path, or "".
     */
    public final String getName()
    {
        return path == null ? "" : path.substring(Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\')) + 1);
    }

    public final boolean isPrecisionAsDisplayed()
    {
        return formulaView;
    }

    public final void setPrecisionAsDisplayed(boolean on)
    {
        formulaView = on;
    }

    /**
     * Marks as in use every formula of the cells of only (of every sheet when only is null), and,
     * when names is set, of the defined names, and, when objects is set, of the drawing objects;
     * the engine then drops what is left unmarked.
     */
    public final void clearSheets(AxisMetrics only, boolean names, boolean objects)
    {
        for (int i = 0; i < getSheetCount(); i++)
        {
            AxisMetrics sheet = getSheet(i);
            if (only != null && sheet != only)
                continue;
            // Rows never made (null) are skipped; 0x1000 in styleIndex marks a formula cell.
            for (int r = 0; r < sheet.size; r++)
                for (int c = 0; sheet.rows[r] != null && c < sheet.rows[r].size; c++)
                {
                    CellRef2 cell = sheet.rows[r].cells[c];
                    if (cell != null && (cell.styleIndex & 0x1000) != 0)
                        cell.getContext().markStale();
                }
            ObjectCursor cursor = new ObjectCursor(sheet.objects);
            // Each object's formulas are marked from the last one down, and empty slots are
            // skipped.
            if (objects && cursor.first())
                do
                    for (int f = cursor.current.getFormulaCount(); f-- > 0;)
                        if (cursor.current.getFormula(f) != null)
                            cursor.current.getFormula(f).markStale();
                while (cursor.next());
        }
        // names is tested in the loop condition, so when it is false no name is read.
        for (int i = 0; names && i < getNameCount(); i++)
            if (nameAt(i).formula != null)
                nameAt(i).formula.markStale();
    }

    // The view's side: whether the book changed since it was read or written.

    /** Counts the changes, so that a view can tell whether the book changed since it last looked. */
    public int modCount;
    boolean modified;

    public final void setModified(boolean modified)
    {
        // modCount grows on every setModified(true), even for a book already modified, so a view
        // compares counts rather than the flag.
        this.modified = modified;
        if (modified)
            modCount++;
    }

    public final boolean isModified()
    {
        return modified;
    }

    /** The views on this book, told of changes through BookView.scrollTo. */
    ObjectList views = new ObjectList();

    final void addView(BookView view)
    {
        views.insert(view, views.size);
    }

    final void removeView(BookView view)
    {
        // The walk goes from the end, so a delete never shifts an entry not yet seen; every entry
        // of view is removed.
        for (int i = views.size; i-- > 0;)
            if (views.items[i] == view)
                views.delete(i, 1);
    }

    /**
     * Has every view bring itself up to date: flags and changes as BookView.scrollTo takes them.
     */
    final void updateViews(int flags, int changes)
    {
        for (int i = 0; i < views.size; i++)
            ((BookView) views.items[i]).scrollTo(flags, changes);
    }

    /** The window settings the book was read or written with; views start from them. */
    WindowSettings viewSettings;

    public final WindowSettings getViewSettings()
    {
        // Made on first use with no view, so its changed() tells nobody.
        if (viewSettings == null)
            viewSettings = new WindowSettings(this, null);
        return viewSettings;
    }

    //===========FORMATS==============

    /** The cell format records (CellFormatRecord); a cell holds the index of its own. */
    public CellFormatTable cellFormats = new CellFormatTable();
    /** The fonts (app.format.Style) and number formats (CellRecord) that the records name by index. */
    ObjectList fonts = new ObjectList();
    public ObjectList valueFormats = new ObjectList();

    public final CellFormatRecord getRecord(int index)
    {
        return cellFormats.getFormat(index);
    }

    /**
     * The format record of cell; a missing cell has the default one.
     */
    public final CellFormatRecord formatOf(CellRef2 cell)
    {
        // The low 12 bits of styleIndex are the record index and the bits above are flags, so
        // 0x1003 gives record 3. 15 is the last of the 16 records a book starts with.
        return getRecord(cell == null ? 15 : cell.styleIndex & 0xFFF);
    }

    /**
     * After a format job that failed: the results it worked out for the records are dropped.
     */
    public final void finishRecalc()
    {
        cellFormats.begin();
    }

    /** The validations (ValidationRecord) that the records name by index; 0 checks nothing. */
    public ObjectList validationTable = new ObjectList();

    public final ValidationRecord getValidation(int index)
    {
        return (ValidationRecord) validationTable.get2(index);
    }

    /**
     * The font at index in the font table; font 0 is the workbook's default font.
     */
    public final app.format.Style getFont(int index)
    {
        return (app.format.Style) fonts.get2(index);
    }

    public final app.format.Style getFontFor(CellFormatRecord record)
    {
        return (app.format.Style) fonts.get2(record.fontIndex);
    }

    public final CellRecord getValueFormat(int index)
    {
        return (CellRecord) valueFormats.get2(index);
    }

    /**
     * The number format of record.
     */
    public final CellRecord getDataBlockForRecord(CellFormatRecord record)
    {
        return (CellRecord) valueFormats.get2(record.valueFormat);
    }

    /**
     * The value format of the built-in format id (a page header's date or time, mapOpcode): its
     * pattern made one of the book's, as the readers make a built-in format, or General where the
     * pattern is blank.
     */
    public final CellRecord getDataBlock(int id)
    {
        // A blank pattern takes General, slot 0 of the value formats.
        String pattern = sheet.format.ParserBase.current().getNumberFormat(id);
        if (pattern == null || pattern.length() == 0)
            return getValueFormat(0);
        CellRecord format = new CellRecord(0, false);
        format.writeTo(getFormat(), new CharBuffer(pattern), 768);
        // addFormat reuses an equal format, so repeated calls for one id do not grow the table.
        return addFormat(format);
    }

    /** Whether CELL("width") rounds a column's width to whole characters rather than truncating it. */
    public boolean widthConversion;

    public final boolean hasWidthConversion()
    {
        return widthConversion;
    }

    /**
     * The path the workbook was read from or written to, or null.
     */
    public final String getFileName()
    {
        return path;
    }

    // The view's side: calculation settings.

    /**
     * Turning automatic calculation on recalculates what waits for it.
     */
    public final void setAutoRecalc(boolean on)
    {
        autoCalc = on;
        // This goes through recalc, so every formula is worked out, not only those waiting.
        if (on)
            recalc();
    }

    public final boolean isIterationEnabled()
    {
        return iterative;
    }

    public final void setIterationEnabled(boolean on)
    {
        iterative = on;
    }

    public final int getIterationMax()
    {
        return iterationCount;
    }

    public final void setIterationMax(int count)
    {
        iterationCount = count;
    }

    public final double getIterationMaxChange()
    {
        return tolerance;
    }

    public final void setIterationMaxChange(double change)
    {
        tolerance = change;
    }

    // The view's side: a book made empty gets its first sheet when a view first shows it.

    public final boolean isInitialized()
    {
        return getSheetCount() > 0;
    }

    public final void initialize()
    {
        insertSheets(0, 1);
    }

    /**
     * The window settings follow the sheets the book now has.
     */
    public final void initViews()
    {
        getViewSettings().setSheetCount(getSheetCount());
    }

    /** Those told when a recalculation starts and ends (BookClient). */
    java.util.ArrayList clients = new java.util.ArrayList();

    public final void addClient(BookClient client)
    {
        clients.add(client);
    }

    public final void removeClient(BookClient client)
    {
        clients.remove(client);
    }

    public final int getClientCount()
    {
        return clients.size();
    }

    public final BookClient getClient(int index)
    {
        return (BookClient) clients.get(index);
    }

    /** The AutoFill items the View keeps with the workbook. */
    AutoFillList autoFillList = new AutoFillList();

    public final AutoFillList getAutoFillList()
    {
        return autoFillList;
    }

    /** Whether the file written is compressed. */
    boolean compressed;

    public final boolean isCompressed()
    {
        return compressed;
    }

    public final void setCompressed(boolean on)
    {
        compressed = on;
    }

    /**
     * Sets the path the workbook is known by, whose last part other workbooks' references name.
     */
    public final void setFileName(String name)
    {
        path = name;
    }

    /**
     * Gives the default font (font 0) the name and size, keeping its style.
     */
    public final void setDefaultFont(String name, int size)
    {
        // A copy is changed and stored in slot 0; the Style object that was there is left as it
        // was.
        app.format.Style font = (app.format.Style) getFont(0).cloneFor((com.mirafen.util.Scope) null);
        font.setFont(size, name, font.bold, font.italic);
        fonts.items[0] = font;
    }

    /**
     * Sets the colour at index of the palette from its red, green and blue parts (0 to 255).
     */
    public final void setPaletteEntry(int index, int red, int green, int blue)
    {
        palette.setColorComponents(index, red, green, blue);
    }

    /** The colours that cell formats and objects name by index. */
    app.format.Palette palette = new app.format.Palette();

    public final app.format.Palette getPalette()
    {
        return palette;
    }

    /**
     * Recalculates when automatic calculation is on, or always when force is set.
     */
    public final void checkRecalc(boolean force)
    {
        // force alone is enough; otherwise automatic calculation must be on and no read under way.
        if (force || autoCalc && !reading)
            recalcPending();
    }

    // Files: an .xls file is a compound file whose Workbook stream SheetReader reads and
    // BiffStreamWriter writes.

    /** Reads the workbook file name; returns the format read. */
    public final short readFile(String name) throws java.io.IOException, CellException
    {
        java.io.FileInputStream in = new java.io.FileInputStream(name);
        try
        {
            // The path is set before the read and stays even when the read throws.
            path = name;
            return readStream(in);
        }
        finally
        {
            in.close();
        }
    }

    /** As readFile, with the file read as its extension says (see readStreamAs). */
    public final short readFileAs(String name, String extension) throws java.io.IOException, CellException
    {
        java.io.FileInputStream in = new java.io.FileInputStream(name);
        try
        {
            path = name;
            return readStreamAs(in, extension);
        }
        finally
        {
            in.close();
        }
    }

    public final short readStream(java.io.InputStream in) throws java.io.IOException, CellException
    {
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // The whole stream is held in memory before anything is parsed.
        for (int n; (n = in.read(buffer)) > 0;)
            bytes.write(buffer, 0, n);
        return readBlob(bytes.toByteArray());
    }

    /**
     * Reads in as the extension says: "xlsx" through View.readXLSX (format 16, as View.write takes
     * it), "xml" through View.readXML (0: XML has no format to write), anything else as
     * readStream does. The View is the first that shows this book.
     */
    public final short readStreamAs(java.io.InputStream in, String extension) throws java.io.IOException, CellException
    {
        // Compared in lower case and by ending, so XLSX, book.xlsx and .xlsx all read as xlsx. A
        // null extension reads as .xls.
        String type = extension == null ? "" : extension.toLowerCase();
        if (!type.endsWith("xlsx") && !type.endsWith("xml"))
            return readStream(in);
        View view = null;
        // The first view on the book whose component is a View does the reading.
        for (int i = 0; view == null && i < views.size; i++)
            if (((SheetView) views.items[i]).getSheet2().getSheetComponent() instanceof View)
                view = (View) ((SheetView) views.items[i]).getSheet2().getSheetComponent();
        try
        {
            if (type.endsWith("xlsx"))
            {
                view.readXLSX(in);
                return 16;
            }
            view.readXML(in);
            return 0;
        }
        catch (java.io.IOException | CellException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new CellException(CellException.INVALID_FILE);
        }
    }

    /**
     * Reads the workbook that View.writeObject wrote into its serialized form: the rest of that
     * object's data, which ends where the workbook ends.
     */
    public final short readSerialized(java.io.InputStream in, String extension) throws java.io.IOException, CellException
    {
        return readStreamAs(in, extension);
    }

    /** Reads a workbook from the bytes of an .xls file; anything else is an invalid file. */
    public final short readBlob(byte[] bytes) throws java.io.IOException, CellException
    {
        // Fewer than 8 bytes, or no compound file signature, is refused before anything is parsed.
        if (bytes.length < 8 || !app.compound.CompoundFile.isCompoundDoc(bytes, 8))
            throw new CellException(CellException.INVALID_FILE);
        byte[] data;
        try
        {
            app.io.Storage root = app.compound.CompoundFile.openStorage(new app.io.ByteArrayInOut(bytes), 16);
            app.io.RandomAccessInOut stream = root.openStream("Workbook", 16);
            data = new byte[(int) stream.length()];
            stream.read(data, 0, data.length);
            stream.release();
            root.release();
        }
        catch (java.io.IOException e)
        {
            // An IOException while opening the container or its Workbook stream counts as an
            // invalid file. What SheetReader throws passes unchanged.
            throw new CellException(CellException.INVALID_FILE);
        }
        new SheetReader(data).read(this);
        // Drawings are joined only after every sheet has been read.
        for (int s = 0; s < getSheetCount(); s++)
            getSheet(s).joinDrawing();
        // the formulas read are worked out, as setReading(false) does for .xlsx and XML books
        checkRecalc(false);
        // Cleared last, so a freshly read book counts as unchanged.
        setModified(false);
        // 11 is the .xls format that writeStream and writeBlob take.
        return 11;
    }

    /** Writes the workbook to the file name; sheet is the active one. */
    public final void writeFile(AxisMetrics sheet, String name, short format) throws java.io.IOException, CellException
    {
        java.io.FileOutputStream out = new java.io.FileOutputStream(name);
        try
        {
            // The path is set before writing and stays even when the write fails.
            path = name;
            writeStream(sheet, out, format);
        }
        finally
        {
            out.close();
        }
    }

    /**
     * Writes the workbook as an .xls file (formats 11, 12 and 13) to out, or sheet's cells as
     * tab-separated text (3 with the formulas as entered, 6 with values).
     */
    public final void writeStream(AxisMetrics sheet, java.io.OutputStream out, short format) throws java.io.IOException, CellException
    {
        if (format == 3 || format == 6)
        {
            // The writer uses the platform's default charset. It is flushed, not closed, so out
            // stays open for the caller.
            java.io.Writer text = new java.io.OutputStreamWriter(out);
            sheet.writeRange(0, 0, sheet.getLastRow(), sheet.getLastCol(), format == 6, text, null);
            text.flush();
            return;
        }
        // Any other format is refused before the drawings or the stream are touched.
        if (format != 11 && format != 12 && format != 13)
            throw new CellException(CellException.BAD_ARGUMENT);
        // Each sheet's drawing is brought up to date before the records are written.
        for (int s = 0; s < getSheetCount(); s++)
            getSheet(s).updateDrawing();
        BiffStreamWriter writer = new BiffStreamWriter(getCalc().newNode(this, (short) 2));
        writer.write(this, sheet.getSheetIndex());
        java.io.ByteArrayOutputStream records = new java.io.ByteArrayOutputStream();
        writer.writeTo(records);
        app.io.ByteArrayInOut file = new app.io.ByteArrayInOut();
        app.io.Storage root = app.compound.CompoundFile.createStorage(file, 18);
        app.io.RandomAccessInOut stream = root.createStream("Workbook", 18);
        stream.write(records.toByteArray(), 0, records.size());
        stream.release();
        root.release();
        // The compound file is built in memory and written in one call.
        out.write(file.toByteArray());
        // Marked unchanged only after the bytes were written, so an exception leaves the flag as
        // it was.
        setModified(false);
    }

    public final byte[] writeBlob() throws java.io.IOException, CellException
    {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        // Sheet 0 goes out as the active sheet, in format 11.
        writeStream(getSheet(0), out, (short) 11);
        return out.toByteArray();
    }

    public final void writeUrl(AxisMetrics sheet, java.net.URL url, short format) throws java.io.IOException, CellException
    {
        java.net.URLConnection connection = url.openConnection();
        connection.setDoOutput(true);
        java.io.OutputStream out = connection.getOutputStream();
        try
        {
            writeStream(sheet, out, format);
        }
        finally
        {
            out.close();
        }
        // For HTTP, reading the response is what completes the request, and it is closed at once.
        if (connection instanceof java.net.HttpURLConnection)
            connection.getInputStream().close();
    }

    // Undo: the settings an undo step saves with the book, its batches and its listeners.

    /** Whether the file written asks for a full recalculation when it is opened. */
    public boolean fullCalc;
    /** Whether the sheets show their gridlines. */
    public boolean gridVisible = true;
    /** Whether values computed from other workbooks are kept when the file is written. */
    public boolean preserveOnSave;

    /** The sheet a cut was made on, until the paste that moves its cells; null after a copy. */
    public static AxisMetrics templateSheet;

    int batchDepth;

    /**
     * Begins a batch of changes: until the matching endBatch the calc engine leaves the book's
     * formulas alone (an undo copy stays in one batch for its whole life). Batches nest.
     */
    public final void beginBatch()
    {
        batchDepth++;
        // Set on every begin; only the outermost endBatch clears it.
        updatesDisabled = true;
    }

    public final void endBatch()
    {
        // An extra endBatch keeps the depth at 0, never below.
        if (--batchDepth <= 0)
        {
            batchDepth = 0;
            updatesDisabled = false;
        }
    }

    /** The undo steps open on this book, told of the formulas the engine rewrites. */
    ObjectList changeListeners = new ObjectList();

    public final void addChangeListener(UndoableCellEdit step)
    {
        changeListeners.insert(step, changeListeners.size);
    }

    public final void removeChangeListener(UndoableCellEdit step)
    {
        for (int i = changeListeners.size; i-- > 0;)
            if (changeListeners.items[i] == step)
                changeListeners.delete(i, 1);
    }

    /**
     * The undo step opened last, which records the formulas a change rewrites, or null.
     */
    final UndoableCellEdit getChangeListener()
    {
        // The newest step: steps are added at the end and looked up from the end, so nested steps
        // find the innermost.
        return changeListeners.size == 0 ? null : (UndoableCellEdit) changeListeners.items[changeListeners.size - 1];
    }

    /**
     * After values were put back at once (an undo or redo): the book counts as changed and is
     * recalculated when calculation is automatic.
     */
    public final void notifyChanged()
    {
        setModified(true);
        checkRecalc(false);
    }

    //===========VIEW SIDE==============

    public final int getNumberFormatCount()
    {
        return valueFormats.size;
    }

    /**
     * Adds sheets at the end, or deletes the last ones, until the book has count of them.
     */
    public final void setSheetCount(int count) throws CellException
    {
        int size = getSheetCount();
        // Count 0 would delete every sheet, which deleteSheets refuses.
        if (count > size)
            insertSheets(size, count - size);
        else if (count < size)
            deleteSheets(count, size - count);
    }

    /** A book is on trial until a licence is registered; View.paint marks it so. */
    public final boolean isTrial()
    {
        return !isLicensed();
    }

    /**
     * Makes this workbook a copy of from: its sheets, defined names, format tables and
     * calculation settings (an undo step saves and restores a whole book so).
     */
    public final void copy(Workbook from)
    {
        // The old sheets go first; sheets, names and tables are then rebuilt from from.
        delete(0, size);
        for (int i = 0; i < from.getSheetCount(); i++)
        {
            AxisMetrics source = from.getSheet(i);
            AxisMetrics sheet = new AxisMetrics(this, i, false);
            insert(sheet, i);
            sheet.copy(source, new CellSpan(sheet, source));
            // The name is set after the copy, so it is the source's own name.
            sheet.name = source.getName();
        }
        // Names and format records are copied through one span between the first sheets of the two
        // books.
        CellSpan span = new CellSpan(getSheet(0), from.getSheet(0));
        names = new ObjectList();
        for (int i = 0; i < from.getNameCount(); i++)
        {
            NameEntry source = from.nameAt(i);
            NameEntry entry = new NameEntry(this, source.getName(), source.flags);
            if (source.formula != null)
                entry.formula = source.formula.copy(span);
            names.addItem(entry);
        }
        cellFormats = new CellFormatTable();
        fonts = new ObjectList();
        valueFormats = new ObjectList();
        validationTable = new ObjectList();
        for (int i = 0; i < from.cellFormats.getSize(); i++)
            cellFormats.addItem((CellFormatRecord) from.getRecord(i).duplicate2(span));
        for (int i = 0; i < from.fonts.getSize(); i++)
            fonts.addItem((app.format.Style) from.getFont(i).cloneFor(span));
        for (int i = 0; i < from.valueFormats.getSize(); i++)
            valueFormats.addItem((CellRecord) from.getValueFormat(i).duplicate2(span));
        // Validation records are the same objects as from's, not copies, so both books share them.
        for (int i = 0; i < from.validationTable.getSize(); i++)
            validationTable.addItem(from.getValidation(i));
        // Only these settings follow from; path, views, clients and password stay this book's.
        autoCalc = from.autoCalc;
        iterative = from.iterative;
        iterationCount = from.iterationCount;
        tolerance = from.tolerance;
        formulaView = from.formulaView;
        fullCalc = from.fullCalc;
        gridVisible = from.gridVisible;
        preserveOnSave = from.preserveOnSave;
        // the copied formulas are worked out again at the next recalculation
        getCalc().clearRow(this);
    }

    /**
     * Per font index, the font that records using it take under the CellFormat being applied; its
     * index stays unassigned until CellFormatApplier has found or added it. CellFormat clears it.
     */
    public java.util.HashMap fontCache = new java.util.HashMap();
    /** The same for the validations. */
    public java.util.HashMap validationCache = new java.util.HashMap();

    public final app.format.Style styleFor(int index)
    {
        // The cache is keyed by font index. The first request copies the font, and later ones get
        // that same copy until the map is cleared.
        app.format.Style style = (app.format.Style) fontCache.get(new Integer(index));
        if (style == null)
        {
            style = new app.format.Style();
            style.copy((app.format.Style) fonts.get2(index));
            style.colorIndex = ((app.format.Style) fonts.get2(index)).colorIndex;
            fontCache.put(new Integer(index), style);
        }
        return style;
    }

    public final ValidationRecord validationAt(int index)
    {
        ValidationRecord validation = (ValidationRecord) validationCache.get(new Integer(index));
        if (validation == null)
        {
            ValidationRecord from = getValidation(index);
            validation = new ValidationRecord();
            // A fresh record with the same fields; the rule object itself is shared, not copied.
            validation.formula = from.formula;
            validation.text = from.text;
            validation.errorTitle = from.errorTitle;
            validation.link = from.link;
            validationCache.put(new Integer(index), validation);
        }
        return validation;
    }

    public final int styleCount()
    {
        return fonts.getSize();
    }

    public final int validationCount()
    {
        return validationTable.getSize();
    }

    /**
     * The index of a font equal to font, added when there is none.
     */
    public final int addStyle(app.format.Style font)
    {
        // A font counts as equal only when compareWith gives 0 and colorIndex matches too.
        for (int i = 0; i < fonts.getSize(); i++)
            if (((app.format.Style) fonts.get2(i)).compareWith(font, (com.mirafen.util.Scope) null) == 0
                    && ((app.format.Style) fonts.get2(i)).colorIndex == font.colorIndex)
                return i;
        // addItem's result is the new font's index.
        return fonts.addItem(font);
    }

    /**
     * The index of a validation with the same rule and messages, added when there is none.
     */
    public final int internValidation(ValidationRecord validation)
    {
        for (int i = 0; i < validationTable.getSize(); i++)
        {
            ValidationRecord v = getValidation(i);
            // Rules match only when they are the same object. Texts are compared through
            // String.valueOf, so two null texts compare equal.
            if (v.formula == validation.formula && String.valueOf(v.text).equals(String.valueOf(validation.text))
                    && String.valueOf(v.errorTitle).equals(String.valueOf(validation.errorTitle))
                    && String.valueOf(v.link).equals(String.valueOf(validation.link)))
                return i;
        }
        return validationTable.addItem(validation);
    }

    /**
     * Begins a walk that reads the formats of a range: no format record counts as read yet, so
     * CellFormatApplier collects each record once (see CellFormatRecord.used).
     */
    public final void beginUpdate()
    {
        // Empty slots in the table are skipped.
        for (int i = 0; i < cellFormats.getSize(); i++)
            if (cellFormats.getFormat(i) != null)
                cellFormats.getFormat(i).used = false;
    }

    /**
     * The value format equal to format, added when there is none; the one returned has its index
     * in the table set.
     */
    public final CellRecord addFormat(CellRecord format)
    {
        for (int i = 0; i < valueFormats.getSize(); i++)
            if (getValueFormat(i).compareValue(format, null) == 0)
            {
                // The index is set on a found format too, so the caller can always read it.
                getValueFormat(i).setIndex(i);
                return getValueFormat(i);
            }
        format.setIndex(valueFormats.addItem(format));
        return format;
    }

    /**
     * Moves the sheets selected in settings, in their order, to stand before the sheet at index
     * (past the last sheet: to the end); they stay selected where they go (a sheet tab dragged,
     * View.moveSheet).
     */
    public final void moveSheet(int index, WindowSettings settings) throws com.mirafen.util.OperationException
    {
        int count = getSheetCount();
        java.util.Vector order = new java.util.Vector();
        java.util.Vector moved = new java.util.Vector();
        int before = 0;
        // With 5 sheets, sheets 1 and 3 selected and index 4: moved is [S1, S3], before is 2 and
        // the rest is [S0, S2, S4]. at is 2, giving [S0, S2, S1, S3, S4].
        for (int i = 0; i < count; i++)
        {
            if (settings.isSelected(i))
            {
                moved.addElement(getSheet(i));
                if (i < index)
                    before++;
            }
            else
                order.addElement(getSheet(i));
        }
        // An index past the end moves the sheets to the end. Subtracting before turns index into a
        // place in the list without the moved sheets.
        int at = Math.min(index, count) - before;
        for (int i = 0; i < moved.size(); i++)
            order.insertElementAt(moved.elementAt(i), at + i);
        for (int i = 0; i < count; i++)
        {
            // Sheets before i are already in place, so from is never below i; each move reindexes
            // the book.
            int from = ((AxisMetrics) order.elementAt(i)).getSheetIndex();
            if (from != i)
                moveSheet(from, i);
        }
        // The selection follows the moved sheets to their new places, and every other sheet is
        // deselected.
        for (int i = 0; i < count; i++)
            settings.setSelected(i, i >= at && i < at + moved.size());
    }

    /** The font a workbook starts with, which new text takes. */
    public final app.format.Style getDefaultStyle()
    {
        return getFont(0);
    }

    /**
     * The group of books whose formulas may refer to each other by file name (an .xlsx file's
     * external books share their reader's group).
     */
    String group;

    public final String getGroup()
    {
        return group;
    }

    public final void setGroup(String group)
    {
        this.group = group;
    }

    /**
     * The workbook's name lists (weekdays, months), which continue a run of names typed down or
     * across (CellEditor) and fill series.
     */
    private DateNames nameLists;

    public final DateNames getFormulaParser()
    {
        if (nameLists == null)
            nameLists = new DateNames(this);
        return nameLists;
    }

    /**
     * The product's version as the jar's manifest names it, or null when run from classes.
     */
    public static String getVersion()
    {
        return Workbook.class.getPackage().getImplementationVersion();
    }

    /**
     * Makes the sheet one of the selected sheets of the window settings.
     */
    public final void selectSheet(int index, WindowSettings settings) throws com.mirafen.util.InvalidSheetException
    {
        if (index < 0 || index >= getSheetCount())
            throw new com.mirafen.util.InvalidSheetException((short) 2);
        settings.select(index);
    }

    /** Whether column widths are given in twips (View.setColWidthUnits 1) rather than 1/256 characters. */
    private boolean twipsUnits;

    public final boolean isTwipsUnits()
    {
        return twipsUnits;
    }

    public final void setTwipsUnits(boolean twipsUnits)
    {
        this.twipsUnits = twipsUnits;
    }

    public final short getColWidthUnits()
    {
        return twipsUnits ? (short) 1 : (short) 0;
    }

    // The view's side: a book emptied and made new again (View.initWorkbook; SheetView.copyFrom when
    // the copy runs out of memory).

    /** Drops the sheets, the defined names and the format tables. */
    public final void clearContents()
    {
        // Views, window settings, path, clients and calculation settings stay.
        delete(0, size);
        names = new ObjectList();
        cellFormats = new CellFormatTable();
        fonts = new ObjectList();
        valueFormats = new ObjectList();
        validationTable = new ObjectList();
    }

    /**
     * Gives an emptied book what a new one starts with: the first records of its format tables, the
     * calculation settings and one sheet.
     */
    public final void restoreDefaults()
    {
        // The same start as the constructor's, so record 15 and slot 0 of each table exist again.
        for (int i = 0; i < 16; i++)
            cellFormats.addItem(new CellFormatRecord());
        fonts.addItem(com.mirafen.util.BaseValue.defaultFont);
        valueFormats.addItem(generalFormat());
        validationTable.addItem(new ValidationRecord());
        autoCalc = true;
        iterative = false;
        iterationCount = 100;
        tolerance = 0.001;
        formulaView = false;
        fullCalc = false;
        gridVisible = true;
        preserveOnSave = false;
        insertSheets(0, 1);
    }

    public final void initWorkbook()
    {
        clearContents();
        // Cleared first. restoreDefaults then adds one sheet, which calls updateViews(2, 0) before
        // the updateViews(4, 512) below.
        restoreDefaults();
        // a view on a sheet past the new book's one goes to it, as after deleteSheets
        updateViews(4, 512);
    }

    /** The password the book is saved with (View.setPassword); null for none. */
    String password;

    public final void setPassword(String password)
    {
        this.password = password;
    }

    /** Set while the book is written out as pages (PdfExporter). */
    boolean printing;

    public final void setPrinting(boolean printing)
    {
        this.printing = printing;
    }

    /**
     * The index of the built-in number format that a page header's date (code 8) or time (code 9)
     * field is shown with; any other code gives General.
     */
    public static int mapOpcode(short code)
    {
        switch (code)
        {
            case 8: return 14;
            case 9: return sheet.format.ParserBase.current().resolveFormatId(32);
            default: return 0;
        }
    }

    /**
     * Set by View.readXLSX and View.readXML while their reader fills the book: the book is
     * recalculated once, when the reading ends, and not after each cell read.
     */
    boolean reading;

    public final void setReading(boolean reading)
    {
        this.reading = reading;
        // With reading now false, checkRecalc recalculates once when calculation is automatic.
        if (!reading)
            checkRecalc(false);
    }

    /**
     * Checks the sheets first to last that a call across sheets names (CellFormatApplier.fillRows):
     * both must be sheets of the book, first not past last.
     */
    public final void selectSheets(int first, int last) throws CellException
    {
        // Nothing is selected here; a bad pair is only refused.
        if (first < 0 || last >= getSheetCount() || first > last)
            throw new CellException((short) 2);
    }

    /** The drawing group: what the drawings of all sheets share (their pictures, patterns, ids). */
    private app.render.WorkbookState drawingGroup;

    public final app.render.WorkbookState getDrawingGroup()
    {
        // Made on first use, in the workbook's context, and kept from then on.
        if (drawingGroup == null)
            drawingGroup = new app.render.WorkbookState(getFormat());
        return drawingGroup;
    }

    /** The General format, the first of a book's value formats. */
    private CellRecord generalFormat()
    {
        CellRecord general = new CellRecord(0, false);
        general.writeTo(getFormat(), new CharBuffer(com.mirafen.util.CellNumberFormat.generalText), 0);
        return general;
    }
}
