/*
 * Sizes, places and paints a group of entries, one per series of the canvas's series set, arranged
 * along an edge of the plot area. syncItems rebuilds the renderers lazily whenever markDirty has
 * set needsRebuild. performLayout measures the entries, sizes the group, places it by the set's
 * type code and, if the result collides with the plot, repeats the work limited to the plot's
 * bottom; it then takes the group's room from the parent group and flows the entries into a row or
 * a grid. renderWith paints or hit-tests the entries. measureChildren must fill maxItemSize and
 * totalItemSize before sizeToContent, computeGrid, flowItems or fitItemsToPage read them, and the
 * canvas flags needsLayout and alignPending carry state between passes.
 */
package com.mirafen.chart;

import app.format.Canvas;
import app.format.LongRange;
import app.format.Point2;
import app.format.Rectangle2;
import com.mirafen.util.ObjectList;

/**
 * Lays out and renders a group of chart items, placing the group around the plot area.
 */
class ChartGroup2 extends CellRef
{
    /**
     * Items in the group.
     */
    ObjectList items;

    /**
     * Largest item width (primary) and height (secondary).
     */
    private LongRange maxItemSize = new LongRange();

    /**
     * Total width (primary) and height (secondary) of all items.
     */
    private LongRange totalItemSize = new LongRange();

    /**
     * True if the items must be rebuilt from the series set.
     */
    private boolean needsRebuild;

    /**
     * True if the available height is limited by the plot bottom edge.
     */
    private boolean clipToPlot;

    /**
     * Marking the group dirty here makes the first hasChildren or performLayout call build the
     * entries.
     */
    ChartGroup2(ChartCanvas canvas)
    {
        super(canvas);
        items = new ObjectList();
        markDirty();
    }

    /**
     * When the set's visible flag is off the group reports no children and skips the rebuild.
     */
    public final boolean hasChildren()
    {
        if (getContext().isVisibleFlag())
        {
            rebuildIfDirty();
            return getItemCount() > 0;
        }
        return false;
    }

    /**
     * Acts only when the region is hidden: an empty stored range falls back to the superclass,
     * otherwise the group takes the stored size scaled by the canvas.
     */
    public final void arrangeChild(ChartRegion region, int x, int y)
    {
        if (!region.isVisible())
        {
            Rectangle2 bounds = getContext().getRange();
            if (bounds.isEmpty())
            {
                super.arrangeChild(region, x, y);
            }
            else
            {
                width = canvas.scaleX(bounds.width);
                height = canvas.scaleY(bounds.height);
            }
        }
    }

    protected final FormatHolder getFormatHolder()
    {
        return getContext();
    }

    protected final FormatStore getFormatStore()
    {
        return getContext();
    }

    protected final ChartRegion getRegion()
    {
        return getContext().getBorder2();
    }

    /**
     * The label height is taken in only around layoutGroup; the third argument follows clipToPlot
     * as left by the last performLayout.
     */
    final void refreshLayout()
    {
        shiftByLabel(true);
        canvas.layoutGroup(this, isHorizontal(), !clipToPlot);
        shiftByLabel(false);
    }

    /**
     * Runs only while canvas.needsLayout is set. The first pass ignores the plot bottom; if the
     * group still collides with the plot, a second pass limited to the plot bottom replaces it and
     * clears alignPending so alignToAnchor leaves that position alone.
     */
    final void performLayout(Canvas painter)
    {
        rebuildIfDirty();
        if (canvas.needsLayout)
        {
            clipToPlot = false;
            layoutWithin(painter);
            if (needsRelayout())
            {
                clipToPlot = true;
                layoutWithin(painter);
                canvas.alignPending = false;
            }
            alignAfterLayout(painter);
            canvas.needsLayout = false;
        }
    }

