package com.mirafen;

import com.mirafen.util.CharBuffer;

/**
 * The ranges and objects selected in a sheet view, with the active cell and the anchor that a
 * range was selected from. A reference parsed from text is read into one too, with the sheet it
 * names.
 */
public class Selection
{
    /** The sheet a parsed reference names. */
    public AxisMetrics sheet;
    public GridPoint cursor = new GridPoint();
    public GridPoint anchor = new GridPoint();
    /**
     * Both arrays start with 4 slots and double when full. The counts, not the lengths, give what
     * is selected.
     */
    private CellArea[] ranges = new CellArea[4];
    private int rangeCount;
    private GRObject[] objects = new GRObject[4];
    private int objectCount;
    private boolean colHeaderSelected;
    private boolean rowHeaderSelected;
    private boolean topLeftHeaderSelected;

    public Selection()
    {
    }

    /**
     * A selection of the one cell at row and col, which is the active cell.
     */
    public Selection(int row, int col)
    {
        select(row, col, row, col, row, col);
    }

    /**
     * addRange moves the anchor and active cell with each range, so they are copied from from only
     * after the ranges.
     */
    public final void copy(Selection from)
    {
        rangeCount = 0;
        for (int i = 0; i < from.rangeCount; i++) {
            // Each range is added as a new CellArea, so the two selections share no areas.
            addRange(from.ranges[i]);
        }
        objectCount = 0;
        for (int i = 0; i < from.objectCount; i++) {
            addObject(from.objects[i]);
        }
        cursor.copy(from.cursor);
        anchor.copy(from.anchor);
        colHeaderSelected = from.colHeaderSelected;
        rowHeaderSelected = from.rowHeaderSelected;
        topLeftHeaderSelected = from.topLeftHeaderSelected;
    }

    public final int getRangeCount()
    {
        return rangeCount;
    }

    public final CellArea getRange(int index)
    {
        // index must be below getRangeCount; the slots past it hold old areas or none.
        return ranges[index];
    }

    public final RangeRef getRangeRef(int index)
    {
        return new RangeRef(ranges[index]);
    }

    public final CellArea[] getRanges()
    {
        // This is a new array of just the selected ranges, but the CellArea objects in it are the
        // selection's own.
        CellArea[] copy = new CellArea[rangeCount];
        System.arraycopy(ranges, 0, copy, 0, rangeCount);
        return copy;
    }

    /**
     * Adds a range and makes its first cell the active cell and the anchor, which a drag or Shift
     * reshapes it from (a ctrl-click adds a cell, a row or a column so).
     */
    public final void addRange(CellArea range)
    {
        addRange(range.getFirstRow(), range.getFirstColumn(), range.getLastRow(), range.getLastColumn());
        anchor.set(range.getFirstRow(), range.getFirstColumn());
        cursor.copy(anchor);
    }

    /**
     * Adds a range, its corners put in order, without changing the active cell.
     */
    public final void addRange(int row1, int col1, int row2, int col2)
    {
        if (rangeCount == ranges.length) {
            CellArea[] grown = new CellArea[rangeCount * 2];
            System.arraycopy(ranges, 0, grown, 0, rangeCount);
            ranges = grown;
        }
        // Corners may come in any order: (5, 3, 2, 1) gives rows 2 to 5 and columns 1 to 3.
        ranges[rangeCount++] = new CellArea(Math.min(row1, row2), Math.min(col1, col2), Math.max(row1, row2), Math.max(col1, col2));
    }

    /**
     * Selects one range in place of all ranges and objects; the active cell and the anchor go to
     * the anchor cell.
     */
    public final void select(int row1, int col1, int row2, int col2, int anchorRow, int anchorCol)
    {
        rangeCount = 0;
        objectCount = 0;
        addRange(row1, col1, row2, col2);
        anchor.set(anchorRow, anchorCol);
        cursor.set(anchorRow, anchorCol);
    }

