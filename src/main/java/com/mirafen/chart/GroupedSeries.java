/*
 * Splits a chart's plot area among PlotAreaLayout children, one per axis group. Group 1 shares the
 * first child, so group g above 1 uses child g - 1. update sizes the child list to the model's
 * group count and assigns each child its axis layout. drawItems divides the space in proportion to
 * each child's span and then lays out labels, markers and axes. renderItems runs a fixed sequence
 * of passes over the children and the group's own series items, and paintItems gathers margins
 * from every child before insetting the group.
 */
package com.mirafen.chart;

import app.format.Canvas;
import app.format.Margins;
import app.format.Point2;
import app.format.Rectangle2;

class GroupedSeries extends ChartElementGroup {
    /**
     * Holds the PlotAreaLayout children, kept in step with the model's groups by update.
     */
    private com.mirafen.util.ObjectList children = new com.mirafen.util.ObjectList();

    GroupedSeries(ChartCanvas canvas) {
        super(canvas);
    }

    public final void collectBounds(Rectangle2 bounds) {
        super.collectBounds(bounds);
        int remaining = this.childCount();
        // Goes through the children from last to first, giving each the same bounds object after
        // the superclass has filled it.
        while (remaining-- > 0) {
            this.childAt(remaining).updateBounds(bounds);
        }
    }

    public final boolean isSupported(short type) {
        // Only types 0 to 5, 8 and 9 are accepted, and none while the model uses the extension.
        return (type == 0 || type == 1 || type == 2 || type == 3 || type == 4 || type == 5 || type == 8 || type == 9)
                && !this.isRestricted();
    }

    public final SeriesGroup createItem(short type) {
        // Types 0 and 4 share one class, as do 1 and 8; any other type returns null.
        switch (type) {
            case 0:
            case 4:
                return new BarChartSeries(this.canvas);
            case 1:
            case 8:
                return new ChartLayout(this.canvas);
            case 2:
                return new ColumnRenderer(this.canvas);
            case 3:
                return new AreaBarRenderer(this.canvas);
            case 9:
                return new PieRenderer(this.canvas);
            default:
                return null;
        }
    }

    public final void renderItems(Canvas canvas, SelectionHandle handle) {
        // Whether the chart is stacked decides where the children's tertiary pass falls: right
        // after the first renderPass when stacked, or after the second when not. Later passes draw
        // over earlier ones, so reordering them changes what ends up on top.
        boolean stacked = this.isStacked();
        this.prepareChildren(canvas, handle);
        this.renderPass(canvas, handle, true);
        if (stacked) {
            this.renderChildren(canvas, handle);
        }
        this.prepareAll(canvas, handle);
        this.dispatchOverlay(canvas, handle);
        this.renderPass(canvas, handle, false);
        if (!stacked) {
            this.renderChildren(canvas, handle);
        }
        this.renderSecondary(canvas, handle);
        this.renderMarkers(canvas, handle);
        this.renderHandler(canvas, handle);
        this.renderTertiary(canvas, handle);
        this.dispatchEvent(canvas, handle);
        this.hoverAll(canvas, handle);
        this.renderOverlays(canvas, handle);
    }

    public final void update() {
        super.update();
        ChartElement4 element = this.getModel();
        int count = element.getGroupCount();
        // Group 1 gets no child of its own, so 0 groups give 0 children, 1 gives 1, and 3 give 2.
        int target = count <= 1 ? count : count - 1;
        int current = this.childCount();
        if (current != target) {
            // Existing children are kept in place and only newly added slots get a fresh layout;
            // when the list shrinks, the loop does not run.
            this.children.resize(target, true);
            for (int idx = current; idx < target; ++idx) {
                this.children.set(idx, new PlotAreaLayout(this.canvas));
            }
        }
        // The first child also serves group 1, so it is marked secondary whenever a second group
        // exists.
        this.firstChild().setSecondary(count > 1);
        for (int idx = 0; idx < target; ++idx) {
            // Child 0 takes axis layout 0 and child i above 0 takes layout i + 1, skipping layout
            // 1; with 3 groups, child 1 takes layout 2.
            this.childAt(idx).setAxes(element.getAxisLayout(idx != 0 ? idx + 1 : 0));
        }
    }

