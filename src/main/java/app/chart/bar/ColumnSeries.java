/*
 * Value axis for model kind 1 that maps a value to a coordinate on x, or on y when compact. It
 * scales the fraction from metrics.measure by the coordinate span. toPixelsFlipped is the single
 * mapping. computeOffset, computeEndPoint, getSize, computeExtent and scaleValue all feed values
 * through it, reading stored cell or border values where an index is given.
 */
package app.chart.bar;

import com.mirafen.chart.AutoFitRenderer;
import com.mirafen.chart.ChartElement;
import drawing.Face;
import drawing.Painter;
import drawing.Vector3;
import math.MathUtil;

class ColumnSeries extends BarSeriesBase {
    ColumnSeries(BarChartRenderer renderer) {
        super(renderer);
    }

    public final boolean acceptsFlag(short modelKind) {
        return modelKind == 1;
    }

    public final ChartElement createAxis() {
        return new AutoFitRenderer(this);
    }

    public final short getOrientation() {
        short orientation = super.getOrientation();
        // Any non-zero orientation becomes 3.
        return orientation != 0 ? (short) 3 : orientation;
    }

    public final boolean hasAxisTitle() {
        return metrics.isVisible();
    }

    public final boolean isVertical() {
        return model.isRotated();
    }

    final void setCoordinate(Vector3 point, float value) {
        if (compact) point.y = value;
        else point.x = value;
    }

    final void updateVisibility(boolean flag) {
        if (flag && isWide() && !metrics.isLocked())
            reversed = horizontal = hasOverlay() < 0;
    }

    final void applyOffset(Painter painter) {
    }

    final Vector3 pickPoint(Face quad, boolean useStart) {
        return !useStart && compact ? quad.getPoint(1) : quad.getPoint(3);
    }

    final float toPixels(double value) {
        // Always 0: this axis has no category slot width.
        return 0.0F;
    }

    final float getEndCoord() {
        Vector3 startPoint = getStartPoint();
        return compact ? startPoint.y : startPoint.x;
    }

    final float getStartCoord() {
        Vector3 endPoint = getEndPoint();
        return compact ? endPoint.y : endPoint.x;
    }

    final float computeEndPoint(double value) {
        return computeOffset((int) value, true);
    }

    final float getSize() {
        return computeOffset(metrics.getLevel(), true);
    }

    final float toPixelsFlipped(double value, boolean flip) {
        boolean yConstrained = true;
        double unit = metrics.measure(value, yConstrained);
        float scaledUnit = (float) (unit * (double) getCoordSpan());
        float unitPos = getEndCoord();
        float unitCero = getStartCoord();
        // e.g. with end coordinate 0, start coordinate 100, span 100 and fraction 0.3, an
        // unlabelled axis gives 30 and a labelled one gives 70.
        float posPixels = labelled ? unitCero - scaledUnit : unitPos + scaledUnit;
        // yConstrained is always true, so the result always passes through clampDouble with the
        // two end coordinates.
        if (yConstrained)
            posPixels = (float) MathUtil.clampDouble(unitPos, posPixels, unitCero);
        return posPixels;
    }

    final float computeExtent(int index, int span) {
        return computeOffset(index, true);
    }

    final float computeOffset(int index, boolean snap) {
        // snap reads the value of cell 0 at the index; otherwise the border's value at the index
        // is used.
        double value = snap ? metrics.getCell(0, index).getValue() : metrics.getBorder().valueAt(index);
        return toPixelsFlipped(value, true);
    }

    final float scaleValue(double axis) {
        return toPixelsFlipped(axis, true);
    }
}
