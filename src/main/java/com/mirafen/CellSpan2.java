package com.mirafen;

class CellSpan2
{
    int firstRow;
    int lastRow;
    int firstCol;
    int lastCol;
    short index;
    boolean flag;

    final void copy(CellSpan2 value)
    {
        firstRow = value.firstRow;
        lastRow = value.lastRow;
        firstCol = value.firstCol;
        lastCol = value.lastCol;
        index = value.index;
        flag = value.flag;
    }

    final int rowCount()
    {
        return lastRow - firstRow + 1;
    }
}
