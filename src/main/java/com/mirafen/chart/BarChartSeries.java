/*
 * Lays out and paints the bars of one series group in a bar chart. attachModel sizes the per-point
 * rectangle list to the child count and creates or drops the overlay of connector areas. render
 * then computes each point's rectangle from the category and value axes, trims it clear of the
 * previous visible series' bar at the same category, fills the overlay between neighbouring bars
 * and records each bar's direction. prepare, handleEvent, valueToPosition and the onChange methods
 * all read the rectangles and flags that render leaves behind.
 */
package com.mirafen.chart;

import app.format.Canvas;
import app.format.CellRegion;
import app.format.Rectangle2;
import com.mirafen.util.ObjectList;
import math.MathUtil;

/**
 * Series group that lays out and draws the bars of a bar chart.
 */
class BarChartSeries extends AbstractSeriesGroup
{
    /**
     * One Rectangle2 per child, indexed like the children; render mutates these objects in place
     * through setBounds rather than storing new ones, and the other series group reads them back
     * through boundsAt when trimming its own bars.
     */
    private ObjectList items = new ObjectList();
    /**
     * Connector areas between consecutive bars, one fewer than the child count; it is non-null
     * only while attachModel's conditions hold, which hasOverlay tests.
     */
    private HitArea overlay;

    BarChartSeries(ChartCanvas canvas)
    {
        super(canvas);
    }

    /**
     * Only chart type codes 0 and 4 are accepted.
     */
    public final boolean acceptsModel(ChartModel2 model)
    {
        short type = model.getChartType();
        return type == 0 || type == 4;
    }

    public final ChartItem createChild()
    {
        return new DirectionalElement(this);
    }

    public final DrawingObject createItem(ChartItem formula)
    {
        return new MovableElement(owner, formula);
    }

    /**
     * Paints each bar from the bounds and reversed flags set by the last render: flat models get a
     * plain outline with a reset pen, other models are stroked with the series axis pattern.
     */
    public final void prepare(Canvas painter)
    {
        boolean flat = model.isFlat();
        boolean vertical = isVertical();
        short style = getTheme().getSeriesType();

        for (int i = 0; i < childCount(); ++i)
        {
            Rectangle2 bounds = boundsAt(i);
            SeriesView view = getValue(i);
            drawValue(painter, view);
            if (flat)
            {
                painter.resetPen();
                ChartCanvas.drawBounds(painter, bounds, false);
            }
            else
            {
                painter.setStroke(view.getData().getAxis().getPattern());
                int startX, startY;
                int endX, endY;
                int deltaX, deltaY;
                // A non-zero series style draws a segment across the bar from one edge to the
                // opposite one; the reversed flag swaps which end it starts from, for example top
                // to bottom instead of bottom to top on a vertical chart.
                if (style != 0)
                {
                    boolean reversed = getDirectionalAt(i).reversed;
                    if (vertical)
                    {
                        startX = bounds.x;
                        startY = reversed ? bounds.y : bounds.bottom();
                        endX = bounds.right();
                        endY = reversed ? bounds.bottom() : bounds.y;
                        deltaX = 1;
                        deltaY = 0;
                    }
                    else
                    {
                        startX = reversed ? bounds.right() : bounds.x;
                        startY = bounds.y;
                        endX = reversed ? bounds.x : bounds.right();
                        endY = bounds.bottom();
                        deltaX = 0;
                        deltaY = 1;
                    }
                    ChartCanvas.drawSegment(painter, startX, startY, endX, endY, deltaX, deltaY, true);
                }
                else
                {
                    ChartCanvas.drawBounds(painter, bounds, true);
                }
            }
        }
    }

    /**
     * The superclass attaches the model first, and only then is items resized, so its size follows
     * the childCount() seen after attaching.
     */
    public final void attachModel(ChartModel2 model)
    {
        super.attachModel(model);
        ChartCanvas.sizeItems(items, childCount());
        ChartDataView2 set = getSeriesCollection();
        Formattable axes = set.getStyleLine();
        // Connectors join pairs of bars, so at least two children are needed; with 5 bars the
        // overlay holds 4 areas.
        if (childCount() > 1 && axes.isEnabled() && set.isEmphasized())
        {
            if (!hasOverlay())
            {
                overlay = new HitArea(owner, 1073741840, (short) 0xf, true, false);
            }
            overlay.setFormat(axes);
            overlay.resize(childCount() - 1);
        }
        else
        {
            // The overlay is cleared before the reference is dropped, so hasOverlay turns false
            // and render stops filling areas.
            if (hasOverlay())
            {
                overlay.clear();
                overlay = null;
            }
        }
    }

