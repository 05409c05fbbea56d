/*
 * Keeps a pending list of cell contents and a current entry, checked against the document its
 * GroupOwner supplies. Changes set dirty. revalidate then prunes pending, pulls in related lists
 * and group members, and picks a current entry. It calls owner.commitChanges when anything
 * changed. While beginUpdate holds the lock, revalidate only records a request, which the
 * outermost endUpdate replays.
 */
package app.render;

import com.mirafen.util.Copyable;
import com.mirafen.util.Handle;
import com.mirafen.util.ObjectBase;
import com.mirafen.util.ObjectList;
import com.mirafen.util.Scope;
import com.mirafen.util.StyleUnits;
import com.mirafen.util.TransientNode;

public class CountedGroup extends ObjectBase {
    /**
     * Starts true so the first revalidate does a full pass; only a completed unlocked pass clears
     * it.
     */
    boolean dirty;
    /**
     * Nesting depth of beginUpdate; revalidate is deferred while this is nonzero.
     */
    int lockCount;
    boolean deleteRequested;
    short pendingFlags;
    final GroupOwner owner;
    PaintOptions collection;
    ObjectList pending;
    CellContent current;

    public CountedGroup(GroupOwner groupOwner) {
        dirty = true;
        lockCount = 0;
        pending = new ObjectList();
        current = null;
        owner = groupOwner;
        collection = owner.getDocument();
    }

    /**
     * collection is left unset here for copyFrom to fill; pending starts empty, and copyFrom does
     * not copy it.
     */
    protected CountedGroup(CountedGroup other, Scope scope) {
        super(other, scope);
        dirty = true;
        lockCount = 0;
        pending = new ObjectList();
        current = null;
        owner = (GroupOwner) ObjectUtils.copyWith(other.owner, scope);
    }

    public final TransientNode createCopy(Scope scope) {
        return new CountedGroup(this, scope);
    }

    public final void copyFrom(Copyable source, Scope scope) {
        CountedGroup other = (CountedGroup) source;
        pendingFlags = other.pendingFlags;
        super.copyFrom(source, scope);
        collection = (PaintOptions) ObjectUtils.copyWith((Handle)other.collection, scope);
        current = (CellContent) ObjectUtils.copyWith((Handle)other.current, scope);
        // While the scope is busy, dirty keeps whatever value it already had.
        if (!scope.isBusy()) {
            dirty = true;
        }
    }

    public final void copyFrom(CountedGroup other) {
        copyFrom((Copyable) other, Scope.currentScope());
    }

    /**
     * Makes content current and appends it to pending if it is missing. When it is already
     * current, nothing happens, even if pending lacks it.
     */
    private void select(CellContent content) {
        if (current != content && pending.indexOfNonNull(content) >= 0) {
            current = content;
        }
        if (current != content) {
            ObjectList list = pending;
            current = content;
            list.addItem(content);
        }
    }

    public final void flush() {
    }

    public final void markDirty() {
        dirty = true;
    }

    // drops stale entries and makes sure a current entry is chosen; deferred while locked
    public final void revalidate() {
        if (lockCount == 0) {
            boolean flag = false;
            if (dirty) {
                // Walking backwards keeps removeRange(i, 1) from shifting entries still to visit.
                // Entries that select appends land past i and wait for a later pass.
                for (int i = pending.getSize(); i-- > 0; ) {
                    CellContent content = (CellContent) pending.get2(i);
                    // Only entries that are both unretained and detached survive; all others are
                    // removed below.
                    if (!content.retained && content.isDetached()) {
                        continue;
                    }
                    if (current == content) {
                        pendingFlags = 0;
                        current = null;
                    }
                    CellList list = null;
                    if (!content.isDetached()) {
                        list = content.getList();
                    }
                    pending.removeRange(i, 1);
                    if (list != null && list.isDetached() && !list.isLocked()) {
                        select(list);
                    }
                    // Removing the first member of a retained group selects every document item
                    // sharing its group id, appending any that are not yet pending.
                    if (content.isFirstInGroup() && content.retained) {
                        int groupId = content.getGroupId();
                        for (int j = 0; j < collection.count(); j++) {
                            CellContent candidate = collection.getItem(j);
                            if (candidate.getGroupId() != groupId) {
                                continue;
                            }
                            select(candidate);
                        }
                    }
                    flag = true;
                }
                if (pending.isEmpty()) {
                    if (pendingFlags != 0) {
                        pendingFlags = 0;
                        flag = true;
                    }
                } else if (flag || current == null) {
                    current = (CellContent) pending.get2(0);
                    flag = true;
                }
                dirty = false;
            }
            if (flag) {
                owner.commitChanges();
            }
        } else {
            // The outermost endUpdate replays this call; dirty is left as it was.
            deleteRequested = true;
        }
    }

    private final void detachPending() throws com.mirafen.util.OperationException {
        for (int i = 0; i < pending.getSize(); i++) {
            collection.getFactory().onDetach((CellContent) pending.get2(i));
        }
    }

    private final void beginUpdate() {
        if (lockCount++ == 0) {
            deleteRequested = false;
        }
    }

    private final void endUpdate() {
        if (--lockCount == 0 && deleteRequested) {
            revalidate();
        }
    }

    /**
     * Tells the factory about each pending entry before any is deleted. It then deletes them under
     * the group lock, so any revalidate call made meanwhile is deferred to endUpdate. One more
     * revalidate follows before the document update ends.
     */
    public final void delete() throws com.mirafen.util.OperationException, StyleUnits {
        lockDocument();
        detachPending();
        beginUpdate();
        for (int i = 0; i < pending.getSize(); i++) {
            ((CellContent) pending.get2(i)).delete();
        }
        endUpdate();
        revalidate();
        unlockDocument();
    }

    public final void lockDocument() {
        collection.beginUpdate();
    }

    public final void unlockDocument() {
        collection.endUpdate();
    }
}
