package com.mirafen.chart;

import app.format.Canvas;
import app.format.Point2;
import app.format.Rect;
import app.format.Rectangle2;

abstract class AxisLayout2 extends ChartGroupBase {
    PlotAreaLayout owner;

    AxisLayout2(PlotAreaLayout list) {
        super(list.formatSource);
        this.owner = list;
    }

    /**
     * Only orientation 3 changes the size, and only for the category and value axes. The size is
     * then measured from where the axis crosses its neighbor.
     */
    public final int adjustSize(int size) {
        switch (this.getOrientation()) {
            case 3:
                if (!this.owner.isSecondAxis(this)) {
                    AxisLayout2 neighbor = this.neighbor();
                    int neighborExtent = neighbor.getCrossing();
                    if (this.compact) {
                        if (this.reversed) {
                            size = neighborExtent - (neighbor.bounds.x2 - size);
                        } else {
                            size = neighbor.bounds.x1 + size - neighborExtent;
                        }
                    } else if (this.reversed) {
                        size = neighbor.bounds.y1 + size - neighborExtent;
                    } else {
                        size = neighborExtent - (neighbor.bounds.y2 - size);
                    }
                }
        }

        return size;
    }

    public final Rect createBounds() {
        return new Rect();
    }

    public final OperandCombiner createOverlay() {
        return new OperandCombiner(this);
    }

    /**
     * The clamp argument is ignored. clampValue is always applied.
     */
    public final void layoutAtValue(Point2 startPoint, Point2 endPoint, double value, boolean clamp) {
        this.applyEdge(startPoint, endPoint, this.clampValue(value));
    }

    public final void layoutAtIndex(Point2 startPoint, Point2 endPoint, int index, boolean inset, boolean adjust) {
        this.applyEdge(startPoint, endPoint, this.positionFor(index, adjust));
    }

    /**
     * A line spans the neighbor's bounds across, at the given value along the axis.
     */
    private void applyEdge(Point2 target, Point2 middle, int value) {
        Rect bounds = this.neighborRect();
        if (this.compact) {
            target.x = bounds.x1;
            middle.x = bounds.x2;
            middle.y = value;
            target.y = value;
        } else {
            middle.x = value;
            target.x = value;
            target.y = bounds.y1;
            middle.y = bounds.y2;
        }

    }

    public final void setAnchor(Point2 point, int axisIndex, int total) {
        int offset = this.offsetFor(axisIndex, total);
        if (this.compact) {
            point.y = offset;
        } else {
            point.x = offset;
        }

        // Orientations 1 and 2 snap to the plot edge. Orientation 3 sits on this axis's own
        // bounds.
        switch (this.getOrientation()) {
            case 1:
            case 2:
                this.snapToBounds(point);
                break;
            case 3:
                if (this.compact) {
                    point.x = this.bounds.x1;
                } else {
                    point.y = this.bounds.y1;
                }
        }

    }

    public final void snapToBounds(Point2 point) {
        Rectangle2 bounds = this.owner.bounds;
        if (this.compact) {
            point.x = this.horizontal ? bounds.right() : bounds.x;
        } else {
            point.y = this.horizontal ? bounds.y : bounds.bottom();
        }

    }

    public final void layoutLabel(Point2 start, Point2 end, int axisIndex, int angle, short poi, boolean inset) {
        int calculated = this.positionFor(axisIndex, inset);
        if (this.compact) {
            start.x = this.bounds.x1;
            start.y = calculated;
        } else {
            start.x = calculated;
            start.y = this.bounds.y1;
        }

        this.placeLabel(start, end, axisIndex, angle, poi);
    }

    public final void computeOffset(Canvas canvas, Point2 offset) {
        int tickLength = this.paddingFor(canvas, true);
        if (this.compact) {
            // The title anchor sits one tick length outside the owner's bounds, at the middle of
            // the span.
            offset.x = this.reversed ? this.owner.right() + tickLength : this.owner.x - tickLength;
            offset.y = this.bounds.y1 + this.getTotal() / 2;
        } else {
            offset.x = this.bounds.x1 + this.getTotal() / 2;
            offset.y = this.reversed ? this.owner.y - tickLength : this.owner.bottom() + tickLength;
        }

    }

    public final boolean isVisibleFlag() {
        return this.metrics.isSelf();
    }

    /**
     * A secondary value axis (the third) shows its labels only where its stacking differs from the
     * primary value axis' (the second); the category and value axes always show theirs.
     */
    public final boolean isRemovableFlag() {
        if (this.owner.isSecondAxis(this)) {
            return this.isStacked() != this.owner.second.isStacked();
        } else {
            return true;
        }
    }

    public final boolean isStacked() {
        return this.owner.isAxisStacked(this);
    }

    public final boolean isHorizontal() {
        if (this.owner.isSecondAxis(this)) {
            return this.isFilled() != this.owner.second.isFilled();
        } else {
            return true;
        }
    }

    public final boolean hasLabels() {
        return this.metrics.hasLabels();
    }

    public final boolean isFilled() {
        return this.owner.isReversed(this);
    }

    /**
     * When several groups share the axis, only the first or last one shows a title, depending on
     * reversed.
     */
    public final boolean hasAxisTitle() {
        if (this.owner.isSecondAxis(this)) {
            int n = this.getAxisGroup().childCount();
            if (n > 1) {
                int index = this.owner.getIndex();
                if (index == 0) {
                    return this.reversed;
                }

                if (index == n - 1) {
                    return !this.reversed;
                }

                return false;
            }
        }

        return true;
    }

    public final boolean hasMarkersFlag() {
        return this.model.isVertical();
    }

    public final boolean isVertical() {
        return this.model.isReversed();
    }

    public final boolean isFilled2() {
        boolean enabled = this.model.isEnabled();
        if (enabled && this.owner.isSecondAxis(this)) {
            enabled = this.neighbor().model.isSharedEnabled();
        }

        return enabled;
    }

    abstract int valueToOffset(double value);

    abstract int lengthInPixels();

    abstract int valueToEdge(double value);

    abstract int extent();

    abstract int valueToPosition(double value, boolean inner);

    abstract int offsetFor(int index, int total);

    abstract int positionFor(int index, boolean inset);

    abstract int clampValue(double value);

    /**
     * The groups that share the axis: the plot's series owner, whose children are the plots.
     */
    final GroupedSeries getAxisGroup() {
        return this.owner.getSeriesOwner();
    }

    /**
     * Where the other axis crosses this one, in pixels: the scale's crossing value (getWidth) on
     * this axis.
     */
    final int getCrossing() {
        return this.clampValue(this.metrics.getWidth());
    }

    private AxisLayout2 neighbor() {
        return this.owner.pairedAxis(this);
    }

    private Rect neighborRect() {
        return this.neighbor().bounds;
    }

    /**
     * The tick mark at the point on the axis, as a line from start to end across the axis: mark 1
     * reaches into the plot, 2 out of it, 3 across the axis, by length pixels each way; mark 0
     * leaves a point. The plot lies right of a vertical axis and above a horizontal one, unless
     * reversed puts the axis on the other side.
     */
    final void placeLabel(Point2 start, Point2 end, int index, int length, short mark) {
        int inner = mark == 1 || mark == 3 ? length : 0;
        int outer = mark == 2 || mark == 3 ? length : 0;
        end.x = start.x;
        end.y = start.y;
        if (this.compact) {
            start.x -= this.reversed ? inner : outer;
            end.x += this.reversed ? outer : inner;
        } else {
            start.y -= this.reversed ? outer : inner;
            end.y += this.reversed ? inner : outer;
        }
    }
}