    public final void selectRange(int row1, int col1, int row2, int col2, int activeRow, int activeCol)
    {
        select(row1, col1, row2, col2, activeRow, activeCol);
    }

    /**
     * Selects the ranges of a parsed reference, the active cell at the first cell of the first.
     */
    public final void selectRange(Selection refs)
    {
        rangeCount = 0;
        objectCount = 0;
        for (int i = 0; i < refs.rangeCount; i++) {
            addRange(refs.ranges[i]);
        }
        // refs' ranges replace these. Its active cell, not its anchor, becomes both the active
        // cell and the anchor.
        cursor.copy(refs.cursor);
        anchor.copy(refs.cursor);
    }

    /**
     * Selects one object in place of all ranges and objects; the active cell stays.
     */
    public final void select(GRObject object)
    {
        rangeCount = 0;
        objectCount = 0;
        addObject(object);
    }

    /**
     * Moves the active cell; a cell outside the selected ranges becomes the selection on its own
     * (a followed link selects its cell, a link added there is formatted there).
     */
    public final void setActiveCell(int row, int col)
    {
        // A cell inside a range keeps every range and becomes the anchor as well.
        for (int i = 0; i < rangeCount; i++)
            if (ranges[i].contains(row, col)) {
                cursor.set(row, col);
                anchor.copy(cursor);
                return;
            }
        select(row, col, row, col, row, col);
    }

    public final int getActiveRow()
    {
        return cursor.getRow();
    }

    public final int getActiveCol()
    {
        return cursor.getColumn();
    }

    public final void addObject(GRObject object)
    {
        // Objects are compared by identity, and adding one already selected changes nothing.
        if (indexOf(object) >= 0) {
            return;
        }
        if (objectCount == objects.length) {
            GRObject[] grown = new GRObject[objectCount * 2];
            System.arraycopy(objects, 0, grown, 0, objectCount);
            objects = grown;
        }
        objects[objectCount++] = object;
    }

    public final void removeObject(GRObject object)
    {
        int index = indexOf(object);
        if (index >= 0) {
            // The later objects shift down: removing index 0 of 3 copies 2 of them and clears slot
            // 2, so no stale reference is kept.
            System.arraycopy(objects, index + 1, objects, index, --objectCount - index);
            objects[objectCount] = null;
        }
    }

    private final int indexOf(GRObject object)
    {
        for (int i = 0; i < objectCount; i++) {
            if (objects[i] == object) {
                return i;
            }
        }
        return -1;
    }

    public final int getObjectCount()
    {
        return objectCount;
    }

    public final GRObject getObject(int index)
    {
        return objects[index];
    }

    /** Where firstObject and nextObject have got to in the selected objects. */
    private int nextObjectIndex;

    /**
     * Starts a walk over the selected objects: the first of them, or null.
     */
    public final GRObject firstObject()
    {
        // Only one walk runs at a time. The index is shared, and adding or removing objects during
        // a walk shifts it.
        nextObjectIndex = 0;
        return nextObject();
    }

    public final GRObject nextObject()
    {
        return nextObjectIndex < objectCount ? objects[nextObjectIndex++] : null;
    }

    public final GRObject firstSelectedObject()
    {
        return objectCount == 0 ? null : objects[0];
    }

    public final void clearObjects()
    {
        while (objectCount > 0) {
            // Slots are cleared so the removed objects are not kept alive.
            objects[--objectCount] = null;
        }
    }

    public final boolean isColHeaderSelected()
    {
        return colHeaderSelected;
    }

    public final boolean isRowHeaderSelected()
    {
        return rowHeaderSelected;
    }

    public final boolean isTopLeftHeaderSelected()
    {
        return topLeftHeaderSelected;
    }

    public final void setColHeaderSelected(boolean selected)
    {
        colHeaderSelected = selected;
    }

    public final void setRowHeaderSelected(boolean selected)
    {
        rowHeaderSelected = selected;
    }

    public final void setTopLeftHeaderSelected(boolean selected)
    {
        topLeftHeaderSelected = selected;
    }

