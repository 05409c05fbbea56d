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
}
