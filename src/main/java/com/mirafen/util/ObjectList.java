/*
 * Holds BaseValue references in items: size counts the valid slots and items.length is the
 * capacity. resize grows or shrinks the array and also sets size; append2, setGrowing, insertAt
 * and moveRange reach it directly or through ensureSize. Removal methods null the slots they free.
 * Searches compare by identity. copy reuses items that are already of the same class. The sort is
 * a shell sort over compareWith, and compact drops items that become empty and then trims trailing
 * nulls.
 */
package com.mirafen.util;

import java.util.Iterator;

/**
 * A simple dynamically-sized array of BaseValue objects. Null references are allowed.
 */
public class ObjectList extends BaseValue {
    
    public final int getSize() {
        return size;
    }
    
    public final int addItem(BaseValue item) {
        return append2(item);
    }

    /**
     * Increases size by one through resize and returns the index of the new item.
     */
    public final int append2(BaseValue item) {
        int i = size;
        resize(i + 1, false);
        items[i] = item;
        return i;
    }
    
    /**
     * Drops the array as well as the count, so the next add allocates a new array.
     */
    public void flush2() {
        size = 0;
        setArray(null);
    }
    
    public final Iterator iterator() {
        return new ListIterator(this);
    }
    
    public Copyable duplicate2(Scope ctx) {
        ObjectList c = new ObjectList();
        c.copy(this, ctx);
        return c;
    }

    /**
     * An empty source clears this list. Otherwise the array is reallocated only when the
     * capacities differ, items of the same class are copied into, other items are replaced by
     * duplicates, and null source slots stay null.
     */
    public void copy(BaseValue src, Scope ctx) {
        ObjectList src2 = (ObjectList) src;

        if (src2.size == 0) {
            flush2();
            return;
        }

        if (items == null || items.length != src2.items.length)
            setArray(newArray(src2.items.length));

        for (size = 0; size < src2.size; ++size) {
            BaseValue ref = src2.items[size];
            if (ref == null) {
                items[size] = null;
                continue;
            }
            BaseValue ref2 = items[size];
            if (ref2 == null || ref2.getClass() != ref.getClass())
                items[size] = (BaseValue) src2.items[size].duplicate2(ctx);
            else
                items[size].copy(src2.items[size], ctx);
        }
    }

    /**
     * An index at or past size gives null rather than an exception.
     */
    public final Object get2(int idx) {
        return idx < size ? items[idx] : null;
    }
    
    /**
     * Writes without checking or changing size, so idx must be within the array.
     */
    public final void set(int idx, Object ref) {
        items[idx] = (BaseValue) ref;
    }
    
    /**
     * ensureSize raises size to at least idx + 1 before the store.
     */
    public final void setGrowing(int idx, Object item) {
        ensureSize(idx + 1);
        items[idx] = (BaseValue) item;
    }
    
    public final void insert(Object item, int idx) {
        insertAt(idx, 1);
        items[idx] = (BaseValue) item;
    }

    /**
     * Matches by identity; an item that is not in the list raises AssertionError.
     */
    public final void removeItem(BaseValue item) {
        int idx = indexOfNonNull(item);
        if (idx < 0)
            throw new AssertionError();
        if (idx >= 0)
            delete(idx, 1);
    }

    public final int indexOfNonNull(BaseValue item) {
        if (item != null)
            for (int i = 0; i < size; ++i)
                if (item == items[i])
                    return i;

        return -1;
    }

    /**
     * makes room for newSize items and sets the count to zero
     */
    public final void initialize(int newSize) {
        resize(newSize, false);
        setCount(0);
    }
    
    private void setCount(int i) {
        size = i;
    }

    /**
     * shell sort in ascending order
     */
    public void sort() {
        sortAll(false, null);
    }
    
    protected final void sortAll(boolean reversed, ItemState aResult) {
        sortRange(reversed, aResult, 0, getSize());
    }

    private int sign(int n) {
        return n >= 0 ? n != 0 ? 1 : 0 : -1;
    }

