package app.format;

import com.mirafen.util.BaseValue;

/**
 * Bounds of an item in the spatial index, as long coordinates with the edges included:
 * minX, minY is the first corner and maxX, maxY the last.
 */
public class RectDouble extends BaseValue {
    public long minX;
    public long minY;
    public long maxX;
    public long maxY;

    public final void set(long left, long top, long right, long bottom) {
        minX = left;
        minY = top;
        maxX = right;
        maxY = bottom;
    }

    public final void setBounds(long left, long top, long right, long bottom) {
        set(left, top, right, bottom);
    }

    public final void copy(RectDouble rect) {
        set(rect.minX, rect.minY, rect.maxX, rect.maxY);
    }

    public final long getWidth() {
        return maxX - minX;
    }

    public final long getHeight() {
        return maxY - minY;
    }

    public final long area() {
        return getWidth() * getHeight();
    }

    // Grows this to cover rect as well.
    public final void include(RectDouble rect) {
        if (rect.minX < minX) minX = rect.minX;
        if (rect.minY < minY) minY = rect.minY;
        if (rect.maxX > maxX) maxX = rect.maxX;
        if (rect.maxY > maxY) maxY = rect.maxY;
    }

    // Shrinks this to the part it shares with rect.
    public final void intersectWith(RectDouble rect) {
        if (rect.minX > minX) minX = rect.minX;
        if (rect.minY > minY) minY = rect.minY;
        if (rect.maxX < maxX) maxX = rect.maxX;
        if (rect.maxY < maxY) maxY = rect.maxY;
    }

    public final boolean contains(RectDouble rect) {
        return minX <= rect.minX && minY <= rect.minY && rect.maxX <= maxX && rect.maxY <= maxY;
    }

    public final boolean overlapsRect(RectDouble rect) {
        return minX <= rect.maxX && rect.minX <= maxX && minY <= rect.maxY && rect.minY <= maxY;
    }
}
