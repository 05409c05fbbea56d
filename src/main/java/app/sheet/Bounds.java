/*
 * Immutable box of four double edges, set only through the package-private constructor, so code
 * outside app.sheet can read one but never build one.
 */
package app.sheet;

public class Bounds {
    private double left, top, right, bottom;

    Bounds(double left, double top, double right, double bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    public final double getLeft() { return left; }
    public final double getRight() { return right; }
    public final double getTop() { return top; }
    public final double getBottom() { return bottom; }
}
