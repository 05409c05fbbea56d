/*
 * Lays out one plot area: a rectangle plus up to three axis layouts and two series layouts, one
 * bound to the second axis and one to the optional third. setAxes must run before the other work,
 * because first stays null until then. computeLayout narrows a range passed in as a point, and
 * applyLayout then fixes the bounds and the axis crossings. The render methods mostly walk the
 * second axis, then the first, then the third. setSecondary creates and drops the third axis and
 * its series layout together, and every step that touches them is guarded by hasThird.
 */
package com.mirafen.chart;

/**
 * The layout of one chart plot area and its axes. Internal use only.
 *
 */
class PlotAreaLayout extends ChartLayoutBase {

    AxisLayout2 first;

    AxisLayout2 second;

    AxisLayout2 third;

    app.format.Rectangle2 bounds;

    ChartCanvas formatSource;

    private SeriesLayout primary;

    private SeriesLayout secondary;

    PlotAreaLayout(ChartCanvas config) {
        super();
        this.formatSource = config;
        // The second axis always uses the linear mapper, and its series layout is bound to it here
        // for the object's whole life.
        this.second = createAxis(true);
        this.primary = createSeriesLayout(this.second);
        this.bounds = new app.format.Rectangle2();
    }

    public final int compareValue(com.mirafen.util.Copyable o) {
        // Equality is identity only: any other object compares as 1, never as smaller.
        return ((PlotAreaLayout) o == this) ? 0 : 1;
    }

    final void updateBounds(app.format.Rectangle2 rect) {
        this.first.paintGraphics(rect);
        this.second.paintGraphics(rect);
        if (hasThird()) {
            this.third.paintGraphics(rect);
        }
    }

    final void collectItems(com.mirafen.util.ObjectList list, boolean all) {
        // With all set, only the first axis overlay is collected; otherwise the second's and, if
        // present, the third's, each only when visible.
        if (all) {
            if (this.first.overlay.isVisible()) {
                list.addItem(this.first.overlay);
            }
        } else {
            if (this.second.overlay.isVisible()) {
                list.addItem(this.second.overlay);
            }
            if (hasThird()) {
                if (this.third.overlay.isVisible()) {
                    list.addItem(this.third.overlay);
                }
            }
        }
    }

    final void drawItems(app.format.Canvas canvas, SelectionHandle rules) {
        this.second.handleEvent(canvas, rules);
        this.first.handleEvent(canvas, rules);
        if (hasThird()) {
            this.third.handleEvent(canvas, rules);
        }
    }

    final void renderItems(app.format.Canvas canvas, SelectionHandle rules) {
        this.second.renderOverlay(canvas, rules);
        this.first.renderOverlay(canvas, rules);
        if (hasThird()) {
            this.third.renderOverlay(canvas, rules);
        }
    }

    final void renderPass(app.format.Canvas canvas, SelectionHandle rules, boolean flag) {
        this.second.renderLayers(canvas, rules, flag);
        this.first.renderLayers(canvas, rules, flag);
        if (hasThird()) {
            this.third.renderLayers(canvas, rules, flag);
        }
    }

    final void renderChildren(app.format.Canvas canvas, SelectionHandle rules) {
        // A null canvas skips background and border, so only the selection pass runs with rules.
        if (canvas != null) {
            getSeriesOwner().drawBackground(canvas, this.bounds);
        }
        this.second.renderSelection(canvas, rules);
        this.first.renderSelection(canvas, rules);
        if (hasThird()) {
            this.third.renderSelection(canvas, rules);
        }
        if (canvas != null) {
            getSeriesOwner().drawBorder(canvas, this.bounds);
        }
    }

    final void renderTertiary(app.format.Canvas canvas, SelectionHandle rules) {
        this.primary.layoutSeries(canvas, rules);
        if (hasThird()) {
            this.secondary.layoutSeries(canvas, rules);
        }
    }

    /**
     * Returns the first axis, or the second one when the first is given.
     */
    final AxisLayout2 pairedAxis(AxisLayout2 axis) {
        // Any axis other than first, including the third, gets first back.
        return (axis != this.first) ? this.first : this.second;
    }

    final GroupedSeries getSeriesOwner() {
        return (GroupedSeries) this.formatSource.getTextFormat();
    }

    final int getIndex() {
        return getSeriesOwner().indexOfChild(this);
    }

    private final ChartElement4 getAxes() {
        return this.formatSource.getStyle();
    }