    /**
     * Recentres the group along its edge, horizontally for types 0 and 2 and vertically for 3 and
     * 4; with an anchor at x 100 and width 400, a group 200 wide moves to x 200. A position that
     * collides with the plot is undone, otherwise the entries are shifted by the same delta so
     * they stay inside.
     */
    private final void alignToAnchor(Canvas painter)
    {
        if (canvas.alignPending)
        {
            ChartElementGroup parent = getParentGroup();
            Rectangle2 anchor = parent.asBounds();
            if (!parent.sameBounds(anchor))
            {
                int previousX = x;
                int previousY = y;
                shiftByLabel(true);
                switch (getContext().getType())
                {
                    case 0:
                    case 2:
                        x = anchor.x + (anchor.width - width) / 2;
                        break;
                    case 3:
                    case 4:
                        y = anchor.y + (anchor.height - height) / 2;
                        break;
                    default:
                        break;
                }
                shiftByLabel(false);
                if (needsRelayout())
                {
                    x = previousX;
                    y = previousY;
                }
                else
                {
                    commitBounds();
                    int deltaX = x - previousX;
                    int deltaY = y - previousY;
                    if (deltaX != 0 || deltaY != 0)
                    {
                        moveItems(deltaX, deltaY);
                    }
                }
            }
            canvas.alignPending = false;
        }
    }

    /**
     * A null painter means a hit-testing pass. An idle handle tests the group itself and, on a
     * miss, passes to every entry unfiltered; otherwise the group registers and only entries
     * inside the bounds are visited.
     */
    final void renderWith(Canvas painter, SelectionHandle handle)
    {
        if (painter == null)
        {
            if (handle.isIdle())
            {
                if (!handle.hitTest((ChartItem2) this))
                {
                    rebuildIfDirty();
                    renderChildren(painter, handle, false);
                }
            }
            else if (hasChildren() && canvas.isInClip(this))
            {
                register(handle);
                renderChildren(painter, handle, true);
            }
        }
        else if (hasChildren())
        {
            // Layout and alignment come before the clip test because both may move the group.
            performLayout(painter);
            alignToAnchor(painter);
            if (canvas.isInClip(this))
            {
                // Entries are cut to the lines that fit only where they overflow the room left.
                if (isOverflowing(painter))
                    fitItemsToPage(painter);
                renderChildren(painter, handle, true);
            }
        }
    }

    /**
     * The state push and pop bracket the whole pass, and the inverse inflate restores the bounds
     * after the frame is drawn, so containsElement below tests entries against the unshifted
     * bounds.
     */
    private final void renderChildren(Canvas painter, SelectionHandle handle, boolean filtered)
    {
        if (painter != null)
        {
            painter.pushState();
            inflate(-canvas.scrollX, -canvas.scrollY);
            drawFrame(painter);
            inflate(canvas.scrollX, canvas.scrollY);
        }
        int n = getItemCount();
        for (int i = 0; i < n; i++)
        {
            ChartElementRenderer item = getItem(i);
            if (!filtered || containsElement(item))
            {
                item.paintElement(painter, handle);
            }
        }
        if (painter != null)
        {
            painter.popState();
        }
    }

    final ChartSeriesSet getContext()
    {
        return canvas.getSeriesSet();
    }

    final void markDirty()
    {
        needsRebuild = true;
    }

    /**
     * The result follows the border region's visibility, not the group's measured shape.
     */
    final boolean isHorizontal()
    {
        return getRegion().isVisible();
    }

    /**
     * Stacked layout is chosen by the set's isSmooth flag.
     */
    private final boolean isStacked()
    {
        return getContext().isSmooth();
    }

    /**
     * Called in pairs, first with true and then with false, moving the top by the active legend
     * entry's height in opposite directions so the bounds end where they started.
     */
    private void shiftByLabel(boolean included)
    {
        if (canvas.hasLegend())
        {
            int delta = getChartStyle().height;
            trimTop(included ? -delta : delta);
        }
    }

    private void rebuildIfDirty()
    {
        if (needsRebuild)
        {
            syncItems();
            needsRebuild = false;
        }
    }

