package app.format;

import com.mirafen.util.Copyable;
import com.mirafen.util.Scope;
import com.mirafen.util.TransientNode;

import java.util.Arrays;

/*
Node of an R-tree style spatial index. A node's bounds cover all of its children.
Overflowing nodes are split with a quadratic seed selection; released nodes are kept
on the pool's free list for reuse.
*/
public class SpatialNode extends RectDouble implements ChildItem {
    private SpatialNode parent;
    ChildItem[] children;
    int childCount;
    private final NodePool pool;

    /**
     * Pushes this node onto the head of the pool's free list, linked through the parent field, so
     * the parent link no longer points into the tree after release.
     */
    void release() {
        setParentLink(pool.freeList);
        pool.freeList = this;
    }

    public TransientNode copyWith(Scope scope) {
        throw new UnsupportedOperationException();
    }

    final SpatialNode getParent() {
        return parent;
    }

    final void setParent(final SpatialNode newParent) {
        parent = newParent;
    }

    final SpatialNode getParentNode() {
        return parent;
    }

    // While on the free list the parent link chains the released nodes.
    final void setParentLink(final SpatialNode newParent) {
        parent = newParent;
    }

    /*
    Nodes that hold entries override this; a plain node holds none.
    */
    ChildList result() {
        return null;
    }

    public void copy(final Copyable source, final Scope scope) {
        throw new UnsupportedOperationException();
    }

    // Deep-copies the subtree of other into this node, taking the new nodes from the pool.
    void copyFrom(final SpatialNode other, final Scope scope) {
        copy(other);
        childCount = other.childCount;
        for (int index = 0; index < childCount; index++) {
            SpatialNode sn = other.children[index].asNode();
            SpatialNode masterSpatialNode = sn.result() != null ?
                    pool.newBranch(this) : pool.newLeaf(this);
            masterSpatialNode.copyFrom(sn, scope);
            children[index] = masterSpatialNode;
        }
    }

    // Recursively clears the children and returns them to the pool's free list.
    public void clearDeep(boolean clearCellData) {
        // Each child is cleared before its own release, so the whole subtree ends up on the free
        // list; this node itself is only cleared, not released.
        for (int index = 0; index < childCount; index++) {
            SpatialNode child = children[index].asNode();

            child.clearDeep(clearCellData);
            child.release();
        }

        clear();
    }

    /*
    * Assumes that all contained items have already been removed or released.
    */
    public void clear() {
        // Nulling every slot rather than only the first childCount drops stale references left
        // behind by removeChild and splits.
        Arrays.fill(children, null);
        childCount = 0;
        setParent((SpatialNode) null);
        resetBounds();
    }

    /*
    * @return true if and only if this node's bounds are empty.
    */
    public final boolean isEmpty() {
        // Empty bounds are marked by all four coordinates set to Long.MIN_VALUE
        return left == Long.MIN_VALUE && top == Long.MIN_VALUE && right == Long.MIN_VALUE && bottom == Long.MIN_VALUE;
    }

    public final void resetBounds() {
        // Long.MIN_VALUE on all four sides is the empty marker tested by isEmpty, which addChild
        // uses to let the first child set the bounds.
        setBounds(Long.MIN_VALUE, Long.MIN_VALUE, Long.MIN_VALUE, Long.MIN_VALUE);
    }

    final void initWithCapacity(final SpatialNode nodeArg, final int capacity) {
        setParent(nodeArg);
        // The array keeps one slot beyond capacity so a node can briefly hold capacity + 1
        // children before insert splits it; an array that is already large enough is reused.
        if (children == null || children.length <= capacity) {
            children = new ChildItem[capacity + 1];
        }
        childCount = 0;
        resetBounds();
    }

    /*
    * @return the entry list found or null if not found
    */
    ChildList search(final ChildItem searchArea) {
        // Only children that fully contain the search area are descended, and the first non-null
        // entry list found is returned.
        for (int i = 0; i < childCount; i++) {
            SpatialNode child = children[i].asNode();

            if (searchArea.isContainedBy(child)) {
                ChildList cl = child.search(searchArea);

                if (cl != null) {
                    return cl;
                }
            }
        }

        return null;
    }

