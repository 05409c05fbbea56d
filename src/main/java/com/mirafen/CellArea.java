package com.mirafen;

/**
 * A rectangle of cells, from its first row and column to its last row and column, all included.
 * The cell edges are named crossed, as CellBounds reads them: the left cell is the first row, the
 * top cell the first column.
 */
public class CellArea extends com.mirafen.util.BaseValue implements PairListener
{
    /** The last column and row of a sheet: an area reaching them covers whole rows or columns. */
    public static final int MAX_COL = 255;
    /**
     * Both limits are inclusive last indices: rows run 0 to 65535, 65536 in all.
     */
    public static final int MAX_ROW = 65535;

    int firstRow;
    int firstCol;
    int lastRow;
    int lastCol;

    /**
     * All bounds start at 0, so a new area is the single cell at row 0, column 0, not an empty
     * one.
     */
    public CellArea()
    {
    }

    public CellArea(int row, int col)
    {
        this(row, col, row, col);
    }

    public CellArea(int firstRow, int firstCol, int lastRow, int lastCol)
    {
        this.firstRow = firstRow;
        this.firstCol = firstCol;
        this.lastRow = lastRow;
        this.lastCol = lastCol;
    }

    public CellArea(CellArea other)
    {
        copy(other);
    }

    protected CellArea(CellArea other, com.mirafen.util.Scope scope)
    {
        copy(other);
    }

    public void setBounds(int firstRow, int firstCol, int lastRow, int lastCol)
    {
        // set, intersect, union, normalize, translate, setCell and setOrigin all go through here,
        // so an override sees them; setRows, setColumns and the single-edge setters write the
        // fields directly and bypass it.
        this.firstRow = firstRow;
        this.firstCol = firstCol;
        this.lastRow = lastRow;
        this.lastCol = lastCol;
    }

    public final void set(int firstRow, int firstCol, int lastRow, int lastCol)
    {
        setBounds(firstRow, firstCol, lastRow, lastCol);
    }

    public void copy(CellArea from)
    {
        firstRow = from.firstRow;
        firstCol = from.firstCol;
        lastRow = from.lastRow;
        lastCol = from.lastCol;
    }

    public final int getLeftCell()
    {
        return firstRow;
    }

    public final int getTopCell()
    {
        return firstCol;
    }

    public final int getRightCell()
    {
        return lastRow;
    }

    public final int getBottomCell()
    {
        return lastCol;
    }

    public final void setLeftCell(int firstRow)
    {
        this.firstRow = firstRow;
    }

    public final void setTopCell(int firstCol)
    {
        this.firstCol = firstCol;
    }

    public final void setRightCell(int lastRow)
    {
        this.lastRow = lastRow;
    }

    public final void setBottomCell(int lastCol)
    {
        this.lastCol = lastCol;
    }

    public final int getFirstRow()
    {
        return firstRow;
    }

    public final int getFirstColumn()
    {
        return firstCol;
    }

    public final int getLastRow()
    {
        return lastRow;
    }

    public final int getLastColumn()
    {
        return lastCol;
    }

    public final void setRows(int first, int last)
    {
        firstRow = first;
        lastRow = last;
    }

    public final void setColumns(int first, int last)
    {
        firstCol = first;
        lastCol = last;
    }

    public final int width()
    {
        // Both ends are included; e.g. columns 2 to 5 give 4.
        return lastCol - firstCol + 1;
    }

    public final int height()
    {
        return lastRow - firstRow + 1;
    }

    public final boolean isSingleCell()
    {
        return firstRow == lastRow && firstCol == lastCol;
    }

    public final boolean isEmpty()
    {
        // An area whose last edge lies before its first is empty; a single cell is not.
        return lastRow < firstRow || lastCol < firstCol;
    }

    public final boolean contains(int row, int col)
    {
        // Inclusive on every edge; an empty area contains no cell.
        return row >= firstRow && row <= lastRow && col >= firstCol && col <= lastCol;
    }

    /**
     * Whether the area spans every column, so that it stands for whole rows.
     */
    public final boolean isWholeRows()
    {
        // <= 0 and >= MAX_COL, so bounds past the sheet's edges still count as whole rows.
        return firstCol <= 0 && lastCol >= MAX_COL;
    }

    public final boolean isWholeColumns()
    {
        return firstRow <= 0 && lastRow >= MAX_ROW;
    }

    /**
     * Narrows this area to its overlap with other; false, with the area left empty, when they do
     * not overlap.
     */
    public final boolean intersect(CellArea other)
    {
        // Max of the firsts and min of the lasts; e.g. rows 2-8 and 5-10 give 5-8. With no overlap
        // a last edge falls before its first, which isEmpty reports.
        setBounds(Math.max(firstRow, other.firstRow), Math.max(firstCol, other.firstCol), Math.min(lastRow, other.lastRow), Math.min(lastCol, other.lastCol));
        return !isEmpty();
    }

