package com.mirafen;

/**
 * Walks every cell of a block of a sheet (RecalcTask's rect), row by row, making a blank cell
 * where there is none, so that each can take a format. row, col, record and walkList (the row's
 * cells) describe the cell reached.
 */
class CellWalker
{
    final AxisMetrics table;
    final int firstCol;
    final int lastCol;
    final int lastRow;
    int row;
    int col;
    CellRef2 record;
    CellRowRange walkList;

    CellWalker(AxisMetrics table, Rect rect)
    {
        this.table = table;
        firstCol = rect.getLeft();
        lastCol = rect.getRight();
        row = rect.getTop();
        lastRow = rect.getBottom();
    }

    /**
     * Goes to the first cell of the block; false when the block is empty.
     */
    final boolean start()
    {
        // One column before the first, so that the first next() lands on firstCol.
        col = firstCol - 1;
        // A block with left past right is empty; one with top past bottom ends on the first
        // next().
        return firstCol <= lastCol && next();
    }

    final boolean next()
    {
        // At the end of a row the walk wraps to firstCol of the next row.
        if (++col > lastCol)
        {
            col = firstCol;
            row++;
        }
        if (row > lastRow)
            return false;
        record = table.cellAt(row, col);
        if (record == null)
        {
            // The blank cell is stored in the sheet, so after a walk every cell of the block
            // exists.
            record = table.workbook.getCalc().newCell(table, row, col);
            table.setCell(row, col, record);
        }
        // Read after setCell, so the row holds the cell just made.
        walkList = table.getRowRange(row);
        return true;
    }
}
