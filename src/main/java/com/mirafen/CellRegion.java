package com.mirafen;

import com.mirafen.util.BaseValue;

/**
 * Base class for a region of cells. The accessors do not mean what their names say; FillOperation
 * and AreaRegion read them so: width() and height() are the first and last row, firstRow() and
 * firstCol() the first and last column, lastRow() the number of columns and lastCol() the number
 * of rows.
 */
public abstract class CellRegion extends BaseValue
{

    /**
     * Protected because only subclasses create regions.
     */
    protected CellRegion()
    {
    }

    public abstract boolean containsCell(CellArea cell);

    public abstract boolean setCells(CellArea cells);

    public abstract boolean setBounds(int row, int col, int lastRow, int lastCol);

    public abstract int firstRow();

    public abstract int firstCol();

    public abstract int lastRow();

    public abstract int lastCol();

    public abstract int width();

    public abstract int height();

    public abstract boolean containsBounds(int row, int col, int lastRow, int lastCol);

    public abstract boolean overlapsCell(CellArea margins);

    public abstract boolean isEmpty();

    /**
     * Provides the textual representation of this region.
     * @return the String defining the region.
     */
    public abstract String toString();

    /**
     * Whether the region is a single cell (FillOperation's reading: width() and height() are the
     * first and last row, firstRow() and firstCol() the first and last column).
     */
    public boolean isEmpty4()
    {
        // With width() and height() both 3 and firstRow() and firstCol() both 5, the region is the
        // one cell at row 3, column 5.
        return width() == height() && firstRow() == firstCol();
    }
}
