package com.mirafen;

import com.mirafen.util.ObjectList;

/**
 * A worksheet: its cells, stored by row (CellRowRange) and column, the sizes and hidden state of
 * its rows and columns, its merged areas and drawing objects.
 */
public class AxisMetrics extends com.mirafen.util.BaseValue
{
    Workbook workbook;
    String name;
    int index;
    /** The rows that hold cells, indexed by row; rows at or past size have none. */
    public CellRowRange[] rows = new CellRowRange[16];
    /**
     * One past the highest row that was given a CellRowRange. getLastRow is size - 1.
     */
    public int size;
    /** The drawing objects, in the order they are drawn. */
    public com.mirafen.ObjectList objects = new com.mirafen.ObjectList(this);
    /** Whether logical values count as numbers in sums and statistics. */
    public boolean calculating;
    boolean protectedSheet;
    /** Row heights in twips and column widths in 1/256 of a character; 0 means the default. */
    int[] rowHeights = new int[0];
    int[] colWidths = new int[0];
    boolean[] hiddenRows = new boolean[0];
    boolean[] hiddenCols = new boolean[0];
    int defaultRowHeight = 255;
    int defaultColumnWidth = 8 * 256;
    /** The merged areas (CellArea). */
    ObjectList merges = new ObjectList();

    /**
     * A sheet of workbook at index; the workbook places it in its list. A scratch sheet (for undo
     * copies) is not placed.
     */
    public AxisMetrics(Workbook workbook, int index, boolean scratch)
    {
        this.workbook = workbook;
        this.index = index;
    }

    public final Workbook getWorkbook()
    {
        return workbook;
    }

    public final String getName()
    {
        return name;
    }

    /**
     * Renames the sheet; a name that another sheet of the workbook has is refused.
     */
    public final void setName(String name) throws CellException
    {
        // Checks run in this order: an empty name fails with 31, then a name held by another sheet
        // fails with 50. Keeping the sheet's own name passes.
        int other = workbook.findSheet(name);
        if (name.length() == 0)
            throw new CellException((short) 31);
        if (other >= 0 && other != index)
            throw new CellException((short) 50);
        this.name = name;
        workbook.getCalc().finishChange();
        // the views measure their tabs again (SheetView.setViewport: relayout)
        workbook.updateViews(2, 0);
    }

    public final int getSheetIndex()
    {
        return index;
    }

    public final boolean isProtected()
    {
        return protectedSheet;
    }

    public final void setProtected(boolean on)
    {
        protectedSheet = on;
    }

    //===========CELLS==============

    /**
     * The stored cell at row and col, or null.
     */
    public final CellRef2 cellAt(int row, int col)
    {
        // Never grows anything. Rows at or past size, and columns past the row's size, give null.
        CellRowRange range = row < size ? rows[row] : null;
        return range == null || col >= range.size ? null : range.cells[col];
    }

    /**
     * The row's cells, made when the row has none yet.
     */
    public final CellRowRange getRowRange(int row)
    {
        if (row >= rows.length)
        {
            // Grows to at least row + 1, else by half. From 16 entries, row 20 gives 24 and row
            // 100 gives 101.
            CellRowRange[] grown = new CellRowRange[Math.max(row + 1, rows.length * 3 / 2)];
            System.arraycopy(rows, 0, grown, 0, size);
            rows = grown;
        }
        // Asking for a row past the end raises size even before a cell is stored in it.
        if (row >= size)
            size = row + 1;
        if (rows[row] == null)
            rows[row] = new CellRowRange();
        return rows[row];
    }

    /**
     * Stores cell at row and col (null clears it) and lets the calc engine know of the change.
     */
    public final void setCell(int row, int col, CellRef2 cell)
    {
        CellRef2 old = cellAt(row, col);
        // Clearing a cell that is already empty does nothing: no modified flag and no view update.
        if (cell == null && old == null)
            return;
        getRowRange(row).setCell(col, cell);
        // the book has changed: its views validate (telling their modified listeners) and paint
        workbook.setModified(true);
        workbook.updateViews(0, 0);
        CalcEngine calc = workbook.getCalc();
        // a formula added or removed changes the order the formulas are worked out in
        if (old != null && (old.styleIndex & 0x1000) != 0 || cell != null && (cell.styleIndex & 0x1000) != 0)
            calc.clearRow(workbook);
        else
            calc.markDeleted(workbook);
        // The engine is told of this cell before the drawing's cell links are worked out again.
        calc.restoreFormula(this, row, col);
        recalcObjects();
    }

    /**
     * The cell at row and col, made as a plain value cell when there is none or it holds a
     * formula.
     */
    final CellRef2 valueCell(int row, int col)
    {
        CellRef2 cell = cellAt(row, col);
        // A formula cell is not reused for a value. A new plain cell takes its place, so the
        // formula goes.
        if (cell == null || (cell.styleIndex & 0x1000) != 0)
            cell = workbook.getCalc().newCell(this, row, col);
        return cell;
    }

    public final void setText(int row, int col, String text)
    {
        // Null or empty text removes the cell, its format included.
        if (text == null || text.length() == 0)
        {
            setCell(row, col, null);
            return;
        }
        CellRef2 cell = valueCell(row, col);
        cell.setText(text);
        setCell(row, col, cell);
    }

    public final void setNumber(int row, int col, double value)
    {
        CellRef2 cell = valueCell(row, col);
        cell.setNumber(value);
        setCell(row, col, cell);
    }

    public final void setLogical(int row, int col, boolean value)
    {
        CellRef2 cell = valueCell(row, col);
        cell.setBoolean(value);
        setCell(row, col, cell);
    }

    /**
     * Compiles text as the formula of the cell at row and col, then recalculates it.
     */
    public final void setFormula(int row, int col, String text, int flags) throws CellException
    {
        CalcEngine calc = workbook.getCalc();
        formula2.Formula2 formula = calc.compileText(text, workbook, this, row, col, 1, flags);
        setCell(row, col, calc.newFormulaCell(this, row, col, formula));
        workbook.checkRecalc(false);
    }

    /**
     * The number in the cell at row and col; an empty cell gives 0, text gives 0 unless
     * strict, where it and an error are refused.
     */
    public final double getNumber(int row, int col, boolean strict) throws CellException
    {
        CellRef2 cell = cellAt(row, col);
        // Types 1 and 3 carry a number, type 4 an error code. Anything else that is not empty
        // gives 0, or error 10 when strict.
        if (cell == null || cell.type == 0)
            return 0;
        if (cell.type == 1 || cell.type == 3)
            return cell.number;
        if (strict)
            throw new CellException(cell.type == 4 ? cell.getErrorCode() : (short) 10);
        return 0;
    }

    /**
     * The value of the cell at row and col as text: "" for an empty cell.
     */
    public final String getCellText(int row, int col)
    {
        CellRef2 cell = cellAt(row, col);
        if (cell == null || cell.type == 0)
            return "";
        com.mirafen.util.CharBuffer buffer = new com.mirafen.util.CharBuffer();
        cell.render(buffer, workbook.getFormat());
        return buffer.toString();
    }

    /**
     * The value of the cell at row and col as a logical: a number is true when it is not 0, an
     * empty cell is false; text and errors are refused when strict, else false.
     */
    public final boolean getLogical(int row, int col, boolean strict) throws CellException
    {
        CellRef2 cell = cellAt(row, col);
        if (cell == null || cell.type == 0)
            return false;
        if (cell.type == 1 || cell.type == 3)
            return cell.number != 0;
        if (strict)
            throw new CellException(cell.type == 4 ? cell.getErrorCode() : (short) 10);
        return false;
    }

    /**
     * Appends the cell's text to out: its value, or, when values is false and the cell holds a
     * formula, its entry.
     */
    public final void appendText(int row, int col, boolean values, com.mirafen.util.CharBuffer out)
    {
        CellRef2 cell = cellAt(row, col);
        // Only with values false does a formula come out as its entry, with "=". Otherwise an
        // empty cell appends nothing.
        if (!values && cell != null && (cell.styleIndex & 0x1000) != 0)
            out.appendString(getEntry(row, col));
        else if (cell != null && cell.type != 0)
            cell.render(out, workbook.getFormat());
    }

    /**
     * The formula of the cell at row and col, written in the form how asks for (1 with the
     * local separators); a cell without a formula gives its value as text.
     */
    public final String getFormula(int row, int col, int how)
    {
        CellRef2 cell = cellAt(row, col);
        if (cell == null || (cell.styleIndex & 0x1000) == 0)
            return getCellText(row, col);
        return workbook.getCalc().formatRef(cell.getContext(), workbook, this, row, col, how).toString();
    }

    /**
     * The cell as it is entered: a formula with its equals sign, else its value as text.
     */
    public final String getEntry(int row, int col)
    {
        CellRef2 cell = cellAt(row, col);
        if (cell != null && (cell.styleIndex & 0x1000) != 0)
            return "=" + getFormula(row, col, 1);
        return getCellText(row, col);
    }

    /**
     * The value of the cell at row and col as its number format shows it.
     */
    public final String getFormattedText(int row, int col)
    {
        CellRef2 cell = cellAt(row, col);
        if (cell == null || cell.type == 0)
            return "";
        com.mirafen.util.FormulaWriter out = new com.mirafen.util.FormulaWriter();
        workbook.getDataBlockForRecord(workbook.formatOf(cell)).format(workbook.getFormat(), cell, out);
        return out.toString();
    }

    /**
     * Sets the cells from row1, col1 to row2, col2 to the numbers of data, row by row.
     */
    public final void copyFromArray(int row1, int col1, int row2, int col2, double[][] data)
    {
        // data is indexed from the block's corner and must be at least (row2 - row1 + 1) by (col2
        // - col1 + 1). Each number goes through setCell, so views and the engine hear of every
        // cell.
        for (int r = row1; r <= row2; r++)
            for (int c = col1; c <= col2; c++)
                setNumber(r, c, data[r - row1][c - col1]);
    }

    /**
     * Puts the numbers of the cells from row1, col1 to row2, col2 into data, row by row.
     */
    public final void copyToArray(int row1, int col1, int row2, int col2, double[][] data) throws CellException
    {
        for (int r = row1; r <= row2; r++)
            for (int c = col1; c <= col2; c++)
                data[r - row1][c - col1] = getNumber(r, c, false);
    }

    public final short getType(int row, int col)
    {
        CellRef2 cell = cellAt(row, col);
        // A stored cell of type 0 also gives 0.
        return cell == null ? 0 : (short) cell.type;
    }

    /**
     * Copies the value of the cell at row and col into result; an empty cell gives a blank.
     */
    public final void fillCell(int row, int col, formula2.CellRange result)
    {
        CellRef2 cell = cellAt(row, col);
        if (cell == null)
            result.setEmpty();
        else
            result.assign(cell);
    }