    /**
     * Computes each bar's rectangle: the value axis gives both ends from the point's z and y, and
     * the category axis gives the slot, either centred on x with a fixed width or as a share of
     * the category width.
     */
    public final void render(Canvas painter)
    {
        AxisLayout2 categoryAxis = getCategoryAxis();
        AxisLayout2 valueAxis = getValueAxis();
        FitResult fit = getDataRange();
        ChartDataView2 set = getSeriesCollection();

        int groupCount = set.countVisible();
        int groupIndex = model.getVisibleCount();
        boolean flat = model.isFlat();
        boolean vertical = isVertical();
        boolean categoryReversed = categoryAxis.reversed;
        boolean needsOverlay = hasOverlay();
        // A category axis that is a value axis (LinearAxisMapper) has no slots: the bars are
        // centred on their x value with the canvas's fixed spacing as width.
        boolean autoScale = getTheme().getSeriesAxis(0).hasSeparateAxis();
        // Weight and offset are percentages: weight 150 gives a gap of 1.5 slot widths and offset
        // -20 gives -0.2, so with 3 visible groups totalOverlap is -0.4.
        double spacing = set.getWeight() / 100.0;
        double overlap = set.getOffset() / 100.0;
        double totalOverlap = overlap * (groupCount - 1);
        BarChartSeries previousSeries = null;
        // A previous series is looked up only for groups after the first and only when bars
        // overlap or touch; it is chosen by visible index when some items are hidden and by entry
        // index otherwise.
        if (groupIndex > 0 && overlap >= 0)
        {
            previousSeries = (BarChartSeries) getLayoutHost().itemForModel(groupCount != set.getItemCount() ? set.getVisibleItem(groupIndex - 1) : set.getEntry(groupIndex - 1));
        }
        int overlayLevel = 0;
        for (int i = 0; i < childCount(); ++i)
        {
            ValueTriple point = fit.getPoint(i);
            int value1 = valueAxis.valueToPosition(point.getZ(), false);
            int value2 = valueAxis.valueToPosition(point.getY(), false);
            int x, y, width, height;
            if (autoScale)
            {
                int center = categoryAxis.valueToPosition(point.getX(), false);
                int axisWidth = owner.spacing;
                if (vertical)
                {
                    x = center - axisWidth / 2;
                    y = java.lang.Math.min(value1, value2);
                    width = axisWidth;
                    height = java.lang.Math.abs(value2 - value1);
                }
                else
                {
                    x = java.lang.Math.min(value1, value2);
                    y = center - axisWidth / 2;
                    width = java.lang.Math.abs(value2 - value1);
                    height = axisWidth;
                }
            }
            else
            {
                double value = point.getX();
                int baseOrigin = categoryAxis.valueToEdge(value);
                int baseX = categoryAxis.valueToOffset(value);
                // Worked example: baseX 120, 3 groups, overlap 0, spacing 1.0 give a slot of 120/4
                // = 30; group 1 starts at (120 - 90)/2 + 1*30 = 45, so the three bars fill 90
                // pixels with 15 pixels of margin on each side.
                double availSlotX = baseX / ((double)groupCount + totalOverlap + spacing);
                int categoryX = (int)(((double)baseX - (double)availSlotX * (double)((double)groupCount + totalOverlap)) / 2.0 + (double)groupIndex * ((double)availSlotX + (double)availSlotX * (double)overlap));
                int thisWidth = (int)MathUtil.roundAwayFromZero(availSlotX);

                Rectangle2 previousBounds = null;
                if (previousSeries != null)
                {
                    // The category value is truncated to int to find the previous series' bar in
                    // the same category; -1 means that series has none there.
                    int previousIndex = previousSeries.indexOfValue((int) value);
                    if (previousIndex != -1)
                    {
                        previousBounds = previousSeries.boundsAt(previousIndex);
                    }
                }

                if (vertical)
                {
                    x = categoryReversed ? (baseOrigin - categoryX - thisWidth) : (baseOrigin + categoryX);
                    y = java.lang.Math.min(value1, value2);
                    width = thisWidth;
                    height = java.lang.Math.abs(value2 - value1);

                    // The bar is trimmed so it does not cover the previous bar: with the previous
                    // bar spanning 40 to 70 and this one starting at 60 with width 30, the overlap
                    // of 10 moves x to 70 and leaves width 20; on a reversed axis only the width
                    // shrinks.
                    if (previousBounds != null)
                    {
                        if (categoryReversed)
                        {
                            int intersect = x + width - previousBounds.x;
                            if (intersect > 0)
                            {
                                width -= intersect;
                            }
                        }
                        else
                        {
                            int intersect = previousBounds.right() - x;
                            if (intersect > 0)
                            {
                                x += intersect;
                                width -= intersect;
                            }
                        }
                    }
                }
                else
                {
                    x = java.lang.Math.min(value1, value2);
                    y = categoryReversed ? (baseOrigin + categoryX) : (baseOrigin - categoryX - thisWidth);
                    width = java.lang.Math.abs(value2 - value1);
                    height = thisWidth;

                    // Horizontal bars mirror the vertical case along y, with the reversed and
                    // normal directions swapped because slots grow from baseOrigin toward smaller
                    // y.
                    if (previousBounds != null)
                    {
                        if (categoryReversed)
                        {
                            int intersect = previousBounds.bottom() - y;
                            if (intersect > 0)
                            {
                                y += intersect;
                                height -= intersect;
                            }
                        }
                        else
                        {
                            int intersect = y + height - previousBounds.y;
                            if (intersect > 0)
                            {
                                height -= intersect;
                            }
                        }
                    }
                }
            }
            Rectangle2 bounds = boundsAt(i);
            bounds.setBounds(x, y, width, height);
            // Flat models collapse each bar to a one-pixel line through its centre across the
            // category direction.
            if (flat)
            {
                if (vertical)
                {
                    bounds.x = bounds.centerX();
                    bounds.width = 1;
                }
                else
                {
                    bounds.y = bounds.centerY();
                    bounds.height = 1;
                }
            }

            // Area i-1 runs from the trailing edge of the previous bar to the leading edge of this
            // one, between the previous point's value level and this one; the first bar only
            // records its level.
            if (needsOverlay)
            {
                if (i > 0)
                {
                    if (vertical)
                    {
                        Rectangle2 start = boundsAt(i - 1);
                        int startX = categoryReversed ? start.x : start.right();
                        int endX = categoryReversed ? bounds.right() : bounds.x;
                        overlay.setArea(i - 1, startX, overlayLevel, endX, value2);
                    }
                    else
                    {
                        Rectangle2 start = boundsAt(i - 1);
                        int startY = categoryReversed ? start.bottom() : start.y;
                        int endY = categoryReversed ? bounds.y : bounds.bottom();
                        overlay.setArea(i - 1, overlayLevel, startY, value2, endY);
                    }
                }
                overlayLevel = value2;
            }

            // The direction flag compares the two value positions and is reused by prepare to
            // orient the drawn segment.
            boolean reversed = vertical ? (value2 > value1) : (value2 < value1);
            getDirectionalAt(i).reversed = reversed;
            getSeriesViewAt(i).layoutAgainst(painter, bounds, vertical);
        }
    }

