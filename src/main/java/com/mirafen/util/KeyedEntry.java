package com.mirafen.util;

/**
 * An entry known by its id, group and type, as KeyedEntryList looks it up.
 */
public class KeyedEntry
{
    public int id;
    public int group;
    public int type;

    public KeyedEntry(int id, int group, int type) {
        this.id = id;
        this.group = group;
        this.type = type;
    }

    public boolean equals(Object other) {
        if (!(other instanceof KeyedEntry))
            return false;
        KeyedEntry entry = (KeyedEntry) other;
        return id == entry.id && group == entry.group && type == entry.type;
    }

    public int hashCode() {
        // << binds tighter than ^, so id 1, group 2, type 3 gives 1 ^ 512 ^ 196608 = 197121. Equal
        // entries always hash alike.
        return id ^ group << 8 ^ type << 16;
    }

    private static int lastId;

    /**
     * A new id for a kind of entry, so that entries of different kinds never match in a list.
     */
    public static synchronized int allocateId() {
        // Synchronized so that two threads never get the same id. Ids start at 1.
        return ++lastId;
    }
}