    public final boolean isEmptyAt(int row, int col)
    {
        return cellAt(row, col) == null;
    }

    /**
     * When the cell at row and col is empty, result becomes the number 0 and true is returned.
     */
    public final boolean fillEmpty(int row, int col, formula2.CellRange result)
    {
        if (!isEmptyAt(row, col))
            return false;
        result.setNumber(0);
        return true;
    }

    /**
     * Copies the values of the block from firstRow, firstCol to lastRow, lastCol into the grid,
     * row by row; an empty cell gives a blank.
     */
    public final void fillCells(int firstRow, int firstCol, int lastRow, int lastCol, com.mirafen.util.CellMatrix into)
    {
        for (int r = firstRow; r <= lastRow; r++)
            for (int c = firstCol; c <= lastCol; c++)
            {
                CellRef2 cell = cellAt(r, c);
                if (cell == null)
                    into.getCell(r - firstRow, c - firstCol).setEmpty();
                else
                    into.getCell(r - firstRow, c - firstCol).assign(cell);
            }
    }

    public final int getLastRow()
    {
        // -1 for a sheet with no rows.
        return size - 1;
    }

    public final int getLastCol()
    {
        // Each row's size counts up to its last column slot, not its last cell. -1 when no row has
        // cells.
        int last = -1;
        for (int r = 0; r < size; r++)
            if (rows[r] != null)
                last = Math.max(last, rows[r].size - 1);
        return last;
    }

    /**
     * Copies the cells, sizes, merges and settings of from into this sheet, and has its
     * validations and conditional formats in place of this sheet's own.
     */
    public final void copy(AxisMetrics from, CellSpan span)
    {
        // Takes the source's capacity. Rows at or past size stay null.
        rows = new CellRowRange[from.rows.length];
        size = from.size;
        for (int r = 0; r < size; r++)
        {
            CellRowRange source = from.rows[r];
            if (source == null)
                continue;
            CellRowRange range = rows[r] = new CellRowRange();
            for (int c = source.size; c-- > 0;)
                if (source.cells[c] != null)
                    range.setCell(c, (CellRef2) source.cells[c].duplicate2(span));
        }
        // Arrays are cloned so later changes to one sheet's sizes do not show in the other.
        rowHeights = (int[]) from.rowHeights.clone();
        colWidths = (int[]) from.colWidths.clone();
        hiddenRows = (boolean[]) from.hiddenRows.clone();
        hiddenCols = (boolean[]) from.hiddenCols.clone();
        defaultRowHeight = from.defaultRowHeight;
        defaultColumnWidth = from.defaultColumnWidth;
        merges = new ObjectList();
        for (int i = 0; i < from.merges.size; i++)
            merges.addItem(new CellArea((CellArea) from.merges.items[i]));
        calculating = from.calculating;
        protectedSheet = from.protectedSheet;
        // Rules come last, after the cells they cover.
        copyRules(from, span);
    }

    /** Has the validations and conditional formats of from in place of this sheet's own. */
    public final void copyRules(AxisMetrics from, CellSpan span)
    {
        // This sheet's areas leave the object index before the copies are added to it.
        dropRules();
        for (int i = 0; i < from.validations.size; i++)
        {
            DVRecord record = new DVRecord(this);
            record.copy((DVRecord) from.validations.items[i], span);
            for (int k = 0; k < record.getAreaCount(); k++)
                ((SheetObject) record.getArea(k)).addTo(this, true);
            addValidation(record);
        }
        for (int i = 0; i < from.conditionRules.length; i++)
        {
            ConditionFormatImpl[] rules = new ConditionFormatImpl[from.conditionRules[i].length];
            for (int j = 0; j < rules.length; j++)
            {
                rules[j] = new ConditionFormatImpl(this);
                rules[j].copy(from.conditionRules[i][j], span);
            }
            // Settings are appended in from's order, so the later-wins order of conditional
            // formats is kept.
            setConditionalFormats(rules, from.conditionRanges[i]);
        }
    }

    //===========OBJECTS==============

    public final GRObject getFirstObject()
    {
        ObjectCursor cursor = new ObjectCursor(objects);
        return cursor.first() ? cursor.current : null;
    }

    /**
     * The drawing object at index in drawing order, or null.
     */
    public final GRObject getObject(int index)
    {
        ObjectCursor cursor = new ObjectCursor(objects);
        boolean found = cursor.first();
        while (found && index-- > 0)
            found = cursor.next();
        return cursor.current;
    }

    /**
     * Adds a new drawing object of type, its top left corner at left and top and its size
     * width by height, in cells; an unknown type is refused. The views that show the sheet hand
     * the new object to their listeners. A chart gets its chart part at once (GRChart.getChart),
     * so that a caller reaches its DelegatingSheet through getSSGRObject to give it its range.
     */
    public final GRObject addObject(short type, double left, double top, double width, double height) throws CellException
    {
        // The object is already among the sheet's objects here, which is why a failing chart is
        // removed again below.
        GRObject object = createObject(type, left, top, left + width, top + height);
        if (object instanceof GRChart)
            try
            {
                ((GRChart) object).getChart();
            }
            catch (CellException e)
            {
                // a chart its sheet refuses (a protected one) leaves no object behind
                objects.remove(object);
                throw e;
            }
        objectsChanged(object, true);
        return object;
    }

    public final GRObject findObject(String name)
    {
        GRObject object = objects.findByName(name);
        // An object marked deleted is treated as absent even when the list still finds it by name.
        return object == null || object.m_bDeleted ? null : object;
    }

    public final void removeObject(GRObject object)
    {
        objects.delete(object);
        objectsChanged(object, false);
    }

    /**
     * Tells the views of the book that show this sheet that object joined its objects or left
     * them: each hands the event to its listeners (SheetView.fireObjectAdded, fireObjectRemoved),
     * and a view that loses an object takes it out of its selection and lays its objects out again.
     */
    private void objectsChanged(GRObject object, boolean added)
    {
        // Only views that show this sheet are told.
        for (int i = 0; i < workbook.views.size; i++)
            if (workbook.views.items[i] instanceof SheetView && ((SheetView) workbook.views.items[i]).getSheet() == this)
            {
                SheetView view = (SheetView) workbook.views.items[i];
                if (added)
                    view.fireObjectAdded(object);
                else
                {
                    // The object leaves the selection before the relayout and before the listeners
                    // hear of it.
                    view.getSelection().removeObject(object);
                    view.onObjectChanged(object, true, false);
                    view.fireObjectRemoved(object);
                }
            }
    }

    //===========HEADERS==============

    /** Header texts shown in place of a column's letters or a row's number; null keeps those. */
    java.util.HashMap colTexts = new java.util.HashMap();
    java.util.HashMap rowTexts = new java.util.HashMap();
    String topLeftText;

    public final String getColText(int col)
    {
        return (String) colTexts.get(new Integer(col));
    }

    public final void setColText(int col, String text)
    {
        // Null removes the entry, so the map holds only texts that were set.
        if (text == null)
            colTexts.remove(new Integer(col));
        else
            colTexts.put(new Integer(col), text);
    }

    public final String getRowText(int row)
    {
        return (String) rowTexts.get(new Integer(row));
    }

    public final void setRowText(int row, String text)
    {
        if (text == null)
            rowTexts.remove(new Integer(row));
        else
            rowTexts.put(new Integer(row), text);
    }

    /** The text of the corner where the headers meet, or null. */
    public final String getTopLeftText()
    {
        return topLeftText;
    }

    public final void setTopLeftText(String text)
    {
        topLeftText = text;
    }

    /** 0 shown, 1 hidden, 2 hidden so that only a program can show it again. */
    short hiddenState;

    public final void setHidden(short state)
    {
        hiddenState = state;
    }

    public final short getHidden()
    {
        return hiddenState;
    }

    /**
     * The last column of row that holds a cell, or -1.
     */
    public final int getLastColForRow(int row)
    {
        CellRowRange range = row < size ? rows[row] : null;
        if (range == null)
            return -1;
        int col = range.size;
        // Trailing empty slots are skipped. A row whose slots are all empty gives -1.
        while (--col >= 0 && range.cells[col] == null)
            ;
        return col;
    }

    /**
     * Empties the sheet: its cells, sizes, merges, drawing objects, validations, conditional formats
     * and header texts; its name and place stay.
     */
    public final void clear()
    {
        // Name, index, default sizes, protection and print setup stay as they are.
        rows = new CellRowRange[16];
        size = 0;
        rowHeights = new int[0];
        colWidths = new int[0];
        hiddenRows = new boolean[0];
        hiddenCols = new boolean[0];
        merges = new ObjectList();
        objects.clear();
        dropRules();
        colTexts.clear();
        rowTexts.clear();
        topLeftText = null;
    }

    /**
     * Drops the validations, their areas leaving the object index, and the conditional formats.
     */
    private void dropRules()
    {
        // Each area leaves the object index before its list is dropped.
        for (int i = 0; i < validations.size; i++)
        {
            DVRecord record = (DVRecord) validations.items[i];
            for (int k = 0; k < record.getAreaCount(); k++)
                ((SheetObject) record.getArea(k)).removeFromSheet(this);
        }
        validations = new ObjectList();
        conditionRanges = new CellArea[0][];
        conditionRules = new ConditionFormatImpl[0][];
    }

    //===========VALIDATIONS==============

    /** The data validations of the sheet (DVRecord), each over its own areas. */
    ObjectList validations = new ObjectList();

    public final void addValidation(DVRecord record)
    {
        validations.addItem(record);
    }

    /**
     * The data validation whose areas hold the cell at row and col, or null.
     */
    public final DVRecord getValidation(int row, int col)
    {
        for (int i = 0; i < validations.size; i++)
            if (((DVRecord) validations.items[i]).contains(row, col))
                return (DVRecord) validations.items[i];
        return null;
    }

    /**
     * The first and second formulas of the sheet's validations and conditional formats, each with
     * the first area of its rule, for the calc engine to rewrite when cells move.
     */
    public final RuleFormula[] getRuleFormulas()
    {
        ObjectList rules = new ObjectList();
        ObjectList firsts = new ObjectList();
        for (int i = 0; i < validations.size; i++)
        {
            // Each validation is paired with its first area.
            rules.addItem(validations.items[i]);
            firsts.addItem(((DVRecord) validations.items[i]).getArea(0));
        }
        for (int i = 0; i < conditionRules.length; i++)
            for (int j = 0; j < conditionRules[i].length; j++)
                if (rules.indexOfNonNull(conditionRules[i][j]) < 0)
                {
                    rules.addItem(conditionRules[i][j]);
                    firsts.addItem(conditionRanges[i][0]);
                }
        // Two entries per rule: even indexes hold a rule's first formula, odd ones its second.
        // With 3 rules, entry 5 is rule 2's second formula.
        RuleFormula[] formulas = new RuleFormula[rules.size * 2];
        for (int i = 0; i < formulas.length; i++)
            formulas[i] = new RuleFormula(this, rules.items[i / 2], i % 2 != 0, (CellArea) firsts.items[i / 2]);
        return formulas;
    }

