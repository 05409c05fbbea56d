/*
 * A poly-line kept in the inherited xs, ys and count arrays, with a hit test along its segments
 * and a setter that reduces it to one segment.
 */
package app.format;

import com.mirafen.util.Copyable;
import com.mirafen.util.Scope;
import com.mirafen.util.TransientNode;
import math.MathUtil;

/**
 * Poly-line made of connected segments.
 */
public class LineShape extends PointList {
    public LineShape() {
    }

    public LineShape(int capacity) {
        super(capacity);
    }

    /**
     * The copy gets this shape's capacity but a count of 0, so no points are carried over here.
     */
    public TransientNode copyWith(Scope scope) {
        LineShape copy = new LineShape(this.count);
        copy.count = 0;
        return copy;
    }

    public void copy(Copyable source, Scope scope) {
        super.copy(source, scope);
    }

    /**
     * Points outside the bounds are rejected first. Each consecutive pair of points is then tested
     * as a segment, so fewer than two points always give false.
     */
    public boolean isNear(int x, int y) {
        if (!this.getBounds().containsPoint(x, y)) {
            return false;
        } else if (this.count <= 1) {
            return false;
        } else {
            for(int i = 0; i < this.count - 1; ++i) {
                if (MathUtil.isNearSegmentDefault(this.xs[i], this.ys[i], this.xs[i + 1], this.ys[i + 1], x, y)) {
                    return true;
                }
            }

            return false;
        }
    }

    public final void setSegment(int x1, int y1, int x2, int y2) {
        this.xs[0] = x1;
        this.xs[1] = x2;
        this.ys[0] = y1;
        this.ys[1] = y2;
        // Any points beyond the first two are dropped.
        this.count = 2;
    }
}
