package com.mirafen;

/**
 * The manual page breaks of one axis of a sheet: the rows (or columns) that begin a new page,
 * kept in ascending order.
 */
public class BreakMap
{
    PageStyle owner;
    /**
     * Ascending, with no duplicates, in the first count slots; starts with room for 8 and doubles
     * when full.
     */
    private int[] breaks = new int[8];
    private int count;

    public BreakMap(PageStyle owner)
    {
        this.owner = owner;
    }

    public final void clear()
    {
        count = 0;
    }

    public final int size()
    {
        return count;
    }

    public final int get(int index)
    {
        return breaks[index];
    }

    private final int find(int index)
    {
        int low = 0;
        int high = count;
        while (low < high) {
            // The unsigned shift keeps the midpoint right even if low + high overflows.
            int mid = (low + high) >>> 1;
            if (breaks[mid] < index) {
                low = mid + 1;
            } else {
                high = mid;
            }
        }
        // The first slot whose break is at or after index, or count when all are before it; e.g.
        // breaks 3 and 7 with index 5 give 1.
        return low;
    }

    /**
     * Adds a break before index; a break already there is kept once.
     */
    public final void add(int index)
    {
        int at = find(index);
        if (at < count && breaks[at] == index) {
            return;
        }
        if (count == breaks.length) {
            int[] grown = new int[count * 2];
            System.arraycopy(breaks, 0, grown, 0, count);
            breaks = grown;
        }
        // Shifts the tail up one to open the slot.
        System.arraycopy(breaks, at, breaks, at + 1, count - at);
        breaks[at] = index;
        count++;
    }

    public final void remove(int index)
    {
        int at = find(index);
        if (at < count && breaks[at] == index) {
            // count is lowered before the length is taken, so count - at - 1 of the old entries
            // move down.
            System.arraycopy(breaks, at + 1, breaks, at, --count - at);
        }
    }

    /**
     * The first break at index or after it; Integer.MAX_VALUE when there is none.
     */
    public final int next(int index)
    {
        int at = find(index);
        return at < count ? breaks[at] : Integer.MAX_VALUE;
    }

    final void copy(BreakMap from)
    {
        // Cloned so the two maps never share an array.
        breaks = (int[]) from.breaks.clone();
        count = from.count;
    }
}