    /**
     * Shell sort over lo..hi-1 with gaps 1, 4, 13, 40 and so on. The first gap to overshoot the
     * range is divided by three before use: for 10 items the gap reaches 13, then passes run with
     * 4 and 1. An item moves left while compareItems returns cmpDir against the item one gap
     * before: -1 for ascending, 1 for reversed.
     */
    protected final void sortRange(boolean reversed, ItemState comparator, int lo,
            int hi) {
        BaseValue[] arr = items;
        int n = hi - lo;
        if (n > 1) {
            int gap = 1;
            do
                gap = 3 * gap + 1;
            while (lo + gap <= hi);
            byte cmpDir = (byte) (reversed ? 1 : -1);
            do {
                gap /= 3;

                for (int i = lo + gap; i < hi; i++) {
                    BaseValue a = arr[i];
                    BaseValue b = arr[i - gap];
                    int j = i;
                    while (sign(compareItems(a, b, comparator)) == cmpDir) {
                        arr[j] = b;
                        j -= gap;
                        // Stops before j - gap would fall below lo.
                        if (j < lo + gap)
                            break;

                        b = arr[j - gap];
                    }

                    arr[j] = a;
                }
            } while (gap > 1);
        }
    }

    /**
     * Identical references compare as 0 without calling compareWith; other results are clamped to
     * -1..1.
     */
    protected final int compareItems(Copyable a, Copyable b, ItemState comparator) {
        int diff = a != b ? a.compareWith(b, comparator) : 0;

        if (diff < -1)
            diff = -1;
        else if (diff > 1)
            diff = 1;

        return diff;
    }

    public final boolean contains2(BaseValue item) {
        for (int i = 0; i < size; ++i)
            if (item == items[i])
                return true;
        return false;
    }

    /*
     * Resize sets the number of items and adjusts the capacity of the list.
     */
    public final void resize(int size, boolean forceExact) {
        // Without forceExact, growth adds min(1024, max(4, old size / 6)) slots, or enough for the
        // requested size, and a smaller size keeps the current capacity. Example: capacity 0 and
        // resize(1) give 4 slots; capacity 60 holding 60 items, grown by one, gives 70.
        int origMax = items != null ? items.length : 0;
        int newMax = size;
        if (!forceExact) {
            if (newMax > origMax) {
                final int DELTA = 1024;
                // Growing
                newMax = origMax
                        + Math.min(DELTA, Math.max(4, this.size / 6));

                if (newMax < size) // for example, insert 5000 at 3000
                    newMax = size;
            } else
                // Shrinking
                newMax = origMax;
        }

        if (newMax != origMax) {
            if (newMax > origMax) {
                // get some more space
                final BaseValue[] temp = newArray(newMax);

                // copy old items, if any
                if (origMax > 0)
                    System.arraycopy(items, 0, temp, 0, origMax);
                setArray(temp);
            } else if (newMax > 0) {
                // Items past the new capacity are nulled before the copy. If the smaller array
                // cannot be allocated, the old one is kept.
                if (newMax < this.size)
                    clearRange(newMax, this.size - newMax);

                try {
                    // return some space
                    final BaseValue[] temp = newArray(newMax);

                    // copy the parts that remain
                    System.arraycopy(items, 0, temp, 0, newMax);
                    setArray(temp);
                } catch (OutOfMemoryError e) {
                }
            } else
                setArray(null);
        }
        // size is set even when the capacity does not change.
        this.size = size;
    }

    /*
     * Truncates any trailing null entries.
     */
    public void release2() {
        // Finds the last non-null slot and shrinks the array to exactly that size; any failure is
        // ignored.
        int j;
        for (j = size; j > 0 && items[j - 1] == null; j--) {
        }

        if (j < size)
            try {
                resize(j, true);
            } catch (Throwable invalidSize) {
            }
    }

    /**
     * remove the sub list at i when the sub list is empty
     */
    public final void compactAt(int i) {
        // Calls the item's release2, then nulls the slot if the item reports itself empty.
        BaseValue item = items[i];

        if (item != null) {
            item.release2();
            if (item.isEmpty())
                items[i] = null;
        }
    }

