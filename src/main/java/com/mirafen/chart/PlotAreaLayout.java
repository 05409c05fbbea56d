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

    /**
     * The second axis and primary series layout exist from the start. The first axis appears only
     * in setAxes, and the third only through setSecondary, so setAxes must run before any method
     * that touches the first axis.
     */
    PlotAreaLayout(ChartCanvas config) {
        super();
        this.formatSource = config;
        this.second = createAxis(true);
        this.primary = createSeriesLayout(this.second);
        this.bounds = new app.format.Rectangle2();
    }

    /**
     * Equality by identity only: 0 for this same instance, 1 for anything else. No ordering is
     * implied.
     */
    public final int compareValue(com.mirafen.util.Copyable o) {
        return ((PlotAreaLayout) o == this) ? 0 : 1;
    }

    final void updateBounds(app.format.Rectangle2 rect) {
        this.first.layoutAtValue(rect);
        this.second.layoutAtValue(rect);
        if (hasThird()) {
            this.third.layoutAtValue(rect);
        }
    }

    /**
     * With all set, only the first axis owner is collected. Without it, the second and third are.
     * Hidden owners are skipped either way.
     */
    final void collectItems(com.mirafen.util.ObjectList list, boolean all) {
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

    /**
     * Every pass keeps the same order: second axis, then first, then third when present.
     */
    final void drawItems(app.format.Canvas canvas, HitTest rules) {
        this.second.drawItems(canvas, rules);
        this.first.drawItems(canvas, rules);
        if (hasThird()) {
            this.third.drawItems(canvas, rules);
        }
    }

    final void renderItems(app.format.Canvas canvas, HitTest rules) {
        this.second.renderItems(canvas, rules);
        this.first.renderItems(canvas, rules);
        if (hasThird()) {
            this.third.renderItems(canvas, rules);
        }
    }

    final void renderPass(app.format.Canvas canvas, HitTest rules, boolean flag) {
        this.second.renderPass(canvas, rules, flag);
        this.first.renderPass(canvas, rules, flag);
        if (hasThird()) {
            this.third.renderPass(canvas, rules, flag);
        }
    }

    /**
     * The series owner is prepared before the axis children and laid out after them, but only with
     * a canvas. A hit test with no canvas skips both.
     */
    final void renderChildren(app.format.Canvas canvas, HitTest rules) {
        if (canvas != null) {
            getSeriesOwner().prepareChildren(canvas, this.bounds);
        }
        this.second.renderChildren(canvas, rules);
        this.first.renderChildren(canvas, rules);
        if (hasThird()) {
            this.third.renderChildren(canvas, rules);
        }
        if (canvas != null) {
            getSeriesOwner().layoutChildren(canvas, this.bounds);
        }
    }

    /**
     * The secondary series layout exists exactly when the third axis does, because setSecondary
     * creates and drops them together.
     */
    final void renderTertiary(app.format.Canvas canvas, HitTest rules) {
        this.primary.render(canvas, rules);
        if (hasThird()) {
            this.secondary.render(canvas, rules);
        }
    }

    /**
     * Returns the first axis, or the second one when the first is given.
     */
    final AxisLayout2 pairedAxis(AxisLayout2 axis) {
        // Any axis other than the first, including the third, gets the first axis back.
        return (axis != this.first) ? this.first : this.second;
    }

    final SeriesOwner getSeriesOwner() {
        return (SeriesOwner) this.formatSource.getOwner();
    }

    final int getIndex() {
        return getSeriesOwner().indexOf(this);
    }

    private final ChartAxes getAxes() {
        return this.formatSource.getAxes();
    }

    final void measureOwners(app.format.Canvas canvas, app.format.Margins r) {
        this.first.owner.measure(canvas, r);
        this.second.owner.measure(canvas, r);
        if (hasThird()) {
            this.third.owner.measure(canvas, r);
        }
    }

    /**
     * The first axis is rebuilt only when it is missing or rejects the type of axis 0. A linear
     * axis gets a LinearAxisMapper. Every axis is assigned before any update runs.
     */
    final void setAxes(ChartAxis axis) {
        ChartAxes axes = getAxes();
        ChartAxis firstAxis = axes.getAxis(0);
        if (this.first == null || !this.first.accepts(firstAxis.getType())) {
            this.first = createAxis(firstAxis.isLinear());
        }
        this.first.setAxis(firstAxis);
        this.second.setAxis(axis);
        if (hasThird()) {
            this.third.setAxis(axes.getAxisAt(1));
        }
        this.first.update();
        this.second.update();
        this.primary.update();
        if (hasThird()) {
            this.third.update();
            this.secondary.update();
        }
    }

    /**
     * True only when both the first and the second axis carry series.
     */
    final boolean hasAny() {
        return (this.first.getSeriesCount() > 0) && (this.second.getSeriesCount() > 0);
    }

    /**
     * Group 1 follows the inversion of the opposite axis, and group 2 takes the negation of it.
     * Any other group falls back to isReversed.
     */
    final boolean isAxisStacked(AxisLayout2 axis) {
        switch (axis.getAxisGroup()) {
        case 1:
            return (axis == this.first) ? this.second.formatLink.isInverted() : this.first.formatLink.isInverted();
        case 2:
            return (axis == this.first) ? !this.second.formatLink.isInverted() : !this.first.formatLink.isInverted();
        default:
            return isReversed(axis);
        }
    }

    /**
     * The first and second axes each take the flip state of the other. The third follows the first
     * axis's inversion when the host gradient is optional, and the first axis's flip state
     * otherwise, negated in both cases.
     */
    final boolean isReversed(AxisLayout2 axis) {
        boolean reversed;
        if (axis == this.first) {
            reversed = isFlipped(this.second);
        } else if (axis == this.second) {
            reversed = isFlipped(this.first);
        } else if (this.formatSource.getHost().getGradient().isOptional()) {
            reversed = !this.first.formatLink.isInverted();
        } else {
            reversed = !isFlipped(this.first);
        }
        return reversed;
    }

    final boolean isFirstAxis(AxisLayout2 arg2) {
        return (arg2 == this.first);
    }

    /**
     * True only for the third axis.
     */
    final boolean isSecondAxis(AxisLayout2 axis) {
        return axis == this.third;
    }

    /**
     * Axes are prepared before their series layouts are laid out.
     */
    final void layoutAxes(app.format.Canvas canvas) {
        this.first.prepare(canvas);
        this.second.prepare(canvas);
        this.primary.layout(canvas);
        if (hasThird()) {
            this.third.prepare(canvas);
            this.secondary.layout(canvas);
        }
    }

    /**
     * Margins build up in passes. The second and third axes apply margins into r, the plot is
     * re-measured, and then the first axis is handled. When flag is set, r2 measures how far the
     * first axis spills past r. For example, r.left 10 and r2.left 25 move its x1 inward by 15
     * before it is flushed again.
     */
    final void computeLayout(app.format.Canvas canvas, N.Vector3 rect) {
        boolean flag = getSeriesOwner().flag;
        app.format.Margins r = formatSource.newMargins();
        app.format.Margins r2 = formatSource.newMargins();
        measure(canvas, r);
        this.second.flushPending(canvas);
        this.second.applyMargins(canvas, r);
        if (hasThird()) {
            this.third.flushPending(canvas);
            this.third.applyMargins(canvas, r);
        }
        measure(canvas, r);
        this.first.flushPending(canvas);
        if (flag) {
            this.first.applyMargins(canvas, r2);
            int extraLeft = Math.max(0, r2.left - r.left);
            int extraRight = Math.max(0, r2.right - r.right);
            if (extraLeft > 0 || extraRight > 0) {
                this.first.bounds.x1 += extraLeft;
                this.first.bounds.x2 -= extraRight;
                this.first.flushPending(canvas);
            }
        }
        this.first.applyMargins(canvas, r);
        measure(canvas, r);
        formatSource.flushPaint(2);
        // Narrows the shared span to this plot: horizontally when flag is set, vertically
        // otherwise. The start is only raised and the end only lowered.
        if (flag) {
            rect.x = Math.max(rect.x, this.bounds.x);
            rect.y = Math.min(rect.y, this.bounds.right());
        } else {
            rect.x = Math.max(rect.x, this.bounds.y);
            rect.y = Math.min(rect.y, this.bounds.bottom());
        }
    }

    /**
     * The span becomes this plot's extent, for example x 40 and y 300 giving a width of 260. Each
     * axis line is then pinned to the crossing point of the other axis.
     */
    final void applyLayout(app.format.Canvas canvas, N.Vector3 rect) {
        app.format.Rect rectA = this.first.bounds;
        app.format.Rect rectB = this.second.bounds;
        if (getSeriesOwner().flag) {
            this.bounds.x = rect.x;
            this.bounds.width = rect.y - rect.x;
            // A null margin keeps the bounds just set and only recomputes the axis lines.
            measure(canvas, (app.format.Margins) null);
            rectA.y1 = rectA.y2 = this.second.getCrossing();
            rectB.x1 = rectB.x2 = this.first.getCrossing();
        } else {
            this.bounds.y = rect.x;
            this.bounds.height = rect.y - rect.x;
            measure(canvas, (app.format.Margins) null);
            rectA.x1 = rectA.x2 = this.second.getCrossing();
            rectB.y1 = rectB.y2 = this.first.getCrossing();
        }
    }

    /**
     * A vertical axis sits at the right edge less the line height when filled, and at the left
     * edge otherwise. A horizontal axis sits at the top when filled, and at the bottom less the
     * descent otherwise.
     */
    private void layoutOne(app.format.Canvas canvas, AxisLayout2 axis) {
        int startY;
        BorderStyle measurement = getSeriesOwner().getFormat().getFirstAxis();
        int startX;
        int endX;
        int endY;
        if (axis.vertical) {
            if (axis.filled) {
                startX = this.bounds.right()
                        - canvas.getLineHeight(measurement);
            } else {
                startX = this.bounds.x;
            }
            startY = this.bounds.y;
            endY = this.bounds.bottom() - canvas.getDescent(measurement);
            endX = startX;
        } else {
            if (axis.filled) {
                endY = this.bounds.y;
            } else {
                endY = this.bounds.bottom() - canvas.getDescent(measurement);
            }
            startY = endY;
            startX = this.bounds.x;
            endX = this.bounds.right()
                    - canvas.getLineHeight(measurement);
        }
        axis.bounds.setLineEndpoints(startX, startY, endX, endY);
    }

    private void measure(app.format.Canvas canvas, app.format.Margins r) {
        if (r != null) {
            this.bounds.setFromLayout(this);
            this.bounds.applyInsets(r);
        }
        layoutOne(canvas, this.first);
        layoutOne(canvas, this.second);
        if (hasThird()) {
            layoutOne(canvas, this.third);
        }
    }

    /**
     * Enabling keeps an existing third axis. Disabling drops the axis together with its series
     * layout.
     */
    final void setSecondary(boolean secondary) {
        if (secondary) {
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

    /**
     * True when exactly one of inverted and auto scale is set. Both set cancel each other out.
     */
    private boolean isFlipped(AxisLayout2 axis) {
        boolean inverted = axis.formatLink.isInverted();
        boolean autoScale = axis.formatLink.isAutoScale();
        return ((inverted || autoScale) && (inverted != autoScale)) ? true : false;
    }
}
