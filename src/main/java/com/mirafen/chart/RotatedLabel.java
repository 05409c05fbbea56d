package com.mirafen.chart;

/**
 * A label placed around a center point at a rotation angle, with a connector
 * back to its anchor point.
 *
 */
public class RotatedLabel extends DrawingObject {

    int anchorX;

    int anchorY;

    boolean fixed;

    private ConnectorLayout connector;

    public RotatedLabel(ChartCanvas owner, ChartItem target) {
        super(owner, target);
        this.connector = new ConnectorLayout(this);
        this.fixed = false;
    }

    /**
     * Gets the angle of the label around its center point.
     *
     * @return the angle.
     */
    public final double getAngle() {
        return this.connector.angle;
    }

    /**
     * Gets the text height of the label, or 0 when it does not apply.
     *
     * @param canvas the canvas to be rendered.
     * @return the measurement.
     */
    public final int getFillType(app.format.Canvas canvas) {
        // Stays 0 unless the label is rotated. The label's font is applied first; a line height
        // below its ascent plus descent is raised to that sum.
        int s = 0;
        if (isRotated()) {
            this.canvas.drawFormat(canvas, getFormatStore());
            s = canvas.getLineHeight();
            if (s < (canvas.getAscent() + canvas.getDescent())) {
                s = canvas.getAscent() + canvas.getDescent();
            }
        }
        return s;
    }

    /**
     * Gets the x coordinate of the anchor point.
     *
     * @return the anchor x.
     */
    public final int getWidthOffset() {
        return anchorX;
    }

    /**
     * Gets the y coordinate of the anchor point.
     *
     * @return the anchor y.
     */
    public final int getHeightOffset() {
        return anchorY;
    }

    public final void applyMove(ChartRegion outline) {
        app.format.Rectangle2 r = getBoundsRect();
        this.connector.rotateLabel(outline, r.centerX(), r.centerY(), r.width);
    }

    public final void computeMove(ChartRegion outline) {
        app.format.Rectangle2 r2 = getBoundsRect();
        this.connector.updateAngle(outline, r2.centerX(), r2.centerY(), r2.width);
    }

    /**
     * A fixed label is left alone. The radius is half the width plus a fifteenth of it, so a width
     * of 300 gives 150 + 20 = 170. When not toRight, the label is shifted left by its width so it
     * ends at the point.
     */
    public final void onBoundsChanged(app.format.Rectangle2 bounds, boolean toRight) {
        if (!this.fixed) {
            int r = bounds.halfWidth() + bounds.width / 15;
            this.x = (int) ((bounds.centerX()) + LabelGeometry.projectX(r, connector.angle) + 0.5);
            this.y = (int) ((bounds.centerY()) + LabelGeometry.projectY(r, connector.angle) + 0.5)
                    - halfHeight();
            if (!toRight) {
                this.x -= width;
            }
            applyUnlocked();
        }
    }

    /**
     * Manual labels are repositioned along the connector and marked dirty. Others commit to their
     * target.
     */
    public final void onBoundsUpdated(app.format.Rectangle2 bounds) {
        int radius = bounds.halfWidth();
        int cx = bounds.centerX();
        int cy = bounds.centerY();
        LabelGeometry.positionLabelAt(this, cx, cy, this.anchorX, this.anchorY, radius, connector.angle);
        if (!isLocked()) {
            connector.placeLabel(getFillType(), cx, cy, this.anchorX, this.anchorY);
            applyUnlocked();
        } else {
            applyLocked();
        }
        clampPoint(this.anchorX, this.anchorY);
    }

    /**
     * The anchor lies on the circle edge at the given angle. savedX and savedY record the center
     * before any manual move. The angle is stored in the range below 270, so 300 becomes -60.
     */
    public final void drawRotated(app.format.Canvas canvas, app.format.Rectangle2 r, double angle) {
        if (hasBounds()) {
            int radius = r.halfWidth();
            int cx = r.centerX();
            int cy = r.centerY();
            this.anchorX = (int) ((cx) + LabelGeometry.projectX(radius, angle) + 0.5);
            this.anchorY = (int) ((cy) + LabelGeometry.projectY(radius, angle) + 0.5);
            LabelGeometry.positionLabelAt(this, cx, cy, this.anchorX, this.anchorY, radius, angle);
            this.startX = centerX();
            this.startY = centerY();
            if (!isLocked()) {
                connector.placeLabel(getFillType(), cx, cy, this.anchorX, this.anchorY);
                applyUnlocked();
            } else {
                applyLocked();
            }
            clampPoint(this.anchorX, this.anchorY);
            this.connector.angle = (angle < 270.0) ? angle : angle - 360;
        }
    }

    public final boolean isRemovable() {
        return true;
    }

    /**
     * Centers the label between the points at 75% and 25% of the polyline. With count 8 these are
     * indices 6 and 2. The arrays need at least one entry even when count is 0.
     */
    final void drawAt(app.format.Canvas canvas, app.format.PointList points) {
        if (hasBounds()) {
            drawIfVisible(canvas);
            int x1 = points.xs[points.count * 75 / 100];
            int y1 = points.ys[points.count * 75 / 100];
            int x2 = points.xs[points.count * 25 / 100];
            int y2 = points.ys[points.count * 25 / 100];
            int l = (x1 + x2) * 50 / 100;
            int t = (y1 + y2) * 50 / 100;
            this.x = l - halfWidth();
            this.y = t - halfHeight();
            this.startX = centerX();
            this.startY = centerY();
            if (!isLocked()) {
                applyUnlocked();
            } else {
                applyLocked();
            }
            clampPoint(l, t);
        }
    }

    public final void onSelectionChanged(boolean val) {
        connector.drawConnector(this.anchorX, this.anchorY, val);
    }

    public final void onLayoutChanged(boolean from, int i, int y, app.format.LineShape path) {
        connector.routeConnector(anchorX, anchorY, from, i, y,
                ((BarPlot) layer.group).formatter, path);
    }

    /**
     * A fixed label with a connector shrinks it to the point x, y when its center lies left of x
     * or it is manual. Any other label reroutes its connector.
     */
    public final void clampPoint(int x, int y) {
        super.clampPoint(x, y);
        if (this.fixed) {
            if (hasBounds() && (centerX() < x || !isLocked())) {
                bounds.setSegment(x, y, x, y);
            }
        } else {
            app.format.Rectangle2 r = getBoundsRect();
            connector.routeSegment(x, y, r.centerX(), r.centerY(), r.width, r.width);
        }
    }

    /**
     * The owner must be a BarPlot, or the cast throws ClassCastException.
     */
    private app.format.Rectangle2 getBoundsRect() {
        return ((BarPlot) layer.group).formatter.bounds;
    }

    /**
     * Rotated only for bounds of kind 10 that are also orphans.
     */
    private boolean isRotated() {
        return ((Series) layer.group.model).getLineSet().getKind() == 10
                && ((Series) layer.group.model).getLineSet().isOrphan();
    }

}
