package com.mirafen;

/**
 * One row or column of an axis (Border): the indices it covers, its format record and its
 * outline level.
 */
public class AxisEntry
{
    public int startIndex;
    public int endIndex;
    /**
     * Format record 15 is what the sheet treats as "no format of its own".
     */
    public int styleIndex = 15;
    public int level;

    AxisEntry(int index)
    {
        // A new entry covers only its own index.
        startIndex = endIndex = index;
    }
}
