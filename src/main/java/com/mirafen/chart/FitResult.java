package com.mirafen.chart;

/**
 * The FitResult class holds a list of (x, y) points, internal use only.
 *
 *
 */
public class FitResult {

    /**
     * the points values.
     */
    private com.mirafen.util.ObjectArrayList points;

    /**
     * the value passed to each new point.
     */
    private int pointSize;

    /**
     * the point class.
     */
    static Class loadedClass;

    /**
     * Construct the point list with the specified point size.
     *
     * @param size the value passed to each new point.
     */
    FitResult(int size) {
        // The point class is looked up by name once and cached in the static field. A missing
        // class becomes NoClassDefFoundError.
        this.points = new com.mirafen.util.ObjectArrayList(
                (loadedClass == null ? (loadedClass = ValueTriple.class) : loadedClass));
        // Passed unchanged to the constructor of every point this list creates.
        this.pointSize = size;
    }

    /**
     * Get the list of points.
     *
     * @return the points.
     */
    public final com.mirafen.util.ObjectArrayList getPoints() {
        return this.points;
    }

    /**
     * Returns the point with the specified index.
     *
     * @param index
     * @return the point.
     */
    public final ValueTriple getPoint(int index) {
        return (ValueTriple) this.points.getAt(index);
    }

    /**
     * Returns the number of points.
     *
     * @return the length.
     */
    public final int size() {
        return this.points.size();
    }

    /**
     * Add a point with the specified (x,y).
     *
     * @param x the x value.
     * @param y the y value.
     */
    final void addPoint(double x, double y) {
        // Grows by one with filling on, so the slot at the old size holds a point before x and y
        // are written.
        int size = size();
        resize(size + 1, true, false);
        ValueTriple bd = getPoint(size);
        bd.setX(x);
        bd.setY(y);
    }

    /**
     * Resize the list with specified options.
     *
     * @param index the new size.
     * @param fillFlag set true to create the missing points.
     * @param resizeFlag passed on to the list resize.
     */
    final void resize(int index, boolean fillFlag, boolean resizeFlag) {
        // Does nothing when the size is unchanged. Shrinking never creates points. When growing
        // without fillFlag, the new slots may stay null and getPoint returns null for them. For
        // example, size 2 with resize(5, true, false) creates points at 2, 3 and 4 where they are
        // null.
        int size = size();
        if (size != index) {
            this.points.resize(index, resizeFlag);
            if (fillFlag) {
                for (int i = size; i < index; ++i) {
                    if (this.points.getAt(i) == null) {
                        ValueTriple d = new ValueTriple(this.pointSize);
                        this.points.set(i, d);
                    }
                }
            }
        }
    }

    public final String toString() {
        return super.toString();
    }

    private static final Class loadClass(String loader) {
        try {
            return Class.forName(loader);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

}
