package app.format;

/**
 * An entry of the spatial index: a node of the tree, or an item held by a leaf.
 */
public interface ChildItem {
    void addTo(NodePool pool);

    void removeFrom(NodePool pool);

    SpatialNode asNode();

    NodeType getType();

    // Area of the box covering both this and the other entry.
    long enlargement(ChildItem other);

    // Area shared by this and the other entry.
    long overlap(ChildItem other);

    long getArea();

    void copyTo(RectDouble rect);

    /**
     * Like overlap, but measured against a rectangle instead of another entry.
     */
    long overlapArea(RectDouble rect);

    void expandTo(RectDouble rect);

    /**
     * Edges are included, so touching bounds count as meeting.
     */
    boolean intersects(RectDouble rect);

    boolean isContainedBy(RectDouble rect);
}