    //===========FORMATS OF ROWS AND COLUMNS==============

    /**
     * The index of the format a cell takes where a column formatted colStyle crosses a row
     * formatted rowStyle: the column's record with the parts the row's record sets itself taken
     * from the row, found or added in the workbook's records.
     */
    public final int combineStyles(int colStyle, int rowStyle, CellSpan scope)
    {
        // A row with no format, or the same one, leaves the column's format. A column with no
        // format gives the row's.
        if (rowStyle == 15 || rowStyle == colStyle)
            return colStyle;
        if (colStyle == 15)
            return rowStyle;
        CellFormatRecord col = workbook.getRecord(colStyle);
        CellFormatRecord row = workbook.getRecord(rowStyle);
        // The column's record is duplicated, so the stored record is never changed.
        CellFormatRecord combined = (CellFormatRecord) col.duplicate2(scope);
        if (row.hasFont)
            combined.fontIndex = row.fontIndex;
        if (row.hasNumberFormat)
            combined.valueFormat = row.valueFormat;
        if (row.hasAlignment)
        {
            combined.horizontalAlignment = row.horizontalAlignment;
            combined.verticalAlignment = row.verticalAlignment;
            combined.wordWrap = row.wordWrap;
            combined.rotation = row.rotation;
            combined.textDirection = row.textDirection;
            combined.indent = row.indent;
        }
        if (row.hasBorders)
            combined.borders.copy(row.borders);
        if (row.hasBackground)
            combined.setFill(row.patternType, row.patternColor, row.patternBackground);
        // The combined record marks as set every part that either record sets.
        combined.hasFont |= row.hasFont;
        combined.hasNumberFormat |= row.hasNumberFormat;
        combined.hasAlignment |= row.hasAlignment;
        combined.hasBorders |= row.hasBorders;
        combined.hasBackground |= row.hasBackground;
        return workbook.cellFormats.addFormat(combined);
    }

    /**
     * Gives every cell from left, top to right, bottom (columns left to right, rows top to
     * bottom) the format at style, making blank cells where there are none.
     */
    public final void applyStyleRange(int left, int top, int right, int bottom, int style)
    {
        // Loops take left and right as columns and top and bottom as rows.
        for (int row = top; row <= bottom; row++)
            for (int col = left; col <= right; col++)
            {
                CellRef2 cell = cellAt(row, col);
                if (cell == null)
                {
                    // Only a missing cell goes through setCell. An existing cell is restyled in
                    // place.
                    cell = workbook.getCalc().newCell(this, row, col);
                    setCell(row, col, cell);
                }
                cell.setStyle(style);
            }
    }

    /**
     * After a format job on the columns first to last: the book has changed and its views paint
     * again, laid out anew when layout is set.
     */
    public final void markRange(int first, int last, boolean layout, boolean dirty)
    {
        if (dirty)
            workbook.setModified(true);
        refresh(layout, true, true);
    }

    /**
     * After cells of the columns first to last were let go: rows left with no cell go too.
     */
    public final void refreshRange(int first, int last)
    {
        // Rows whose range holds no cells are dropped. size then shrinks past trailing empty rows,
        // so getLastRow stays the last row with cells.
        for (int r = 0; r < size; r++)
            if (rows[r] != null && rows[r].size == 0)
                rows[r] = null;
        while (size > 0 && rows[size - 1] == null)
            size--;
    }

    //===========CELLS BY ADDRESS==============

    /**
     * The cell that address (such as B3 or Sheet2!B3) names, seen from this sheet: its sheet in
     * model, its row in left and its column in top; anything but one cell is refused.
     */
    final formula2.CellRange cellByAddress(String address) throws CellException
    {
        formula2.CellRange ref = workbook.getCalc().calcFormulaText(address, this, 0, 0, false, 256);
        // Error 4 for a reference with no sheet or covering more than one cell.
        if (ref.model == null || !ref.isSingleCell())
            throw new CellException((short) 4);
        return ref;
    }

    /**
     * The entry of the cell at address (as getEntry gives it).
     */
    public final String getEntryByAddress(String address) throws CellException
    {
        formula2.CellRange ref = cellByAddress(address);
        // ref.model may be another sheet when the address names one.
        return ref.model.getEntry(ref.left, ref.top);
    }

    /**
     * Stores text in the cell at address as it is typed (as setTextAsValue does).
     */
    public final void setTextAsValueAt(String address, String text) throws CellException
    {
        formula2.CellRange ref = cellByAddress(address);
        // ref.model may be another sheet when the address names one.
        ref.model.setTextAsValue(null, ref.left, ref.top, new com.mirafen.util.CharBuffer(text));
    }

    //===========TEXT OF RANGES==============

    /**
     * The cells from row1, col1 to row2, col2 as text: a line for each row, its cells apart by
     * tabs; with values set each cell's value, else its text as its number format shows it.
     */
    public final String getTabbedText(int row1, int col1, int row2, int col2, boolean values)
    {
        java.io.StringWriter out = new java.io.StringWriter();
        try
        {
            writeRange(row1, col1, row2, col2, values, out, null);
        }
        catch (java.io.IOException ex)
        {
            // a StringWriter does not fail
        }
        return out.toString();
    }

    /**
     * Writes the cells from row1, col1 to row2, col2 to out as getTabbedText gives them, each
     * line ended by a line break; line holds each line as it is made (null makes one).
     */
    public final void writeRange(int row1, int col1, int row2, int col2, boolean values, java.io.Writer out,
            com.mirafen.util.CharBuffer line) throws java.io.IOException
    {
        if (line == null)
            line = new com.mirafen.util.CharBuffer();
        for (int row = row1; row <= row2; row++)
        {
            // The one buffer is emptied and reused for each line.
            line.set("");
            for (int col = col1; col <= col2; col++)
            {
                if (col > col1)
                    line.appendChar('\t');
                line.appendString(values ? getCellText(row, col) : getFormattedText(row, col));
            }
            out.write(line.toString());
            // Every line ends with CR LF, the last one too.
            out.write("\r\n");
        }
    }

    /**
     * Stores tab delimited text from range's first cell on: a row of cells for each line, as
     * typed (with valuesOnly a formula's text is kept as text); range then covers what was
     * filled.
     */
    public final void pasteTabbedText(String text, RangeRef range, boolean valuesOnly) throws CellException
    {
        int row = range.getFirstRow();
        int col = range.getFirstColumn();
        // The -1 limit keeps empty trailing fields. A closing line break leaves one empty last
        // line, which is not counted. "a\tb\r\nc\r\n" gives 2 lines, the widest 2 cells, and a 2
        // by 2 range.
        String[] lines = text.split("\r?\n", -1);
        int count = lines.length > 1 && lines[lines.length - 1].length() == 0 ? lines.length - 1 : lines.length;
        int width = 1;
        for (int i = 0; i < count; i++)
        {
            String[] cells = lines[i].split("\t", -1);
            width = Math.max(width, cells.length);
            for (int j = 0; j < cells.length; j++)
                if (valuesOnly && cells[j].startsWith("="))
                    setText(row + i, col + j, cells[j]);
                else
                    setTextAsValue(null, row + i, col + j, new com.mirafen.util.CharBuffer(cells[j]));
        }
        // Empty text still fills one cell and gives a 1 by 1 range.
        range.setBounds(row, col, row + Math.max(count, 1) - 1, col + width - 1);
    }

    /**
     * The hyperlink that starts at the cell address names, or null (also for an address that is
     * no single cell).
     */
    public final HLinkRecord getHyperlink(String address)
    {
        try
        {
            formula2.CellRange ref = cellByAddress(address);
            // The key is built as left, a comma, then top, and looked up on the sheet the address
            // names.
            return ref.model.findHyperlink(ref.left + "," + ref.top);
        }
        catch (CellException ex)
        {
            // An address that fails to resolve gives null rather than an error.
            return null;
        }
    }

    //===========READING ROWS AND COLUMNS==============

    /** The rows whose height follows their contents. */
    boolean[] autoRowHeights = new boolean[0];

    public final boolean isRowHeightAutomatic(int row)
    {
        // Rows past the array follow the default automatic setting.
        return row < autoRowHeights.length ? autoRowHeights[row] : defaultRowHeightAutomatic;
    }

    /**
     * Sets the rows first to last as a file describes them: whether their height follows their
     * contents, their height in twips (unless it is the default), their format, outline level
     * and hidden state. collapsed marks a group shown folded, which the outline draws from the
     * levels alone. An empty sheet's last row (-1, as View.CopySheetFromBook passes it) starts
     * them at row 0.
     */
    public final void setRowProperties(int first, int last, boolean automatic, boolean defaultHeight, int height,
            int format, int level, boolean collapsed, boolean hidden)
    {
        // A first row below 0 starts at 0, and nothing goes past MAX_ROW. With last -1, no row is
        // set.
        for (int row = Math.max(first, 0); row <= last && row <= CellArea.MAX_ROW; row++)
        {
            if (row >= autoRowHeights.length)
                autoRowHeights = grow(autoRowHeights, row);
            autoRowHeights[row] = automatic;
            if (!defaultHeight)
                setRowHeight(row, height);
            setRowHidden(row, hidden);
            AxisEntry entry = secondaryBorder.own(row);
            entry.styleIndex = format;
            entry.level = level;
        }
        // The outline depth only grows here. Setting lower levels never reduces it.
        secondaryBorder.levels = Math.max(secondaryBorder.levels, level);
    }

    /**
     * Sets the columns first to last as a file describes them: their width in 1/256 of a
     * character (unless defaultWidth), their format, outline level and hidden state.
     */
    public final void setColumnProperties(int first, int last, boolean defaultWidth, int width, int format, int level,
            boolean collapsed, boolean hidden)
    {
        for (int col = first; col <= last && col <= CellArea.MAX_COL; col++)
        {
            if (!defaultWidth)
                setColumnWidth(col, width);
            setColHidden(col, hidden);
            AxisEntry entry = primaryBorder.own(col);
            entry.styleIndex = format;
            entry.level = level;
        }
        primaryBorder.levels = Math.max(primaryBorder.levels, level);
    }

    //===========UNDO==============

    /**
     * Copies the cells of src from srcRow1, srcCol1 to srcRow2, srcCol2 into this sheet from row1,
     * col1 on; a source cell that is empty empties its target.
     */
    public final void copyRange(int row1, int col1, int row2, int col2, AxisMetrics src, int srcRow1, int srcCol1,
            int srcRow2, int srcCol2, short what)
    {
        CellSpan span = new CellSpan(this, src);
        // Stops at whichever ends first, the source block or the target block. A 3 by 3 source
        // into a 2 by 2 target copies only its top-left 2 by 2.
        for (int r = srcRow1; r <= srcRow2 && row1 + r - srcRow1 <= row2; r++)
            for (int c = srcCol1; c <= srcCol2 && col1 + c - srcCol1 <= col2; c++)
            {
                CellRef2 cell = src.cellAt(r, c);
                // Cells are duplicated through span, so source and target share no cell objects.
                setCell(row1 + r - srcRow1, col1 + c - srcCol1, cell == null ? null : (CellRef2) cell.duplicate2(span));
            }
    }