    public final boolean needsUpdate() {
        int count = this.childCount();
        // True only if every child has something; with no children this is also true.
        for (int idx = 0; idx < count; ++idx) {
            if (this.childAt(idx).hasAny()) continue;
            return false;
        }
        return true;
    }

    public final void drawItems(Canvas canvas) {
        // Child space is split even when nothing is drawn afterwards.
        this.layoutChildren(canvas);
        if (this.needsUpdate()) {
            this.renderAll(canvas);
            this.drawSecondary(canvas);
            this.drawTertiary(canvas);
            int count = this.childCount();
            for (int idx = 0; idx < count; ++idx) {
                this.childAt(idx).layoutAxes(canvas);
            }
            if (this.canvas.isVisible()) {
                com.mirafen.util.ObjectList first = this.canvas.newList();
                com.mirafen.util.ObjectList second = this.canvas.newList();
                for (int idx = 0; idx < count; ++idx) {
                    PlotAreaLayout child = this.childAt(idx);
                    // Each child adds items to both lists, once with true and once with false; the
                    // canvas then lays out both lists and moves to state 2.
                    child.collectItems(first, true);
                    child.collectItems(second, false);
                }
                this.canvas.layoutItems(canvas, first, second);
                this.canvas.setState(2);
            }
        }
    }

    public final void paintItems(Canvas canvas) {
        this.flushPending();
        Margins margins = this.canvas.newMargins();
        int count = this.childCount();
        // Every child adds its owners' extents to the one margins object before the group is inset
        // by the total.
        for (int idx = 0; idx < count; ++idx) {
            this.childAt(idx).measureOwners(canvas, margins);
        }
        this.inset(margins);
        this.canvas.releaseMargin();
    }

    private final PlotAreaLayout childAt(int index) {
        return (PlotAreaLayout) this.children.get2(index);
    }

    final int childCount() {
        return this.children.getSize();
    }

    final int indexOfChild(PlotAreaLayout child) {
        return this.children.indexOfNonNull(child);
    }

    private final PlotAreaLayout childFor(ChartModel2 model) {
        int count = model.getGroupIndex();
        // Groups 0 and 1 both resolve to the first child; group g above 1 resolves to child g - 1.
        return count > 1 ? this.childAt(count - 1) : this.firstChild();
    }

    final AbstractSeriesGroup pointAt(int index) {
        return (AbstractSeriesGroup) this.getItem(index);
    }

    private final PlotAreaLayout firstChild() {
        return this.childAt(0);
    }

    final Rectangle2 asBounds() {
        // With exactly one child, that child's bounds are used; otherwise the group's own
        // rectangle is.
        return this.childCount() != 1 ? this : this.firstChild().bounds;
    }

    final Rectangle2 boundsFor(ChartModel2 model) {
        // A null model falls back to the first child.
        return (model != null ? this.childFor(model) : this.firstChild()).bounds;
    }

    final AxisLayout2 getStyleFor(ChartModel2 model) {
        return this.childFor(model).first;
    }

    final AxisLayout2 getAltStyleFor(ChartModel2 model) {
        PlotAreaLayout layout = this.childFor(model);
        // Group 1 uses the shared child's third layout, while every other group uses its child's
        // second.
        return model.getGroupIndex() != 1 ? layout.second : layout.third;
    }

    private void renderChildren(Canvas canvas, SelectionHandle handle) {
        int count = this.childCount();
        for (int idx = 0; idx < count; ++idx) {
            this.childAt(idx).renderTertiary(canvas, handle);
        }
    }

    private void renderOverlays(Canvas canvas, SelectionHandle handle) {
        int count = this.childCount();
        for (int idx = 0; idx < count; ++idx) {
            this.childAt(idx).drawItems(canvas, handle);
        }
    }