    /**
     * Makes the area the one cell at row and col (a chart series' name cell, ArrayFormula).
     */
    public final void setOrigin(int row, int col)
    {
        setBounds(row, col, row, col);
    }

    public String toString()
    {
        com.mirafen.util.CharBuffer buffer = new com.mirafen.util.CharBuffer();
        Workbook.appendColumnName(firstCol, buffer);
        // Rows print from 1, so row 0 shows as 1; the text is always first:last, even for one
        // cell.
        buffer.appendInt(firstRow + 1);
        buffer.appendChar(':');
        Workbook.appendColumnName(lastCol, buffer);
        buffer.appendInt(lastRow + 1);
        return buffer.toString();
    }

    // The view's names for the same edges: row1/col1 the first cell, row2/col2 the last.

    public final int getRow1()
    {
        return firstRow;
    }

    public final int getCol1()
    {
        return firstCol;
    }

    public final int getRow2()
    {
        return lastRow;
    }

    public final int getCol2()
    {
        return lastCol;
    }

    public final int getFirstCol()
    {
        return firstCol;
    }

    public final int getLastCol()
    {
        return lastCol;
    }

    public final void setLastRow(int row)
    {
        lastRow = row;
    }

    public final void setLastCol(int col)
    {
        lastCol = col;
    }

    public final int spanWidth()
    {
        return width();
    }

    public final int spanHeight()
    {
        return height();
    }

    /** Whole rows, so that the row headers show the rows fully selected. */
    public final boolean isSingle()
    {
        return isWholeRows();
    }

    /** Whole columns, so that the column headers show the columns fully selected. */
    public final boolean isCell()
    {
        return isWholeColumns();
    }

    public final boolean isFullRows()
    {
        return isWholeRows();
    }

    public final boolean isFullColumns()
    {
        return isWholeColumns();
    }

    public final boolean coversAllColumns()
    {
        return isWholeRows();
    }

    public final boolean coversAllRows()
    {
        return isWholeColumns();
    }

    /**
     * Orders the edges, so that the first row and column come before the last.
     */
    public void normalize()
    {
        // Rows and columns are ordered apart; e.g. first row 9 and last row 3 become 3 to 9.
        setBounds(Math.min(firstRow, lastRow), Math.min(firstCol, lastCol), Math.max(firstRow, lastRow), Math.max(firstCol, lastCol));
    }

    /** Narrows the area to the one row. */
    public final void setRow(int row)
    {
        setRows(row, row);
    }

    /** Narrows the area to the one column. */
    public final void setColumn(int col)
    {
        setColumns(col, col);
    }

    public final void setCell(int row, int col)
    {
        setBounds(row, col, row, col);
    }

    public final boolean hasBounds(int firstRow, int firstCol, int lastRow, int lastCol)
    {
        return this.firstRow == firstRow && this.firstCol == firstCol && this.lastRow == lastRow && this.lastCol == lastCol;
    }

    public final boolean sameAs(CellArea other)
    {
        return hasBounds(other.firstRow, other.firstCol, other.lastRow, other.lastCol);
    }

    /**
     * Whether the block from firstRow, firstCol to lastRow, lastCol lies wholly inside the area.
     */
    public final boolean covers(int firstRow, int firstCol, int lastRow, int lastCol)
    {
        // Inclusive on all edges, so an area covers itself.
        return firstRow >= this.firstRow && lastRow <= this.lastRow && firstCol >= this.firstCol && lastCol <= this.lastCol;
    }

    public final boolean encloses(CellArea other)
    {
        return covers(other.firstRow, other.firstCol, other.lastRow, other.lastCol);
    }

    /**
     * Whether the block from firstRow, firstCol to lastRow, lastCol shares a cell with the area.
     */
    public boolean intersects(int firstRow, int firstCol, int lastRow, int lastCol)
    {
        // Touching edges share the edge cell, so rows 1-3 and 3-5 intersect.
        return firstRow <= this.lastRow && lastRow >= this.firstRow && firstCol <= this.lastCol && lastCol >= this.firstCol;
    }

    /**
     * Grows the area to the smallest one that holds both it and other.
     */
    public final void union(CellArea other)
    {
        // Uses the bounds as they stand, so an empty area can still widen the result.
        setBounds(Math.min(firstRow, other.firstRow), Math.min(firstCol, other.firstCol), Math.max(lastRow, other.lastRow), Math.max(lastCol, other.lastCol));
    }

    /**
     * Makes this area the overlap of a and b; false when they share no cell.
     */
    public final boolean setIntersection(CellArea a, CellArea b)
    {
        // a is copied first, so a may be this area itself.
        copy(a);
        return intersect(b);
    }