    /** Takes the column widths and hidden columns of from. */
    public final void copyColumns(AxisMetrics from)
    {
        colWidths = (int[]) from.colWidths.clone();
        hiddenCols = (boolean[]) from.hiddenCols.clone();
        defaultColumnWidth = from.defaultColumnWidth;
    }

    /** Takes the row heights and hidden rows of from. */
    public final void copyRows(AxisMetrics from)
    {
        rowHeights = (int[]) from.rowHeights.clone();
        hiddenRows = (boolean[]) from.hiddenRows.clone();
        defaultRowHeight = from.defaultRowHeight;
    }

    /** Takes the settings of from: protection, print setup, header texts and hidden state. */
    public final void copySettings(AxisMetrics from)
    {
        protectedSheet = from.protectedSheet;
        // Copied into this sheet's own page setup, made on demand. When from has none, this
        // sheet's stays as it is.
        if (from.printSetup != null)
            getPrintSettings().copyFrom(from.printSetup);
        // HashMap.clone copies the map but not its keys or values. Both are immutable Integer and
        // String.
        colTexts = (java.util.HashMap) from.colTexts.clone();
        rowTexts = (java.util.HashMap) from.rowTexts.clone();
        topLeftText = from.topLeftText;
        hiddenState = from.hiddenState;
    }

    /**
     * Lets go of the formulas of a sheet no longer used, such as an undo step's saved copy, so
     * that the engine drops them.
     */
    public final void release()
    {
        for (int r = 0; r < size; r++)
            for (int c = 0; rows[r] != null && c < rows[r].size; c++)
            {
                CellRef2 cell = rows[r].cells[c];
                // Only formula cells hold a formula context to mark.
                if (cell != null && (cell.styleIndex & 0x1000) != 0)
                    cell.getContext().markStale();
            }
    }

    //===========ROWS AND COLUMNS==============

    public final int getDefaultRowHeight()
    {
        return defaultRowHeight;
    }

    public final int getDefaultColumnWidth()
    {
        return defaultColumnWidth;
    }

    public final void setDefaultColumnWidth(int width)
    {
        defaultColumnWidth = width;
    }

    /**
     * The height of row in twips; a hidden row is 0 high.
     */
    public final int getRowHeight(int row)
    {
        // A hidden row reports 0 whatever height is stored.
        if (isRowHidden(row))
            return 0;
        // A stored 0 means the default height.
        return row < rowHeights.length && rowHeights[row] != 0 ? rowHeights[row] : defaultRowHeight;
    }

    public final void setRowHeight(int row, int height)
    {
        if (row >= rowHeights.length)
            rowHeights = grow(rowHeights, row);
        rowHeights[row] = height;
    }

    /**
     * The width of col in 1/256 of a character; a hidden column is 0 wide.
     */
    public final int getColumnWidth(int col)
    {
        if (isColHidden(col))
            return 0;
        return col < colWidths.length && colWidths[col] != 0 ? colWidths[col] : defaultColumnWidth;
    }

    public final void setColumnWidth(int col, int width)
    {
        if (col >= colWidths.length)
            colWidths = grow(colWidths, col);
        colWidths[col] = width;
    }

    /**
     * The width of col in 1/256 of a character, as the layout, the drawings' anchors and the
     * writers take it: a book in twips units (View.setColWidthUnits 1) keeps a column's own width
     * in twips (GridCell.setColWidthTwips); a column without one has the default width.
     */
    public final int getColumnWidthChars(int col)
    {
        return isColHidden(col) ? 0 : getShownColumnWidthChars(col);
    }

    /**
     * The width of col in 1/256 of a character as getColumnWidthChars gives it when the column is
     * shown: the writers keep a hidden column's own width beside its hidden flag.
     */
    public final int getShownColumnWidthChars(int col)
    {
        boolean own = col < colWidths.length && colWidths[col] != 0;
        // A book in twips units stores a column's own width in twips, so it is converted. The
        // default width is always in 1/256 of a character.
        return !own ? defaultColumnWidth : workbook.isTwipsUnits() ? twipsToCharWidth(colWidths[col]) : colWidths[col];
    }

    /**
     * A width in 1/256 of a character as whole characters.
     */
    public final int convertColumnWidth(int width)
    {
        // Rounds to the nearest character: 384 gives 2, 383 gives 1.
        return (width + 128) / 256;
    }

    public final boolean isRowHidden(int row)
    {
        return row < hiddenRows.length && hiddenRows[row];
    }

    public final boolean isColHidden(int col)
    {
        return col < hiddenCols.length && hiddenCols[col];
    }

    public final void setRowHidden(int row, boolean hidden)
    {
        if (row >= hiddenRows.length)
            hiddenRows = grow(hiddenRows, row);
        hiddenRows[row] = hidden;
    }

    public final void setColHidden(int col, boolean hidden)
    {
        if (col >= hiddenCols.length)
            hiddenCols = grow(hiddenCols, col);
        hiddenCols[col] = hidden;
    }

    private static int[] grow(int[] values, int index)
    {
        // Grows past index by 16, so index 40 gives 56 slots and the next rows need no new array.
        // Only called when index is beyond the current length.
        int[] grown = new int[index + 16];
        System.arraycopy(values, 0, grown, 0, values.length);
        return grown;
    }

    private static boolean[] grow(boolean[] values, int index)
    {
        boolean[] grown = new boolean[index + 16];
        System.arraycopy(values, 0, grown, 0, values.length);
        return grown;
    }

    //===========MERGES==============

    /**
     * Merges area; an area that overlaps a merged one is refused.
     */
    public final void merge(CellArea area) throws CellException
    {
        // Each stored merge is tested on a copy, so the stored one stays as it is whatever
        // intersect does to its receiver.
        for (int i = 0; i < merges.size; i++)
            if (new CellArea((CellArea) merges.items[i]).intersect(area))
                throw new CellException((short) 37);
        // A copy is stored, so later changes to the caller's area do not move the merge.
        merges.addItem(new CellArea(area));
        // Every cell of the area is stored with the format of its top left one, as in a read
        // file; the grid draws the merge's text and edges from them.
        CellRef2 anchor = cellAt(area.getFirstRow(), area.getFirstCol());
        // The anchor's format index without the formula bit, or 15 when the anchor cell is empty.
        // Arguments go columns first: left, top, right, bottom.
        applyStyleRange(area.getFirstCol(), area.getFirstRow(), area.getLastCol(), area.getLastRow(), anchor == null ? 15 : anchor.styleIndex & 0xFFF);
    }

    /**
     * Unmerges every merged area that overlaps area.
     */
    public final void unmerge(CellArea area)
    {
        // Walks from the end so deletions do not shift merges not yet tested.
        for (int i = merges.size; i-- > 0;)
            if (new CellArea((CellArea) merges.items[i]).intersect(area))
                merges.delete(i, 1);
    }

    /**
     * The merged area that holds the cell at row and col, or null.
     */
    public final CellArea getMergedRange(int row, int col)
    {
        for (int i = 0; i < merges.size; i++)
        {
            CellArea area = (CellArea) merges.items[i];
            // merge refuses overlapping areas, so at most one area holds a cell.
            if (area.contains(row, col))
                return area;
        }
        return null;
    }

    public final boolean isMerged(int row, int col)
    {
        return getMergedRange(row, col) != null;
    }

    // The view's side: page setup and page breaks.

    /** The page setup and the manual page breaks, made on first use. */
    public PageStyle printSetup;

    /** The print area and the rows or columns printed on every page, as references; null for none. */
    formula2.Formula2 printArea;
    formula2.Formula2 printTitles;

    /**
     * Puts the areas to print into region: the print area, or when there is none the used cells
     * and the cells under the drawing objects.
     */
    public final void collectPrintAreas(CellRegion2 region)
    {
        CellArea drawn = new CellArea();
        objects.computeBounds(drawn);
        // The print area is used only when it evaluates and copies into region. Otherwise the used
        // cells and the drawings' bounds are used, and max with 0 keeps at least A1 for an empty
        // sheet.
        if (printArea == null || !workbook.getCalc().calcFormula(printArea, this, 0, 0, false).copyInto(region))
            region.setSheetRange(this, 0, 0, Math.max(Math.max(getLastRow(), drawn.getLastRow()), 0), Math.max(Math.max(getLastCol(), drawn.getLastCol()), 0));
    }

    /**
     * Puts the rows and columns printed on every page into region; none leaves it empty.
     */
    public final void collectPrintTitles(CellRegion2 region)
    {
        if (printTitles != null)
            workbook.getCalc().calcFormula(printTitles, this, 0, 0, false).copyInto(region);
    }

    public final PageStyle getPrintSettings()
    {
        // Made with its defaults the first time it is asked for.
        if (printSetup == null)
        {
            printSetup = new PageStyle(this);
            printSetup.setDefaults();
        }
        return printSetup;
    }

    public final void addRowPageBreak(int row)
    {
        getPrintSettings().getRowBreaks().add(row);
    }

    public final void addColPageBreak(int col)
    {
        getPrintSettings().getColBreaks().add(col);
    }

    /**
     * Has the views of the book bring this sheet up to date, their layout too when layout is set,
     * their row and column sizes when rows or cols is. Each view stays on the sheet it shows (flag
     * 1 would take it to the book's active sheet).
     */
    public final void refresh(boolean layout, boolean rows, boolean cols)
    {
        // Bit 4 asks for a new layout and bit 8 for new row and column sizes. The mode stays 2
        // whatever is asked.
        workbook.updateViews(2, (layout ? 4 : 0) | (rows || cols ? 8 : 0));
    }

    /** The outlines (grouping levels) of the rows and of the columns. */
    public Border primaryBorder = new Border(CellArea.MAX_COL);
    public Border secondaryBorder = new Border(CellArea.MAX_ROW);

    // The view's names for merges.

    public final boolean hasMerge(int row, int col)
    {
        return isMerged(row, col);
    }

    public final CellArea mergeAt(int row, int col)
    {
        return getMergedRange(row, col);
    }

    /**
     * Whether col is the last column of the merged area that holds the cell at row and col.
     */
    public final boolean isMergeEdge(int row, int col)
    {
        CellArea area = getMergedRange(row, col);
        return area != null && area.getLastColumn() == col;
    }

    // The grid's view of the sheet (CellGridView).

    /** The format records of the top left corner and of the column and row headings. */
    public int cornerStyle = 15;
    public int colHeaderStyle = 15;
    public int rowHeaderStyle = 15;

