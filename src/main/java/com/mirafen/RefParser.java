package com.mirafen;

import com.mirafen.util.CharScanner;

/**
 * Reads a cell reference such as A1 or $B$2, a block such as A1:C3, or whole columns (C:E) or
 * rows (3:5), from formula text into a Rect, with the parser's naming (the "col" ends are rows,
 * see Rect), and tells which ends were relative (written without '$').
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
     * makes a block, and columns or rows on both sides of ':' make whole columns or rows, which
     * span the sheet (rows 0 to 1073741823, columns 0 to 32767) with those ends absolute. Text
     * that goes on with a name's character is no reference. On failure the scanner stays where
     * it was.
     */
    public final boolean parse(CharScanner qc, Rect rect, boolean ranges)
    {
        int start = qc.pos;
        // 3 for a cell, 1 for a column alone, 2 for a row alone
        int parts = 3;
        // A cell is tried first. Only with ranges is a column alone (parts 1) or a row alone
        // (parts 2) tried, and only when ':' follows, so a bare C or 3 is no reference. The
        // assignments leave parts at the form that matched.
        if (!readCell(qc, parts) && !(ranges && (readCell(qc, parts = 1) || readCell(qc, parts = 2)) && qc.peek() == ':'))
        {
            qc.pos = start;
            return false;
        }
        // The cell's row goes into the "col" end and its column into the "row" end, by Rect's
        // naming.
        rect.setFirstCol(row);
        rect.setFirstRow(col);
        firstColRel = rowRel;
        firstRowRel = colRel;
        range = false;
        int end = qc.pos;
        if (ranges && qc.peek() == ':')
        {
            qc.advance();
            if (readCell(qc, parts))
                range = true;
            else
                qc.pos = end;
        }
        char next = qc.peek();
        // A column or row alone needs its second half. Text such as LOG10( reads as the cell LOG10
        // but is refused here because '(' follows.
        if (parts != 3 && !range || Character.isLetterOrDigit(next) || next == '_' || next == '.' || next == '(')
        {
            qc.pos = start;
            return false;
        }
        // A single cell ends where it starts.
        rect.setLastCol(range ? row : rect.firstCol());
        rect.setLastRow(range ? col : rect.firstRow());
        lastColRel = range ? rowRel : firstColRel;
        lastRowRel = range ? colRel : firstRowRel;
        if (parts == 1)
        {
            rect.setFirstCol(0);
            rect.setLastCol(0x3fffffff);
            firstColRel = lastColRel = false;
        }
        else if (parts == 2)
        {
            rect.setFirstRow(0);
            rect.setLastRow(0x7fff);
            firstRowRel = lastRowRel = false;
        }
        return true;
    }

    /**
     * Whether the scanner is at whole rows such as 3:5, which the formula parser would else read
     * as a number. The scanner does not move.
     */
    public final boolean isRowsAt(CharScanner qc)
    {
        int start = qc.pos;
        boolean rows = readCell(qc, 2) && qc.peek() == ':';
        qc.pos = start;
        return rows;
    }

    /**
     * Reads [$]letters[$]digits into row, col and their relative flags; parts 1 reads the
     * letters alone and 2 the digits alone.
     */
    private final boolean readCell(CharScanner qc, int parts)
    {
        int start = qc.pos;
        // When no letters are read, no '$' is taken and the column counts as relative.
        colRel = (parts & 1) == 0 || !qc.matchChar('$');
        col = 0;
        int letters = 0;
        // At most three letters are read. XFD gives 24*676 + 6*26 + 4 = 16384, stored as column
        // 16383.
        for (char c; (parts & 1) != 0 && (c = Character.toUpperCase(qc.peek())) >= 'A' && c <= 'Z' && letters < 3; letters++)
        {
            col = col * 26 + c - 'A' + 1;
            qc.advance();
        }
        rowRel = (parts & 2) == 0 || !qc.matchChar('$');
        row = 0;
        int digits = 0;
        // The bound keeps row*10+9 inside an int, at most 107374182*10+9 = 1073741829. A digit
        // left over stays unread, and parse then refuses the text.
        for (char c; (parts & 2) != 0 && (c = qc.peek()) >= '0' && c <= '9' && row <= 0x3fffffff / 10; digits++)
        {
            row = row * 10 + c - '0';
            qc.advance();
        }
        // No letters, no digits, row 0 (A0), or an end past the sheet fails and puts the position
        // back.
        if ((parts & 1) != 0 && (letters == 0 || col - 1 > 0x7fff) || (parts & 2) != 0 && (digits == 0 || row == 0 || row - 1 > 0x3fffffff))
        {
            qc.pos = start;
            return false;
        }
        // Converts to 0-based: B3 gives row 2, column 1.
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