    /**
     * Only the first bar whose rectangle contains the handle's point receives the event; bars
     * later in the list are not checked.
     */
    final void handleEvent(SelectionHandle handle)
    {
        for (int i = 0; i < childCount(); ++i)
        {
            if (boundsAt(i).containsPoint(handle.owner, handle.anchorX))
            {
                dispatchToItem(handle, getItemAt(i));
                break;
            }
        }
    }

    /**
     * Overlay items are painted only for a visible group that has an overlay, inside applyLayout
     * and finishRender.
     */
    final void renderHover(Canvas painter, SelectionHandle handle)
    {
        if (isVisible() && hasOverlay())
        {
            applyLayout(painter);
            overlay.renderItems(painter, handle);
            finishRender(painter);
        }
    }

    /**
     * The axis and point are ignored; the position is the bar's centre across the category
     * direction plus one.
     */
    final int valueToPosition(AxisLayout2 axis, ValueTriple point, int i)
    {
        Rectangle2 bounds = boundsAt(i);
        return isVertical() ? bounds.centerX() + 1 : bounds.centerY() + 1;
    }

    private final Rectangle2 boundsAt(int i)
    {
        return (Rectangle2) items.get2(i);
    }

    private boolean hasOverlay()
    {
        return overlay != null;
    }

    public final boolean isVertical()
    {
        return getLayoutHost().vertical;
    }

    private DirectionalElement getDirectionalAt(int i)
    {
        return (DirectionalElement) getChildAt(i);
    }

    private MovableElement getSeriesViewAt(int i)
    {
        return (MovableElement) getItemAt(i);
    }

    /**
     * Hands all bar rectangles to SelectionHandle for the changed region.
     */
    public final void onChange(CellRegion area)
    {
        SelectionHandle.drawItems(area, items);
    }

    public final void onChangeAt(CellRegion area, int i)
    {
        SelectionHandle.drawAllHandles(area, boundsAt(i));
    }
}