    /**
     * Positions the group by the set's type code, keeping w72 and h72 as margins; for example,
     * with canvas height 500, group height 60 and margin 10, type 0 gets y 430. Only the centred
     * types 0, 2, 3 and 4 set alignPending; code 7 and unknown codes leave the position as it was.
     */
    private void placeGroup()
    {
        canvas.alignPending = false;
        if (canvas.visible)
        {
            ChartElementGroup parent = getParentGroup();
            int plotX = canvas.w72;
            int plotY = canvas.h72;
            shiftByLabel(true);
            switch (getContext().getType())
            {
                case 0:
                    x = parent.x + (parent.width - width) / 2;
                    y = canvas.height - height - plotY;
                    canvas.alignPending = true;
                    break;
                case 1:
                    x = canvas.width - width - plotX;
                    // Type 1 goes to the top corner when the group is under half the available
                    // height, and is centred on the parent otherwise.
                    if (wrapsVertically())
                    {
                        y = plotY;
                    }
                    else
                    {
                        y = parent.y + (parent.height - height) / 2;
                    }
                    break;

                case 2:
                    x = parent.x + (parent.width - width) / 2;
                    ChartLayoutItem axisFormat = canvas.getPlotFormat();
                    if (axisFormat.isActive())
                    {
                        y = axisFormat.bottom() + plotY;
                    }
                    else
                    {
                        y = plotY;
                    }
                    canvas.alignPending = true;
                    break;

                case 3:
                    x = canvas.width - width - plotX;
                    y = parent.y + (parent.height - height) / 2;
                    canvas.alignPending = true;
                    break;

                case 4:
                    x = plotX;
                    y = parent.y + (parent.height - height) / 2;
                    canvas.alignPending = true;
                    break;

                case 5:
                    x = canvas.width - width - plotX;
                    y = plotY;
                    break;

                case 6:
                    x = canvas.width - width - plotX;
                    y = canvas.height - height - plotY;
                    break;

                case 8:
                    x = plotX;
                    y = plotY;
                    break;

                case 9:
                    x = plotX;
                    y = canvas.height - height - plotY;
                    break;

                default:
                    break;
            }
            shiftByLabel(false);
        }
    }

    /**
     * Reserves the group's room in the parent using the same type codes as placeGroup, shrinking
     * or trimming the parent by the group's size plus the margin; for type 0 with height 60 and
     * margin 10, the parent loses 70.
     */
    private void alignItems()
    {
        if (canvas.visible)
        {
            ChartElementGroup parent = getParentGroup();
            int plotX = canvas.w72;
            int plotY = canvas.h72;
            shiftByLabel(true);
            switch (getContext().getType())
            {
                case 0:
                    parent.height -= height + plotY;
                    break;
                case 1:
                    parent.width -= width + plotX;
                    if (wrapsVertically())
                    {
                        parent.trimTop(height + plotY);
                    }
                    break;
                case 2:
                    parent.trimTop(height + plotY);
                    break;
                case 3:
                case 5:
                case 6:
                    parent.width -= width + plotX;
                    break;
                case 4:
                case 8:
                case 9:
                    parent.trimLeft(width + plotX);
                    break;
                default:
                    break;
            }
            shiftByLabel(false);
        }
    }

    private boolean isAutoSized()
    {
        return canvas.visible && getContext().isAutoScale();
    }

    /**
     * The point is converted by canvas.scalePoint; when clipToPlot is set, its y is then reduced
     * by the plot's bottom measured from the canvas's y.
     */
    private void adjustForBottom(Point2 max)
    {
        canvas.scalePoint(max);
        // elements are aligned to the plot, so cull by plot bottom edge
        if (clipToPlot)
        {
            max.y -= canvas.getPlotFormat().bottom() - canvas.y;
        }
    }

    public final ChartElementRenderer getItem(int i)
    {
        return (ChartElementRenderer) items.get2(i);
    }

    private int getItemCount()
    {
        return items.getSize();
    }

    /**
     * Returns the widest line among the entries, 0 when there are none; measureChildren passes it
     * as the common indentation.
     */
    private int maxItemExtent()
    {
        int max = 0;
        int n = getItemCount();
        for (int i = 0; i < n; i++)
        {
            max = java.lang.Math.max(max, getItem(i).getLineWidth());
        }
        return max;
    }

    private ChartElementGroup getParentGroup()
    {
        return canvas.getTextFormat();
    }

    private ChartLabel getChartStyle()
    {
        return canvas.getLegendFormat().getActiveEntry();
    }

    /**
     * The list is resized to the set's count and renderers are created only for the new indices;
     * every entry is then rebound to its series, so existing renderers are reused.
     */
    private void syncItems()
    {
        ChartSeriesSet set = getContext();
        set.refresh();
        int fillValue = getItemCount();
        int n = set.getCount();
        if (fillValue != n)
        {
            items.resize(n, true);
            for (int i = fillValue; i < n; i++)
            {
                items.set(i, new ChartElementRenderer(canvas));
            }
        }
        for (int i = 0; i < n; i++)
        {
            getItem(i).setSeries(set.getSeries(i));
        }
    }