    // Descends the given number of levels, at each step taking the child whose covering
    // area with the item is smallest.
    SpatialNode chooseLeaf(final ChildItem searchArea, final int level) {
        int levelInsertTo = level;

        --levelInsertTo;

        // Level 0 stops at this node; findLeaf passes Integer.MAX_VALUE, so the descent then runs
        // until result() ends it.
        if (level == 0) {
            return this;
        }

        long areaEnlargement;
        long areaYielded;

        SpatialNode subNode = children[0].asNode();
        long area = searchArea.getArea();
        // Enlargement is the covering box of item and child minus the item's own area; for a 2x2
        // item and a 4x4 child that covers it, 16 - 4 = 12.
        long enlargement = searchArea.overlapArea(subNode) - area;

        for (int j = 1; j < childCount; j++) {
            SpatialNode candidate = children[j].asNode();

            areaYielded = searchArea.getArea();
            areaEnlargement = searchArea.overlapArea(candidate);

            areaEnlargement -= areaYielded;

            // On equal enlargement the smaller area wins; areaYielded is always the item's area
            // here, so ties keep the earlier child.
            if (areaEnlargement < enlargement ||
                    (areaEnlargement == enlargement && areaYielded < area)) {
                subNode = candidate;
                area = areaYielded;
                enlargement = areaEnlargement;
            }
        }

        return subNode.chooseLeaf(searchArea, levelInsertTo);
    }

    final ChildList findLeaf(final ChildItem searchArea) {
        return chooseLeaf(searchArea, Integer.MAX_VALUE).result();
    }

    public void addChild(final ChildItem childArg) {
        children[childCount++] = childArg;

        // The first child defines the bounds, later ones extend them
        if (isEmpty()) {
            childArg.copyTo(this);
        } else {
            childArg.expandTo(this);
        }

        childArg.asNode().setParent(this);
    }

    final void insert(final ChildItem childArg) {
        SpatialNode newNode = null;

        addChild(childArg);

        // Exceeding maxEntries is allowed for the one extra slot that initWithCapacity reserves,
        // and the split brings the count back within bounds.
        if (childCount > pool.maxEntries) {
            newNode = split();
        }

        // adjustTree runs even without a split so the parents' bounds grow to cover the new child.
        newNode = adjustTree(newNode);

        // A split that reached the top gives the tree a new root
        if (newNode != null) {
            pool.setRoot(newNode);
        }
    }

    /*
    Adds all remaining (non-null) entries to this node.
    */
    private void reinsert(final ChildItem[] entries) {
        for (int i = 0; i < entries.length; i++) {
            if (entries[i] != null) {
                addChild(entries[i]);
            }
        }
    }

    /*
    * Splits this node, moving part of its children to a new sibling.
    */
    SpatialNode split() {
        return splitWith(pool.newLeaf(getParent()));
    }

    final SpatialNode splitWith(SpatialNode newSubNode) {
        // splitDepth stays raised for the whole split, so the pool can tell a split is in
        // progress.
        pool.splitDepth++;

        SpatialNode node = splitNodes(newSubNode);

        pool.splitDepth--;
        return node;
    }