    public final void setHeaderSelection(boolean colHeader, boolean rowHeader, boolean topLeftHeader)
    {
        colHeaderSelected = colHeader;
        rowHeaderSelected = rowHeader;
        topLeftHeaderSelected = topLeftHeader;
    }

    /**
     * The ranges as text, A1:B2 separated by commas, whole rows (all 32768 columns) as 3:5 and
     * whole columns (all 1073741824 rows) as C:E, as the formula writer writes them; flags 256
     * asks for the plain form, 1 for the local one, whose ranges are separated by the platform list
     * separator as setSelectionLocal reads them.
     */
    public final CharBuffer toText(int flags)
    {
        CharBuffer text = new CharBuffer();
        for (int i = 0; i < rangeCount; i++) {
            if (i > 0) {
                // Any flags with a zero low byte, 256 among them, give ','. Flags 1 gives the
                // platform separator.
                text.appendChar((flags & 0xff) == 0 ? ',' : com.mirafen.util.BaseValue.platformInstance().listSeparator);
            }
            CellArea range = ranges[i];
            // Whole rows are tested first, so the whole sheet is written as rows, 1:1073741824.
            if (range.getFirstColumn() == 0 && range.getLastColumn() == 32767) {
                // Rows are 0-based in the selection but written 1-based.
                text.appendInt(range.getFirstRow() + 1);
                text.appendChar(':');
                text.appendInt(range.getLastRow() + 1);
                continue;
            }
            if (range.getFirstRow() == 0 && range.getLastRow() == 1073741823) {
                Workbook.appendColumnName(range.getFirstColumn(), text);
                text.appendChar(':');
                Workbook.appendColumnName(range.getLastColumn(), text);
                continue;
            }
            Workbook.appendColumnName(range.getFirstColumn(), text);
            text.appendInt(range.getFirstRow() + 1);
            // A single cell is written without ':'.
            if (range.width() > 1 || range.height() > 1) {
                text.appendChar(':');
                Workbook.appendColumnName(range.getLastColumn(), text);
                text.appendInt(range.getLastRow() + 1);
            }
        }
        return text;
    }

    /**
     * Extends the selection from the anchor to row and col, which becomes the cursor (Shift and
     * an arrow key or a drag): the range that holds the anchor, else the last, is reshaped, and
     * the other ranges stay.
     */
    public final void setCell(int row, int col)
    {
        // The search runs from the last range back, so the latest range that holds the anchor is
        // reshaped. With no ranges, index stays -1.
        int index = rangeCount - 1;
        for (int i = index; i >= 0; i--) {
            if (ranges[i].contains(anchor.getRow(), anchor.getColumn())) {
                index = i;
                break;
            }
        }
        // Any selected objects are dropped.
        objectCount = 0;
        if (index < 0) {
            addRange(anchor.getRow(), anchor.getColumn(), row, col);
        } else {
            CellArea range = ranges[index];
            // The old area stays in range, to tell whether it was whole columns or whole rows.
            ranges[index] = new CellArea(Math.min(anchor.getRow(), row), Math.min(anchor.getColumn(), col), Math.max(anchor.getRow(), row), Math.max(anchor.getColumn(), col));
            // Whole columns (rows), as a click on a header selects them, stay whole, so a drag
            // across the headers B to D selects B:D.
            if (range.isWholeColumns()) {
                ranges[index].setRows(0, 1073741823);
            }
            if (range.isWholeRows()) {
                ranges[index].setColumns(0, 32767);
            }
        }
        cursor.set(row, col);
    }

