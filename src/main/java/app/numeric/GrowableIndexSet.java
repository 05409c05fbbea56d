/*
 * Base for a growable set of slots whose element storage lives in a subclass, while this class
 * keeps the used count, optional per-slot hit counts, and the growth and search logic. A subclass
 * first calls search, which records in lastIndex either the hit or, for a sorted set, the
 * insertion point; insertAt then reads lastIndex to place a new element, so no other search may
 * run between the two. The sorted flag chooses binary search with shifting inserts over a linear
 * scan with appends, and fixedOrder makes every insert take a new slot.
 */
package app.numeric;

import com.mirafen.util.Copyable;
import com.mirafen.util.Scope;

public abstract class GrowableIndexSet extends ResizableStorage implements Cloneable {
    /**
     * Slots in use; the backing array may be longer, its length being the capacity.
     */
    private int count = 0;
    /**
     * Per-slot counts parallel to the storage, kept only when trackCounts is set.
     */
    private int[] counts = null;
    private boolean sorted = false;
    private boolean trackCounts = false;
    private boolean fixedOrder = true;
    /**
     * Upper bound on capacity; -1 means unbounded.
     */
    private int maxSize = -1;
    private boolean resizable = true;
    /**
     * Latest search result: the hit, or on a sorted miss the insertion point insertAt uses.
     */
    private int lastIndex = 0;

    private void copyInto(GrowableIndexSet source, int sourceIndex, int destinationIndex, int length, boolean shifted) {
        if (shifted) {
            this.ensureSize(destinationIndex + length);
        }
        System.arraycopy(source.toArray(), sourceIndex, this.toArray(), destinationIndex, length);
    }

    private void shiftCounts(int sourceOffset, int destinationOffset, int length) {
        if (this.trackCounts) {
            System.arraycopy(this.counts, sourceOffset, this.counts, destinationOffset, length);
        }
    }

    private void shiftRange(int sourceOffset, int destinationOffset, int length) {
        if (length > 0) {
            this.copyInto(this, sourceOffset, destinationOffset, length, false);
            this.shiftCounts(sourceOffset, destinationOffset, length);
        }
    }

    // Takes a new slot unless an existing one was found and duplicates are not kept;
    // a found slot only gets its count raised.
    public final int insertAt(int cursor) {
        int insertAt = cursor;
        if (insertAt < 0 || this.fixedOrder) {
            this.extend(1);
            if (this.sorted) {
                // A negative cursor means search missed, so the insertion point it saved is used.
                insertAt = insertAt < 0 ? this.lastIndex : insertAt;
                // extend has already raised count, so count - insertAt - 1 is the number of
                // elements from insertAt on. Count 3 with insertion point 1 becomes 4 and slots
                // 1..2 move to 2..3, freeing slot 1.
                this.shiftRange(insertAt, insertAt + 1, this.count - insertAt - 1);
            } else {
                // Unsorted sets append at the slot extend just added.
                insertAt = this.count - 1;
            }
            this.setCount(insertAt, 1);
        } else {
            this.incrementCount(insertAt);
        }
        return insertAt;
    }

    public void flush2() {
        this.setSize(0);
    }

    @Override
    public void copy(Copyable source, Scope scopeParam) {
        GrowableIndexSet set = (GrowableIndexSet) source;
        this.count = set.count;
        this.sorted = set.sorted;
        this.trackCounts = set.trackCounts;
        this.fixedOrder = set.fixedOrder;
        // copyOf keeps null as null and otherwise gives this set its own counts array; maxSize and
        // lastIndex are not taken from the source.
        this.counts = ArrayUtils.copyOf(set.counts);
        super.copy(source, scopeParam);
    }

    public final int size() {
        return this.count;
    }

    public boolean isEmpty() {
        return this.count == 0;
    }

    public final void setCount(int cursor, int count) {
        if (this.trackCounts) {
            this.counts[cursor] = count;
        }
    }

    public void release2() {
        this.setCapacity(this.count);
    }

