package com.mirafen;

/**
 * A cell rectangle as the CellRegion that FillOperation takes, with that class's readings of its
 * accessors: width() and height() are the first and last row, firstRow() and firstCol() the first
 * and last column, lastRow() the number of columns and lastCol() the number of rows.
 */
final class AreaRegion extends CellRegion
{
    /**
     * The region keeps its own copy, so later changes to the caller's area do not move it.
     */
    private final CellArea area = new CellArea();

    AreaRegion(CellArea area)
    {
        this.area.copy(area);
    }

    public boolean containsCell(CellArea cell)
    {
        return area.encloses(cell);
    }

    /**
     * Always reports success.
     */
    public boolean setCells(CellArea cells)
    {
        area.copy(cells);
        return true;
    }

    public boolean setBounds(int row, int col, int lastRow, int lastCol)
    {
        area.setBounds(row, col, lastRow, lastCol);
        return true;
    }

    /**
     * The accessor names do not match what they return. The mapping is the one described in the
     * class comment, and FillOperation relies on it.
     */
    public int width()
    {
        return area.getFirstRow();
    }

    public int firstRow()
    {
        return area.getFirstColumn();
    }

    public int height()
    {
        return area.getLastRow();
    }

    public int firstCol()
    {
        return area.getLastColumn();
    }

    /**
     * The number of columns.
     */
    public int lastRow()
    {
        return area.width();
    }

    /**
     * The number of rows.
     */
    public int lastCol()
    {
        return area.height();
    }

    public boolean containsBounds(int row, int col, int lastRow, int lastCol)
    {
        return area.covers(row, col, lastRow, lastCol);
    }

    public boolean overlapsCell(CellArea margins)
    {
        // The other area's first row, first column, last row and last column are passed as bounds.
        return area.intersects(margins.getFirstRow(), margins.getFirstColumn(), margins.getLastRow(), margins.getLastColumn());
    }

    public boolean isEmpty()
    {
        return area.isEmpty();
    }

    public String toString()
    {
        return area.toString();
    }
}
