package com.mirafen;

import com.mirafen.util.CharScanner;

/**
 * Reads a cell reference such as A1 or $B$2, or a block such as A1:C3, from formula text into a
 * Rect, with the parser's naming (the "col" ends are rows, see Rect), and tells which ends were
 * relative (written without '$').
 */
public class RefParser
{
    boolean firstColRel;
    boolean firstRowRel;
    boolean lastColRel;
    boolean lastRowRel;
    boolean range;
    /** The row, column and relative flags of the last cell read. */
    private int row;
    private int col;
    private boolean rowRel;
    private boolean colRel;

    /**
     * Reads a reference at the scanner's position; with ranges set, a second cell after ':'
     * makes a block. Text that goes on with a name's character is no reference. On failure the
     * scanner stays where it was.
     */
    public final boolean parse(CharScanner qc, Rect rect, boolean ranges)
    {
        int start = qc.pos;
        if (!readCell(qc))
            return false;
        rect.setFirstCol(row);
        rect.setFirstRow(col);
        firstColRel = rowRel;
        firstRowRel = colRel;
        range = false;
        int end = qc.pos;
        if (ranges && qc.peek() == ':')
        {
            qc.advance();
            if (readCell(qc))
                range = true;
            else
                qc.pos = end;
        }
        char next = qc.peek();
        if (Character.isLetterOrDigit(next) || next == '_' || next == '.' || next == '(')
        {
            qc.pos = start;
            return false;
        }
        rect.setLastCol(range ? row : rect.firstCol());
        rect.setLastRow(range ? col : rect.firstRow());
        lastColRel = range ? rowRel : firstColRel;
        lastRowRel = range ? colRel : firstRowRel;
        return true;
    }

    /**
     * Reads [$]letters[$]digits into row, col and their relative flags.
     */
    private final boolean readCell(CharScanner qc)
    {
        int start = qc.pos;
        colRel = !qc.matchChar('$');
        col = 0;
        int letters = 0;
        for (char c; (c = Character.toUpperCase(qc.peek())) >= 'A' && c <= 'Z' && letters < 3; letters++)
        {
            col = col * 26 + c - 'A' + 1;
            qc.advance();
        }
        rowRel = !qc.matchChar('$');
        row = 0;
        int digits = 0;
        for (char c; (c = qc.peek()) >= '0' && c <= '9' && row <= 0x3fffffff / 10; digits++)
        {
            row = row * 10 + c - '0';
            qc.advance();
        }
        if (letters == 0 || digits == 0 || row == 0 || row - 1 > 0x3fffffff || col - 1 > 0x7fff)
        {
            qc.pos = start;
            return false;
        }
        row--;
        col--;
        return true;
    }

    public final boolean firstColRel()
    {
        return firstColRel;
    }

    public final boolean firstRowRel()
    {
        return firstRowRel;
    }

    public final boolean lastColRel()
    {
        return lastColRel;
    }

    public final boolean lastRowRel()
    {
        return lastRowRel;
    }

    public final boolean isRange()
    {
        return range;
    }
}
