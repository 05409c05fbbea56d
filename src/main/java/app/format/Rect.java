/*
 * Stores two corner points as ints in whatever order they were set; the min and max accessors and
 * copyTo normalise them. containsPoint does not test the box but whether the point is near the
 * segment from (x1, y1) to (x2, y2). Example for copyTo: x1 = 10, x2 = 4 gives x = 4 and width 6.
 */
package app.format;

import com.mirafen.util.BaseValue;
import com.mirafen.util.Copyable;
import com.mirafen.util.Scope;
import com.mirafen.util.TransientNode;
import math.MathUtil;

public class Rect extends BaseValue {
    /**
     * Returns a Rect with all coordinates at zero; copy fills them in.
     */
    public TransientNode copyWith(Scope scope) {
        return new Rect();
    }

    public void copy(final Copyable source, final Scope scope) {
        // The superclass state is copied first, then the four corner coordinates.
        super.copy(source, scope);
        Rect rect = (Rect) source;
        x1 = rect.x1;
        y1 = rect.y1;
        x2 = rect.x2;
        y2 = rect.y2;
    }

    public final boolean containsPoint(final int x, final int y) {
        return MathUtil.isNearSegmentDefault(x1, y1, x2, y2, x, y);
    }

    public final Rectangle2 copyTo(final Rectangle2 region) {
        region.setBounds(Math.min(x1, x2), Math.min(y1, y2),
                Math.abs(x2 - x1), Math.abs(y2 - y1));
        return region;
    }

    public int x1;
    public int y1;
    public int x2;
    public int y2;

    public final int maxX() {
        return Math.max(x1, x2);
    }
    public final int maxY() {
        return Math.max(y1, y2);
    }
    public final int minX() {
        return Math.min(x1, x2);
    }
    public final int minY() {
        return Math.min(y1, y2);
    }
    public final void set(final int x1, final int y1, final int x2, final int y2) {
        this.x1 = x1;
        this.y1 = y1;
        this.x2 = x2;
        this.y2 = y2;
    }
    public final void setFromPoints(final Point2 p1, final Point2 p2) {
        x1 = p1.x;
        y1 = p1.y;
        x2 = p2.x;
        y2 = p2.y;
    }
}
