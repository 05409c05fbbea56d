package com.mirafen;

import com.mirafen.util.CharBuffer;

/**
 * Provides formatting of cell addresses and ranges.
 * <BR>
 * If a range spans a single cell then the formatter would return a single address 
 * rather than a range e.g. "$A$1" instead of "$A$1:$A$1".
 * 
 */
public class CellAddressFormatter
{

    private static void appendRowPart(int row0,
                                             int col0,
                                             boolean anchoredRow,
                                             boolean anchoredCol,
                                             boolean omitRow,
                                             boolean omitCol,
                                             CharBuffer sb)
    {
        if (!omitCol)
        {
            if (anchoredCol) sb.appendChar('$');
            appendColumnLetters(col0,sb);
        }

        if (!omitRow)
        {
            if (anchoredRow) sb.appendChar('$');
            appendRowNumber(row0,sb);
        }
    }

    /**
     * Appends a cell address or range to the specified builder using 
     * zero-based indices.
     * <p>
     * A cell address will be appended if the range spans a single cell,
     * otherwise a range is appended.
     * 
     * @param firstRow0 row index of first cell
     * @param firstCol0 column index of first cell
     * @param lastRow0 row index of last cell
     * @param lastCol0 column index of last cell
     * @param anchoredFirstRow anchored status of first row
     * @param anchoredFirstCol anchored status of first column
     * @param anchoredLastRow anchored status of last row
     * @param anchoredLastCol anchored status of last column
     * @param forceRange set to true to force return of range even though range might span a single cell
     * @param b builder to which formatted address or range is to be appended
     */
    public final static void appendRange(int firstRow0,
                                          int firstCol0,
                                          int lastRow0,
                                          int lastCol0,
                                          boolean anchoredFirstRow,
                                          boolean anchoredFirstCol,
                                          boolean anchoredLastRow,
                                          boolean anchoredLastCol,
                                          boolean forceRange,
                                          CharBuffer b)
    {
        
        // True when every row is covered; row numbers are then left off both ends, giving "$A:$C".
        boolean fullFirstRow = (firstRow0 == 0) && (lastRow0 == 1073741823);
        // True when every column is covered; column letters are then left off both ends, giving
        // "$1:$3".
        boolean fullLastCol = (firstCol0 == 0) && (lastCol0 == 32767);
        appendRowPart(firstRow0,firstCol0,anchoredFirstRow,anchoredFirstCol,fullFirstRow, fullLastCol, b);

        // A whole-column or whole-row span still prints both ends, because its first and last
        // indices differ.
        if ((lastRow0 != firstRow0) || (lastCol0 != firstCol0) || forceRange)
        {
            b.appendChar(':');
            appendRowPart(lastRow0, lastCol0,anchoredLastRow, anchoredLastCol, fullFirstRow, fullLastCol, b);
        }

    }

    /**
     * Append a row number to the specified string, using 1 based indices
     * 
     * @param rowIndex row index
     * @param b builder to which formatted row address is to be appended
     */
    public final static void appendRowNumber(int rowIndex, CharBuffer b)
    {
        // Stored indices are zero-based, so row 0 prints as 1.
        b.appendInt(rowIndex + 1);
    }

    /**
     * Appends A-Z [letter],AA-ZZ [letters] to a buffer.
     *
     * @param col col index
     * @param b builder to which formatted column is to be appended
     */
    public final static void appendColumnLetters(int col, CharBuffer b)
    {
        int mark = b.length;
        // The lowest letter is written first, and each higher letter is inserted at mark in front
        // of it. For example, col 27 gives 'B' and then 'A', so "AB". Col 701 gives "ZZ". Col 702
        // gives "AAA", so output does not stop at two letters.
        b.appendChar((char)(65 + col%26));

        // Deal with >25
        while ((col = col / 26 - 1) >= 0)
            b.insertChar((char)(65 + col%26),mark);
    }
}