    /**
     * The sheet's own view settings, which printing and design mode show it with.
     */
    public ObjectProperties styleSource = new ObjectProperties(this);
    {
        // Instance initializers run in text order, so styleSource is already made when this block
        // runs.
        styleSource.setDefaults();
    }

    public final ObjectProperties getDesignSettings()
    {
        return styleSource;
    }

    /** A sheet that shows only its drawing objects; the grid then paints no cells. */
    boolean editing;

    public final boolean isEditing()
    {
        return editing;
    }

    /**
     * The format record of an empty cell: its row's when the row has a format of its own, else
     * its column's. how tells why the grid asks (0 to paint the cell, 1 for a neighbour's
     * alignment); both take the same record.
     */
    public final CellFormatRecord styleAt(int row, int col, int how)
    {
        // The row's format wins whenever it is not 15. how does not change the result.
        int style = secondaryBorder.entry(row).styleIndex;
        if (style == 15)
            style = primaryBorder.entry(col).styleIndex;
        return workbook.getRecord(style);
    }

    /**
     * The cell that holds the content of the merged area at row and col.
     */
    public final CellRef2 anchorAt(int row, int col)
    {
        CellArea area = getMergedRange(row, col);
        return area == null ? cellAt(row, col) : cellAt(area.getFirstRow(), area.getFirstColumn());
    }

    // Conditional formats: each setting applies its rules to its ranges; a later setting on a
    // cell replaces the earlier ones there.

    CellArea[][] conditionRanges = new CellArea[0][];
    ConditionFormatImpl[][] conditionRules = new ConditionFormatImpl[0][];

    public final void setConditionalFormats(ConditionFormatImpl[] rules, CellArea[] ranges)
    {
        int n = conditionRanges.length;
        CellArea[][] moreRanges = new CellArea[n + 1][];
        ConditionFormatImpl[][] moreRules = new ConditionFormatImpl[n + 1][];
        System.arraycopy(conditionRanges, 0, moreRanges, 0, n);
        System.arraycopy(conditionRules, 0, moreRules, 0, n);
        moreRanges[n] = ranges;
        moreRules[n] = rules;
        conditionRanges = moreRanges;
        conditionRules = moreRules;
    }

    /**
     * The format the cell at row and col shows: format, changed by the first of its conditional
     * rules that the cell meets.
     */
    public final CellFormatRecord resolveStyle(CellRef2 cell, int row, int col, CellFormatRecord format) throws CellException
    {
        // Walks from the last setting back, so the latest setting that covers the cell decides.
        for (int i = conditionRanges.length; --i >= 0;)
        {
            CellArea[] ranges = conditionRanges[i];
            for (int k = 0; k < ranges.length; k++)
            {
                if (!ranges[k].contains(row, col))
                    continue;
                ConditionFormatImpl[] rules = conditionRules[i];
                for (int j = 0; j < rules.length; j++)
                {
                    // Within that setting, the first rule the cell meets applies.
                    if (rules[j].matchesCell(cell, row, col))
                    {
                        // The shown format is a copy, so the stored record is never changed by a
                        // rule.
                        CellFormatRecord shown = new CellFormatRecord();
                        shown.copy(format, null);
                        rules[j].applyTo(shown);
                        return shown;
                    }
                }
                // A covering setting with no matching rule ends the search. Earlier settings on
                // the cell are not tried.
                return format;
            }
        }
        return format;
    }

    // The editor's reading of cells.

    /**
     * The text of the cell at row and col as it is edited, into out: a formula as "=" and its
     * text, a value as getCellText gives it. local asks for the formula bar's reading, which this
     * component writes the same way.
     */
    public final void readCell(int row, int col, boolean local, com.mirafen.util.CharBuffer out)
    {
        CellRef2 cell = cellAt(row, col);
        out.set("");
        if (cell != null && (cell.styleIndex & 0x1000) != 0)
        {
            out.appendChar('=');
            out.appendBuffer(workbook.getCalc().formatRef(cell.getContext(), workbook, this, row, col, 768));
        }
        else
            out.appendString(getCellText(row, col));
    }

    /**
     * Moves point as Ctrl and an arrow key do (direction 0 left, 1 right, 2 up, 3 down): along
     * a run of filled cells to its last one, else to the next filled cell, or to the edge of the
     * sheet when there is none.
     */
    public final void moveCursor(short direction, GridPoint point)
    {
        int dRow = direction == 2 ? -1 : direction == 3 ? 1 : 0;
        int dCol = direction == 0 ? -1 : direction == 1 ? 1 : 0;
        int row = point.getRow();
        int col = point.getColumn();
        // In a run when this cell and the next one are both filled. Down from row 0 with rows 0 to
        // 4 and 9 filled: first to row 4, then from row 4 to row 9, then from row 9 to MAX_ROW.
        boolean inRun = !isEmptyAt(row, col) && isFilledNext(row, col, dRow, dCol);
        // Stops at the edge of the sheet when no stopping cell is found.
        while (inSheet(row + dRow, col + dCol))
        {
            row += dRow;
            col += dCol;
            if (inRun ? !isFilledNext(row, col, dRow, dCol) : !isEmptyAt(row, col))
                break;
        }
        point.set(row, col);
    }

    private boolean isFilledNext(int row, int col, int dRow, int dCol)
    {
        return inSheet(row + dRow, col + dCol) && !isEmptyAt(row + dRow, col + dCol);
    }

    private static boolean inSheet(int row, int col)
    {
        return row >= 0 && row <= CellArea.MAX_ROW && col >= 0 && col <= CellArea.MAX_COL;
    }

    /**
     * Refuses (error 29) a change of the block from firstRow, firstCol to lastRow, lastCol when
     * the sheet is protected and a cell of the block is locked; what names the change (5 the
     * formats, 7 the contents too), which a locked cell refuses alike.
     */
    public final void apply(int firstRow, int firstCol, int lastRow, int lastCol, short what) throws CellException
    {
        if (!protectedSheet)
            return;
        // An empty cell is judged by the format that formatOf gives for null.
        boolean emptyLocked = workbook.formatOf(null).locked;
        for (int row = firstRow; row <= lastRow; row++)
            for (int col = firstCol; col <= lastCol; col++)
            {
                CellRef2 cell = cellAt(row, col);
                // Error 29 for the first locked cell found.
                if (cell == null ? emptyLocked : workbook.formatOf(cell).locked)
                    throw new CellException((short) 29);
            }
    }

    /** Whether the default row height follows the contents (View's automatic default height). */
    boolean defaultRowHeightAutomatic;

    public final boolean isDefaultRowHeightAutomatic()
    {
        return defaultRowHeightAutomatic;
    }

    /**
     * Stores text as it is typed into the cell at row and col: "=..." as a formula, a number,
     * TRUE or FALSE, a date or a time as that value, anything else as text; empty text clears
     * the value. view is the view it is typed in.
     */
    public final void setTextAsValue(SheetView view, int row, int col, com.mirafen.util.CharBuffer text) throws CellException
    {
        String entry = text.toString();
        // A lone "=" is not a formula. It goes through the value parse like any other text.
        if (entry.length() > 1 && entry.charAt(0) == '=')
        {
            setFormula(row, col, entry.substring(1), 0);
            return;
        }
        CellRef2 cell = valueCell(row, col);
        com.mirafen.util.ThreadContext context = workbook.getLock();
        com.mirafen.util.CharScanner scanner = context.obtainText(entry);
        try
        {
            // Empty text skips the parse and reaches setText, which clears the cell. Text that
            // does not parse as a value is stored as text.
            if (entry.length() != 0 && cell.parse(context, scanner, null))
            {
                setCell(row, col, cell);
                return;
            }
        }
        finally
        {
            // The scanner goes back to the context even when parse throws.
            context.release(scanner);
        }
        setText(row, col, entry);
    }

    /** The format indexes of the whole sheet, of whole rows and of whole columns. */
    public int baseStyle = 15, rowBaseStyle = 15, colBaseStyle = 15;

    /**
     * Sets area to the cells in use: from A1 to the last row and column that hold a cell.
     */
    public final void getExtent(CellArea area)
    {
        // An empty sheet gives last row and last column -1.
        area.set(0, 0, getLastRow(), getLastCol());
    }

    /** The hyperlinks, by HLinkRecord.rangeKey(). */
    java.util.HashMap hyperlinks = new java.util.HashMap();

    public final void addHyperlink(HLinkRecord hyperlink)
    {
        // A hyperlink with the same key replaces the earlier one.
        hyperlinks.put(hyperlink.rangeKey(), hyperlink);
    }

    public final HLinkRecord findHyperlink(String key)
    {
        return (HLinkRecord) hyperlinks.get(key);
    }

    /**
     * Has record check the cells of ranges: the other validations let go of those cells (one left
     * with none is dropped), and record joins the sheet's validations.
     */
    public final void setDataValidation(DVRecord record, CellArea[] ranges)
    {
        CellRegion2 region = new CellRegion2();
        for (int i = 0; i < ranges.length; i++)
        {
            CellArea range = ranges[i];
            // Walks from the end so deleting a validation does not skip the next. record itself
            // keeps its own areas.
            for (int j = validations.size; j-- > 0;)
            {
                DVRecord other = (DVRecord) validations.items[j];
                if (other != record)
                {
                    other.remove(range.getFirstRow(), range.getFirstColumn(), range.getLastRow(), range.getLastColumn());
                    if (other.getAreaCount() == 0)
                        validations.delete(j, 1);
                }
            }
            region.addRange(range.getFirstRow(), range.getFirstColumn(), range.getLastRow(), range.getLastColumn());
        }
        // record takes all the ranges at once, and joins the list only when it is not already in
        // it.
        record.add(region);
        if (validations.indexOfNonNull(record) < 0)
            addValidation(record);
    }

    /**
     * Has every view of the book that shows this sheet repaint obj, and lay its objects out again
     * when structural is set (inserted is set for an object just added).
     */
    public final void refreshObject(GRObject obj, boolean structural, boolean inserted)
    {
        // The drop-down is put among the objects, or taken out, before the views hear of the
        // change.
        if (obj == validationObject)
            placeValidationObject();
        for (int i = 0; i < workbook.views.size; i++)
            if (workbook.views.items[i] instanceof SheetView)
                ((SheetView) workbook.views.items[i]).onObjectChanged(obj, structural, inserted);
    }

    /** The default row height in twips, and whether it follows the contents. */
    public final void setDefaultRowHeight(int height, boolean automatic)
    {
        defaultRowHeight = height;
        defaultRowHeightAutomatic = automatic;
    }

    /**
     * Has every view of the book that shows this sheet lay its drawing objects out again (after
     * objects were added to the list directly).
     */
    public final void updateObjects()
    {
        for (int i = 0; i < workbook.views.size; i++)
            if (workbook.views.items[i] instanceof SheetView)
                ((SheetView) workbook.views.items[i]).onSheetChanged(this, true, false);
    }

