/*
 * Lays out the plot cells of an element group: one cell filling the element, or a grid of equal
 * cells separated by the canvas spacing. computeGrid fixes rowCount and colCount, and resetTotal
 * stores the largest item value used by size-proportional layout. layout then places one cell from
 * its index and shrinks it for data labels. The spacing shrink applied to the element in
 * computeGrid and layout is undone before they return. area holds the rectangle saved by
 * refreshArea, which applyArea copies back into the element in the single-cell case.
 */
package com.mirafen.chart;

import app.format.Canvas;
import app.format.Rectangle2;

public class PlotGridLayout
{

    private ChartElementGroup element;
    private Rectangle2 area;
    private int rowCount;
    private int colCount;
    private double total;
    private short firstType;

    public PlotGridLayout(ChartElementGroup element)
    {
        firstType = -1;
        this.element = element;
        area = new Rectangle2();
    }

    /**
     * Only element types 6 and 7 are normalized, and only when the view is not stretched.
     */
    public final void clipTo(Rectangle2 bounds)
    {
        if((element.getType() == 6 || element.getType() == 7) && !model().isStretched())
            ChartCanvas.normalize(bounds);
    }

    public final int count()
    {
        return element.getItemCount();
    }

    public final PlotCell itemAt(int i)
    {
        return element.getItem(i).getPlot();
    }

    /**
     * fitToBounds may first resize the element; the cell then takes its origin and its width and
     * height less one.
     */
    public final void layoutFull(PlotCell cell)
    {
        Rectangle2 bounds = cell.bounds;
        fitToBounds();
        bounds.setBounds(element.x, element.y, element.width - 1, element.height - 1);
        clipTo(bounds);
    }

    public final void layout(PlotCell cell, Canvas painter)
    {
        ChartCanvas canvas = canvas();
        if(isSeriesGroup())
        {
            // With autoLayout the element is rebuilt from the saved area before label room is
            // taken.
            if(canvas.autoLayout)
            {
                applyArea();
                if(element.getLabelLayout().isFixed())
                {
                    // Example: text 80 wide in an element 100 wide gives inset -10, so grow is
                    // called with -10 for both directions; text wider than the element leaves it
                    // unchanged.
                    int inset = (painter.textWidth(element.getLabelLayout().getText()) - element.width) / 2;
                    if(inset < 0)
                        element.grow(inset, inset);
                } else
                {
                    applyOffset(cell, element, painter);
                }
            }
            layoutFull(cell);
        } else
        {
            Rectangle2 bounds = cell.bounds;
            int spacingX = canvas.spacing;
            int spacingY = canvas.rowSpacing;
            element.grow(-spacingX, -spacingY);
            int index = cell.getIndex();
            // Example: with element width 290 after the shrink, spacingX 10 and colCount 3,
            // cellWidth is 100 and the cell is 90 wide; index 4 lands at row 1, column 1.
            int cellWidth = (element.width + spacingX) / colCount;
            int cellHeight = (element.height + spacingY) / rowCount;
            int row = index / colCount;
            int col = index - colCount * row;
            bounds.x = element.x + cellWidth * col;
            bounds.y = element.y + cellHeight * row;
            bounds.width = cellWidth - spacingX;
            bounds.height = cellHeight - spacingY;
            // For 5 items in 2 rows of 3, the last row has one empty slot, so its cells move right
            // by half a cell, 50 for a cell width of 100.
            int n = count();
            // a partly filled last row is centred
            if(row + 1 == rowCount && n % colCount != 0)
                bounds.x += (rowCount * colCount - n) * cellWidth / 2;
            clipTo(bounds);
            element.grow(spacingX, spacingY);
            applyOffset(cell, bounds, painter);
            if(model().getOptions().isSizeProportional())
            {
                // Example: value 25 of total 100 with width 90 gives shrink (90 - 22.5) / 2,
                // truncated to 33.
                double ratio = cell.value / total;
                int shrink = (int)((bounds.width - ratio * bounds.width) / 2D);
                bounds.grow(-shrink, -shrink);
            }
        }
    }

    /**
     * Also clears the cached label position, so isFirstStacked reads it again.
     */
    public final void resetTotal()
    {
        total = maxSeriesValue();
        firstType = -1;
    }

    public final Rectangle2 getArea()
    {
        return area;
    }

    public final boolean isSeriesGroup()
    {
        return element.getType() == 7 || count() == 1;
    }

    public final boolean isVisibleRange()
    {
        ChartCanvas canvas = canvas();
        int spacingX = canvas.spacing;
        int spacingY = canvas.rowSpacing;
        // The range is visible only when total is positive and either a grid exists or the element
        // is more than twice the spacing in both directions.
        return total > 0.0D && (rowCount > 0 && colCount > 0 || element.width > spacingX * 2 && element.height > spacingY * 2);
    }

    public final boolean hasFlag()
    {
        return canvas().autoLayout;
    }

    public final void refreshArea()
    {
        area.setRect(element);
        applyArea();
    }

    /**
     * Example: 5 items, widths 300 by 200 including spacing 10: 1 row gives size 50, 2 rows of 3
     * give 90, 3 rows give 56, 4 give 40, 5 give 30, so 2 by 3 wins; ties keep the smaller row
     * count, and if no size is positive both counts stay 0.
     */
    public final void computeGrid()
    {
        if(isSeriesGroup())
        {
            colCount = 1;
            rowCount = 1;
        } else
        {
            ChartCanvas canvas = canvas();
            int spacingX = canvas.spacing;
            int spacingY = canvas.rowSpacing;
            element.grow(-spacingX, -spacingY);
            int n = count();
            colCount = 0;
            rowCount = 0;
            int totalWidth = element.width + spacingX;
            int totalHeight = element.height + spacingY;
            int best = 0;
            // picks the row count that gives the largest cells
            for(int rows = 1; rows <= n; rows++)
            {
                int cols = n / rows + (n % rows <= 0 ? 0 : 1);
                int cellWidth = totalWidth / cols - spacingX;
                int cellHeight = totalHeight / rows - spacingY;
                int size = cellWidth >= cellHeight ? cellHeight : cellWidth;
                if(best < size)
                {
                    best = size;
                    rowCount = rows;
                    colCount = cols;
                }
            }

            element.grow(spacingX, spacingY);
        }
    }

