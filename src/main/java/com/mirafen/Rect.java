package com.mirafen;

/**
 * The block of cells a reference in formula text names, as the formula parser reads it. In the
 * parser's naming the "col" ends hold the rows and the "row" ends the columns: firstCol() is the
 * first row and firstRow() the first column.
 */
public class Rect
{
    int firstCol;
    int firstRow;
    int lastCol;
    int lastRow;

    public final int firstCol()
    {
        return firstCol;
    }

    public final int firstRow()
    {
        return firstRow;
    }

    public final int lastCol()
    {
        return lastCol;
    }

    public final int lastRow()
    {
        return lastRow;
    }

    public final void setFirstCol(int row)
    {
        firstCol = row;
    }

    public final void setFirstRow(int col)
    {
        firstRow = col;
    }

    public final void setLastCol(int row)
    {
        lastCol = row;
    }

    public final void setLastRow(int col)
    {
        lastRow = col;
    }

    // A format job's block (RecalcTask) reads the same ends by their sides: left and right are the
    // first and last column, top and bottom the first and last row.

    public Rect()
    {
    }

    /**
     * Copies the fields by name, so both namings carry over unchanged.
     */
    public Rect(Rect other)
    {
        firstCol = other.firstCol;
        firstRow = other.firstRow;
        lastCol = other.lastCol;
        lastRow = other.lastRow;
    }

    /**
     * left and right go to the row fields, top and bottom to the col fields: set(2, 10, 5, 20)
     * gives columns 2..5 and rows 10..20, width 4, height 11.
     */
    public final void set(int left, int top, int right, int bottom)
    {
        firstRow = left;
        firstCol = top;
        lastRow = right;
        lastCol = bottom;
    }

    public final int getLeft()
    {
        return firstRow;
    }

    public final int getTop()
    {
        return firstCol;
    }

    public final int getRight()
    {
        return lastRow;
    }

    public final int getBottom()
    {
        return lastCol;
    }

    public final int getWidth()
    {
        // Ends are inclusive, so a block whose two ends are equal is 1 wide.
        return lastRow - firstRow + 1;
    }

    public final int getHeight()
    {
        return lastCol - firstCol + 1;
    }

    /** Whether the block spans every column (to 255), so that it is made of whole rows. */
    public final boolean isRowsFull()
    {
        // A left below 0 or a right beyond 255 also counts as full.
        return getLeft() <= 0 && getRight() >= 255;
    }

    /** Whether the block spans every row (to 65535), so that it is made of whole columns. */
    public final boolean isColsFull()
    {
        return getTop() <= 0 && getBottom() >= 65535;
    }
}
