/*
 * Lays out and draws a group of bar-type series through one shared Painter, whose canvas is bound
 * only for the length of a call. drawItems empties the segment list and lets the subclass's
 * layoutSegments refill it through insertSegmentSorted, then unbinds the canvas. renderItems and
 * renderSegments walk that list: they paint it in order when a canvas is bound and hit-test it
 * when none is. layoutBounds shrinks and shifts the private bounds rectangle until the cap's
 * laid-out outline fits a target. The corner points, origin point and transform returned by the
 * accessors are the group's own objects, shared with the series that call them.
 */
package app.chart.bar;

import com.mirafen.chart.ChartCanvas;
import com.mirafen.chart.ChartElementGroup;
import com.mirafen.chart.LayoutFlags;
import com.mirafen.chart.SelectionHandle;
import drawing.Cap;
import drawing.Painter;
import drawing.Pickable;
import drawing.PointPair;
import drawing.ShapeList;
import drawing.TransformBuilder;
import drawing.Vector3;
import app.format.Canvas;
import app.format.Point2;
import app.format.Rectangle2;

import java.util.Vector;

public abstract class AbstractPlotGroup extends ChartElementGroup {
    /**
     * When set, renderSegments makes a second full pass calling paintOverlay after every segment
     * has been painted, so overlays land above all segments.
     */
    boolean hasOverlay;
    /**
     * Handed to the painter as occlusion state on each drawItems call; its width is set once, in
     * the constructor.
     */
    private ShapeList shapeList;
    private Rectangle2 bounds;
    private Painter painter;
    private Cap cap;
    private PointPair pointPair;
    /**
     * Pickable segments kept in descending depth order and rebuilt by every drawItems call.
     */
    private Vector segments;

    AbstractPlotGroup(ChartCanvas canvas) {
        super(canvas);
        shapeList = new ShapeList();
        shapeList.setWidth(0.5F);
        bounds = new Rectangle2();
        painter = new Painter();
        cap = new Cap();
        pointPair = new PointPair();
        segments = new Vector();
    }

    /**
     * Layout runs only when a real canvas is passed; with null the painter has no canvas, so
     * paintSegments takes the hit-testing path. The canvas is unbound afterwards so the painter
     * keeps no reference between calls.
     */
    public final void renderItems(Canvas canvas, SelectionHandle handle) {
        if (canvas != null) {
            layoutItems(canvas);
        }
        bindCanvas(canvas);
        paintSegments(painter, handle);
        clearCanvas();
    }

    public void update() {
        super.update();
    }

    public final void drawItems(Canvas canvas) {
        bindCanvas(canvas);
        // Clearing first stops segments of the previous layout from staying in the list beside the
        // new ones.
        clearSegments();
        painter.setOcclusion(shapeList);
        layoutSegments(painter);
        clearCanvas();
    }

    abstract void paintSegments(Painter painter, SelectionHandle handle);

    abstract void layoutSegments(Painter painter);

    // Keeps the segments ordered by descending depth.
    final void insertSegmentSorted(Pickable segment) {
        float depth = segment.getDepth();
        int count = countSegments();
        // Inserts before the first segment with a smaller depth, so equal depths keep insertion
        // order; e.g. depths [5, 3] plus a new 4 gives [5, 4, 3], and a new 3 goes after the
        // existing 3.
        for (int i = 0; i < count; i++)
            if (depth > segmentAt(i).getDepth()) {
                segments.insertElementAt(segment, i);
                return;
            }

        segments.addElement(segment);
    }

    /**
     * The target becomes the union of the cap's top and bottom polygon bounds, covering the whole
     * box on screen.
     */
    final void fitBounds(Rectangle2 target) {
        Rectangle2 first = cap.getTopPolygon(true).getBounds();
        Rectangle2 second = cap.getBottomPolygon(true).getBounds();
        target.setFrom(first);
        target.union(second);
    }

    final void renderSegments(Painter painter, SelectionHandle handle) {
        // No canvas means a selection pass: an idle handle runs the read, dispatch, process
        // sequence; otherwise the topmost hit segment is offered to each visible series until one
        // claims it.
        if (!painter.hasCanvas()) {
            if (handle.isIdle()) {
                readRecord(handle);
                dispatch(handle);
                processRecord(handle);
            } else {
                Pickable segment = findSegmentAt(handle);
                if (segment != null) {
                    int count = size2();
                    for (int i = 0; i < count; i++) {
                        SeriesContainer series = getSeriesAt(i);
                        if (series.isVisible() && series.pickSeriesItem(handle, segment))
                            return;
                    }

                }
            }
        } else {
            // Painted from index 0 upward, so the largest depth is drawn first and smaller depths
            // are drawn over it.
            int count = countSegments();
            for (int i = 0; i < count; i++)
                segmentAt(i).paint(this.painter);
            if (hasOverlay) {
                for (int i = 0; i < count; i++)
                    segmentAt(i).paintOverlay(this.painter);
            }
        }
    }