    /**
     * With a stacked first label, the cell shrinks only as far as the room beside the widest
     * outside label allows, but never by more than the layout's percent of its width; otherwise it
     * shrinks by the largest label extent, capped the same way.
     */
    private void applyOffset(PlotCell cell, Rectangle2 bounds, Canvas painter)
    {
        int extent = 0;
        int labels = cell.labelCount();
        if(isFirstStacked())
        {
            for(int i = 0; i < labels; i++)
            {
                DataLabel label = cell.labels.get(i);
                int size = 0;
                if(label.isVisible() && label.isOutside())
                    size = label.width;
                extent = Math.max(extent, size);
            }

            int max = Math.max(Math.min(bounds.y - area.y - element.canvas.spacing, bounds.x - (area.x + extent) - element.canvas.labelSpacing), -bounds.width * element.getLabelLayout().getPercent() / 100);
            if(max < 0)
                if(element.isHorizontalOnly())
                    bounds.grow(max, 0);
                else
                    bounds.grow(max, max);
        } else
        {
            // In a tall area label widths count, otherwise heights; positions 2 and 3 are ignored,
            // and type 10 adds half the leader length for outside labels.
            int tall = area.height <= area.width ? 0 : 1;
            for(int i = 0; i < labels; i++)
            {
                DataLabel label = cell.labels.get(i);
                int size = 0;
                if(label.isVisible() && label.getPosition() != 2 && label.getPosition() != 3)
                    if(label.isOutside())
                    {
                        size = tall != 0 ? label.width : label.height;
                        if(isType10())
                            size += ((LeaderLabel)label).leaderLength(painter) / 2;
                    } else
                    {
                        size = tall != 0 ? label.width : label.height;
                    }
                extent = Math.max(extent, size);
            }

            int min = Math.min(extent, bounds.width * element.getLabelLayout().getPercent() / 100);
            if(element.isHorizontalOnly())
                bounds.grow(-min, 0);
            else
                bounds.grow(-min, -min);
        }
    }

    /**
     * Only type 10 with positive width and height is changed. Example: width 300, spread 100 and
     * heightPercent 100, not extended, give factor 2.5 and height 120; if the element is 100 high,
     * width becomes 250 and grow gets -25 horizontally.
     */
    private void fitToBounds()
    {
        if(isType10())
        {
            if(element.width > 0 && element.height > 0)
            {
                PlotGeometry geometry = element.getItem(0).getGeometry();
                int spread = geometry.getSpreadPercent();
                int heightPercent = geometry.getHeightPercent();
                boolean extended = geometry.isExtended();
                double spreadScale = extended ? 400D : 200D;
                double heightScale = extended ? 200D : 100D;
                double height = (double)element.width / (1.0D + (double)spread / spreadScale + (double)heightPercent / heightScale);
                if(height > (double)element.height)
                {
                    double width = (double)element.height * (1.0D + (double)spread / spreadScale + (double)heightPercent / heightScale);
                    if(heightPercent > 100)
                        width /= (double)heightPercent / 100D;
                    element.grow(((int)width - element.width) / 2, 0);
                } else
                {
                    double width = element.width;
                    if(heightPercent > 100)
                    {
                        height *= (double)heightPercent / 100D;
                        if(height > (double)element.height)
                        {
                            height = element.height;
                            width = (double)element.height / ((double)heightPercent / 100D) * (1.0D + (double)spread / spreadScale + (double)heightPercent / heightScale);
                        }
                    }
                    element.grow(((int)width - element.width) / 2, ((int)height - element.height) / 2);
                }
            }
        }
    }

    /**
     * Single-cell case only; unless stacked, 6 percent of each size is removed, so a width of 200
     * gives -12.
     */
    private void applyArea()
    {
        if(isSeriesGroup())
        {
            element.setRect(area);
            if(!isFirstStacked())
                element.grow(-element.width * 6 / 100, -element.height * 6 / 100);
            clipTo(element);
        }
    }

    /**
     * No items leaves the maximum at negative infinity, which is replaced by 0.
     */
    private double maxSeriesValue()
    {
        double max = Double.NEGATIVE_INFINITY;
        int n = count();
        for(int i = 0; i < n; i++)
            max = Math.max(itemAt(i).value, max);

        if(Double.isInfinite(max))
            max = 0.0D;
        return max;
    }

    private ChartCanvas canvas()
    {
        return element.canvas;
    }

    private PlotView model()
    {
        return element.getView();
    }

    private boolean isType10()
    {
        return element.getType() == 10;
    }

    private boolean isType7()
    {
        return element.getType() == 7;
    }

    /**
     * The first label position of item 0 is cached in firstType until resetTotal; a missing label
     * returns false without caching, and type 7 always gives false.
     */
    private boolean isFirstStacked()
    {
        if(!isType7())
        {
            if(firstType == -1)
            {
                DataLabel label = itemAt(0).labels.get(0);
                if(label == null)
                    return false;
                firstType = label.getPosition();
            }
            return firstType == 11;
        } else
        {
            return false;
        }
    }
}
