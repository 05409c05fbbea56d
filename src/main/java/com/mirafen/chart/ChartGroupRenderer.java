package com.mirafen.chart;

/**
 * Chart element for a group of items whose labels are placed around each
 * item, internal use only.
 *
 */
class ChartGroupRenderer extends ChartGroupBase {

    /** the radar plot whose spokes the labels stand at. */
    private SeriesList owner;

    /**
     * Construct the chart group renderer with the specified holder.
     *
     * @param holder the holder of the chart.
     */
    ChartGroupRenderer(SeriesList holder) {
        super(holder.chart);
        this.owner = holder;
    }

    /**
     * Visible only for type 0.
     */
    public final boolean acceptsFlag(short type) {
        return type == 0;
    }

    /**
     * Target, bounds and items are all null for this element, and the layout hooks below do
     * nothing.
     */
    public final ChartElement createAxis() {
        return null;
    }

    public final app.format.Rect createBounds() {
        return null;
    }

    public final OperandCombiner createOverlay() {
        return null;
    }

    public final void layoutAtValue(app.format.Point2 source, app.format.Point2 bounds, double startAngle,
            boolean scatter) {
    }

    public final void layoutAtIndex(app.format.Point2 s,
            app.format.Point2 color, int i, boolean f1, boolean f2) {
    }

    public final void setAnchor(app.format.Point2 b, int c, int d) {
    }

    public final void layoutLabel(app.format.Point2 data,
            app.format.Point2 d2, int k, int t, short u,
            boolean cont) {
    }

    public final void computeOffset(app.format.Canvas canvas, app.format.Point2 rect) {
    }

    /**
     * The label slots are bound to the axis items first; the labels are then sized in the group's
     * format, only when the element is both visible and enabled.
     */
    public final void refresh(app.format.Canvas canvas) {
        this.prepareSeries();
        if (visible && enabled) {
            context.fillFormat(canvas, this.getPlotInfo());
            drawLabels(canvas);
        }
    }

    public final boolean isFilled() {
        return false;
    }

    public final boolean isRemovable() {
        return false;
    }

    /**
     * Needs a visible owner and a chart style that is present and enabled. A null style gives
     * false.
     */
    public final boolean isVisibleFlag() {
        if (this.owner.hasData()) {
            ChartElement2 style = this.model;
            if (style != null) {
                return style.isVisible();
            }
        }
        return false;
    }

    public final boolean hasLabels() {
        return true;
    }

    public final boolean hasAxisTitle() {
        return true;
    }

    public final boolean hasMarkersFlag() {
        return false;
    }

    public final boolean isStacked() {
        return false;
    }

    public final boolean isVertical() {
        return false;
    }

    public final boolean isActiveFlag() {
        return this.owner.hasData();
    }

    /**
     * Places each label beside its item, along the item's angle.
     */
    public final void refresh(app.format.Canvas canvas, boolean flag) {
        // Label i is placed from owner item i. The count comes from the labels, so the owner must
        // hold at least that many items. The offsets use the painter's distances projected along
        // each item's angle.
        if (visible && enabled) {
            SeriesGroup2 labels = firstSeries();
            int count = labels.itemCount();
            for (int i = 0; i < count; ++i) {
                SeriesLayer slice = this.owner.getSeries(i);
                app.format.Rect r = slice.bounds;
                int x1 = r.x1;
                int y1 = r.y1;
                int x2 = r.x2;
                int y2 = r.y2;
                int radius = slice.getTotal();
                double angle = slice.scale;
                int dx = (int) (LabelGeometry.projectX(context.offsetX, angle) + 0.5);
                int dy = (int) (LabelGeometry.projectY(context.offsetY, angle) + 0.5);
                LabelGeometry.positionLabelAt(labels.itemAt(i), x1, y1, x2 + dx, y2 + dy, radius, angle);
            }
        }
    }

    private void drawLabels(app.format.Canvas canvas) {
        FormatStore style = getPlotInfo();
        SeriesGroup2 labels = firstSeries();
        int count = labels.itemCount();
        for (int i = 0; i < count; ++i) {
            DataPointCursor label = labels.itemAt(i);
            context.drawTextBox(canvas, style, label, label.labels, 30, 48, -1, true, true);
        }
    }

    /**
     * Walks the labels from last to first, taking each one out of the region.
     */
    public final void visit(app.format.CellRegion region) {
        SeriesGroup2 labels = firstSeries();
        for (int i = labels.itemCount(); --i >= 0; ) {
            SelectionHandle.drawSelectionFrame(region, labels.itemAt(i));
        }
    }

    /**
     * The labels stand around the plot, along no axis direction.
     */
    public final boolean isHorizontal() {
        return false;
    }
}
