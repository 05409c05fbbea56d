package com.mirafen;

/**
 * The formula cells of a block of cells on one or more sheets of a workbook, walked sheet by
 * sheet, row by row, column by column.
 */
public class WalkRange
{
    public Workbook book;
    public int firstSheet;
    public int lastSheet;
    public int top;
    public int left;
    public int bottom;
    public int right;
    /** The sheet and the formula cell the walk stands on. */
    public AxisMetrics sheet;
    public CellRef2 node;
    int sheetIndex;
    int row;
    int col;

    public WalkRange(Workbook book)
    {
        this.book = book;
    }

    /**
     * The position is copied too, so a copy goes on from where this walk stands. sheet and node
     * are the same objects.
     */
    public final void copy(WalkRange from)
    {
        book = from.book;
        firstSheet = from.firstSheet;
        lastSheet = from.lastSheet;
        top = from.top;
        left = from.left;
        bottom = from.bottom;
        right = from.right;
        sheet = from.sheet;
        node = from.node;
        sheetIndex = from.sheetIndex;
        row = from.row;
        col = from.col;
    }

    /**
     * Goes to the first formula cell of the block not yet queued; false when it holds none.
     */
    public final boolean isValid()
    {
        // Starts one column before left, since advance increments col before reading.
        sheetIndex = firstSheet;
        row = top;
        col = left - 1;
        return advance();
    }

    /**
     * Goes to the next formula cell of the block not yet queued; false when there is none left.
     */
    public final boolean advance()
    {
        // A sheet index outside the book ends the walk; going to the next sheet resets row and col
        // to the block's start.
        for (; sheetIndex <= lastSheet && sheetIndex >= 0 && sheetIndex < book.getSheetCount(); sheetIndex++, row = top, col = left - 1)
        {
            sheet = book.getSheet(sheetIndex);
            // Rows past the sheet's last are never walked.
            for (int last = Math.min(bottom, sheet.size - 1); row <= last; row++, col = left - 1)
            {
                CellRowRange cells = sheet.rows[row];
                if (cells == null)
                    continue;
                // Columns past the row's last cell are never read.
                for (int end = Math.min(right, cells.size - 1); ++col <= end;)
                {
                    // 0x1000 marks a formula cell, as Workbook.clearSheets reads it.
                    CellRef2 cell = cells.cells[col];
                    // a formula already queued (0x2000) is not walked again, as CellWalker.visitCell
                    // skips it
                    if (cell != null && (cell.styleIndex & 0x3000) == 0x1000)
                    {
                        node = cell;
                        return true;
                    }
                }
            }
        }
        // At the end, node is null and sheet still names the last sheet walked.
        node = null;
        return false;
    }
}
