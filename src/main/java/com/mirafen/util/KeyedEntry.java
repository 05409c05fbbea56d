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
}
