package com.mirafen;

/**
 * One shown index of an axis layout: the index (firstCol), the pixels it takes (firstRow to
 * lastRow), its outline level and the last index of its outline group, and whether a page break
 * follows it (flag).
 */
class AxisSegment
{
    int firstCol;
    int firstRow;
    int lastRow;
    int lastCol;
    int level;
    boolean flag;

    final void copy(AxisSegment from)
    {
        firstCol = from.firstCol;
        firstRow = from.firstRow;
        lastRow = from.lastRow;
        lastCol = from.lastCol;
        level = from.level;
        flag = from.flag;
    }
}
