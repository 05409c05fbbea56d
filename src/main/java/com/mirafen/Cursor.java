package com.mirafen;

/**
 * Walks the formula cells of the workbooks of a CellList, or only of those in group when it is
 * set: sheet by sheet, row by row, column by column.
 */
public class Cursor
{
    CellList books;
    /** The workbooks to walk; null walks every workbook of the list. */
    public ExpressionGroup group;
    public Workbook book;
    public AxisMetrics sheet;
    public int sheetIndex;
    public int row;
    public int col;
    /** The formula cell the cursor stands on. */
    public CellRef2 current;
    int bookIndex;

    public Cursor(CellList books)
    {
        this.books = books;
    }

    /**
     * Goes to the first formula cell; false when there is none.
     */
    public final boolean hasPending()
    {
        bookIndex = 0;
        sheetIndex = 0;
        row = 0;
        // col starts at -1 because find pre-increments it.
        col = -1;
        return find();
    }

    /**
     * Goes to the next formula cell; false when there is none left.
     */
    public final boolean advance()
    {
        return find();
    }

    private final boolean find()
    {
        // With group set, only its workbooks are walked, in group's order.
        int count = group != null ? group.parsers.length : books.size;
        // Moving on to the next book, sheet or row resets the indexes below it; inside a row, col
        // keeps its place, so advance goes on from the cell after current.
        for (; bookIndex < count; bookIndex++, sheetIndex = 0)
        {
            book = group != null ? group.parsers[bookIndex] : books.getCell(bookIndex);
            for (; sheetIndex < book.getSheetCount(); sheetIndex++, row = 0, col = -1)
            {
                sheet = book.getSheet(sheetIndex);
                for (; row < sheet.size; row++, col = -1)
                {
                    CellRowRange cells = sheet.rows[row];
                    // A row without stored cells is skipped.
                    if (cells == null)
                        continue;
                    while (++col < cells.size)
                    {
                        CellRef2 cell = cells.cells[col];
                        // Bit 0x1000 lies just above the 12-bit format index and marks a formula
                        // cell.
                        if (cell != null && (cell.styleIndex & 0x1000) != 0)
                        {
                            current = cell;
                            return true;
                        }
                    }
                }
            }
        }
        // Once the walk ends, bookIndex equals count, so further advance calls return false as
        // well.
        current = null;
        return false;
    }
}
