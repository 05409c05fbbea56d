package com.mirafen;

/**
 * One shown index of an axis layout: the index (firstCol), the pixels it takes (firstRow to
 * lastRow), its outline level and the last index of its outline group (lastCol), the outline
 * button it shows (buttonState: 0 none, 1 expanded, 2 collapsed), and whether a page break
 * follows it (flag).
 */
class CellSpan2
{
    int firstRow;
    int lastRow;
    int firstCol;
    int lastCol;
    int level;
    int buttonState;
    boolean flag;

    /**
     * Copies every field, so afterwards this span describes the same index as value.
     */
    final void copy(CellSpan2 value)
    {
        firstRow = value.firstRow;
        lastRow = value.lastRow;
        firstCol = value.firstCol;
        lastCol = value.lastCol;
        level = value.level;
        buttonState = value.buttonState;
        flag = value.flag;
    }

    /**
     * The pixel range is inclusive: firstRow 10 and lastRow 29 give 20.
     */
    final int rowCount()
    {
        return lastRow - firstRow + 1;
    }
}
