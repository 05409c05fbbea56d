package app.sheet;

import com.mirafen.AxisMetrics;
import com.mirafen.IB;
import com.mirafen.util.TransientNode;
import com.mirafen.util.Copyable;
import com.mirafen.util.Scope;
import app.render.CellStorage;

/**
 * Keeps a shape's anchor cells and its absolute position and size in step, in either direction,
 * when it is visible.
 */
public class AnchoredShape extends IB implements CellStorage {

    public boolean keepSize;
    public boolean visible;
    public long left, top, width, height;

    public AnchoredShape() {
    }

    public AnchoredShape(SheetState state, AxisMetrics metrics) {
        this();
        copy(state, metrics);
    }

    public final TransientNode I(Scope scope) {
        return new AnchoredShape();
    }

    public final void copy(Copyable xSrc, Scope scope) {
        super.copy(xSrc, scope);
        AnchoredShape src = (AnchoredShape) xSrc;
        this.keepSize = src.keepSize;
        this.visible = src.visible;
    }

    public final void copy(SheetState state, AxisMetrics metrics) {
        super.copy(state);
        this.keepSize = state.keepSize;
        this.visible = state.visible;
    }

    // stores the absolute position and size taken from the anchor cells
    public final void computeBounds(AxisMetrics metrics) {
        // Hidden shapes keep their last stored position and size untouched.
        if (visible) {
            left = metrics.R.I(C(), Z);
            top = metrics.Q.I(Z(), I);
            // Width and height are edge differences, so they stay valid only while the right and
            // bottom anchors lie at or beyond the left and top ones.
            width = metrics.R.I(D(), B) - left;
            height = metrics.Q.I(B(), C) - top;
        }
    }

    // moves the anchor cells back onto the stored position and size
    public final void applyBounds(AxisMetrics metrics) {
        if (visible) {
            // With keepSize the start anchor is moved to the stored position; otherwise the
            // position is reread from the anchors, and only the size is kept.
            if (keepSize) {
                metrics.R.I(left);
                D(metrics.R.E);
                Z = (short) metrics.R.G;
                metrics.Q.I(top);
                S(metrics.Q.E);
                I = (short) metrics.Q.G;
            }
            else {
                left = metrics.R.I(C(), Z);
                top = metrics.Q.I(Z(), I);
            }
            // The end anchor is placed at position plus stored size, so the size survives
            // whichever branch ran above.
            metrics.R.I(left + width);
            F(metrics.R.E);
            B = (short) metrics.R.G;
            metrics.Q.I(top + height);
            A(metrics.Q.E);
            C = (short) metrics.Q.G;
        }
    }

    /**
     * Only the end anchor is shifted, so the shape grows or shrinks by the given rows and columns
     * instead of moving.
     */
    public final void moveBy(int rows, int cols) {
        A(B() + rows);
        F(D() + cols);
    }

    public final void setLeftInset(int n) {
        super.S(n);
        I = 0;
    }

    public final void setTopInset(int n) {
        super.D(n);
        Z = 0;
    }

    public final void setRightInset(int n) {
        // The end index is one past the given cell, with its offset cleared.
        super.A(n + 1);
        C = 0;
    }

    public final void setBottomInset(int n) {
        super.F(n + 1);
        C = 0;
    }

    public final boolean intersects(int row1, int col1, int row2, int col2) {
        // A zero end offset means the end cell is not covered, so the last covered index is one
        // less.
        return row1 <= (C != 0 ? B() : B() - 1) && row2 >= Z() &&
                col1 <= (B != 0 ? D() : D() - 1) && col2 >= C();
    }

    public final boolean contains(int row1, int col1, int row2, int col2) {
        return Z() >= row1 && C() >= col1 &&
                (C != 0 ? B() : B() - 1) <= row2 &&
                (B != 0 ? D() : D() - 1) <= col2;
    }
}