    final void measureOwners(app.format.Canvas canvas, app.format.Margins r) {
        this.first.overlay.measure(canvas, r);
        this.second.overlay.measure(canvas, r);
        if (hasThird()) {
            this.third.overlay.measure(canvas, r);
        }
    }

    final void setAxes(AxisLayout axis) {
        ChartElement4 axes = getAxes();
        ChartSeries2 firstAxis = axes.getSeriesAxis(0);
        // The first axis is rebuilt when absent or when its mapper no longer accepts the series
        // axis scale type; type 1 picks the linear mapper, any other the scale mapper.
        if (this.first == null || !this.first.acceptsFlag(firstAxis.scaleType)) {
            this.first = createAxis(firstAxis.scaleType == 1);
        }
        this.first.setModel(firstAxis);
        this.second.setModel(axis);
        if (hasThird()) {
            this.third.setModel(axes.getAxisLayout(1));
        }
        // Flags are refreshed only after all models are set, and each series layout only after its
        // axis.
        this.first.refreshFlags();
        this.second.refreshFlags();
        this.primary.refresh();
        if (hasThird()) {
            this.third.refreshFlags();
            this.secondary.refresh();
        }
    }

    final boolean hasAny() {
        // Both the first and second axes need at least one series; the third is not checked.
        return (this.first.metrics.getSeriesCount() > 0) && (this.second.metrics.getSeriesCount() > 0);
    }

    /**
     * Labels low (1) follow the inversion of the opposite axis, and labels high (2) take the
     * negation of it. Labels next to the axis fall back to isReversed.
     */
    final boolean isAxisStacked(AxisLayout2 axis) {
        switch (axis.getOrientation()) {
        case 1:
            // For the third axis the opposite is taken to be first, since only first is singled
            // out here.
            return (axis == this.first) ? this.second.model.getFormat().isReversed() : this.first.model.getFormat().isReversed();
        case 2:
            return (axis == this.first) ? !this.second.model.getFormat().isReversed() : !this.first.model.getFormat().isReversed();
        default:
            return isReversed(axis);
        }
    }

    final boolean isReversed(AxisLayout2 axis) {
        boolean reversed;
        if (axis == this.first) {
            reversed = isFlipped(this.second);
        } else if (axis == this.second) {
            reversed = isFlipped(this.first);
        } else if (this.formatSource.getChartFormat().isXYType()) {
            reversed = !this.first.model.getFormat().isReversed();
        } else {
            reversed = !isFlipped(this.first);
        }
        return reversed;
    }

    final boolean isFirstAxis(AxisLayout2 arg2) {
        return (arg2 == this.first);
    }

    final boolean isSecondAxis(AxisLayout2 axis) {
        return axis == this.third;
    }

    final void layoutAxes(app.format.Canvas canvas) {
        this.first.paintAll(canvas);
        this.second.paintAll(canvas);
        this.primary.layoutLabels(canvas);
        if (hasThird()) {
            this.third.paintAll(canvas);
            this.secondary.layoutLabels(canvas);
        }
    }

    final void computeLayout(app.format.Canvas canvas, app.format.Point2 rect) {
        boolean flag = getSeriesOwner().vertical;
        app.format.Margins r = formatSource.newMargins();
        app.format.Margins r2 = formatSource.newMargins();
        // measure is re-run after each axis measures into r, so the plot bounds and axis lines
        // follow the margins gathered so far.
        measure(canvas, r);
        this.second.refresh(canvas);
        this.second.measure(canvas, r);
        if (hasThird()) {
            this.third.refresh(canvas);
            this.third.measure(canvas, r);
        }
        measure(canvas, r);
        this.first.refresh(canvas);
        if (flag) {
            this.first.measure(canvas, r2);
            // The first axis is also measured into the separate r2, and only the amount by which
            // r2 exceeds r narrows it: r.left 10 and r2.left 25 shift x1 right by 15, while
            // r2.left 5 gives max(0, -5) = 0 and no change.
            int extraLeft = Math.max(0, r2.left - r.left);
            int extraRight = Math.max(0, r2.right - r.right);
            if (extraLeft > 0 || extraRight > 0) {
                this.first.bounds.x1 += extraLeft;
                this.first.bounds.x2 -= extraRight;
                this.first.refresh(canvas);
            }
        }
        this.first.measure(canvas, r);
        measure(canvas, r);
        // Hands back the two margins taken from newMargins above.
        formatSource.releaseMargins(2);
        if (flag) {
            // rect is narrowed to this plot's extent, x only growing and y only shrinking: rect
            // 0..500 with bounds x 40 and right 300 becomes 40..300.
            rect.x = Math.max(rect.x, this.bounds.x);
            rect.y = Math.min(rect.y, this.bounds.right());
        } else {
            rect.x = Math.max(rect.x, this.bounds.y);
            rect.y = Math.min(rect.y, this.bounds.bottom());
        }
    }

