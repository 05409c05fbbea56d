package com.mirafen;

/**
 * The stored cells of one row of a sheet, indexed by column; columns at or past size have none.
 */
public class CellRowRange
{
    public CellRef2[] cells;
    public int size;
    /** The last column set through setIndex, the column a reader fills next. */
    int index;

    public CellRowRange()
    {
        cells = new CellRef2[8];
    }

    /**
     * Makes room for count cells; unless exact, the array grows by half again to spare later
     * growth.
     */
    public final void ensureCells(int count, boolean exact)
    {
        if (count > cells.length)
        {
            // Example: with 8 slots and count 9, the array grows to max(9, 12) = 12 slots, or to
            // exactly 9 when exact is set.
            CellRef2[] grown = new CellRef2[exact ? count : Math.max(count, cells.length * 3 / 2)];
            // Only the first size slots hold cells, so only those are copied.
            System.arraycopy(cells, 0, grown, 0, size);
            cells = grown;
        }
    }

    public final void setIndex(int col)
    {
        index = col;
    }

    /**
     * Stores cell at col; a null cell past the last stored one changes nothing, and trailing
     * empty columns are dropped from size.
     */
    public final void setCell(int col, CellRef2 cell)
    {
        if (col >= size)
        {
            // Storing null past the end would only grow the array for nothing.
            if (cell == null)
                return;
            ensureCells(col + 1, false);
            size = col + 1;
        }
        cells[col] = cell;
        // Example: with size 5 and cells at columns 0 and 2, clearing column 4 leaves size 3.
        // Clearing every cell leaves size 0.
        while (size > 0 && cells[size - 1] == null)
            size--;
    }

    /**
     * Whether a cell is stored in a column from first to last.
     */
    public final boolean overlaps(int first, int last)
    {
        // Starts no further right than the last stored column, so last may lie past size; when
        // first is past that column the answer is false.
        for (int c = Math.min(last, size - 1); c >= first; c--)
            if (cells[c] != null)
                return true;
        return false;
    }

    /**
     * Lets go of the cell at col.
     */
    public final void clearAt(int col)
    {
        setCell(col, null);
    }
}
