/*
 * Category axis for model kind 3 that places values along z and spaces the categories evenly over
 * the coordinate span. computeEndPoint turns a category position into a coordinate. It measures
 * forward from getEndCoord or backward from getStartCoord, depending on labelled. The other
 * mapping methods either average two such coordinates to get a slot centre or take their
 * difference to get a slot width.
 */
package app.chart.bar;

import com.mirafen.chart.ChartAxis;
import com.mirafen.chart.ChartElement;
import drawing.Face;
import drawing.Painter;
import drawing.Vector3;

class AreaSeries extends BarSeriesBase {
    AreaSeries(BarChartRenderer renderer) {
        super(renderer);
    }

    public boolean acceptsFlag(short modelKind) {
        return modelKind == 3;
    }

    public final ChartElement createAxis() {
        return new ChartAxis(this);
    }

    public final short getOrientation() {
        short orientation = super.getOrientation();
        // Any non-zero orientation collapses to 1; zero is kept.
        return orientation != 0 ? (short) 1 : orientation;
    }

    public final boolean isOverlayOnly() {
        if (context.getChart().getStyleSettings().isEnabled())
            return !compact;
        else
            return false;
    }

    public final boolean hasAxisTitle() {
        return metrics.isVisible() && enabled;
    }

    public boolean isVertical() {
        return true;
    }

    void setCoordinate(Vector3 point, float value) {
        point.z = value;
    }

    void updateVisibility(boolean flag) {
        if (flag && !isWide())
            ;
    }

    void applyOffset(Painter painter) {
    }

    Vector3 pickPoint(Face quad, boolean useStart) {
        return useStart ? quad.getPoint(1) : quad.getPoint(3);
    }

    float getEndCoord() {
        return getStartPoint().z;
    }

    float getStartCoord() {
        return getEndPoint().z;
    }

    final float scaleExtent(double value) {
        int count = metrics.getItemCount();
        // e.g. a span of 200 over 4 items maps value 1 to 50.
        return (float) ((double) getCoordSpan() * value / (double) count);
    }

    final float toPixels(double value) {
        // Width of one category slot: the distance between the coordinates of value and value + 1.
        float first = computeEndPoint(value);
        float cero = computeEndPoint(value + 1.0D);
        return Math.abs(cero - first);
    }

    float computeEndPoint(double value) {
        float offset = scaleExtent(value);
        return labelled ? getEndCoord() + offset : getStartCoord() - offset;
    }

    final float getSize() {
        return 0.0F;
    }

    final float toPixelsFlipped(double valueA, boolean useQuadrant) {
        // With metrics visible a value lands in the centre of its slot; otherwise it lands on the
        // slot's edge.
        if (metrics.isVisible())
            return averageSpan(valueA, 1);
        else
            return computeEndPoint(valueA);
    }

    final float computeExtent(int index, int span) {
        if (span == 1)
            return toPixelsFlipped(index, true);
        else
            return averageSpan(index, span);
    }

    final float computeOffset(int index, boolean useQuadrant) {
        return computeEndPoint(index);
    }

    final float scaleValue(double value) {
        if (hasSlots) {
            // e.g. 2.5 returns the midpoint of computeEndPoint(2) and computeEndPoint(3); because
            // the cast truncates toward zero, negative half positions such as -1.5 fall through to
            // the plain mapping.
            int flooroff = (int) value;
            // exact half positions sit between two slots
            if ((double) flooroff + 0.5D == value)
                return averageSpan(flooroff, 1);
        }
        return computeEndPoint(value);
    }

    /**
     * Midpoint of the coordinates at valueA and at valueA + span.
     */
    private float averageSpan(double valueA, int span) {
        float segA = computeEndPoint(valueA);
        float segB = computeEndPoint(valueA + (double) span);
        return (segA + segB) / 2.0F;
    }
}
