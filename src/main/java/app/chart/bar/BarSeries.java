/*
 * Lays out one bar series as extruded shapes for chart types 0 and 4. For each point, layoutSeries
 * reads the category and value range from the data range and converts them to coordinates through
 * the primary and secondary axes. It then builds and prepares a shape and adds it to the
 * renderer's depth-sorted segment list. placeBarItem positions the point's data label at face
 * centres and adds it to the same list. onChange and onChangeAt draw each shape's outline polygon
 * into a cell region.
 */
package app.chart.bar;

import com.mirafen.chart.ChartCanvas;
import com.mirafen.chart.ChartDataView2;
import com.mirafen.chart.ChartItem;
import com.mirafen.chart.ChartModel2;
import com.mirafen.chart.DirectionalElement;
import com.mirafen.chart.FitResult;
import com.mirafen.chart.SelectionHandle;
import com.mirafen.chart.ValueTriple;
import drawing.Cap;
import drawing.RingSeries;
import drawing.Face;
import drawing.Painter;
import drawing.Pickable;
import drawing.Shape;
import drawing.Vector3;
import app.format.CellRegion;
import app.format.PointList;

class BarSeries extends ChartElementBase {
    BarSeries(ChartCanvas canvas) {
        super(canvas);
    }

    public final boolean acceptsModel(ChartModel2 model) {
        short modelKind = model.getChartType();
        // Once shapes exist, a model is accepted only if its compound flag matches the kind of the
        // first shape: kind 2 for compound, 1 otherwise, matching what createShape builds.
        if (modelKind != 4 && modelKind != 0)
            return false;
        if (getItemCount() == 0) return true;
        Shape firstShape = getShape(0);
        return firstShape.getKind() == (model.isCompound() ? (short) 2 : (short) 1);
    }

    public final ChartItem createChild() {
        return new DirectionalElement(this);
    }

    public final void layoutSeries(Painter painter) {
        BarChartRenderer renderer = getRenderer();
        BarSeriesBase axis = getPrimary();
        BarSeriesBase flat = getSecondary();
        ChartDataView2 view = getSeriesCollection();
        FitResult range = getDataRange();
        boolean labelled = axis.reversed;
        boolean mode = renderer.autoScale;
        boolean stacked = view.isStacked();
        boolean reverseOrder = renderer.vertical;
        boolean baseCross = isFixedLayout();
        int numCategories = mode ? view.countVisible() : 1;
        int offset = mode ? model.getVisibleCount() : 0;
        float overlap = view.getWeight() / 100.0F;
        float width = model.getWidthPercent() / 100.0F;
        int numSeries = model.getSideCount();
        // Read before the loop because placeBarItem reuses this same shared vector for face
        // centres.
        Vector3 origin = renderer.getOriginPoint();
        computeBarPosition(origin);
        float ycero = origin.x;
        float xcero = origin.y;
        for (int i = 0; i < childCount(); i++) {
            ValueTriple triple = range.getPoint(i);
            double sliceA = triple.getX();
            double sliceB = triple.getY();
            // The bar spans the coordinates of the triple's Z and Y values; a start greater than
            // the end marks the bar as reversed.
            float start2 = flat.toPixelsFlipped(triple.getZ(), false);
            float end2 = flat.toPixelsFlipped(sliceB, false);
            float rMin = Math.min(start2, end2);
            float rMax = Math.max(start2, end2);
            boolean isClockwise = start2 > end2;
            DirectionalElement item = getBarItem(i);
            item.reversed = isClockwise;
            boolean leftConnection = false;
            boolean rightConnection = false;
            float left, right, bottom, top;
            // In a fixed layout the bar has no thickness along the category axis: both of its
            // edges sit on the category coordinate.
            if (baseCross) {
                float y = axis.toPixelsFlipped(sliceA, false);
                if (reverseOrder) {
                    left = y;
                    right = y;
                    bottom = rMin;
                    top = rMax;
                } else {
                    bottom = y;
                    top = y;
                    left = rMin;
                    right = rMax;
                }
            } else {
                float y0 = axis.computeEndPoint(sliceA);
                float colX = axis.toPixels(sliceA);
                // Each bar takes an equal share of the slot, and overlap adds room for a fraction
                // of one more bar; e.g. a slot of 100, 3 categories and overlap 0.5 give bars 100
                // / 3.5 ≈ 28.6 wide.
                float colDX = colX / ((float) numCategories + overlap);
                // centres the group of bars inside the category slot
                float minX = (colX - colDX * (float) numCategories) / 2.0F + (float) offset * colDX;
                // Continuing the example, minX is (100 − 85.7) / 2 + offset × 28.6, so offset 1
                // starts at about 35.7. When labelled, the bar is measured backward from y0, so
                // its far edge sits at that offset.
                float y = labelled ? y0 - minX - colDX : y0 + minX;
                // reverseOrder puts the category position on the horizontal extent and the value
                // range on the vertical one; otherwise the roles are exchanged.
                if (reverseOrder) {
                    left = y;
                    right = left + colDX;
                    bottom = rMin;
                    top = rMax;
                } else {
                    bottom = y;
                    top = bottom + colDX;
                    left = rMin;
                    right = rMax;
                }
            }
            Shape shape = getShape(i);
            // The face and point counts must be set before buildExtrusion: numSeries + 2 faces,
            // with numSeries points on each end face.
            shape.setFaceCount(numSeries + 2);
            shape.getLeftFace().setPointCount(numSeries);
            shape.getRightFace().setPointCount(numSeries);
            // The two width factors change places for reversed bars.
            shape.buildExtrusion(painter, left, right, bottom, top, xcero, ycero, isClockwise ? 1.0F : width, isClockwise ? width : 1.0F, reverseOrder, leftConnection, rightConnection);
            shape.prepare(painter, (short) 0);
            renderer.insertSegmentSorted((Pickable) shape);
            placeBarItem(painter, i, isClockwise, stacked, mode, reverseOrder);
        }

    }

