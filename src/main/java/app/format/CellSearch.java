/*
 * Walks a tree depth-first from getPlan().root and returns one matching leaf item per findNext
 * call. It keeps one child position per depth in indices, so each call resumes just after the item
 * returned last. reset stores the filter and rewinds that cursor, and it must run before the first
 * findNext because indices is allocated there. The filter is a required item type when source is
 * non-null, plus a geometric mode over fill, probe and target. findNext and hasMatch advance the
 * walk, and search restarts it with the same filter.
 */
package app.format;

import java.util.Arrays;

/**
 * Iterates over the tree items that intersect the query rectangles.
 */
public abstract class CellSearch {
    /**
     * When true, a leaf item must also have getType() equal to source; reset sets this exactly
     * when source is non-null.
     */
    boolean active;
    /**
     * Geometric filter: 0 tests nothing, 1 needs an intersection with fill, and 2 needs an
     * intersection with target plus one with fill or probe. Any other value acts like 0.
     */
    int mode;
    NodeType source;
    RectDouble fill = new RectDouble();
    RectDouble probe = new RectDouble();
    RectDouble target = new RectDouble();
    /**
     * One resume position per depth. At an inner depth it is the child being descended into; at a
     * leaf depth it is the last item returned, or -1 before the first.
     */
    int[] indices;
    ChildItem current;

    protected abstract NodePool getPlan();

    void reset(NodeType source, int mode, long fillLeft, long fillTop, long fillRight, long fillBottom, long probeLeft, long probeTop, long probeRight, long probeBottom) {
        this.current = null;
        this.source = source;
        this.active = source != null;
        this.mode = mode;
        this.fill.set(fillLeft, fillTop, fillRight, fillBottom);
        this.probe.set(probeLeft, probeTop, probeRight, probeBottom);
        // Only mode 2 reads target, so the other modes skip building it from probe and fill.
        if (mode == 2) {
            this.target.copy(this.probe);
            this.target.intersectWith(this.fill);
        }

        // The array grows in steps of 4 and is kept once it is large enough. With no array and a
        // plan size of 6, capacity goes 4, then 8.
        int capacity = this.indices != null ? this.indices.length : 0;
        if (capacity < this.getPlan().size) {
            while(true) {
                capacity += 4;
                if (capacity >= this.getPlan().size) {
                    this.indices = new int[capacity];
                    break;
                }
            }
        }

        // Zero starts every inner depth at child 0. The deepest slot gets -1 because the leaf loop
        // increments before reading, so its first visit lands on child 0.
        Arrays.fill(this.indices, 0);
        this.indices[this.getPlan().size - 1] = -1;
    }

    public final ChildItem getCurrent() {
        return this.current;
    }

    /**
     * Each call walks again from the root, but the stored indices lead it straight back to the
     * subtree of the last match.
     */
    public final ChildItem findNext() {
        this.current = this.findMatch(this.getPlan().root, 0);
        return this.current;
    }

    /**
     * This advances the search exactly as findNext does, so a true result has already consumed
     * that match, which is then held in getCurrent.
     */
    public final boolean hasMatch() {
        ChildItem match = this.findNext();
        return match != null;
    }

    /**
     * Re-runs reset with the stored filter values, which drops the current position and starts
     * over from the first item.
     */
    public final void search() {
        this.reset(this.source, this.mode, this.fill.left, this.fill.top, this.fill.right, this.fill.bottom, this.probe.left, this.probe.top, this.probe.right, this.probe.bottom);
    }

    private final ChildItem findMatch(SpatialNode node, int depth) {
        // A plan with no levels has nothing to search.
        if (this.getPlan().levels == 0) {
            return null;
        } else {
            // This is the stored position for this depth. At an inner node it is the child that
            // held the previous match, so that subtree continues from its own deeper index.
            int index = this.indices[depth];
            ChildItem child;
            boolean matches;
            if (node.result() == null) {
                // Inner node: descend into each child that may hold a match.
                while(true) {
                    child = node.children[index];
                    matches = true;
                    switch(this.mode) {
                        case 1:
                            matches &= child.intersects(this.fill);
                            break;
                        case 2:
                            // Inner children are pruned by geometry only; the source type check
                            // happens at leaves. Mode 2 then runs into the empty case 0, which
                            // changes nothing.
                            matches &= child.intersects(this.target) && (child.intersects(this.fill) || child.intersects(this.probe));
                        case 0:
                    }

                    if (matches) {
                        ChildItem found = this.findMatch(child.asNode(), depth + 1);
                        if (found != null) {
                            ChildItem result = found;
                            // Keeping this child's index makes the next call descend into the same
                            // subtree again.
                            this.indices[depth] = index;
                            return result;
                        }
                    }

                    ++index;
                    if (index >= node.childCount) {
                        // When this node is exhausted, the depth is rewound to 0 so the next
                        // sibling subtree seen at this depth starts from its first child.
                        this.indices[depth] = 0;
                        return null;
                    }
                }
            } else {
                // Leaf: resume after the item returned last time.
                while(true) {
                    ++index;
                    if (index >= node.childCount) {
                        ChildItem none = null;
                        // Storing -1 makes the next leaf visited at this depth start with its
                        // first item.
                        this.indices[depth] = -1;
                        return none;
                    }

                    child = node.children[index];
                    matches = !this.active || child.getType() == this.source;
                    if (matches) {
                        switch(this.mode) {
                            case 0:
                            default:
                                break;
                            case 1:
                                matches = child.intersects(this.fill);
                                break;
                            case 2:
                                matches = child.intersects(this.target) && (child.intersects(this.fill) || child.intersects(this.probe));
                        }

                        if (matches) {
                            ChildItem result = child;
                            // Remembers the returned position; the next call begins with the item
                            // after it.
                            this.indices[depth] = index;
                            return result;
                        }
                    }
                }
            }
        }
    }
}