    /**
     * The parts of the area outside the block from firstRow, firstCol to lastRow, lastCol: the
     * rows above and below it, then the columns left and right of it beside the block.
     */
    public final RegionList subtract(int firstRow, int firstCol, int lastRow, int lastCol)
    {
        RegionList pieces = new RegionList();
        if (!intersects(firstRow, firstCol, lastRow, lastCol))
        {
            // With no overlap the whole area is the one piece, copied so the caller may change it.
            pieces.add(new CellArea(this));
            return pieces;
        }
        // top and bottom are the rows shared with the block; the side pieces span only those rows,
        // so no cell lands in two pieces. E.g. area rows 0-9, columns 0-9, less rows 3-5, columns
        // 4-6, gives rows 0-2, rows 6-9, and rows 3-5 in columns 0-3 and 7-9.
        int top = Math.max(firstRow, this.firstRow);
        int bottom = Math.min(lastRow, this.lastRow);
        if (this.firstRow < top)
            pieces.add(new CellArea(this.firstRow, this.firstCol, top - 1, this.lastCol));
        if (bottom < this.lastRow)
            pieces.add(new CellArea(bottom + 1, this.firstCol, this.lastRow, this.lastCol));
        if (this.firstCol < firstCol)
            pieces.add(new CellArea(top, this.firstCol, bottom, firstCol - 1));
        if (lastCol < this.lastCol)
            pieces.add(new CellArea(top, lastCol + 1, bottom, this.lastCol));
        return pieces;
    }

    public void copy(com.mirafen.util.Copyable from, com.mirafen.util.Scope scope)
    {
        copy((CellArea) from);
    }

    /** Moves the area by the given number of rows and columns. */
    public void translate(int rows, int cols)
    {
        // No clamping: a move can take bounds below 0 or past MAX_ROW and MAX_COL.
        setBounds(firstRow + rows, firstCol + cols, lastRow + rows, lastCol + cols);
    }

    // The area as an entry of the sheet's spatial index (app.format.NodePool): columns are x, rows y.

    public void addTo(app.format.NodePool pool)
    {
    }

    public void removeFrom(app.format.NodePool pool)
    {
    }

    public app.format.SpatialNode asNode()
    {
        return null;
    }

    public void copyTo(app.format.RectDouble rect)
    {
        // Columns become x and rows y, so the order is first column, first row, last column, last
        // row.
        rect.set(firstCol, firstRow, lastCol, lastRow);
    }

    private app.format.RectDouble toRect()
    {
        app.format.RectDouble rect = new app.format.RectDouble();
        copyTo(rect);
        return rect;
    }

    public long getArea()
    {
        return toRect().area();
    }

    /** Area of the box covering both the area and rect. */
    public long overlapArea(app.format.RectDouble rect)
    {
        app.format.RectDouble box = toRect();
        box.include(rect);
        return box.area();
    }

    /**
     * Returns the area of the covering box, not only the growth over this area.
     */
    public long enlargement(app.format.ChildItem other)
    {
        app.format.RectDouble rect = new app.format.RectDouble();
        other.copyTo(rect);
        return overlapArea(rect);
    }

    /** Area shared by the area and the other entry. */
    public long overlap(app.format.ChildItem other)
    {
        app.format.RectDouble rect = new app.format.RectDouble();
        other.copyTo(rect);
        app.format.RectDouble shared = toRect();
        // Zero when they do not overlap, so the intersection is only taken when there is one.
        if (!shared.overlapsRect(rect))
            return 0;
        shared.intersectWith(rect);
        return shared.area();
    }

    public void expandTo(app.format.RectDouble rect)
    {
        rect.include(toRect());
    }

    public boolean intersects(app.format.RectDouble rect)
    {
        return toRect().overlapsRect(rect);
    }

    public boolean isContainedBy(app.format.RectDouble rect)
    {
        return rect.contains(toRect());
    }

    /** The first (end 0) or last (end 1) row, as a reference's end is read (util.RangeParser). */
    public final void setRowAt(int end, int row)
    {
        // Any end other than 0 sets the last row.
        if (end == 0)
            firstRow = row;
        else
            lastRow = row;
    }

    /** The first (end 0) or last (end 1) column, as a reference's end is read. */
    public final void setColumnAt(int end, int column)
    {
        if (end == 0)
            firstCol = column;
        else
            lastCol = column;
    }

    /**
     * The cells of region, read as FillOperation reads a region: width() and height() the first
     * and last row, firstRow() and firstCol() the first and last column.
     */
    public CellArea(CellRegion region)
    {
        this(region.width(), region.firstRow(), region.height(), region.firstCol());
    }
}
