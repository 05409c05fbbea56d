package com.mirafen.util;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Iterates the items of an ObjectList in index order, nulls included.
 */
final class ListIterator implements Iterator
{
    private final ObjectList list;
    private int index;

    ListIterator(ObjectList list) {
        this.list = list;
    }

    public boolean hasNext() {
        // list.size is read on every call, so items appended during iteration are still visited.
        return index < list.size;
    }

    public Object next() {
        if (index >= list.size)
            throw new NoSuchElementException();
        // Null items are returned as they are; only the index bound ends iteration.
        return list.items[index++];
    }
}