    /**
     * Gives the text of the cell at row and col the fonts of runs, each from its start up to the
     * next run's start (View.setTextFormat); a cell that holds no text keeps its value.
     */
    public final void setTextRuns(int row, int col, app.format.FontRun[] runs)
    {
        CellRef2 cell = cellAt(row, col);
        // Only a text cell (type 2) takes runs.
        if (cell == null || cell.type != 2)
            return;
        app.format.CellFormat text = new app.format.CellFormat();
        text.appendString(cell.text.toString());
        for (int i = 0; i < runs.length; i++)
            workbook.addStyle(runs[i].font);
        text.fill = new app.format.Fill(runs);
        CellRef2 rich = valueCell(row, col);
        rich.setRichText(text);
        setCell(row, col, rich);
    }

    /** Makes this a sheet that shows only its drawing objects (View.setChartSheet). */
    public final void makeChartSheet()
    {
        editing = true;
        updateObjects();
    }

    /**
     * Copies source of this sheet to target of the sheet to (of this book or of another), the source
     * repeated across a larger target (View.copyRange, the clipboard's copy and paste). With fit set
     * (a paste), a target smaller than the source grows to the source's size from its top-left
     * cell. how chooses what goes, as GridCell.copy takes it: 1 and 2 the values and
     * formulas (2 alone the values, a formula's as its value), 4 the formats, mapped onto the
     * format records of to's book when that is another
     * (as CopySheetFromBook's CellSpan maps them). cutFrom is the sheet of a cut being pasted (Workbook.templateSheet), null for
     * a copy, and code the kind of change.
     */
    public final void copy(CellArea source, AxisMetrics to, CellArea target, AxisMetrics cutFrom, short code, boolean fit, short how)
        throws CellException
    {
        // Bits 1 and 2 select the contents, bit 4 the formats. (how & 3) == 2 keeps formulas'
        // values only.
        boolean contents = (how & 3) != 0;
        boolean formats = (how & 4) != 0;
        FillOperation ranges;
        try
        {
            // the range objects over the cells (validation areas, chart ranges) go with them
            ranges = new FillOperation(to, new AreaRegion(target), this, new AreaRegion(source), cutFrom, code, fit, how, false, false, true);
        }
        catch (com.mirafen.util.CodeException e)
        {
            throw new CellException(e.getCode());
        }
        int height = source.height(), width = source.width();
        // the source cells and their formats are read first, so a target that overlaps them is
        // copied right
        CellRef2[] cells = new CellRef2[height * width];
        for (int r = 0; r < height; r++)
            for (int c = 0; c < width; c++)
                cells[r * width + c] = cellAt(source.getFirstRow() + r, source.getFirstCol() + c);
        int[] styles = styles(cells);
        CellSpan span = new CellSpan(to, this);
        for (int i = 0; formats && span.isEmpty3() && i < styles.length; i++)
            styles[i] = to.workbook.cellFormats.remapStyle(workbook.cellFormats, styles[i], span);
        // With fit, the block grows to at least the source's size from its top-left cell, capped
        // at the sheet's edge. A 1 by 1 target at row 1 with a 3-row source runs to row 3.
        int lastRow = Math.min(fit ? Math.max(target.getLastRow(), target.getFirstRow() + height - 1) : target.getLastRow(), CellArea.MAX_ROW);
        int lastCol = Math.min(fit ? Math.max(target.getLastCol(), target.getFirstCol() + width - 1) : target.getLastCol(), CellArea.MAX_COL);
        for (int row = target.getFirstRow(); row <= lastRow; row++)
            for (int col = target.getFirstCol(); col <= lastCol; col++)
            {
                int r = row - target.getFirstRow(), c = col - target.getFirstCol();
                // The source repeats across the target. With a 2 by 3 source, target offset row 5,
                // column 4 takes entry 1 * 3 + 1 = 4.
                int at = r % height * width + c % width;
                CellRef2 old = to.cellAt(row, col);
                // Without formats, a target keeps its own format, or 15 when it is empty.
                int style = formats ? styles[at] : old == null ? 15 : old.styleIndex & 0xFFF;
                if (contents)
                    to.putCell(cells[at], style, row, col, (how & 3) == 2);
                else if (old != null || style != 15)
                {
                    CellRef2 cell = old != null ? old : workbook.getCalc().newCell(to, row, col);
                    cell.setStyle(style);
                    to.setCell(row, col, cell);
                }
            }
        // Range objects move after the cells. Recalculation comes last, once for the whole copy.
        FillOperation.executeOn(ranges);
        ranges.release();
        to.workbook.checkRecalc(false);
    }

    private static int[] styles(CellRef2[] cells)
    {
        int[] styles = new int[cells.length];
        for (int i = 0; i < cells.length; i++)
            styles[i] = cells[i] == null ? 15 : cells[i].styleIndex & 0xFFF;
        return styles;
    }

    /**
     * Puts at row and col a new cell with the value or the formula of from (an empty one for null;
     * with valuesOnly, the value of a formula) and the format record style; a cell with neither goes.
     */
    private void putCell(CellRef2 from, int style, int row, int col, boolean valuesOnly)
    {
        // No value and no format of its own means no cell.
        if (from == null && style == 15)
        {
            setCell(row, col, null);
            return;
        }
        CellRef2 cell;
        // With valuesOnly, a formula's cell becomes a plain cell holding its value.
        if (from != null && !valuesOnly && (from.styleIndex & 0x1000) != 0)
            cell = workbook.getCalc().newFormulaCell(this, row, col, from.getContext());
        else
            cell = workbook.getCalc().newCell(this, row, col);
        if (from != null)
            cell.assign(from);
        cell.setStyle(style);
        setCell(row, col, cell);
    }

    public final void sort(int row1, int col1, int row2, int col2, boolean byRows, int[] keys) throws CellException
    {
        sortByKeys(row1, col1, row2, col2, byRows, keys, keys.length);
    }

    /**
     * Sorts the rows of the range (byRows) or its columns in ascending order of their cells in the
     * first count key columns (rows), given by their numbers on the sheet, the first key first.
     * Values of different types order by their type (numbers, text, logical values, errors),
     * empty cells last; equal lines keep their order. The cells move with their formats.
     */
    public final void sortByKeys(int row1, int col1, int row2, int col2, final boolean byRows, int[] keys, final int count)
        throws CellException
    {
        // lines are what get reordered, rows or columns. across is how many cells each line holds.
        final int lines = byRows ? row2 - row1 + 1 : col2 - col1 + 1;
        int across = byRows ? col2 - col1 + 1 : row2 - row1 + 1;
        CellRef2[] cells = new CellRef2[lines * across];
        // Key cells are read by their sheet row or column and may lie outside the block.
        final CellRef2[] keyCells = new CellRef2[lines * count];
        Integer[] order = new Integer[lines];
        for (int l = 0; l < lines; l++)
        {
            order[l] = new Integer(l);
            for (int a = 0; a < across; a++)
                cells[l * across + a] = byRows ? cellAt(row1 + l, col1 + a) : cellAt(row1 + a, col1 + l);
            for (int k = 0; k < count; k++)
                keyCells[l * count + k] = byRows ? cellAt(row1 + l, keys[k]) : cellAt(keys[k], col1 + l);
        }
        int[] styles = styles(cells);
        // Arrays.sort on objects is stable, so lines whose keys compare equal keep their order.
        java.util.Arrays.sort(order, new java.util.Comparator()
        {
            public int compare(Object x, Object y)
            {
                for (int k = 0; k < count; k++)
                {
                    CellRef2 a = keyCells[((Integer) x).intValue() * count + k];
                    CellRef2 b = keyCells[((Integer) y).intValue() * count + k];
                    // An empty cell sorts after any value. Two empty cells compare equal, and the
                    // next key decides.
                    boolean aEmpty = a == null || a.type == 0, bEmpty = b == null || b.type == 0;
                    int result = aEmpty || bEmpty ? (aEmpty ? 1 : 0) - (bEmpty ? 1 : 0) : a.compareWith(b, (com.mirafen.util.Scope) null);
                    if (result != 0)
                        return result;
                }
                return 0;
            }
        });
        for (int l = 0; l < lines; l++)
        {
            int from = order[l].intValue();
            for (int a = 0; a < across; a++)
                putCell(cells[from * across + a], styles[from * across + a], byRows ? row1 + l : row1 + a, byRows ? col1 + a : col1 + l, false);
        }
        workbook.checkRecalc(false);
    }

    /** The sheet's range objects (SheetObject, the drawings' RangeView) by their cells. */
    public app.format.NodePool objectIndex = new app.format.NodePool();

    /** The views of the book lay the sheet out again, its rows and columns too. */
    public final void resetLayout()
    {
        refresh(true, true, true);
    }

    /**
     * A column width in 1/256 of a character (as the columns keep it) in twips, and back
     * (View.charWidthToTwips/twipsToCharWidth, MeasurementDialog): a character is as wide as a digit
     * of the book's default font.
     */
    public final int charWidthToTwips(int width)
    {
        // With a digit 105 twips wide, 8 characters (2048) give 840 twips.
        return (int) Math.round(width * digitWidthTwips() / 256);
    }

    public final int twipsToCharWidth(int twips)
    {
        return (int) Math.round(twips * 256 / digitWidthTwips());
    }

    private double digitWidthTwips()
    {
        app.format.Style style = workbook.getDefaultStyle();
        // Made at 1 point, then derived to size / 20 points.
        java.awt.Font font = new java.awt.Font(style.getFontName(), (style.isBold() ? java.awt.Font.BOLD : 0)
            | (style.isItalic() ? java.awt.Font.ITALIC : 0), 1).deriveFont(style.size / 20f);
        // at 72 points to the inch a point is 20 twips
        return font.getStringBounds("0", new java.awt.font.FontRenderContext(null, true, true)).getWidth() * 20;
    }

    /** The sheet a drawing belongs to: the drawing's object factory is the sheet's SheetStateManager. */
    public static AxisMetrics of(app.render.PaintOptions drawing)
    {
        // Throws ClassCastException for a drawing whose factory is not a SheetStateManager.
        return ((SheetStateManager) drawing.getFactory()).getSheet();
    }

    /** The column header's height in twips and the row header's width in 1/256 of a character; -1 sizes them by default. */
    int headerHeight = -1;
    int headerWidth = -1;

    /** The column header's height in twips: as high as a default row unless it was set. */
    public final int getHeaderHeight()
    {
        // Any negative value means not set.
        return headerHeight >= 0 ? headerHeight : defaultRowHeight;
    }

    /** The row header's width in 1/256 of a character: five digits unless it was set. */
    public final int getHeaderWidth()
    {
        // Five digits: 1280.
        return headerWidth >= 0 ? headerWidth : 5 * 256;
    }

