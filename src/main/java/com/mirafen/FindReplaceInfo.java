package com.mirafen;

import com.mirafen.util.CharBuffer;
import formula2.Formula2;
import app.format.Margins;
import app.format.CellRegion;

/**
 * Holds the state of a find or replace operation.
 */
public class FindReplaceInfo extends CellRegion
{
    public final static int kByColumns = 0x00000004;
    /**
     * kByRows and kInValues are 0, so they only name the default of leaving kByColumns or
     * kInFormulas clear; testing them with & is always false.
     */
    public final static int kByRows = 0x00000000;
    public final static int kInFormulas = 0x00000008;
    public final static int kInValues = 0x00000000;
    public final static int kMatchCase = 0x00000001;
    public final static int kMatchEntireCells = 0x00000002;
    public final static int kReplaceAll = 0x00000010;

    Workbook workbook;
    AxisMetrics currentSheet;
    CellRef2 currentCell;
    Formula2 find;
    boolean replace;
    int areaIndex;
    int sheetIndex;
    int sheetId;
    int row;
    int col;
    int searchFlags;
    int maxRow;
    int maxCol;
    CellArea bounds = new CellArea();
    int startSheet;
    int startRow;
    int startCol;
    AxisMetrics[] sheets;
    long foundCount;
    long replacedCount;
    int matchOffset;
    /**
     * Single-element array through which matchWildcard hands back the end of a match.
     */
    int[] matchEnd = new int[1];
    CharBuffer cellValue = new CharBuffer();
    CharBuffer searchText = new CharBuffer();
    CharBuffer replacementText = new CharBuffer();
    Margins startBounds = new Margins();


    /**
     * Creates a FindReplaceInfo for the given range of sheets.
     * @param workbook the workbook to search.
     * @param firstSheet the first sheet to search.
     * @param firstRow the first row to search.
     * @param firstCol the first column to search.
     * @param lastSheet the last sheet to search.
     * @param lastRow the last row to search.
     * @param lastCol the last column to search.
     */
    public FindReplaceInfo(Workbook workbook, int firstSheet, int firstRow, int firstCol, int lastSheet, int lastRow, int lastCol)
    {
        // The sheet range is inclusive: sheets 2 to 4 give 3 entries. A lastSheet below firstSheet
        // - 1 gives a negative size and throws.
        sheets = new AxisMetrics[lastSheet - firstSheet+1];


        for (int sheet = 0; sheet < sheets.length; sheet ++)
        {
            sheets[sheet] = workbook.getSheet(firstSheet + sheet);
        }

        this.workbook = workbook;
        startSheet = firstSheet;
        startCol = firstCol;
        row = startRow = firstRow;
        col = startCol;

        // Areas are stored with exclusive right and bottom edges, which is why find() tests col >=
        // range.right.
        addRect(firstCol, firstRow, lastCol + 1, lastRow + 1);

        boundsInto(startBounds);
        // Must follow the startRow and startCol assignments, because replace(int) raises maxRow
        // and maxCol to at least the start cell.
        replace(0);
    }


    /**
     * Creates a FindReplaceInfo that searches the areas of the given
     * selection, starting at its active cell.
     * @param selection the selection to search.
     */
    public FindReplaceInfo(Selection selection)
    {
        currentSheet = selection.sheet;
        workbook = currentSheet.workbook;
        sheets = new AxisMetrics[1];
        sheets[0] = currentSheet;
        startSheet = currentSheet.getSheetIndex();
        row = startRow = selection.getActiveRow();
        col = startCol = selection.getActiveCol();

        int rowCount = selection.getRangeCount();

        replace(0);
        if (rowCount == 0 || (rowCount == 1 && selection.getRange(0).isEmpty()))
        {
            // no selected area: search the whole sheet
            addRect(0, 0, 32768, 1073741824);
        }
        else
        {
            for (int area = 0; area < rowCount; area++)
            {
                CellArea range =  selection.getRange(area);
                addRect(range.getFirstCol(), range.getFirstRow(), range.getLastCol() + 1, range.getLastRow() + 1);
            }
        }
        // find the first area that contains the start cell
        while (rectAt(areaIndex).containsPoint(col, row) == false)
        {
            areaIndex++;
        }
        boundsInto(startBounds);
    }