    /**
     * Moves the active cell on after Tab (across) or Enter, back with Shift (backwards). Within a
     * selection of more than one cell it goes through the cells of the ranges (along the row for
     * Tab, down the column for Enter) and on to the next range; a single cell moves the
     * selection by one cell.
     */
    public final void update(boolean across, boolean backwards)
    {
        int step = backwards ? -1 : 1;
        int row = anchor.getRow();
        int col = anchor.getColumn();
        int index = 0;
        while (index < rangeCount && !ranges[index].contains(row, col))
            index++;
        // If the anchor lies outside every range, or the selection is a single one-cell range, the
        // selection itself moves. Math.max stops it at row or column 0, with no upper bound.
        if (index == rangeCount || rangeCount == 1 && ranges[0].isSingleCell()) {
            row = Math.max(row + (across ? 0 : step), 0);
            col = Math.max(col + (across ? step : 0), 0);
            select(row, col, row, col, row, col);
            return;
        }
        CellArea range = ranges[index];
        if (across) {
            col += step;
            // Past either end of its row, the cell goes to the other end of the next row (the
            // previous row going back). Enter does the same down the columns.
            if (col > range.getLastColumn() || col < range.getFirstColumn()) {
                col = backwards ? range.getLastColumn() : range.getFirstColumn();
                row += step;
            }
        } else {
            row += step;
            if (row > range.getLastRow() || row < range.getFirstRow()) {
                row = backwards ? range.getLastRow() : range.getFirstRow();
                col += step;
            }
        }
        // Past the range's end, the cell goes to the first cell of the next range, or to the last
        // cell of the previous range going back. With one range it wraps to that range's own first
        // (or last) cell.
        if (!range.contains(row, col)) {
            // Adding rangeCount keeps the index positive: going back from range 0 of 3 gives (0 -
            // 1 + 3) % 3 = 2.
            range = ranges[(index + step + rangeCount) % rangeCount];
            row = backwards ? range.getLastRow() : range.getFirstRow();
            col = backwards ? range.getLastColumn() : range.getFirstColumn();
        }
        cursor.set(row, col);
        anchor.copy(cursor);
    }

    /**
     * Whether other selects the same ranges and objects, with the same active cell and anchor.
     */
    public final boolean sameAs(Selection other)
    {
        if (rangeCount != other.rangeCount || objectCount != other.objectCount || !cursor.equalsAt(other.cursor.getRow(), other.cursor.getColumn()) || !anchor.equalsAt(other.anchor.getRow(), other.anchor.getColumn())) {
            return false;
        }
        for (int i = 0; i < rangeCount; i++) {
            // Ranges compare in order, so the same ranges added in another order differ.
            if (!ranges[i].sameAs(other.ranges[i])) {
                return false;
            }
        }
        for (int i = 0; i < objectCount; i++) {
            if (objects[i] != other.objects[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Selects nothing: no range and no object.
     */
    public final void clear()
    {
        // The active cell, anchor, header flags and sheet stay as they were.
        rangeCount = 0;
        objectCount = 0;
    }

    /**
     * Whether object is among the selected objects.
     */
    public final boolean getSelectionState(GRObject object)
    {
        return indexOf(object) >= 0;
    }

    /**
     * Selects the cells that a parsed reference names (SheetView.findCell): its sheet and its areas,
     * the first cell of the first area active. What names no cells selects nothing and gives false.
     */
    public final boolean selectReference(formula2.CellRange ref)
    {
        // sheet changes only when ref names cells; otherwise it keeps its last value.
        clear();
        CellArea area = new CellArea();
        if (ref.toRect(area)) {
            sheet = ref.model;
            addRange(area);
        } else if (ref.isSnapshot()) {
            sheet = ref.snapshot.sheet;
            for (int i = 0; i < ref.snapshot.cellCount(); i++) {
                addRange(ref.snapshot.getCell(i));
            }
        }
        if (rangeCount == 0) {
            return false;
        }
        cursor.set(ranges[0].getFirstRow(), ranges[0].getFirstColumn());
        anchor.copy(cursor);
        return true;
    }

    /**
     * An object put (back) into the sheet is selected again when the sheet kept it as selected
     * (SheetView.clearDirtyObjects).
     */
    public final void refreshObject(GRObject object)
    {
        if (object.selected) {
            addObject(object);
        }
    }

    /** The first of the cell highlights painted with the selection (SheetView.paintSelection). */
    HighlightNode firstHighlight;
}
