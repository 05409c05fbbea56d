package com.mirafen.chart;

/**
 * Chart element for a group of items whose labels are placed around each
 * item, internal use only.
 *
 */
class ChartGroupRenderer extends ChartElement4 {

    /** the owning format set. */
    private ChartFormatSetOwner owner;

    /**
     * Construct the chart group renderer with the specified holder.
     *
     * @param holder the holder of the chart.
     */
    ChartGroupRenderer(ChartFormatSetOwner holder) {
        super(holder.owner);
        this.owner = holder;
    }

    /**
     * Visible only for type 0.
     */
    public final boolean isVisible(short type) {
        return type == 0;
    }

    /**
     * Target, bounds and items are all null for this element, and the layout hooks below do
     * nothing.
     */
    public final ChartElement2 getTarget() {
        return null;
    }

    public final app.format.Rect getBounds() {
        return null;
    }

    public final SeriesGroup2 getItems() {
        return null;
    }

    public final void createBounds(app.format.Point2 source, app.format.Point2 bounds, double startAngle,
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

    public final void drawItems(app.format.Canvas canvas, app.format.Point2 rect) {
    }

    /**
     * refresh runs first. The frame and labels are drawn only when the element is both filled and
     * enabled.
     */
    public final void paintItems(app.format.Canvas canvas) {
        this.refresh();
        if (isFilled && isEnabled) {
            painter.drawFrame(canvas, this.getStyleFor());
            drawLabels(canvas);
        }
    }

    public final boolean hasFrame() {
        return false;
    }

    public final boolean isRemovable() {
        return false;
    }

    /**
     * Needs a visible owner and a chart style that is present and enabled. A null style gives
     * false.
     */
    public final boolean hasCellRange() {
        if (this.owner.isVisible()) {
            ElementStyle style = this.owner.getChart().getStyle();
            if (style != null) {
                return style.isEnabled();
            }
        }
        return false;
    }

    public final boolean isEnabled() {
        return true;
    }

    public final boolean isAxisVisible() {
        return true;
    }

    public final boolean hasMarkersFlag() {
        return false;
    }

    public final boolean isStacked() {
        return false;
    }

    public final boolean isSelected() {
        return false;
    }

    public final boolean isActive() {
        return this.owner.isVisible();
    }

    /**
     * Places each label beside its item, along the item's angle.
     */
    public final void layoutLabels(app.format.Canvas canvas, boolean flag) {
        // Label i is placed from owner item i. The count comes from the labels, so the owner must
        // hold at least that many items. The offsets use the painter's distances projected along
        // each item's angle.
        if (isFilled && isEnabled) {
            LabelList labels = getLabels();
            int count = labels.size();
            for (int i = 0; i < count; ++i) {
                SliceLayout slice = this.owner.getItem(i);
                app.format.Rect r = slice.bounds;
                int x1 = r.x1;
                int y1 = r.y1;
                int x2 = r.x2;
                int y2 = r.y2;
                int radius = slice.getRadius();
                double angle = slice.angle;
                int dx = (int) (LabelGeometry.projectX(painter.distanceX, angle) + 0.5);
                int dy = (int) (LabelGeometry.projectY(painter.distanceY, angle) + 0.5);
                LabelGeometry.positionRotatedLabel(labels.get(i), x1, y1, x2 + dx, y2 + dy, radius, angle);
            }
        }
    }

    private void drawLabels(app.format.Canvas canvas) {
        ChartElementGroup style = getStyleFor();
        LabelList labels = getLabels();
        int count = labels.size();
        for (int i = 0; i < count; ++i) {
            DrawingObject label = labels.get(i);
            painter.drawLabel(canvas, style, label, label.text, 30, 48, -1, true, true);
        }
    }

    /**
     * Walks the labels from last to first, taking each one out of the region.
     */
    public final void visit(app.format.CellRegion region) {
        LabelList labels = getLabels();
        for (int i = labels.size(); --i >= 0; ) {
            HitTest.subtractLabel(region, labels.get(i));
        }
    }

}
