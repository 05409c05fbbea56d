package app.format;

import com.mirafen.util.BaseValue;
import com.mirafen.util.Copyable;
import com.mirafen.util.Scope;

/**
 * Spatial index (an R-tree) over ChildItem entries: holds the root, the node limits and the
 * free list of released nodes, and answers rectangle queries through ObjectIterator.
 */
public class NodePool extends BaseValue {
    // Kinds reported by the tree's own nodes.
    static final NodeType NODE_TYPE = new NodeType();
    static final NodeType TYPE = new NodeType();

    int maxEntries = 8;
    int minEntries = 3;
    // Raised while nodes are split or refreshed; entries moved then are not added again.
    int splitDepth;
    int refreshDepth;
    SpatialNode freeList;
    SpatialNode root;
    // Number of node levels from the root down to the leaves.
    int size;
    // Number of entries held.
    int levels;

    public NodePool() {
        // The first root is the kind of node that takes entries directly.
        root = newBranch(null);
        size = 1;
    }

    // A node whose children are nodes.
    final SpatialNode newLeaf(SpatialNode parent) {
        SpatialNode node = takeFree(false);
        if (node == null) {
            node = new SpatialNode(this);
        }
        node.initWithCapacity(parent, maxEntries);
        return node;
    }

    // A node that holds entries.
    final ChildList newBranch(SpatialNode parent) {
        ChildList node = (ChildList) takeFree(true);
        if (node == null) {
            node = new ChildList(this);
        }
        node.initWithCapacity(parent, maxEntries);
        return node;
    }

    private SpatialNode takeFree(boolean entries) {
        SpatialNode previous = null;
        // The free list is chained through the nodes' parent links.
        for (SpatialNode node = freeList; node != null; previous = node, node = node.getParent()) {
            // A node is reused only as its own kind; those with a result are ChildLists, so
            // newBranch's cast holds.
            if ((node.result() != null) == entries) {
                if (previous == null) {
                    freeList = node.getParent();
                } else {
                    // Unlinks a node from the middle of the free list.
                    previous.setParentLink(node.getParent());
                }
                return node;
            }
        }
        return null;
    }

    // The root was split: a new root takes the old one and the node split off.
    final void setRoot(SpatialNode sibling) {
        // The new root is the kind that holds nodes, one level above the old root.
        SpatialNode top = newLeaf(null);
        top.addChild(root);
        top.addChild(sibling);
        root = top;
        // The split added one level.
        size++;
    }

    public final void insert(ChildItem item) {
        root.findLeaf(item).insert(item);
        // Counts one more entry.
        levels++;
    }

    /**
     * Removes the entry, which must still have the bounds it was inserted with; returns false when
     * it is not in the index.
     */
    public final boolean delete(ChildItem item) {
        ChildList leaf = root.search(item);
        if (leaf == null) {
            return false;
        }
        leaf.removeChild(item);
        leaf.refresh();
        levels--;
        // Collapses a root holding a single node, one level per step; a root that holds entries
        // ends the loop.
        while (root.result() == null && root.childCount == 1) {
            SpatialNode child = root.children[0].asNode();
            // The old root is emptied and freed before its only child becomes the root.
            root.clear();
            root.release();
            child.setParent(null);
            root = child;
            size--;
        }
        return true;
    }

    /**
     * Entries of the given kind (any kind for null) that meet the cell rectangle; columns are x,
     * rows y.
     */
    public final ObjectIterator query(NodeType type, int firstRow, int firstColumn, int lastRow, int lastColumn) {
        ObjectIterator iterator = new ObjectIterator(this);
        // Columns go first as x, rows second as y.
        iterator.reset(type, 1, firstColumn, firstRow, lastColumn, lastRow, 0, 0, 0, 0);
        return iterator;
    }

    // Shares the other index's nodes.
    public final void assign(Copyable source, Scope scope) {
        NodePool pool = (NodePool) source;
        // The nodes are shared, so changes through either index reach the other.
        root = pool.root;
        size = pool.size;
        levels = pool.levels;
    }

    // Copies the other index's nodes; the entries themselves are shared.
    public final void copyFrom(Copyable source, Scope scope) {
        NodePool pool = (NodePool) source;
        // The old tree is freed first; the new root is of the same kind as the source root.
        root.clearDeep(false);
        root.release();
        root = pool.root.result() != null ? newBranch(null) : newLeaf(null);
        root.copyFrom(pool.root, scope);
        size = pool.size;
        levels = pool.levels;
    }

    /**
     * Entries of the given kind (any kind for null) that meet the block holding all the regions,
     * read as FillOperation reads a region.
     */
    public final ObjectIterator findCells(NodeType type, com.mirafen.CellRegion... regions) {
        // With no regions, first values exceed last ones, giving an empty rectangle.
        int firstRow = Integer.MAX_VALUE, firstColumn = Integer.MAX_VALUE, lastRow = -1, lastColumn = -1;
        for (int i = 0; i < regions.length; i++) {
            firstRow = Math.min(firstRow, regions[i].width());
            firstColumn = Math.min(firstColumn, regions[i].firstRow());
            lastRow = Math.max(lastRow, regions[i].height());
            lastColumn = Math.max(lastColumn, regions[i].firstCol());
        }
        return query(type, firstRow, firstColumn, lastRow, lastColumn);
    }
}