    private void renderPass(Canvas canvas, SelectionHandle handle, boolean flag) {
        int count = this.childCount();
        for (int idx = 0; idx < count; ++idx) {
            this.childAt(idx).renderPass(canvas, handle, flag);
        }
    }

    private void prepareChildren(Canvas canvas, SelectionHandle handle) {
        int count = this.childCount();
        for (int idx = 0; idx < count; ++idx) {
            this.childAt(idx).renderChildren(canvas, handle);
        }
    }

    private void renderSecondary(Canvas canvas, SelectionHandle handle) {
        // This loop runs over the group's items (size2), not its child layouts.
        int count = this.size2();
        for (int idx = 0; idx < count; ++idx) {
            this.pointAt(idx).paintLabels(canvas, handle);
        }
    }

    private void renderMarkers(Canvas canvas, SelectionHandle handle) {
        int count = this.childCount();
        for (int idx = 0; idx < count; ++idx) {
            this.childAt(idx).renderItems(canvas, handle);
        }
    }

    private void renderTertiary(Canvas canvas, SelectionHandle handle) {
        int count = this.size2();
        for (int idx = 0; idx < count; ++idx) {
            this.pointAt(idx).paintMarkers(canvas, handle);
        }
    }

    private boolean isStacked() {
        short type = this.getVersion();
        // Versions 1, 8 and 9 count as stacked.
        return type == 1 || type == 8 || type == 9;
    }

    private void layoutChildren(Canvas canvas) {
        int total = this.totalSpan();
        int count = this.childCount();
        Point2 size = this.canvas.acquirePoint();
        // When vertical (categories across), children stack top to bottom by height; otherwise they are placed right to
        // left by width.
        size.x = this.vertical ? this.x : this.y;
        // One point, acquired here and handed back at the end, is passed to every child's
        // computeLayout and applyLayout.
        size.y = this.vertical ? this.right() : this.bottom();
        int pos = this.vertical ? this.y : this.right();
        // Split the plot area among the children in proportion to their spans
        for (int idx = 0; idx < count; ++idx) {
            PlotAreaLayout child = this.childAt(idx);
            int n = ((AxisLayout) child.second.model).getSpan();
            if (this.vertical) {
                // The span is rounded to the nearest pixel. With spans 1 and 2 (total 3) and a
                // height of 100, (100 + 1) / 3 = 33 and (200 + 1) / 3 = 67, which add up to 100.
                // total must be non-zero whenever children exist.
                int span = (n * this.height + total / 2) / total;
                child.setBounds(this.x, pos, this.width, span);
                pos += span;
            } else {
                int span = (n * this.width + total / 2) / total;
                // pos starts at the right edge and moves left, so the first child is the
                // rightmost.
                pos -= span;
                child.setBounds(pos, this.y, span, this.height);
            }
            child.computeLayout(canvas, size);
        }
        // Applying starts only after every child has computed its layout.
        for (int idx = 0; idx < count; ++idx) {
            this.childAt(idx).applyLayout(canvas, size);
        }
        this.canvas.releasePoint();
    }

    private void drawSecondary(Canvas canvas) {
        int count = this.size2();
        for (int idx = 0; idx < count; ++idx) {
            this.pointAt(idx).layoutLabels(canvas);
        }
    }

    private void drawTertiary(Canvas canvas) {
        int count = this.size2();
        for (int idx = 0; idx < count; ++idx) {
            this.pointAt(idx).layoutMarkers(canvas);
        }
    }

    private int totalSpan() {
        ChartElement4 element = this.getModel();
        int count = element.getGroupCount();
        int total = 0;
        int remaining = count;
        while (remaining-- > 0) {
            // Group 1 is skipped because it has no child of its own; with 3 groups, the total is
            // the spans of groups 2 and 0.
            if (remaining == 1) continue;
            total += element.getAxisLayout(remaining).getSpan();
        }
        return total;
    }

    /**
     * The 3-D plot classes draw the chart while the model uses the extension (ChartCanvas
     * loadComponents), so this 2-D group then supports no type.
     */
    private boolean isRestricted() {
        return this.getModel().usesExtension();
    }
}