    final int segmentCount() {
        return getSeriesState().getSteps();
    }

    /**
     * Point 0 of the painter is a shared scratch vector; callers such as BarSeries write into it,
     * so its contents last only until the next write.
     */
    final Vector3 getOriginPoint() {
        return painter.getPoint(0);
    }

    final Vector3 originInto(Vector3 target) {
        return painter.point(0, target);
    }

    final ShapeList getRenderState() {
        return shapeList;
    }

    final short quadrant(boolean useValueAxis) {
        return getSeriesState().getQuadrant(useValueAxis);
    }

    private final SeriesContainer getSeriesAt(int i) {
        return (SeriesContainer) items.getAt(i);
    }

    final LayoutFlags getPlotArea() {
        return getModel().getLayoutFlags();
    }

    final TransformBuilder getSeriesState() {
        return painter.getTransform();
    }

    final PointPair getAxisRight() {
        return pointPair;
    }

    final Vector3 getMaxCorner() {
        return pointPair.getEnd();
    }

    final Vector3 getMinCorner() {
        return pointPair.getStart();
    }

    private final Painter bindCanvas(Canvas canvas) {
        painter.setCanvas(canvas);
        return painter;
    }

    final boolean isVisibleState() {
        return getSeriesState().isActive();
    }

    final void layoutAllSeries(Painter painter) {
        // Does nothing unless needsUpdate() is true; hidden series are skipped.
        if (needsUpdate()) {
            int count = size2();
            for (int i = 0; i < count; i++) {
                SeriesContainer series = getSeriesAt(i);
                if (series.isVisible())
                    series.layoutSeries(painter);
            }

        }
    }

    private final void clearCanvas() {
        painter.setCanvas((Canvas) null);
    }

    // Shrinks the bounds until the laid-out shape fits the target, then shifts it inside.
    void layoutBounds(Painter painter, Rectangle2 target) {
        bounds.setFrom(target);
        Rectangle2 bounds1 = canvas.newRect();
        // Each pass re-lays out with the current bounds, then measures the result; the loop ends
        // once the outline fits or the bounds become empty, and each pass shrinks the bounds by
        // canvas.w72 and canvas.h72.
        do {
            refreshLayout(painter);
            fitBounds(bounds1);
            if (isOutside() || bounds1.width <= target.width && bounds1.height <= target.height)
                break;
            this.bounds.inflate(-canvas.w72, -canvas.h72);
        } while (true);
        // Moves the bounds by the amount the outline spills over one side; e.g. an outline at x 4
        // against a target at x 10 shifts the bounds 6 to the right. Only one side is corrected
        // per axis.
        if (bounds1.x < target.x)
            bounds.x += target.x - bounds1.x;
        else
        if (bounds1.right() > target.right())
            bounds.x -= bounds1.right() - target.right();
        if (bounds1.y < target.y)
            bounds.y += target.y - bounds1.y;
        else
        if (bounds1.bottom() > target.bottom())
            bounds.y -= bounds1.bottom() - target.bottom();
        // A final layout applies the shifted bounds.
        refreshLayout(painter);
        // Releases the rectangle taken from canvas.newRect; the two calls must stay
        // paired.
        canvas.releaseRect();
    }

    void layoutStyles(Painter canvas) {
        // The start point of the pair is the min corner and the end point the max corner.
        Vector3 p1 = getMinCorner();
        Vector3 p2 = getMaxCorner();
        cap.renderBox(canvas, p1.x, p2.x, p1.y, p2.y, p1.z, p2.z);
    }

    final void addStyledPoint(Vector3 point, Point2 style) {
        getSeriesState().addStyledPoint(point, style);
    }

    final boolean isOutside() {
        return bounds.isEmpty();
    }

    private void clearSegments() {
        segments.setSize(0);
    }

    private Pickable segmentAt(int i) {
        return (Pickable) segments.elementAt(i);
    }

    private int countSegments() {
        return segments.size();
    }

    /**
     * Scans from the end of the list, the reverse of paint order, so the segment drawn last wins a
     * hit test; returns null when nothing hits or the list is empty.
     */
    private Pickable findSegmentAt(SelectionHandle handle) {
        int count = countSegments();
        do {
            if (count-- > 0) {
                Pickable candidate = segmentAt(count);
                if (candidate.hitTest(handle.owner, handle.anchorX))
                    return candidate;
            } else {
                return null;
            }
        } while (true);
    }

    /**
     * Fits the viewport to the bounds and corner points, applies the transform stack, then draws
     * the cap, so bounds and corners must be set before this runs.
     */
    private void refreshLayout(Painter canvas) {
        TransformBuilder transform = getSeriesState();
        transform.fitViewport(bounds, getMinCorner(), getMaxCorner());
        transform.applyStack();
        cap.drawAll(canvas);
    }
}
