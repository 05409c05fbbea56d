package com.mirafen;

/**
 * Walks the cells a block of a sheet (RecalcTask's rect) holds, row by row, passing over empty
 * places. row, col, record and list (the row's cells) describe the cell reached.
 */
class OperandCombiner
{
    final AxisMetrics table;
    final int firstCol;
    final int lastCol;
    final int lastRow;
    int row;
    int col;
    CellRef2 record;
    CellRowRange list;

    OperandCombiner(AxisMetrics table, Rect rect)
    {
        this.table = table;
        firstCol = rect.getLeft();
        lastCol = rect.getRight();
        row = rect.getTop();
        // Rows past the sheet's end are never visited; rows 0 to 10 on a 5-row sheet stop at 4.
        lastRow = Math.min(rect.getBottom(), table.size - 1);
    }

    /**
     * Goes to the first cell the block holds; false when it holds none.
     */
    final boolean start()
    {
        // col starts one before firstCol, so the first ++col in next lands on it.
        col = firstCol - 1;
        return next();
    }

    final boolean next()
    {
        for (; row <= lastRow; row++, col = firstCol - 1)
        {
            list = table.rows[row];
            if (list == null)
                continue;
            // The column limit is clipped to each row's size, since rows hold different numbers of
            // cells.
            while (++col <= Math.min(lastCol, list.size - 1))
                if ((record = list.cells[col]) != null)
                    return true;
        }
        return false;
    }
}
