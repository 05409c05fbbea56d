/*
 * Hands out PropertySet nodes from a fixed block of 1024 slots, with count marking one past the
 * highest slot used. allocate fills the next free slot and, once all 1024 are used, asks the
 * owning WorkbookState for the next store. getOrCreate fills a given slot on demand and raises
 * count to cover it.
 */
package app.render;

import com.mirafen.util.Handle;
import com.mirafen.util.ObjectBase;

class RowStore extends ObjectBase {
    private final int index;
    private final PropertySet[] sharedCopy = new PropertySet[1024];
    private int count = 0;
    private final WorkbookState owner;
    private final ItemSet items;

    RowStore(WorkbookState owner, int index, ItemSet items) {
        super();
        this.owner = owner;
        this.index = index;
        this.items = items;
    }

    protected RowStore(RowStore from, com.mirafen.util.Scope scope) {
        super(from, scope);
        this.index = from.index;
        ObjectUtils.cloneArray(from.sharedCopy, this.sharedCopy, scope);
        // A copy has no owner, unlike a store built by the package constructor.
        this.owner = null;
        this.items = (ItemSet) ObjectUtils.cloneNode((Handle) from.items, scope);
    }

    protected final com.mirafen.util.TransientNode createCopy(com.mirafen.util.Scope scope) {
        return new RowStore(this, scope);
    }

    protected final void copyFrom(com.mirafen.util.Copyable other, com.mirafen.util.Scope scope) {
        RowStore source = (RowStore) other;
        ObjectUtils.copy(source.sharedCopy, this.sharedCopy, scope);
        // Count is copied along with the slots so allocate continues after the same last slot.
        this.count = source.count;
        super.copyFrom(other, scope);
    }

    final PropertySet allocate() {
        // The store is full once count reaches 1024, so slots 0 to 1023 are each handed out once
        // before allocation moves to owner.nextStore.
        if (this.count > 1023) {
            return this.owner.nextStore(this).allocate();
        } else {
            PropertySet node = this.sharedCopy[this.count] = new PropertySet(this.count, this);
            ++this.count;
            return node;
        }
    }

    /**
     * Slots below a raised count may stay null: with count 5, getOrCreate(9) fills slot 9 and sets
     * count to 10, leaving 5 to 8 empty until asked for; an index outside 0 to 1023 throws.
     */
    final PropertySet getOrCreate(int index, com.mirafen.util.LoadContext context) {
        PropertySet node = this.sharedCopy[index];
        if (node == null) {
            this.sharedCopy[index] = node = new PropertySet(index, this);
        }

        if (index >= this.count) {
            this.count = index + 1;
        }

        return node;
    }

    final int getIndex() {
        return this.index;
    }

    final ItemSet getItems() {
        return this.items;
    }

    final WorkbookState getOwner() {
        return this.owner;
    }

    final int getCount() {
        return this.count;
    }

    final void setCount(int count, com.mirafen.util.LoadContext context) {
        this.count = count;
    }
}