    final void applyLayout(app.format.Canvas canvas, app.format.Point2 rect) {
        app.format.Rect rectA = this.first.bounds;
        app.format.Rect rectB = this.second.bounds;
        if (getSeriesOwner().vertical) {
            // The range from rect becomes the plot's x and width, so 40..300 gives width 260;
            // measure with null keeps these bounds instead of resetting them.
            this.bounds.x = rect.x;
            this.bounds.width = rect.y - rect.x;
            measure(canvas, (app.format.Margins) null);
            // Each axis collapses to a line through the other's crossing: the first goes
            // horizontal at the second's crossing, the second vertical at the first's.
            rectA.y1 = rectA.y2 = this.second.getCrossing();
            rectB.x1 = rectB.x2 = this.first.getCrossing();
        } else {
            this.bounds.y = rect.x;
            this.bounds.height = rect.y - rect.x;
            measure(canvas, (app.format.Margins) null);
            // Swapped: the first becomes vertical and the second horizontal.
            rectA.x1 = rectA.x2 = this.second.getCrossing();
            rectB.y1 = rectB.y2 = this.first.getCrossing();
        }
    }

    private void layoutOne(app.format.Canvas canvas, AxisLayout2 axis) {
        int startY;
        BorderStyle measurement = getSeriesOwner().getFormatHolder().getBorder();
        int startX;
        int endX;
        int endY;
        // A compact axis is a vertical line at the left edge, or with markers at the right edge
        // less the border's fill. A non-compact axis is a horizontal line at the bottom less the
        // border's fill, or with markers at the top. The fill is taken off only the right and
        // bottom.
        if (axis.compact) {
            if (axis.hasMarkers) {
                startX = this.bounds.right()
                        - canvas.fillIndex(measurement);
            } else {
                startX = this.bounds.x;
            }
            startY = this.bounds.y;
            endY = this.bounds.bottom() - canvas.fillIndexY(measurement);
            endX = startX;
        } else {
            if (axis.hasMarkers) {
                endY = this.bounds.y;
            } else {
                endY = this.bounds.bottom() - canvas.fillIndexY(measurement);
            }
            startY = endY;
            startX = this.bounds.x;
            endX = this.bounds.right()
                    - canvas.fillIndex(measurement);
        }
        axis.bounds.set(startX, startY, endX, endY);
    }

    private void measure(app.format.Canvas canvas, app.format.Margins r) {
        if (r != null) {
            // A non-null r resets the bounds from this layout's own rectangle and insets them by
            // r; null keeps the bounds as they are.
            this.bounds.setFrom(this);
            this.bounds.inset(r);
        }
        layoutOne(canvas, this.first);
        layoutOne(canvas, this.second);
        if (hasThird()) {
            layoutOne(canvas, this.third);
        }
    }

    final void setSecondary(boolean secondary) {
        if (secondary) {
            // An existing third axis and its series layout are kept, not rebuilt.
            if (!hasThird()) {
                this.third = createAxis(true);
                this.secondary = createSeriesLayout(this.third);
            }
        } else {
            this.third = null;
            this.secondary = null;
        }
    }

    private final boolean hasThird() {
        return (this.third != null);
    }

    private AxisLayout2 createAxis(boolean flag) {
        if (flag) {
            return new LinearAxisMapper(this);
        } else {
            return new AxisScaleMapper(this);
        }
    }

    private SeriesLayout createSeriesLayout(AxisLayout2 axis) {
        return new SeriesLayout(axis);
    }

    private boolean isFlipped(AxisLayout2 axis) {
        boolean inverted = axis.model.getFormat().isReversed();
        boolean autoScale = axis.model.getFormat().isAutoScale();
        // True when exactly one of reversed and auto-scale is set: reversed without auto-scale
        // gives true, and both set gives false.
        return ((inverted || autoScale) && (inverted != autoScale)) ? true : false;
    }
}