    final Shape createShape() {
        if (model.isCompound())
            return new RingSeries();
        else
            return new Cap();
    }

    private final DirectionalElement getBarItem(int i) {
        return (DirectionalElement) getChildAt(i);
    }

    /**
     * A ring series wraps a box, and labels are placed against that box.
     */
    private Cap getBarAt(int i) {
        Shape shape = getShape(i);
        if (shape.getKind() == 2)
            return ((RingSeries) shape).getBox();
        else
            return (Cap) shape;
    }

    private void placeBarItem(Painter painter, int i, boolean hasLabel, boolean stacked, boolean mode, boolean reverseOrder) {
        BarDataLabel item = getElement(i);
        if (!item.isVisible())
            return;
        Cap col = getBarAt(i);
        Face positionFace;
        Face valueFace;
        // In a fixed stacked layout both positions use the side face. In a fixed unstacked layout
        // the label goes on the left or right face, chosen by reversal and the sign of
        // getSeriesCount. With autoScale the label goes on an end or side face and the value on
        // the top face; otherwise both go on the top face.
        if (isFixedLayout()) {
            if (stacked) {
                positionFace = valueFace = getSideFace(col);
            } else {
                if (getSeriesCount() < 0)
                    positionFace = hasLabel ? col.getRightFace() : col.getLeftFace();
                else
                    positionFace = hasLabel ? col.getLeftFace() : col.getRightFace();
                valueFace = getSideFace(col);
            }
        } else
        if (mode) {
            if (reverseOrder)
                positionFace = hasLabel ? col.getLeftFace() : col.getRightFace();
            else
                positionFace = hasLabel ? col.getFirstSideFace() : col.getLastSideFace();
            valueFace = col.getTopFace();
        } else {
            positionFace = valueFace = col.getTopFace();
        }

        BarChartRenderer renderer = getRenderer();
        Vector3 origin = renderer.getOriginPoint();
        // The shared origin vector is overwritten twice, so the label position is used before the
        // value centre is computed.
        positionFace.computeCenter(origin);
        item.placeLabel(painter, origin.x, origin.y, origin.z);
        valueFace.computeCenter(origin);
        item.setValue(painter, origin.x, origin.y, origin.z);
        renderer.insertSegmentSorted((Pickable) item);
    }

    public final void onChange(CellRegion region) {
        // Walks the indices from last to first; does nothing when there are no shapes.
        for (int i = getItemCount(); i-- > 0;)
            onChangeAt(region, i);

    }

    public final void onChangeAt(CellRegion region, int index) {
        Object o = null;
        Shape shape = getShape(index);
        PointList coords;
        // A fixed layout prefers the overflow polygon. It falls back to the bottom polygon for
        // ring shapes and to the side polygon for boxes.
        if (isFixedLayout()) {
            coords = getOverflowPolygon(shape, -15, 15);
            if (coords == null) {
                if (shape.getKind() == 2)
                    coords = shape.getBottomPolygon(true);
                else
                    coords = getSidePolygon(shape);
            }
        } else {
            coords = shape.getBottomPolygon(true);
        }
        SelectionHandle.drawAllPoints(region, coords);
    }
}
