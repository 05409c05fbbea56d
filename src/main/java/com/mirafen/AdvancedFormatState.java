package com.mirafen;

/**
 * What the formulas of a workbook are kept in: the workbooks of one thread context share it, and a
 * formula copied to a workbook with another one is copied whole.
 */
final class AdvancedFormatState
{
    private static int lastId;

    final int id;

    AdvancedFormatState()
    {
        // Taken under the class lock, so two states made on different threads never share an id.
        // Ids start at 1.
        synchronized (AdvancedFormatState.class)
        {
            id = ++lastId;
        }
    }
}