    // Looks for the search text in the cell value from the given position.
    private final boolean matchAt(int start)
    {
        int length = searchText.size();
        // Empty search text matches only an empty cell, as the range 0 to 0.
        if (length == 0)
        {
            if (cellValue.size() == 0)
            {
                matchEnd[0] = 0;
                matchOffset = 0;
                return true;
            }
            return false;
        }

        matchOffset = cellValue.matchWildcard(start, searchText,
                                              0, (searchFlags & kMatchCase) == 0, matchEnd);

        if (matchOffset < 0)
            return false;

        // With kMatchEntireCells the match must cover the whole value: "ab" in "abc" matches 0 to
        // 2 and is rejected.
        if ((searchFlags & kMatchEntireCells) == 0 ||
            (matchOffset == 0 && matchEnd[0] == cellValue.size()))
        {
            return true;
        }

        return false;
    }

    /**
     * Tests the current cell, then steps on until a match or until find() is back at the start
     * cell. foundCount grows once per matching cell.
     */
    private final FindReplaceInfo nextMatch()
    {
        for (;; )
        {
            if (matchAt(0))
            {
                foundCount++;
                return this;
            }
            if (find() == false)
                return null;
        }
    }

    /**
     * Locates the given text.
     * @param text the text to search for.
     * @param findFlags a bitwise combination of kMatchCase, kMatchEntireCells,
     * kInFormulas, kByRows and kByColumns.
     * @param start true to search from the start of the area, false to
     * continue after the cell found last.
     * @return this object if the text was found, otherwise null.
     */
    public final FindReplaceInfo find(String text, int findFlags, boolean start)
    {
        searchText.set(text);
        searchFlags = findFlags;
        if (start)
        {
            areaIndex = 0;
            Margins bounds = rectAt(0);
            if ((findFlags & FindReplaceInfo.kByColumns) != 0)
            {
                // By columns, the walk begins in the first area whose left edge is not right of
                // startBounds.left.
                while (bounds.left > startBounds.left)
                    bounds = rectAt(++areaIndex);
            }
            row = startRow = bounds.top;
            col = startCol = bounds.left;
            replace(0);
            // Wrap detection in find() compares against startSheet, so a full circle ends on the
            // first sheet.
            startSheet = sheetId;
        }
        // A fresh search tests the start cell itself. Continuing skips past the cell found last.
        // prepareCell runs only when start is true.
        if ((start && prepareCell()) || find())
        {
            return nextMatch();
        }
        return null;
    }

    /**
     * Gets the column of the current cell.
     */
    public final int getCol()
    {
        return col;
    }

    // Loads the text of the current cell; false if the cell is not searched.
    private final boolean prepareCell()
    {
        currentCell = currentSheet.cellAt(row, col);
        find = null;
        replace = false;
        // A missing cell or a cell of type 0 is never searched.
        if (currentCell != null && currentCell.type != 0)
        {
            cellValue.flush2();
            // flag 0x1000: search the formatted value unless kInFormulas is set
            if ((currentCell.styleIndex & 0x1000) != 0 &&
                (searchFlags & kInFormulas) == 0)
            {
                currentCell.render(cellValue, workbook.getFormat());
                return true;
            }
            // find and replace are reset for every cell, so replace() writes back a whole range
            // only for an array formula loaded here.
            find = currentCell.getContext();
            // an array formula is searched only at its head cell
            if (find != null && (replace = find.isRowArray()) && 
                (row != find.getHeadRow() ||
                 col != find.getHeadColumn()))
                return false;
            currentSheet.appendText(row, col, false, cellValue);
            return true;
        }
        return false;
    }

    /**
     * Gets the number of matches found.
     */
    public final long getFoundCount()
    {
        return foundCount;
    }

    /**
     * Gets the number of replacements made.
     */
    public final long getReplacedCount()
    {
        return replacedCount;
    }

    /**
     * Gets the row of the current cell.
     */
    public final int getRow()
    {
        return row;
    }

    /**
     * Gets the sheet of the current cell.
     */
    public final int getSheet()
    {
        return sheetId;
    }

