package com.mirafen;

/**
 * The workbook's AutoFill items, in order: each a list of entries (such as the names of the
 * days) as the View hands them in.
 */
public class AutoFillList
{
    public int count;
    /**
     * Capacity starts at 4 and doubles when full: 4, then 8, then 16.
     */
    String[] items = new String[4];

    public final String get(int index)
    {
        return items[index];
    }

    /**
     * Puts item at index; an index equal to the count adds it at the end.
     */
    public final void set(int index, String item)
    {
        // Only an index equal to count appends and raises the count. A smaller index replaces an
        // item.
        if (index == count)
        {
            if (count == items.length)
            {
                String[] grown = new String[count * 2];
                System.arraycopy(items, 0, grown, 0, count);
                items = grown;
            }
            count++;
        }
        items[index] = item;
    }

    public final void remove(int index)
    {
        // Shifts the items after index down by one and shortens the list. With count 5, removing
        // index 1 moves items 2 to 4 into slots 1 to 3. The old last slot is then cleared.
        System.arraycopy(items, index + 1, items, index, --count - index);
        items[count] = null;
    }
}
