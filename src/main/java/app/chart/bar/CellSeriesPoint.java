/*
 * A box shape that also acts as a selectable chart item tied to one FormatHolder. With a canvas
 * bound, render and drawOverlay draw it; without one, render only takes part in hit-testing.
 * bindPoint copies fill and border from the holder into the appearance. It must run before delete
 * or getTarget, which use the holder directly. Copying is unsupported and throws.
 */
package app.chart.bar;

import com.mirafen.chart.FormatHolder;
import com.mirafen.chart.SelectionHandle;
import com.mirafen.chart.ChartItem2;
import com.mirafen.util.Copyable;
import com.mirafen.util.Scope;
import com.mirafen.util.TransientNode;
import drawing.Appearance;
import drawing.Cap;
import drawing.Painter;
import app.format.CellRegion;
import app.format.FormatFlags;

class CellSeriesPoint extends Cap implements ChartItem2 {

    private FormatHolder cellPoint;
    private short index;

    public final TransientNode copyWith(Scope scope) {
        throw new UnsupportedOperationException();
    }

    public final void copy(Copyable copyable, Scope scope) {
        throw new UnsupportedOperationException();
    }

    public final void render(Painter painter, SelectionHandle handle) {
        // An idle handle hit-tests the item itself; otherwise the item becomes the target only if
        // the handle's owner and anchorX hit it.
        if (!painter.hasCanvas()) {
            if (handle.isIdle())
                handle.hitTest((ChartItem2) this);
            else
            if (hitTest(handle.owner, handle.anchorX))
                handle.setTarget((ChartItem2) this);
        } else {
            super.drawFlat(painter);
        }
    }

    public final void drawOverlay(Painter painter) {
        if (painter.hasCanvas())
            super.drawBack(painter);
    }

    final void bindPoint(FormatHolder cellPoint) {
        this.cellPoint = cellPoint;
        Appearance appearance = getAppearance();
        // Pattern slot 23 is used when index is 20, slot 1 otherwise.
        int dataPoint = isSpecialPoint() ? 23 : 1;
        FormatFlags flags = this.cellPoint.getAxis().getPatternAt((byte) dataPoint);
        appearance.setFill(flags);
        appearance.setBorder(this.cellPoint.getBorder());
    }

    private boolean isSpecialPoint() {
        return index == 20;
    }

    public final void delete() {
        cellPoint.delete();
    }

    /**
     * Empty: adds no rectangles.
     */
    public final void fillPoints(int rects[]) {
    }

    public final void visit(CellRegion region) {
        SelectionHandle.drawAllPoints(region, getFlaggedPolygon());
    }

    public final Object getTarget() {
        return cellPoint;
    }

    public final short getType() {
        return index;
    }

    public final boolean isDisplayed() {
        return true;
    }
}
