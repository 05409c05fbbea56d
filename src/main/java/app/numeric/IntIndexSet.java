/*
 * Concrete index set storing int values in a slots array that GrowableIndexSet grows and trims
 * through toArray and resize. insert searches when the flags require it, lets insertAt pick or
 * reuse a slot, and writes the value only into a newly taken slot.
 */
package app.numeric;

import com.mirafen.util.Copyable;
import com.mirafen.util.Scope;
import com.mirafen.util.TransientNode;

public class IntIndexSet extends GrowableIndexSet {
    private int[] slots;
    private SearchProbe probe;

    @Override
    protected final Object toArray() {
        return this.slots;
    }

    @Override
    protected final void resize(int size) {
        this.slots = ArrayUtils.resizeArray(this.slots, size);
    }

    // Returns the slot of the item, adding it when a new slot was taken.
    public final int insert(int item) {
        int cursor;
        int replacementCursor = cursor = this.needsSearch() ? this.searchValue(item) : -1;
        // If insertAt returns the searched slot, it already holds an equal value, reused or left
        // in place by a sorted shift; a miss gives -1, which never equals a real slot.
        if (replacementCursor != (cursor = this.insertAt(cursor))) {
            this.setSlot(cursor, item, false);
        }
        return cursor;
    }

    private void setSlot(int cursor, int item, boolean shifted) {
        if (shifted) {
            this.ensureSize(cursor + 1);
        }
        this.slots[cursor] = item;
    }

    @Override
    public final int length() {
        return this.slots.length;
    }

    public final int searchValue(int item) {
        // An empty set searches the range 0..-1 and gets -1.
        return this.searchRange(item, 0, this.size() - 1);
    }

    public final int searchRange(int item, int lower, int upper) {
        return this.search(this.probeAt(item), lower, upper);
    }

    public final int[] toTrimmedArray() {
        this.release2();
        // Returns the internal array itself, trimmed to size, not a copy.
        return this.slots;
    }

    @Override
    public final void copy(Copyable source, Scope scopeParam) {
        // Runs from the GrowableIndexSet constructor before this class's body; slots has no
        // initializer, so the value set here survives.
        this.slots = ArrayUtils.copyOf(((IntIndexSet) source).slots);
        super.copy(source, scopeParam);
    }

    @Override
    public final TransientNode copyWith(Scope scopeParam) {
        return new IntIndexSet(this, scopeParam);
    }

    public IntIndexSet(IntIndexSet source, Scope scopeParam) {
        super(source, scopeParam);
    }

    public IntIndexSet() {
        super();
    }

    private static int compare(int first, int second) {
        return first < second ? -1 : first <= second ? 0 : 1;
    }

    // Reuses a single probe instance for searches.
    private IndexProbe probeAt(int item) {
        // Each call repoints the one shared probe, so a probe obtained earlier now compares
        // against the new item.
        if (this.probe == null) {
            this.probe = new SearchProbe(this, item, null);
        } else {
            SearchProbe.moveTo(this.probe, item);
        }
        return this.probe;
    }

    @Override
    protected final int growthStep() {
        return 16384;
    }

    static final int[] slotsOf(IntIndexSet set) {
        return set.slots;
    }

    static final int compareSlots(int first, int second) {
        return IntIndexSet.compare(first, second);
    }
}