    /**
     * remove any sub lists that become empty after release
     */
    public final void compact() {
        // Works from the end; the trailing nulls made here are then trimmed by release2.
        int i = size;
        while (--i >= 0)
            compactAt(i);
        release2();
    }

    /**
     * return whether the list holds no items
     */
    public final boolean isEmpty() {
        return size == 0;
    }

    public final int indexOfValue(BaseValue item) {
        for (int i = 0; i < size; ++i)
            if (item == items[i])
                return i;
        return -1;
    }
    
    /**
     * return the index of the first non-null element,
     * the last index if all elements are null,
     * or -1 if the list is empty
     */
    public final int countLeadingNulls() {
        int i = -1;
        while (i + 1 < size && items[++i] == null);
        return i;
    }

    /* all elements starting at index incl are shifted back by count */
    public final void removeRange(int index, int count) {
        // Shifts the items after the range down by count and nulls the count slots freed at the
        // end. Example: a, b, c, d with removeRange(1, 2) leaves a, d. The array is not shrunk.
        int minSize = size - count;
        {
            int i = index;
            while (i < minSize) {
                items[i] = items[i + count];
                i++;
            }
        }
        while (minSize < size)
            items[minSize++] = null;
        size -= count;
    }

    public final void remove2(BaseValue item) {
        removeRange(indexOfValue(item), 1);
    }

    /* same as removeRange */
    public final void delete(int index, int count) {
        int minSize = size - count;
        {
            int i = index;
            while (i < minSize) {
                items[i] = items[i + count];
                i++;
            }
        }
        while (minSize < size)
            items[minSize++] = null;
        size -= count;
    }

    public int size; // # of valid items

    public BaseValue[] items;

    /**
     * Every array allocation in this class goes through newArray, and every replacement of items
     * goes through setArray.
     */
    protected BaseValue[] newArray(int size) {
        return new BaseValue[size];
    }

    protected void setArray(BaseValue[] array) {
        items = array;
    }

    public ObjectList() {
    }

    /**
     * Allocates room for size items; when init is true, that many null slots are also counted as
     * present.
     */
    public ObjectList(int size, boolean init) {
        initialize(size);
        setCount(init ? size : 0);
    }

    public final void clearAt(int i) {
        if (i < size)
            items[i] = null;
    }

    /**
     * Clamps the range so it ends at size.
     */
    public final void clearRange(int i, int itemCount) {
        int j = itemCount;
        if (i + itemCount > size)
            j = size - i;
        while (j-- > 0)
            items[i + j] = null;
    }

    public final void ensureSize(int idx) {
        if (idx > size)
            resize(idx, false);
    }

    /**
     * At or past the end, the list just grows to idx + count; otherwise moveRange shifts the tail
     * up, leaving nulls at idx..idx+count-1.
     */
    public final void insertAt(int idx, int count) {
        if (idx < size)
            moveRange(idx + count, idx, size - idx);
        else
            resize(idx + count, false);
    }

    /* all elements from and including from are moved to to */
    public final void moveRange(int to, int from, int count) {
        // Example: insertAt(1, 2) on 5 items calls moveRange(3, 1, 4). size grows to 7, items 4
        // down to 1 are copied to 6 down to 3 from the top so none is overwritten before it moves,
        // and slots 1 and 2 are left null.
        int movedCount = to - from;
        int lastElem = from + count - 1;
        int lastElem2 = to + count - 1;
        if (lastElem >= size)
            lastElem = size - 1;
        if (lastElem >= from) {
            if (movedCount > 0) {
                ensureSize(lastElem + movedCount + 1);
                int dst = to + (lastElem - from);
                to = dst + 1;
                int src = lastElem;
                int i = from;
                while (i <= lastElem) {
                    items[dst] = items[src];
                    items[src] = null;
                    src--;
                    dst--;
                    i++;
                }
            } else {
                int srcIdx = from;
                while (srcIdx <= lastElem) {
                    items[to] = items[srcIdx];
                    items[srcIdx++] = null;
                    to++;
                }
            }
        }
        // clear the rest of the target range past the moved items
        clearRange(to, lastElem2 - to + 1);
    }

}