    /**
     * Fits the widths of the columns col1 to col2 to the widest text their cells in rows row1 to
     * row2 show (formulas where config shows them), each in its own font; wrapped and merged
     * cells are left out (View.setColWidthAuto, a double click on a column edge). A column with no
     * text keeps its width, or has the default width again when setDefaults is true. A book in
     * twips units keeps the width in twips.
     */
    public final void autoFitColumns(ObjectProperties config, int row1, int col1, int row2, int col2, boolean setDefaults) throws CellException
    {
        for (int col = col1; col <= col2; col++)
        {
            double widest = 0;
            // Rows at or past size hold no cells.
            for (int row = row1; row <= Math.min(row2, size - 1); row++)
            {
                CellRef2 cell = cellAt(row, col);
                if (cell == null || cell.type == 0 || hasMerge(row, col))
                    continue;
                CellFormatRecord format = workbook.formatOf(cell);
                if (format.wordWrap)
                    continue;
                String text = config != null && config.isShowFormulas() ? getEntry(row, col) : getFormattedText(row, col);
                java.awt.Font font = awtFont(workbook.getFontFor(format));
                // Each line of multi-line text is measured on its own, and the widest counts.
                String[] lines = text.split("\n", -1);
                for (int i = 0; i < lines.length; i++)
                    widest = Math.max(widest, textWidthTwips(font, lines[i]));
            }
            if (widest > 0)
                setColumnWidth(col, Math.min((int) Math.ceil(workbook.isTwipsUnits() ? widest : widest * 256 / digitWidthTwips()), 65280));
            else if (setDefaults)
                setColumnWidth(col, 0);
        }
        refresh(true, true, true);
    }

    /**
     * Fits the heights of the rows row1 to row2 to the tallest text their cells in columns col1
     * to col2 hold (View.setRowHeightAuto): a line is as high, against its font's size, as a
     * default row is against the default font; wrapped text takes the lines it needs in its
     * column. A hidden column shows nothing and is passed over. A row with no text keeps its
     * height, or has the default height again when setDefaults is true.
     */
    public final void autoFitRows(int row1, int col1, int row2, int col2, boolean setDefaults) throws CellException
    {
        int defaultSize = workbook.getDefaultStyle().size;
        for (int row = row1; row <= Math.min(row2, size - 1); row++)
        {
            int tallest = 0;
            // Stops at the row's last slot. A row with no range loops zero times.
            for (int col = col1; col <= Math.min(col2, rows[row] == null ? -1 : rows[row].size - 1); col++)
            {
                CellRef2 cell = cellAt(row, col);
                if (cell == null || cell.type == 0 || hasMerge(row, col) || isColHidden(col))
                    continue;
                CellFormatRecord format = workbook.formatOf(cell);
                app.format.Style style = workbook.getFontFor(format);
                String[] lines = getFormattedText(row, col).split("\n", -1);
                int count = lines.length;
                if (format.wordWrap)
                {
                    java.awt.Font font = awtFont(style);
                    // At least 1 twip, so a zero-width column cannot divide by zero.
                    double column = Math.max(charWidthToTwips(getColumnWidthChars(col)), 1);
                    count = 0;
                    for (int i = 0; i < lines.length; i++)
                        count += Math.max((int) Math.ceil(textWidthTwips(font, lines[i]) / column), 1);
                }
                // With a 255-twip default row for size 200, two lines at size 300 give 2 * 300 *
                // 255 / 200 = 765.
                tallest = Math.max(tallest, count * style.size * defaultRowHeight / defaultSize);
            }
            if (tallest > 0)
                setRowHeight(row, tallest);
            else if (setDefaults)
                setRowHeight(row, 0);
        }
        refresh(true, true, true);
    }

    private static java.awt.Font awtFont(app.format.Style style)
    {
        return new java.awt.Font(style.getFontName(), (style.isBold() ? java.awt.Font.BOLD : 0)
            | (style.isItalic() ? java.awt.Font.ITALIC : 0), 1).deriveFont(style.size / 20f);
    }

    private static double textWidthTwips(java.awt.Font font, String text)
    {
        // Points times 20 gives twips.
        return font.getStringBounds(text, new java.awt.font.FontRenderContext(null, true, true)).getWidth() * 20;
    }

    /** The sheet's columns and rows as positions in twips, as drawings anchor to them. */
    public final Axis columnAxis = new Axis(true);
    public final Axis rowAxis = new Axis(false);

    /**
     * Positions along the columns or the rows in twips. A drawing anchors to a cell and an offset
     * in it, in 1/1024 of the column's width or 1/256 of the row's height; locate turns a position
     * back into the cell (index) and the offset (offset).
     */
    public final class Axis
    {
        private final boolean columns;
        public int index;
        public int offset;

        Axis(boolean columns)
        {
            this.columns = columns;
        }

        private int size(int i)
        {
            // Columns in 1/256 of a character, rows in twips. A hidden one gives 0.
            return columns ? getColumnWidthChars(i) : getRowHeight(i);
        }

        private int scale()
        {
            return columns ? 1024 : 256;
        }

        public final long getPosition(int index, int offset)
        {
            long sum = 0;
            // Sums every earlier cell, so the cost grows with index.
            for (int i = 0; i < index; i++)
                sum += size(i);
            // A row 300 high at offset 128 of 256 adds 150.
            sum += (long) size(index) * offset / scale();
            // column widths are summed in 1/256 of a character and turned into twips once
            return columns ? charWidthToTwips((int) sum) : sum;
        }

        public final void locate(long position)
        {
            // A column position goes back to 1/256 of a character before it is walked.
            long rest = columns ? twipsToCharWidth((int) position) : position;
            int last = columns ? CellArea.MAX_COL : CellArea.MAX_ROW;
            int i = 0;
            // hidden cells are 0 wide and are passed over
            while (i < last && rest >= size(i))
            {
                rest -= size(i);
                i++;
            }
            index = i;
            // Capped at scale - 1, so the offset stays inside the cell. A 300-twip row with 150
            // left gives 128.
            offset = size(i) == 0 ? 0 : (int) Math.min(rest * scale() / size(i), scale() - 1);
        }
    }

    /**
     * The sheet's drawing contents by their id (SheetStateManager hands the ids out, counting up
     * from lastId, and files each content under its id while it is attached).
     */
    int lastId;
    ObjectList objectsById = new ObjectList();
    /** Scratch bounds for the drawing's size and resize calls; overwritten on each use. */
    app.format.RectDouble tempRect = new app.format.RectDouble();

    /**
     * Whether a protected sheet allows what (1: editing its drawing objects). The sheet keeps one
     * protection flag, so a protected sheet allows none of it.
     */
    public final boolean isAllowed(int what)
    {
        return !protectedSheet;
    }

    /**
     * Anchors shape to the cells under the given positions in twips (as getPosition gives them),
     * and takes the stored position and size of the shape from the new anchor.
     */
    public final void setAnchor(app.sheet.AnchoredShape shape, long top, long left, long bottom, long right)
    {
        // left and right are found on the column axis, top and bottom on the row axis. The results
        // go to the shape's setters in this pairing.
        columnAxis.locate(left);
        shape.setTopCell(columnAxis.index);
        shape.topFrac = (short) columnAxis.offset;
        rowAxis.locate(top);
        shape.setLeftCell(rowAxis.index);
        shape.leftFrac = (short) rowAxis.offset;
        columnAxis.locate(right);
        shape.setBottomCell(columnAxis.index);
        shape.bottomFrac = (short) columnAxis.offset;
        rowAxis.locate(bottom);
        shape.setRightCell(rowAxis.index);
        shape.rightFrac = (short) rowAxis.offset;
        // Runs once all four corners are set.
        shape.computeBounds(this);
    }

    /**
     * Marked pending by View.copyRange before it copies into this sheet from another view with
     * the low two bits of its mask at 2.
     */
    public final PasteState pasteState = new PasteState();

    public static final class PasteState
    {
        boolean pending;

        public final void setPending(boolean pending)
        {
            this.pending = pending;
        }
    }

    /**
     * A new drawing object of type between the corners left, top and right, bottom, as addObject
     * places it (ObjectDragTool2 starts one at the pointer and sizes it as it is dragged; the
     * views hear of it when the drag ends, not here); an unknown type is refused.
     */
    public final GRObject createObject(short type, double left, double top, double right, double bottom) throws CellException
    {
        GRObject object = GRObject.createByType(type, this);
        // Error 37 for a type createByType does not know.
        if (object == null)
            throw new CellException((short) 37);
        // The id is handed out before the object is appended.
        object.objectId = objects.nextId();
        objects.append(object);
        object.setPos(left, top, right, bottom);
        return object;
    }

    /**
     * Enters text over the block row1, col1 to row2, col2 (FindReplaceInfo's replace in an array
     * formula): a formula is compiled once with its array head and held by every cell of the
     * block; other text goes into each cell as setTextAsValue takes it.
     */
    public final void setTextAsValueRange(SheetView view, int row1, int col1, int row2, int col2, com.mirafen.util.CharBuffer text) throws CellException
    {
        String entry = text.toString();
        CalcEngine calc = workbook.getCalc();
        formula2.Formula2 formula = null;
        if (entry.length() > 1 && entry.charAt(0) == '=')
        {
            // Compiled once at the block's top-left cell. setLocation spreads it over the whole
            // block, and every cell gets the same formula object.
            formula = calc.compileText(entry.substring(1), workbook, this, row1, col1, 4, 0);
            formula.setLocation(calc, row1, col1, row2, col2);
        }
        for (int row = row1; row <= row2; row++)
            for (int col = col1; col <= col2; col++)
                if (formula != null)
                    setCell(row, col, calc.newFormulaCell(this, row, col, formula));
                else
                    setTextAsValue(view, row, col, text);
        if (formula != null)
            workbook.checkRecalc(false);
    }

    /**
     * The number of rows up to the last one that holds cells (RangeShifter clamps its block to
     * it).
     */
    public final int getRowCount()
    {
        return size;
    }

    /** The change trackers of the sheet's objects, cells, ranges and views. */
    final Trackers trackers = new Trackers();

    public final Trackers getTrackers()
    {
        return trackers;
    }

    /**
     * The four change trackers of a sheet. View.CopySheetFromBook marks the source's and resets
     * the target's before it copies one sheet into another.
     */
    public static final class Trackers
    {
        public final Tracker objectTracker = new Tracker();
        public final Tracker cellTracker = new Tracker();
        public final Tracker rangeTracker = new Tracker();
        public final Tracker viewTracker = new Tracker();
    }

    /**
     * Where the changes to one part of a sheet stand: reset sets the count of changes, and mark
     * records the count (plus an offset) that a later comparison starts from.
     */
    public static final class Tracker
    {
        int count;
        int marked;

        public final void mark(int offset)
        {
            marked = count + offset;
        }

