package app.sheet;

import com.mirafen.AxisMetrics;
import com.mirafen.CellBounds;
import com.mirafen.util.TransientNode;
import com.mirafen.util.Copyable;
import com.mirafen.util.Scope;
import app.render.CellStorage;

/**
 * Keeps a shape's anchor cells and its absolute position and size in step, in either direction,
 * when it does not size with its cells (visible).
 */
public class AnchoredShape extends CellBounds implements CellStorage {

    /** The anchor's flag bit 0: the shape does not move with its cells (SheetReader.decodeBlock). */
    public boolean keepSize;
    /** The anchor's flag bit 1: the shape does not size with its cells. */
    public boolean visible;
    public long left, top, width, height;

    public AnchoredShape() {
    }

    public AnchoredShape(AnchoredBounds state, AxisMetrics metrics) {
        this();
        copy(state, metrics);
    }

    public final TransientNode copyWith(Scope scope) {
        return new AnchoredShape();
    }

    public final void copy(Copyable xSrc, Scope scope) {
        super.copy(xSrc, scope);
        AnchoredShape src = (AnchoredShape) xSrc;
        this.keepSize = src.keepSize;
        this.visible = src.visible;
    }

    public final void copy(AnchoredBounds state, AxisMetrics metrics) {
        super.copy(state);
        this.keepSize = state.keepSize;
        this.visible = state.visible;
    }

    // stores the absolute position and size taken from the anchor cells
    public final void computeBounds(AxisMetrics metrics) {
        // Shapes that size with their cells (visible false) keep their last stored position and
        // size untouched.
        if (visible) {
            left = metrics.columnAxis.getPosition(getFirstColumn(), topFrac);
            top = metrics.rowAxis.getPosition(getFirstRow(), leftFrac);
            // Width and height are edge differences, so they stay valid only while the right and
            // bottom anchors lie at or beyond the left and top ones.
            width = metrics.columnAxis.getPosition(getLastColumn(), bottomFrac) - left;
            height = metrics.rowAxis.getPosition(getLastRow(), rightFrac) - top;
        }
    }

    // moves the anchor cells back onto the stored position and size
    public final void applyBounds(AxisMetrics metrics) {
        if (visible) {
            // With keepSize the start anchor is moved to the stored position; otherwise the
            // position is reread from the anchors, and only the size is kept.
            if (keepSize) {
                metrics.columnAxis.locate(left);
                setTopCell(metrics.columnAxis.index);
                topFrac = (short) metrics.columnAxis.offset;
                metrics.rowAxis.locate(top);
                setLeftCell(metrics.rowAxis.index);
                leftFrac = (short) metrics.rowAxis.offset;
            }
            else {
                left = metrics.columnAxis.getPosition(getFirstColumn(), topFrac);
                top = metrics.rowAxis.getPosition(getFirstRow(), leftFrac);
            }
            // The end anchor is placed at position plus stored size, so the size survives
            // whichever branch ran above.
            metrics.columnAxis.locate(left + width);
            setBottomCell(metrics.columnAxis.index);
            bottomFrac = (short) metrics.columnAxis.offset;
            metrics.rowAxis.locate(top + height);
            setRightCell(metrics.rowAxis.index);
            rightFrac = (short) metrics.rowAxis.offset;
        }
    }

    /**
     * Only the end anchor is shifted, so the shape grows or shrinks by the given rows and columns
     * instead of moving.
     */
    public final void moveBy(int rows, int cols) {
        setRightCell(getLastRow() + rows);
        setBottomCell(getLastColumn() + cols);
    }

    public final void setLeftInset(int n) {
        setLeftCell(n);
        leftFrac = 0;
    }

    public final void setTopInset(int n) {
        setTopCell(n);
        topFrac = 0;
    }

    public final void setRightInset(int n) {
        // The end index is one past the given cell, with its offset cleared.
        setRightCell(n + 1);
        rightFrac = 0;
    }

    public final void setBottomInset(int n) {
        setBottomCell(n + 1);
        bottomFrac = 0;
    }

    public final boolean intersects(int row1, int col1, int row2, int col2) {
        // A zero end offset means the end cell is not covered, so the last covered index is one
        // less.
        return row1 <= (rightFrac != 0 ? getLastRow() : getLastRow() - 1) && row2 >= getFirstRow() &&
                col1 <= (bottomFrac != 0 ? getLastColumn() : getLastColumn() - 1) && col2 >= getFirstColumn();
    }

    public final boolean contains(int row1, int col1, int row2, int col2) {
        return getFirstRow() >= row1 && getFirstColumn() >= col1 &&
                (rightFrac != 0 ? getLastRow() : getLastRow() - 1) <= row2 &&
                (bottomFrac != 0 ? getLastColumn() : getLastColumn() - 1) <= col2;
    }

    /**
     * The shape starts on the top edge of its first row (no offset into it).
     */
    public final boolean isRowAnchored() {
        return leftFrac == 0;
    }

    /**
     * The shape starts on the left edge of its first column (no offset into it).
     */
    public final boolean isColumnAnchored() {
        return topFrac == 0;
    }
}