    private SpatialNode splitNodes(SpatialNode newSubNode) {
        SpatialNode subNode = newSubNode;

        // The old children are moved aside and this node starts empty, so both halves are rebuilt
        // only from the distributed entries.
        resetBounds();

        final ChildItem sourceLinks[];
        sourceLinks = children;
        children = new ChildItem[sourceLinks.length];
        int sourceEntriesLeft = childCount;
        childCount = 0;

        // Pick seeds finds an initial pair for distribution
        pickSeeds(sourceLinks, subNode);

        // minus two, since two were deleted by Pick Seeds
        sourceEntriesLeft -= 2;
        ChildItem childItem;

        while (sourceEntriesLeft > 0) {
            // Forced Allocation
            // If one group has so few entries that all the rest must be added to it in order
            // for it to have the minimum # of entries, assign them all to that group

            if (childCount + sourceEntriesLeft == pool.minEntries) {
                reinsert(sourceLinks);
                break;
            } else if (subNode.childCount + sourceEntriesLeft == pool.minEntries) {
                subNode.reinsert(sourceLinks);
                break;
            }
            long area0 = area();
            long area1 = subNode.area();

            int selectedIndex = -1;
            long area0Grow = -1;
            long area1Grow = -1;
            long difference = -1, possibleDifference;

            ChildItem select = null;

            // Take the entry with the greatest preference for one group over the other
            for (int i = 0; i < sourceLinks.length; i++) {
                childItem = sourceLinks[i];
                if (childItem == null) {
                    continue;
                }

                long possibleArea0Grow = childItem.overlapArea(this) - area0;
                long possibleArea1Grow = childItem.overlapArea(subNode) - area1;
                // The entry whose growth differs most between the two groups is placed first,
                // because it has the strongest preference.
                possibleDifference = Math.abs(possibleArea1Grow - possibleArea0Grow);

                if (possibleDifference > difference) {
                    difference = possibleDifference;
                    area0Grow = possibleArea0Grow;
                    area1Grow = possibleArea1Grow;
                    selectedIndex = i;

                    select = childItem;
                }
            }

            // Add to the group with less growth; on a tie to the smaller area, then to the one with fewer entries
            boolean port = true;
            if (area0Grow == area1Grow) {
                if (area0 > area1) {
                    port = false;
                } else if (area0 == area1) {
                    if (childCount >= subNode.childCount) {
                        port = false;
                    }
                }
            } else {
                if (area1Grow < area0Grow) {
                    port = false;
                }
            }

            if (port) {
                addChild(select);
            } else {
                subNode.addChild(select);
            }

            // Cleared slots are skipped by the scan and by reinsert, so each entry is placed
            // exactly once.
            sourceLinks[selectedIndex] = null;
            sourceEntriesLeft--;
        }

        return subNode;
    }

    // Picks the pair of entries that would waste the most area if put in the same node
    // and seeds this node and the new sibling with them.
    private void pickSeeds(final ChildItem[] childArg, final SpatialNode newSubNode) {
        int cleared0 = -1;
        int cleared1 = -1;
        ChildItem childItem;
        ChildItem childItem0 = null;
        ChildItem childItem1 = null;

        long highestArea = -1;
        // Every pair is tried, O(n^2); the threshold -1 means the first pair with waste 0 or more
        // is taken even if nothing wastes area.
        for (int i1 = 0; i1 < childArg.length; i1++) {
            ChildItem first = childArg[i1];
            if (first == null)
                continue;

            long area = first.getArea();

            for (int i2 = i1 + 1; i2 < childArg.length; i2++) {
                childItem = childArg[i2];
                if (childItem == null)
                    continue;

                // covering area minus both areas plus their intersection
                long waste = first.enlargement(childItem) - area - childItem.getArea() + first.overlap(childItem);

                if (waste > highestArea) {
                    cleared0 = i1;
                    cleared1 = i2;
                    highestArea = waste;
                    childItem0 = childArg[cleared0];
                    childItem1 = childArg[cleared1];
                }
            }
        }

        addChild(childItem0);
        newSubNode.addChild(childItem1);

        // The seeds are removed from the source array so the distribution loop does not place them
        // again.
        childArg[cleared0] = null;
        childArg[cleared1] = null;

        return;
    }

    /*
    Walks up from this node, extending the parents' bounds and adding and splitting
    as needed. Returns the node split off at the top, if any.
    */
    private SpatialNode adjustTree(SpatialNode newNode) {
        SpatialNode node0, node1;

        node0 = getParent();

        // At the root the split-off node, if any, is returned to insert, which makes it the new
        // root.
        if (node0 == null) {
            return newNode;
        }

        // Adjust all areas along the insertion path
        expandTo(node0);

        node1 = null;
        if (newNode != null) {
            // The split-off sibling joins the parent, which may overflow and split in turn, so
            // splits can propagate to the root.
            node0.addChild(newNode);

            if (node0.childCount > pool.maxEntries) {
                node1 = node0.split();
            }
        }

        node0 = node0.adjustTree(node1);

        return node0;
    }

