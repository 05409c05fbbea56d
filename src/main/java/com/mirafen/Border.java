package com.mirafen;

/**
 * The outline and formats of one axis of a sheet: an entry (AxisEntry) for each row (or column)
 * that has its own format or grouping level, and the number of levels, which sizes the band the
 * view draws the outline in. Indices past lastIndex have the default entry: format 15, level 0,
 * running to the axis's last index.
 * summaryAfter puts a group's summary row after the group, as Excel does by default. Nothing in
 * the files groups rows or columns or formats them as a whole yet, so the table stays empty.
 */
public class Border
{
    public int levels;
    public int lastIndex = -1;
    public boolean summaryAfter = true;
    AxisEntry[] entries = new AxisEntry[0];
    /**
     * The default entry is shared: entry() rewrites its start and end on every call, so a caller
     * should not hold it across a change to lastIndex.
     */
    private final AxisEntry rest = new AxisEntry(0);
    private final int maxIndex;

    Border(int maxIndex)
    {
        this.maxIndex = maxIndex;
    }

    /**
     * The entry of index; one past the last has the default entry, which runs to the end.
     */
    public final AxisEntry entry(int index)
    {
        if (index <= lastIndex)
            return entries[index];
        // Set anew on each call because own() may have moved lastIndex since the last one; e.g.
        // lastIndex 4 gives the range 5 to maxIndex.
        rest.startIndex = lastIndex + 1;
        rest.endIndex = maxIndex;
        return rest;
    }

    /** The entry after key (past lastIndex when there is none). */
    public final int findIndex(int key)
    {
        // Entries are one per index, so the next is key + 1; e.g. key 4 gives 5.
        return key + 1;
    }

    /** The entry before key, or -1. */
    public final int findParent(int key)
    {
        // Keys past the table clamp to the default entry at lastIndex + 1; e.g. lastIndex 4 and
        // key 9 give 4, and key 0 gives -1.
        return Math.min(key, lastIndex + 1) - 1;
    }

    public final int levelAt(int index)
    {
        return entry(index).level;
    }

    public final int getIndex(int index)
    {
        return levelAt(index);
    }

    /**
     * The last index of the group that index belongs to at its own level.
     */
    public final int getLastCol(int index)
    {
        int depth = getIndex(index);
        // Level 0 is no group, so such an index is its own last; the walk stops at the table's
        // end, where the default entry has level 0.
        while (depth > 0 && index + 1 <= lastIndex && entries[index + 1].level >= depth) {
            index++;
        }
        return index;
    }

    // A format job (RecalcTask) walks the entries and works out their formats anew.

    public final AxisEntry first()
    {
        return entry(0);
    }

    /**
     * The entry after entry, or null after the default one that runs to the end.
     */
    public final AxisEntry next(AxisEntry entry)
    {
        // The default entry's endIndex is maxIndex, so it ends the walk.
        return entry.endIndex >= maxIndex ? null : entry(entry.endIndex + 1);
    }

    /**
     * Has task work out anew the format of each index from first to last; the indices get entries
     * of their own, taking the default entry's format.
     */
    final void recalcRows(int first, int last, RecalcTask task)
    {
        // The table grows first so every index up to last has an entry to write to.
        own(last);
        for (int i = first; i <= last; i++)
            entries[i].styleIndex = task.styleIndex(entries[i].styleIndex);
    }

    /**
     * The entry of index, made an entry of its own (with the default entry's format) when it had
     * none, so that its format or level can be set.
     */
    final AxisEntry own(int index)
    {
        if (index > lastIndex)
        {
            // Grows to exactly index + 1 entries; each new one copies the default format, so
            // nothing visible changes.
            AxisEntry[] grown = new AxisEntry[index + 1];
            System.arraycopy(entries, 0, grown, 0, lastIndex + 1);
            for (int i = lastIndex + 1; i <= index; i++)
            {
                grown[i] = new AxisEntry(i);
                grown[i].styleIndex = rest.styleIndex;
            }
            entries = grown;
            lastIndex = index;
        }
        return entries[index];
    }
}
