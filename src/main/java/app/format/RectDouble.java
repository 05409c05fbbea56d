package app.format;

import com.mirafen.util.BaseValue;

/**
 * Bounds of an item in the spatial index, as long coordinates with the edges included:
 * left, top is the first corner and right, bottom the last.
 */
public class RectDouble extends BaseValue {
    public long left;
    public long top;
    public long right;
    public long bottom;

    public final void set(long left, long top, long right, long bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    /**
     * Same as set.
     */
    public final void setBounds(long left, long top, long right, long bottom) {
        set(left, top, right, bottom);
    }

    public final void copy(RectDouble rect) {
        set(rect.left, rect.top, rect.right, rect.bottom);
    }

    public final long getWidth() {
        // Edges are included, yet width is right minus left: left 2, right 5 gives 3; one column
        // gives 0.
        return right - left;
    }

    public final long getHeight() {
        return bottom - top;
    }

    public final long area() {
        // A point or a single line gives area 0.
        return getWidth() * getHeight();
    }

    // Grows this to cover rect as well.
    public final void include(RectDouble rect) {
        if (rect.left < left) left = rect.left;
        if (rect.top < top) top = rect.top;
        if (rect.right > right) right = rect.right;
        if (rect.bottom > bottom) bottom = rect.bottom;
    }

    // Shrinks this to the part it shares with rect.
    public final void intersectWith(RectDouble rect) {
        if (rect.left > left) left = rect.left;
        if (rect.top > top) top = rect.top;
        if (rect.right < right) right = rect.right;
        // If the rectangles do not meet, the result has left above right or top above bottom.
        if (rect.bottom < bottom) bottom = rect.bottom;
    }

    public final boolean contains(RectDouble rect) {
        // Every rectangle contains itself.
        return left <= rect.left && top <= rect.top && rect.right <= right && rect.bottom <= bottom;
    }

    public final boolean overlapsRect(RectDouble rect) {
        // Edges are included, so rectangles that only touch overlap.
        return left <= rect.right && rect.left <= right && top <= rect.bottom && rect.top <= bottom;
    }
}
