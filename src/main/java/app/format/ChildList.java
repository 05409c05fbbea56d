/*
 * A leaf node of a spatial tree whose entries are ChildItem objects. Items added here are
 * registered with the shared NodePool, and removed or cleared items are taken out of it again.
 * Leaves are recycled through the pool's free list, which release links through the parent
 * pointer. Scoped copying is unsupported; copyFrom instead shares the other list's child
 * references.
 */
package app.format;

import com.mirafen.util.Copyable;
import com.mirafen.util.Scope;
import com.mirafen.util.TransientNode;

class ChildList extends SpatialNode {

    @Override
    public final TransientNode copyWith(Scope scope) {
        throw new UnsupportedOperationException();
    }

    @Override
    final ChildList result() {
	return this;
    }
    
    /**
     * Dropped by clear; nothing else shown here reads or writes it.
     */
    ChildItem[] children2;
    private final NodePool pool;

    @Override
    public final void copy(Copyable proto, Scope scope) {
	throw new UnsupportedOperationException();
    }

    public final void copyFrom(SpatialNode spatialNode, Scope scope) {
	final ChildList list = (ChildList) spatialNode;
	copy(list);
	this.childCount = list.childCount;
	// Copies references only, so both lists then hold the same ChildItem objects; the target array
	// must be at least childCount long.
	System.arraycopy(list.children, 0, children, 0, childCount);
    }
    
    public final void clearDeep(boolean freeAll) {
	if (freeAll) {
	    // With freeAll each child is taken out of the pool before the list is emptied; without it
	    // the pool keeps them.
	    for (int i=0; i< childCount; ++i) {
		children[i].removeFrom(pool);
	    }
	}
	clear();
    }
    
    public final void clear() {
	super.clear();
	children2=null;   
    }
    
    final ChildList search(final ChildItem childItem) {
	// Identity check, not equals; returns this leaf when the exact item is held here.
	for (int i=0; i<childCount; ++i) {
	    if (children[i]==childItem) {
		return this;
	    }
	}
	return null;
    }
    
    /**
     * A leaf is always where an item goes, whatever the level.
     */
    final SpatialNode chooseLeaf(ChildItem proto, int level) {
	return this;
    }
    
     
    public final void addChild(ChildItem child) {
	// Appends without a capacity check, so the caller must split before the array is full.
	children[childCount++]=child;
	// Pool registration is skipped while a split or refresh is in progress, i.e. unless both
	// depths are zero.
	if ((pool.splitDepth | pool.refreshDepth)==0) {
	    child.addTo(pool);
	}
	// The first child sets the bounds outright; later children only widen them.
	if (isEmpty()) {
            child.copyTo((RectDouble) this);
	} else {
            child.expandTo(this);
	}
        
    }
    
    final SpatialNode split() {
	return splitWith(pool.newBranch(getParent()));
    }
    
    final void removeChild(ChildItem childItem) {
	childItem.removeFrom(pool);
	super.removeChild(childItem);
    }

    public final NodeType getType() {
	return NodePool.TYPE;
    }
    
    ChildList(NodePool pool) {
      super(pool);
      this.pool=pool;
    }


    @Override
    final void release() {
      setParentLink(this.pool.freeList);
      this.pool.freeList=this;
    }
}