    // The item must be a child of this node; the remaining children are shifted down.
    void removeChild(final ChildItem item) {
        // Matching is by identity; an item not among the children is ignored.
        for (int i = 0; i < childCount; i++) {
            if (children[i] == item) {
                // Shifts the whole tail, including the reserved extra slot, down by one.
                System.arraycopy(children, i + 1, children, i, children.length - i - 1);
                childCount--;
                return;
            }
        }
    }

    public final void refresh() {
        pool.refreshDepth++;
        fill();
        pool.refreshDepth--;
    }

    // Recomputes bounds up to the root. An underfull node is removed from its parent
    // and its children are reinserted at its level.
    public final void fill() {
        int level = 0;
        boolean queueMax = false;

        SpatialNode newNode;
        SpatialNode owner = getParent();

        // An underfull node is detached only when the parent keeps another child, so a parent is
        // never emptied by this step.
        if (owner != null && childCount < pool.minEntries && owner.childCount > 1) {
            queueMax = true;
            owner.removeChild(this);
        }
        else {
            if (childCount > 0) {
                children[0].copyTo(this);
                for (int j = 1; j < childCount; j++) {
                    children[j].expandTo(this);
                }
            } else {
                resetBounds();
            }
        }
        if (owner != null) {
            SpatialNode parentNode = owner;

            // The level counts this node's ancestors up to the root and is used to reinsert the
            // orphans at their former depth.
            while (parentNode != null) {
                parentNode = parentNode.getParent();
                ++level;
            }

            // The parent is refreshed first, so the orphans are placed using bounds that no longer
            // include this node.
            owner.refresh();

            if (queueMax) {
                // insert orphans back into tree
                int j = 0;
                while (j < childCount) {
                    ChildItem childA = children[j];

                    newNode = pool.root.chooseLeaf(childA, level);
                    newNode.insert(childA);
                    j++;
                }

                // After its children have been reinserted elsewhere, the detached node is cleared
                // and returned to the free list.
                clear();
                release();
            }
        }
    }

    public void addTo(final NodePool nodePool) { }

    public void removeFrom(final NodePool nodePool) { }

    public SpatialNode asNode() {
        return this;
    }

    public NodeType getType() {
        return NodePool.NODE_TYPE;
    }

    public long enlargement(final ChildItem other) {
        // Area of the box covering both this node and the other item
        return overlapArea((RectDouble) other);
    }

    public long overlap(final ChildItem other) {
        RectDouble rect = (RectDouble) other;

        long overlap = 0;

        if (overlapsRect(rect)) {
            // Width and height of the intersection; for 0..4 and 2..6 on both axes this gives 2 *
            // 2 = 4.
            long minX = right >= rect.right ? rect.right : right;
            minX -= this.left <= rect.left ? rect.left : this.left;

            long minY = bottom >= rect.bottom ? rect.bottom : bottom;
            minY -= this.top <= rect.top ? rect.top : this.top;

            overlap = minX * minY;
        }

        return overlap;
    }

    public long getArea() {
        return area();
    }

    public void copyTo(RectDouble rect) {
        rect.copy(this);
    }

    public long overlapArea(RectDouble rect) {
        // Width and height of the box covering both; for 0..4 and 2..6 this gives 6 * 6 = 36.
        long maxX = this.right <= rect.right ? rect.right : this.right;
        maxX -= this.left >= rect.left ? rect.left : this.left;

        long maxY = this.bottom <= rect.bottom ? rect.bottom : this.bottom;
        maxY -= this.top >= rect.top ? rect.top : this.top;

        return maxX * maxY;
    }

    public void expandTo(RectDouble rect) {
        rect.include(this);
    }

    public boolean intersects(RectDouble rect) {
        return overlapsRect(rect);
    }

    public boolean isContainedBy(RectDouble rect) {
        return rect.contains(this);
    }

    /**
     * Create a node linked to the given pool for allocation and releasing.
     */
    public SpatialNode(final NodePool poolArg) {
        pool = poolArg;
    }
}