    /**
     * True only when the canvas is visible, the data format's border is visible and the plot area
     * overlaps the group.
     */
    private boolean needsRelayout()
    {
        if (canvas.isVisible())
        {
            TitleLayout data = canvas.getDataFormat();
            if (data.getBorder2().isVisible() && canvas.getPlotFormat().intersects(this))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * The point taken by acquirePoint is read into a local before releasePoint; the group counts
     * as short when it is under half the available height, for example under 200 of 400.
     */
    private boolean wrapsVertically()
    {
        Point2 max = canvas.acquirePoint();
        adjustForBottom(max);
        int maxY = max.y;
        canvas.releasePoint();
        return height < maxY / 2;
    }

    private boolean usesCompactLayout()
    {
        // this function determines if the insertion is to occur in compact form.
        return canvas.getChartFormat().getRootFormat().isCompact();
    }

    /**
     * Order matters: entries are measured and the group sized before placement, and the size is
     * stored on the set in twips before commitBounds.
     */
    private void layoutWithin(Canvas painter)
    {
        positionItems(painter);
        placeGroup();
        getContext().setSize(painter.toTwipsX(width), painter.toTwipsY(height));
        commitBounds();
    }

    private void alignAfterLayout(Canvas painter)
    {
        alignItems();
        flowItems();
    }

    /**
     * One row is used when all entries fit the width, with the spare space shared as equal gaps:
     * width 300 and three entries 80 wide give a gap of 20, so they start at x+10, x+110 and
     * x+210. Otherwise the entries fill a grid row by row.
     */
    private void flowItems()
    {
        int totalWidth = totalItemSize.width;
        int n = getItemCount();
        int x, y;
        int extentX;
        int extentY;
        boolean linearFlow = totalWidth <= width;
        if (linearFlow)
        {
            x = n;
            y = 1;
        }
        else
        {
            Point2 grid = canvas.acquirePoint();
            computeGrid(true, width, grid);
            x = grid.x;
            y = grid.y;
            canvas.releasePoint();
        }
        int w = maxItemSize.width;
        int h = maxItemSize.height;

        if (linearFlow)
        {
            int xs = this.x;
            int ys = this.y;

            if (height - h > 0)
            {
                ys += (height - h) / 2;
            }

            int dx = (width - totalWidth) / n;
            int dx2 = dx / 2;
            for (int i = 0; i < n; i++)
            {
                ChartElementRenderer item = getItem(i);
                item.place(xs + dx2, ys, item.width, h);
                xs += item.width + dx;
            }
        }
        else
        {
            int xs, ys;

            // In horizontal mode grid cells are the largest entry's size starting at the group's
            // corner; otherwise the group is split into equal cells with each entry centred.
            if (isHorizontal())
            {
                xs = ys = 0;
                extentX = w;
                extentY = h;
            }
            else
            {
                extentX = width / x;
                extentY = height / y;
                xs = (extentX - w) / 2;
                ys = (extentY - h) / 2;

                // An entry wider than its cell is shrunk to the cell width, and a cell no taller
                // than the tallest entry is grown to that entry's height.
                if (xs < 0)
                {
                    xs = ys = 0;
                    w = extentX;
                }
                if (ys <= 0)
                {
                    extentY = h = java.lang.Math.max(h, extentY);
                    ys = 0;
                }
            }

            xs += this.x;
            ys += this.y;

            int index = 0;
            for (int iy = 0; iy < y; iy++)
            {
                for (int ix = 0; ix < x && index != n; ix++)
                {
                    ChartElementRenderer item = getItem(index++);
                    item.place(xs + (ix * extentX), ys + (iy * extentY), w, h);
                }
            }
        }
    }

    /**
     * Chooses the group size; the caps on height are skipped while the set is auto-sized, which is
     * why isOverflowing can report an overflow.
     */
    private void sizeToContent(int maxX, int maxY)
    {
        int w = maxItemSize.width;
        if (canvas.hasLegend())
        {
            w = java.lang.Math.max(w, getChartStyle().width);
        }
        int h = maxItemSize.height;

        if (isStacked())
        {
            // Compact stacking first fits columns to the height: with maxY 300, entries 20 high
            // and 20 entries, that gives 15 per column, so 2 columns of 10 rows; if this is wider
            // than half of maxX, rows are refitted to that half width.
            if (usesCompactLayout())
            {
                Point2 grid = canvas.acquirePoint();
                computeGrid(false, maxY, grid);
                width = grid.x * w;
                height = grid.y * h;
                int maxWidth = maxX * 50 / 100;
                if (width > maxWidth && !isAutoSized())
                {
                    computeGrid(true, maxWidth, grid);
                    width = grid.x * w;
                    height = grid.y * h;
                }
                canvas.releasePoint();
                if (height > maxY && !isAutoSized())
                {
                    height = maxY;
                }
            }
            else
            {
                // Non-compact stacking is a single column no wider than 35 percent of maxX.
                width = w;
                height = h * getItemCount();

                int maxWidth = maxX * 35 / 100;
                if (width > maxWidth)
                {
                    width = maxWidth;
                }
                if (height > maxY && !isAutoSized())
                {
                    height = maxY;
                }
            }
        }
        else
        {
            // Unstacked groups use a single row when the total width fits, otherwise a grid, and
            // are capped at half of maxY.
            int totalWidth = totalItemSize.width;
            if (totalWidth <= maxX)
            {
                width = totalWidth;
                height = h;
            }
            else
            {
                Point2 grid = canvas.acquirePoint();
                computeGrid(true, maxX, grid);
                width = grid.x * w;
                height = grid.y * h;
                canvas.releasePoint();
            }
            int stdHeight = maxY * 50 / 100;
            if (height > stdHeight && !isAutoSized())
            {
                height = stdHeight;
            }
        }
    }

    /**
     * Entry width is limited to 50 or 35 percent of the available width for stacked groups, the
     * full width otherwise, or the group's current width outside horizontal mode; height is always
     * limited to 40 percent.
     */
    private void measureChildren(Canvas painter, int availWidth, int availHeight)
    {
        int maxX, maxY;
        if (isHorizontal())
        {
            if (isStacked())
            {
                maxX = availWidth * (byte) (usesCompactLayout() ? 50 : 35) / 100;
                maxY = availHeight * 40 / 100;
            }
            else
            {
                maxX = availWidth * 100 / 100;
                maxY = availHeight * 40 / 100;
            }
        }
        else
        {
            maxX = width;
            maxY = availHeight * 40 / 100;
        }

        int deltaX = 0;
        int deltaY = 0;
        int sumX = 0;
        int sumY = 0;
        int indentation = maxItemExtent();
        boolean labels = getContext().isVisible();
        int n = getItemCount();
        for (int i = 0; i < n; i++)
        {
            ChartElementRenderer item = getItem(i);
            item.measure(painter, maxX, maxY, indentation, labels);
            deltaX = java.lang.Math.max(deltaX, item.width);
            deltaY = java.lang.Math.max(deltaY, item.height);
            sumX += item.width;
            sumY += item.height;
        }
        maxItemSize.width = deltaX;
        maxItemSize.height = deltaY;
        totalItemSize.width = sumX;
        totalItemSize.height = sumY;
    }

    /**
     * Finds columns and rows for n entries, then evens them out: width 250 and entries 60 wide
     * give 4 per row, so 10 entries take 3 rows of 4, while 9 entries take 3 rows of 3. A line too
     * short for one entry gives one entry per row or column.
     */
    private void computeGrid(boolean forHorizontal, int lineWidth, Point2 grid)
    {
        int n = getItemCount();
        int x, y;
        if (forHorizontal)
        {
            x = lineWidth / maxItemSize.width;
            if (x <= 0)
            {
                y = n;
            }
            else
            {
                y = (n + x - 1) / x;
            }
            x = (n + y - 1) / y;
        }
        else
        {
            y = lineWidth / maxItemSize.height;
            if (y <= 0)
            {
                x = n;
            }
            else
            {
                x = (n + y - 1) / y;
            }
            y = (n + x - 1) / x;
        }
        grid.x = x;
        grid.y = y;
    }

    private void moveItems(int deltaX, int deltaY)
    {
        int n = getItemCount();
        while (n-- > 0)
        {
            getItem(n).translate(deltaX, deltaY);
        }
    }

    public final void delete()
    {
        getContext().delete();
    }

    public final Object getTarget()
    {
        return getContext();
    }

    public final short getType()
    {
        return 4;
    }

    /**
     * Only auto-sized groups can overflow, since the other path already caps the size; the
     * thresholds match the ones in sizeToContent.
     */
    public final boolean isOverflowing(Canvas painter)
    {
        boolean overflowing = false;
        if (isAutoSized())
        {
            Point2 max = canvas.acquirePoint();
            adjustForBottom(max);
            int maxX = max.x;
            int maxY = max.y;
            canvas.releasePoint();
            if (isStacked())
            {
                if (usesCompactLayout())
                {
                    int proportion = maxX * 50 / 100;
                    if (width > proportion)
                    {
                        overflowing = true;
                    }
                }
                else if (height > maxY)
                {
                    overflowing = true;
                }
            }
            else
            {
                int proportion = maxY * 50 / 100;
                if (height > proportion)
                {
                    overflowing = true;
                }
            }
        }
        return overflowing;
    }

    public final int itemTotal()
    {
        return getItemCount();
    }

    public final int getItemExtent(int i)
    {
        return getItem(i).getLineWidth();
    }

    /**
     * Only reloads the entry's line width; the painter is not used.
     */
    public final void paintItem(Canvas painter, int i)
    {
        getItem(i).loadLineWidth();
    }

    public final void positionItems(Canvas painter)
    {
        Point2 max = canvas.acquirePoint();
        adjustForBottom(max);
        int maxX = max.x;
        int maxY = max.y;
        canvas.releasePoint();
        measureChildren(painter, maxX, maxY);
        if (isHorizontal())
        {
            sizeToContent(maxX, maxY);
        }
    }

    /**
     * Cuts the group to whole lines and marks the last entry that fits with isFull. Unstacked
     * example: maxY 400 allows 200, entries 30 high give 6 lines, and with 4 per row entry 23 is
     * marked and the height becomes 180.
     */
    public final void fitItemsToPage(Canvas painter)
    {
        Point2 max = canvas.acquirePoint();
        adjustForBottom(max);
        int maxX = max.x;
        int maxY = max.y;
        canvas.releasePoint();
        int w = maxItemSize.width;
        int h = maxItemSize.height;

        if (isStacked())
        {
            if (usesCompactLayout())
            {
                int maxWidth = maxX * 50 / 100;
                Point2 grid = canvas.acquirePoint();
                computeGrid(true, maxWidth, grid);
                width = grid.x * w;

                int fitLines = java.lang.Math.min(getItemCount(), maxY / h);
                if (fitLines > 0)
                {
                    height = fitLines * h;
                    getItem(java.lang.Math.min(fitLines * grid.x, getItemCount()) - 1).isFull(true);
                }
                else
                {
                    getItem(grid.x - 1).isFull(true);
                }
                canvas.releasePoint();
            }
            else
            {
                // When no whole line fits, the height is left as it was and the first entry is
                // marked.
                int fitLines = java.lang.Math.min(getItemCount(), maxY / h);
                int lastItem = 0;
                if (fitLines > 0)
                {
                    height = fitLines * h;
                    lastItem = fitLines - 1;
                }

                getItem(lastItem).isFull(true);
            }
        }
        else
        {
            int maxHeight = maxY * 50 / 100;
            int fitLines = java.lang.Math.min(getItemCount(), maxHeight / h);
            if (fitLines > 0)
            {
                height = fitLines * h;
                Point2 grid = canvas.acquirePoint();
                computeGrid(true, width, grid);
                getItem(fitLines * grid.x - 1).isFull(true);
                canvas.releasePoint();
            }
            else
            {
                height = maxHeight;
                boolean everythingFits = totalItemSize.width <= width;
                if (!everythingFits)
                {
                    Point2 grid = canvas.acquirePoint();
                    computeGrid(true, width, grid);
                    getItem(grid.x - 1).isFull(true);
                    canvas.releasePoint();
                }
            }
        }
    }

    public final void setItemSize(int i, int size)
    {
        getItem(i).setTextSize(size);
    }

    /**
     * An entry is shown only while it lies wholly inside the group: fitItemsToPage trims the height
     * to whole lines, so the entries after the last full line are left out.
     */
    final boolean containsElement(ChartElementRenderer item)
    {
        return item.x >= x && item.y >= y && item.right() <= right() && item.bottom() <= bottom();
    }
}
