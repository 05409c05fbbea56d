/*
 * Stores KeyedEntry objects in the order they were added, in an array that grows by 16 slots when
 * full. Both lookups scan from the newest entry backwards, so among duplicates the one added last
 * wins; they return null when nothing matches.
 */
package com.mirafen.util;

public class KeyedEntryList {
    public final KeyedEntry findExact(int idTest, int groupTest, int typeTest) {
        for (int i = count; i-- > 0;) {
            KeyedEntry ctl2 = items[i];
            if (ctl2.id == idTest && ctl2.group == groupTest && ctl2.type == typeTest)
                return ctl2;
        }

        return null;
    }

    public final KeyedEntry findByPair(int groupTest, int typeTest) {
        for (int i = count; i-- > 0;) {
            KeyedEntry ctl2 = items[i];
            if (ctl2.group == groupTest && ctl2.type == typeTest)
                return ctl2;
        }

        return null;
    }

    public final void add(KeyedEntry ctl2) {
        if (count == items.length) {
            KeyedEntry[] tmp = new KeyedEntry[count + 16];
            for (int i = count; i-- > 0;)
                tmp[i] = items[i];
            items = tmp;
        }
        items[count++] = ctl2;
    }

    private KeyedEntry[] items;
    private int count = 0;

    public KeyedEntryList(int init) {
        items = new KeyedEntry[init];
    }
}