    // Moves to the next cell to search; false when back at the start cell.
    private final boolean find()
    {
        // By rows: column, then row, then area, then the next sheet in a cycle. It never goes past
        // maxRow or maxCol.
        int areas = size();
        if ((searchFlags & kByColumns) == 0)
        {
            for (;; )
            {
                Margins range = rectAt(areaIndex);

                col++;
                if (col >= range.right || col > maxCol)
                {
                    col = range.left;
                    row++;

                    if (row >= range.bottom || row > maxRow)
                    {
                        areaIndex++;
                        if (areaIndex == areas)
                        {
                            areaIndex = 0;
                            sheetIndex++;
                            if (sheetIndex == sheets.length)
                                sheetIndex = 0;
                            replace(sheetIndex);
                        }
                        range = rectAt(areaIndex);
                        row = range.top;
                        col = range.left;
                    }
                }
                // The start cell is checked before prepareCell, so it is not examined a second
                // time.
                if (sheetId == startSheet && row == startRow && col == startCol)
                    return false;

                if (prepareCell())
                    break;

            }
        }
        else
        {
            //search by col
            for (;; )
            {
                Margins range = rectAt(areaIndex);

                row++;
                // past the area: go on in the next area that holds this column
            nextArea:
                {
                    if (row >= range.bottom || row > maxRow)
                    {
                        while (++areaIndex < areas)
                        {
                            range = rectAt(areaIndex);

                            row = range.top;
                            // An area starting below the used rows ends the search of this column
                            // at once.
                            if (row > maxRow ||
                                (range.left <= col && range.right > col))
                                break nextArea;
                        }
                        // Forces the step to the next column below.
                        row = maxRow + 1;
                    }
                }
                if (row > maxRow)
                {
                    areaIndex = 0;
                    row = startBounds.top;

                    col ++;
                    // Past the last column the walk moves to the next sheet and goes back to the
                    // left edge.
                    if (col == startBounds.right || col > maxCol)
                    {
                        col = startBounds.left;
                        sheetIndex++;
                        if (sheetIndex == sheets.length)
                            sheetIndex = 0;

                        replace(sheetIndex);
                    }
                }
                if (sheetId == startSheet && row == startRow && col == startCol)
                    return false;

                if (prepareCell())
                    break;
            }
        }
        return true;
    }

    /**
     * Replaces the matched text in the current cell with the replacement text.
     */
    public final void replace() throws CellException
    {
        // Replaces every match in the cell, searching again after the inserted text. Replacing "X"
        // with "YY" in "aXbX" resumes at 3 and finds the X at 4. An empty search text is replaced
        // once.
        do
        {
            cellValue.replaceRange(matchOffset, matchEnd[0], replacementText);
        }
        while (searchText.size() > 0 && matchAt(matchOffset + replacementText.size()));

        // An array formula is written back over its whole head range, not just the current cell.
        if (replace)
            currentSheet.setTextAsValueRange(null, find.getHeadRow(), find.getHeadColumn(),
                                       find.getHeadRowEnd(), find.getHeadColumnEnd(), cellValue);
        else
            currentSheet.setTextAsValue(null, row, col, cellValue);

        // Counts cells, not occurrences.
        replacedCount++;
    }

    /**
     * Replaces the text in the current cell, or in all cells when
     * kReplaceAll is set.
     * @param text text to search for.
     * @param replacementText text that replaces the found one.
     * @param replaceFlags a bitwise combination of kMatchCase,
     * kMatchEntireCells, kByRows, kByColumns and kReplaceAll.
     * @return true if the text was found and replaced, otherwise false.
     */
    public final boolean replace(String text, String replacementText, int replaceFlags) throws
        CellException
    {
        this.searchText.set(text);
        this.replacementText.set(replacementText);

        //if replace all is set then find by rows.
        if ((replaceFlags & kReplaceAll) != 0)
            replaceFlags &= ~kByColumns;

        // Replacement always works on the cell text, never on the formatted value.
        searchFlags = replaceFlags | kInFormulas;

        // Tests the current cell before any move. matchAt runs only if prepareCell succeeds.
        boolean foundNextCell = prepareCell() && matchAt(0);

        if ((replaceFlags & kReplaceAll) != 0)
        {
            // Restarts from the first area, so every cell is visited once before the walk returns
            // to the start.
            if ( (find(text, searchFlags, true) == null))
                return false;
            if (foundNextCell)
                foundCount--;

            // The match located by find comes first. The loop ends when find() is back at the
            // start cell.
            do
            {
                replace();
            }
            while ((find() && nextMatch() != null));
            return true;
        }

        // Without kReplaceAll only the current cell is changed and the position does not move.
        if (foundNextCell)
        {
            replace();
            return true;
        }
        return false;
    }

    // Switches to the sheet at the given index and updates the search limits.
    private final void replace(int sheet)
    {
        sheetId = (currentSheet = sheets[sheetIndex = sheet]).getSheetIndex();
        currentSheet.getExtent(bounds);
        // Clamping keeps the start cell within the limits. Otherwise find() could step past it,
        // never return false, and never end.
        if ((maxRow = bounds.getLastRow()) < startRow)
            maxRow = startRow;
        if ((maxCol = bounds.getLastCol()) < startCol)
            maxCol = startCol;
    }
}