    public final void setCapacity(int capacity) {
        if (this.maxSize > -1 && capacity > this.maxSize) {
            throw new ArrayIndexOutOfBoundsException();
        }
        // Resizes only when storage is missing or the capacity changes; shrinking below count
        // leaves count as is, setSize adjusts it.
        if (this.toArray() == null || this.length() != capacity) {
            this.resize(capacity);
            if (capacity == 0) {
                this.counts = null;
            } else if (this.trackCounts) {
                this.counts = ArrayUtils.resizeArray(this.counts, capacity);
            }
        }
    }

    protected final void setSize(int size) {
        this.setCapacity(size);
        this.count = size;
    }

    // Returns the matching index, or -(insertion point) - 1.
    private static int binarySearch(IndexProbe probe, int lower, int upper) {
        while (lower <= upper) {
            // Parsed as (lower + upper) >> 1, since + binds tighter than >>.
            int middle = lower + upper >> 1;
            int comparison = probe.compareAt(middle);
            if (comparison == 0) {
                return middle;
            }
            // Negative means the item sorts before the middle slot, so the upper half is dropped.
            if (comparison < 0) {
                upper = middle - 1;
                continue;
            }
            lower = middle + 1;
        }
        // At exit lower equals upper + 1. Searching 25 in {10, 20, 30}: middle 1 moves lower to 2,
        // middle 2 moves upper to 1, giving -3, insertion point 2.
        return -Math.max(lower, upper) - 1;
    }

    // Tries the last hit first; on a miss lastIndex keeps the insertion point.
    protected final int search(IndexProbe probe, int lower, int upper) {
        int cursor = this.lastIndex;
        if (cursor >= lower && cursor <= upper) {
            int comparison = probe.compareAt(cursor);
            if (comparison == 0) {
                return cursor;
            }
            // In a sorted set the cached slot also halves the range to the side the item must lie
            // on.
            if (this.sorted) {
                if (comparison < 0) {
                    upper = cursor - 1;
                } else {
                    lower = cursor + 1;
                }
            }
        }
        if (this.sorted) {
            int found = GrowableIndexSet.binarySearch(probe, lower, upper);
            if (found >= 0) {
                this.lastIndex = found;
                return found;
            }
            // The miss returns plain -1; the insertion point survives only in lastIndex.
            this.lastIndex = -found - 1;
        } else {
            // The cached slot may be compared again here, since an unsorted set never narrows the
            // range.
            while (lower <= upper) {
                if (probe.compareAt(lower) == 0) {
                    this.lastIndex = lower;
                    return lower;
                }
                ++lower;
            }
            this.lastIndex = 0;
        }
        return -1;
    }

    public final void incrementCount(int cursor) {
        if (this.trackCounts) {
            this.counts[cursor]++;
        }
    }

    protected int growthStep() {
        return 8192;
    }

    private void extend(int delta) {
        int desiredSize = this.count + delta;
        if (this.maxSize > -1 && desiredSize > this.maxSize) {
            throw new ArrayIndexOutOfBoundsException();
        }
        if (desiredSize > this.length()) {
            // Doubles the needed size but grows by at most growthStep: needing 10 gives min(20,
            // 8202) = 20, needing 10000 gives min(20000, 18192) = 18192.
            int capacity = Math.min(desiredSize << 1, desiredSize + this.growthStep());
            if (this.maxSize > -1) {
                capacity = Math.min(this.maxSize, capacity);
            }
            this.setCapacity(capacity);
        }
        this.count = desiredSize;
    }

    protected final void ensureSize(int requiredSize) {
        if (requiredSize > this.count) {
            this.extend(requiredSize - this.count);
        }
    }

    protected final boolean needsSearch() {
        // A search is needed to merge duplicates when fixedOrder is off, or to find a sorted
        // insertion point.
        return !this.fixedOrder || this.sorted;
    }

    public GrowableIndexSet(GrowableIndexSet source, Scope scopeParam) {
        super(source, scopeParam);
        // copy is virtual, so a subclass override runs here before that subclass's constructor
        // body.
        this.copy(source, scopeParam);
    }

    public GrowableIndexSet() {
        this(0);
    }

    public GrowableIndexSet(int capacity) {
        // Field initializers have already run, so trackCounts is false and only element storage is
        // allocated through the subclass resize.
        this.setCapacity(capacity);
    }

    @Override
    public final String toString() {
        return super.toString();
    }
}