        public final void reset(int count)
        {
            this.count = count;
            // After reset nothing counts as changed: marked equals count.
            marked = count;
        }
    }

    /** The zoom, in percent, that the sheet's view last laid it out at. */
    int viewScale = 100;

    public final void applyScale(int scale)
    {
        viewScale = scale;
    }

    /**
     * The drop-down that ValidationTool shows over a selected cell with a list validation: one
     * per sheet, made on first use. It has no size while no such cell is selected, and it stands
     * among the sheet's objects, where its views lay it out, only while it has one
     * (placeValidationObject).
     */
    private GRDropDown validationObject;

    public final GRDropDown getValidationObject()
    {
        if (validationObject == null)
            validationObject = new GRDropDown(this);
        return validationObject;
    }

    /**
     * Puts the validation drop-down among the sheet's objects when it was given a place (setPos,
     * which refreshes it), and takes it out again when its place is emptied, so that a selected
     * cell without a list adds no object to the sheet.
     */
    private void placeValidationObject()
    {
        CellBounds pos = validationObject.m_pos;
        // Bounds with equal left and right and equal top and bottom count as no place. A width or
        // a height alone counts as placed.
        boolean placed = pos.getLeft() != pos.getRight() || pos.getTop() != pos.getBottom();
        // Appended only when missing, so the drop-down is never listed twice.
        if (placed && objects.findObject(validationObject) == null)
        {
            validationObject.objectId = objects.nextId();
            objects.append(validationObject);
        }
        else if (!placed && objects.findObject(validationObject) != null)
            objects.remove(validationObject);
    }

    /**
     * The handle of the drawing object filed under id (CellRef.getSibling), or null when none is.
     */
    public final app.sheet.CellRef getObjectRef(int id)
    {
        app.render.CellContent content = (app.render.CellContent) objectsById.get2(id);
        return content == null ? null : content.cellData.getCursor();
    }

    /**
     * A sheet deleted from its book no longer stands in it: a range on it is no valid source.
     */
    public final boolean isInvalid()
    {
        // Deleted when its index is past the last sheet, or another sheet now stands at it.
        return index >= workbook.getSheetCount() || workbook.getSheet(index) != this;
    }

    /** The sheet's drawing (its shapes and charts), made on first use. */
    private app.render.PaintOptions drawing;

    /**
     * The sheet's drawing in the book's drawing group: the one there whose object factory is this
     * sheet's (as a drawing read from a file gets it through createNode), else a new one; either
     * way AxisMetrics.of(getDrawing()) is this sheet.
     */
    public final app.render.PaintOptions getDrawing()
    {
        // An existing drawing is looked up before a new one is made, and the result is kept.
        if (drawing == null)
            drawing = findDrawing();
        if (drawing == null)
            drawing = SheetStateManager.newDrawing(this, workbook.getDrawingGroup());
        return drawing;
    }

    /** The sheet's drawing in the book's drawing group, null while it has none (the .xls writer). */
    public final app.render.PaintOptions findDrawing()
    {
        app.render.WorkbookState group = workbook.getDrawingGroup();
        for (int i = 0; i < group.getSheetCount(); i++)
            if (group.getSheet(i).getFactory() instanceof SheetStateManager
                    && ((SheetStateManager) group.getSheet(i).getFactory()).getSheet() == this)
                return group.getSheet(i);
        return null;
    }

    /**
     * The sheet's cells changed: each object of its drawing works out its cell links again (a
     * chart reads its series from the cells anew). A sheet without a drawing has none, and content
     * without cell data (not attached through the sheet's factory) no link.
     */
    final void recalcObjects()
    {
        // Does not make a drawing. Content without cell data is passed over.
        if (drawing != null)
            for (int i = 0; i < drawing.getDetail().childCount(); i++)
                if (drawing.getDetail().getChild(i).cellData != null)
                    drawing.getDetail().getChild(i).cellData.recalc();
    }

    //===========FILL (FillOperation)==============

    /**
     * Whether a merged area of sheet crosses the edge of the block (holds cells in and out of it):
     * such a block can't be filled or copied onto itself.
     */
    static boolean hasOverlap(AxisMetrics sheet, int row1, int col1, int row2, int col2)
    {
        for (int i = 0; i < sheet.merges.size; i++)
        {
            CellArea merge = (CellArea) sheet.merges.items[i];
            // Crosses when the two overlap and neither holds the other. Merge B2:C3 against block
            // C1:D5 crosses.
            if (merge.intersects(row1, col1, row2, col2) && !merge.covers(row1, col1, row2, col2)
                    && !new CellArea(row1, col1, row2, col2).encloses(merge))
                return true;
        }
        return false;
    }

    /** The last row that holds cells: the rows after it are empty. */
    final int getOffset()
    {
        return getLastRow();
    }

    /**
     * After a fill down to row: the views show the rows again, laid out anew (their heights) when
     * layout is set.
     */
    final void refreshRow(int row, boolean layout)
    {
        refresh(layout, row >= 0, false);
    }

    /** Whether the block lies on the sheet. */
    final boolean checkBounds(int row1, int col1, int row2, int col2)
    {
        return 0 <= row1 && row1 <= row2 && row2 <= CellArea.MAX_ROW && 0 <= col1 && col1 <= col2 && col2 <= CellArea.MAX_COL;
    }

    /** The range objects of the sheet over the block, the cursor on the first of them. */
    final app.format.ObjectIterator selectCells(int row1, int col1, int row2, int col2)
    {
        app.format.ObjectIterator cursor = objectIndex.query(null, row1, col1, row2, col2);
        // Called once, to put the cursor on the first object.
        cursor.hasNext();
        return cursor;
    }

    /**
     * Joins the sheet's drawing to its drawing objects after a read: each top-level shape of a
     * kind that an object has (its cell data's type, the OBJ record's) and that no object stands
     * for yet becomes one, linked to the shape (GRObject.setGRObjectSS), at the shape's anchor,
     * with the shape's fill and line and a picture's image.
     */
    final void joinDrawing() throws CellException
    {
        app.render.PaintOptions drawing = findDrawing();
        for (int i = 0; drawing != null && i < drawing.getDetail().childCount(); i++)
        {
            app.render.CellContent shape = drawing.getDetail().getChild(i);
            // Shapes without cell data, shapes already linked to an object, and kinds no object
            // type takes are passed over.
            GRObject object = shape.cellData == null || objectOf(shape) != null ? null : GRObject.createByType(shape.cellData.type, this);
            if (object == null)
                continue;
            object.setGRObjectSS(shape.cellData.getCursor());
            object.objectId = objects.nextId();
            objects.append(object);
            // The position is copied only when the shape stores it as CellBounds.
            if (shape.getStorage() instanceof CellBounds)
                object.m_pos.copy((CellBounds) shape.getStorage());
            if (object.getBrush() != null)
                object.getBrushX();
            if (object.getPen() != null)
                object.getPenX();
            if (shape instanceof app.render.LayoutBox && ((app.render.LayoutBox) shape).hasParentBox())
                object.setImage(((app.render.LayoutBox) shape).getParentBox().getBytes());
        }
    }

    /**
     * Gives object, which has none, a shape of its kind in the sheet's drawing at its anchor (the
     * shape types of RecordReader.createObject; a picture gets its image, a chart its chart part),
     * linked to it (GRObject.setGRObjectSS).
     */
    final void addShape(GRObject object) throws CellException
    {
        app.sheet.AnchoredShape anchor = new app.sheet.AnchoredShape();
        anchor.copy(object.m_pos);
        short shapeType = shapeTypeOf(object.getType());
        app.render.CellContent shape = null;
        if (object.getType() == GRObject.eChart)
            ((GRChart) object).getChart();
        else if (object.getType() == GRObject.ePicture && object.getImage() != null)
        {
            shape = new app.render.LayoutBox(getDrawing(), anchor);
            ((app.render.LayoutBox) shape).loadFromBytes(object.getImage());
        }
        else if (shapeType >= 0)
        {
            // a new shape takes its default colours from the book's palette, through the
            // drawing group's view
            getDrawing().workbook.setView(getDrawing());
            shape = new app.render.ShapeNode(getDrawing(), anchor, shapeType);
            ((app.render.ShapeNode) shape).applyProperties();
        }
        // A picture without an image, or a type no plain shape stands for, gets no shape and no
        // link.
        if (shape != null)
        {
            getDrawing().getDetail().add(shape);
            object.setGRObjectSS(shape.cellData.getCursor());
        }
    }

    /**
     * The drawing shape's type (RecordReader.createObject's) for an object type, -1 for an object
     * that no plain shape stands for.
     */
    private static short shapeTypeOf(short type)
    {
        switch (type)
        {
        case GRObject.eLine:
            return 2;
        case GRObject.eRectangle:
            return 0;
        case GRObject.eOval:
            return 1;
        case GRObject.eArc:
            return 19;
        case GRObject.eTextBox:
            return 3;
        default:
            return -1;
        }
    }

    /**
     * The comments' NOTE records as a file gave them, by their objects' ids: {row, column and
     * flags, author}.
     */
    public java.util.HashMap notes = new java.util.HashMap();

    /** The drawing object that stands for shape, or null. */
    private GRObject objectOf(app.render.CellContent shape)
    {
        for (GRObject object = getFirstObject(); object != null; object = object.getNextObject())
            if (object.getShapeImpl() == shape)
                return object;
        return null;
    }

    /**
     * Brings the sheet's drawing in step with its drawing objects before a save: an object with no
     * shape yet gets one of its kind (addShape), each shape takes its object's anchor, fill and
     * line, and a shape whose object was removed leaves the drawing.
     */
    final void updateDrawing() throws CellException
    {
        for (GRObject object = getFirstObject(); object != null; object = object.getNextObject())
        {
            // Called when the object has no shape, but addShape may still leave it without one.
            // The check is repeated below.
            if (object.getShapeImpl() == null)
                addShape(object);
            if (object.getShapeImpl() != null && object.getShapeImpl().getStorage() instanceof CellBounds)
                ((CellBounds) object.getShapeImpl().getStorage()).copy(object.m_pos);
            object.setBrushX();
            object.setPenX();
        }
        app.render.PaintOptions drawing = findDrawing();
        // Walks from the end so a deleted shape does not shift those not yet visited.
        for (int i = drawing == null ? 0 : drawing.getDetail().childCount(); i-- > 0;)
        {
            app.render.CellContent shape = drawing.getDetail().getChild(i);
            // createByType serves as a test of whether an object could stand for the shape's kind.
            // The object it makes is not kept.
            if (shape.cellData != null && objectOf(shape) == null && GRObject.createByType(shape.cellData.type, this) != null)
            {
                try
                {
                    shape.delete();
                }
                catch (com.mirafen.util.StyleUnits e)
                {
                    // A failed delete becomes error 37.
                    throw new CellException((short) 37);
                }
            }
        }
    }
}
