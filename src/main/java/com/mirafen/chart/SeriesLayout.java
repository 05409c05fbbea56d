/*
 * Lays out and draws, for one axis layout, per-point elements that span every collected series of
 * type 1. A primary hit area runs from the axis crossing to the point's extremes, and a secondary
 * hit area runs between the lowest and highest series value. Label bars run between the first and
 * last series values. refresh must run before layout. It collects the series into the cache, binds
 * the four formats from the first series' data view, sizes the hit areas and sets the hasPrimary,
 * hasSecondary and hasLabels flags that layoutLabels and layoutSeries then obey. When the paired
 * axis accepts flag 1, point count, positions, widths and values come from the first series itself
 * instead of that axis.
 */
package com.mirafen.chart;

import app.format.Canvas;
import app.format.Rectangle2;
import com.mirafen.util.ObjectArrayList;

/**
 * Lays out and draws the per-point elements that span all series of a chart group.
 */
class SeriesLayout
{
    /**
     * Supplies the canvas context, the crossing position, the reversed flag, the owning plot area
     * and the series groups.
     */
    private AxisLayout2 chartModel;
    private HitArea primaryStyle;
    private HitArea secondaryStyle;
    private ChartItemList primaryLabels;
    private ChartItemList secondaryLabels;
    private boolean hasPrimary;
    private boolean hasSecondary;
    private boolean hasLabels;
    /**
     * ChartLayout entries gathered by collectSeries. Entry 0 supplies the data view and, in
     * alternate mode, the point positions.
     */
    private com.mirafen.util.ObjectArrayList cache;
    
    SeriesLayout(AxisLayout2 axis)
    {
        chartModel = axis;
        // The ChartLayout class is looked up once and kept in mcClass. A missing class fails as
        // NoClassDefFoundError.
        cache = new ObjectArrayList(mcClass == null ? (mcClass = ChartLayout.class) : mcClass);
        primaryStyle = new HitArea(chartModel.context, 1073741839, (short)16, true, false);
        secondaryStyle = new HitArea(chartModel.context, 1073741841, (short)14, true, false);
        // Bars whose first value lies below their last value, after any reversal swap, go to
        // primaryLabels. Every other bar, including zero-height ones, goes to secondaryLabels.
        primaryLabels = new ChartItemList(this, (short)17);
        secondaryLabels = new ChartItemList(this, (short)18);
    }
    
    final void layoutSeries(Canvas canvas, SelectionHandle selection)
    {
        // Nothing is drawn unless refresh enabled at least one element. With a canvas, drawing is
        // clipped to the plot bounds and ended afterwards.
        if(hasAnyLayout())
        {
            prepareSeries(canvas);
            if(hasPrimary)
                primaryStyle.renderItems(canvas, selection);
            if(hasSecondary)
                secondaryStyle.renderItems(canvas, selection);
            if(hasLabels)
            {
                primaryLabels.render(canvas, selection);
                secondaryLabels.render(canvas, selection);
            }
            releaseSeries(canvas);
        }
    }
    
    private final ChartCanvas getModelFormat()
    {
        return chartModel.context;
    }
    
    final ChartDataView2 getCurrentData()
    {
        // Needs at least one collected series, which refresh checks before calling it.
        return getFirstSeries().getSeriesCollection();
    }

    final void refresh()
    {
        // All flags reset first, so any path that skips the setup below leaves every element
        // cleared.
        hasLabels = false;
        hasSecondary = false;
        hasPrimary = false;
        if(chartModel.acceptsFlag((short)1))
        {
            collectSeries();
            int seriesCount = getSeriesCount();
            if(seriesCount > 0)
            {
                ChartDataView2 dataView = getCurrentData();
                // Formats are bound even when disabled. Only enabled ones are sized to the point
                // count.
                Formattable primaryFormat = dataView.getStyleLine();
                Formattable secondaryFormat = dataView.getStyleText();
                FormatHolder primaryLabelFormat = dataView.getStyleFill();
                FormatHolder secondaryLabelFormat = dataView.getStyleBorder();
                primaryStyle.setFormat(primaryFormat);
                secondaryStyle.setFormat(secondaryFormat);
                primaryLabels.setOwner(primaryLabelFormat);
                secondaryLabels.setOwner(secondaryLabelFormat);
                int pointCount = getPointCount();
                if(primaryFormat.isEnabled())
                {
                    primaryStyle.resize(pointCount);
                    hasPrimary = true;
                }
                // Secondary areas and label bars need at least two series.
                if(seriesCount > 1)
                {
                    if(secondaryFormat.isEnabled())
                    {
                        secondaryStyle.resize(pointCount);
                        hasSecondary = true;
                    }
                    hasLabels = dataView.isLabelVisible();
                }
            }
        }
        if(!hasPrimary)
            primaryStyle.clear();
        if(!hasSecondary)
            secondaryStyle.clear();
        if(!hasLabels)
        {
            primaryLabels.clear();
            secondaryLabels.clear();
        }
        // With nothing to lay out, the cache is also flushed.
        if(!hasAnyLayout())
            cache.flush2();
    }
    
    /**
     * For each point, finds the lowest and highest value over all series and
     * places the elements for that point, keeping the labels inside the plot bounds.
     */
    final void layoutLabels(Canvas canvas)
    {
        if(hasAnyLayout())
        {
            if(hasLabels)
            {
                primaryLabels.reset();
                secondaryLabels.reset();
            }
            int nPts = getPointCount();
            // The crossing seeds the extremes. The first valid value replaces it, but the primary
            // area still reaches the crossing below.
            int zeroPos = chartModel.getCrossing();
            for(int pi = 0; pi < nPts; pi++)
            {
                int dataMin = zeroPos, dataMax = zeroPos;
                int borderPrev = -1, borderNext = -1;
                boolean first = true;
                int nSeries = getSeriesCount();
                for(int s = 0; s < nSeries; s++)
                {
                    int v = getPointValue(s, pi);
                    // -1 marks a series with no value at this point.
                    if(v == -1)
                        continue;
                    // For example, values 120, -1, 80, 150 with crossing 200 give min 80 and max
                    // 150. The primary area covers 80 to 200, the secondary 80 to 150, and the
                    // label bar runs from the first value, 120, to the last, 150, with height 30.
                    borderNext = v;
                    if(first)
                    {
                        first = false;
                        borderPrev = dataMin = dataMax = borderNext;
                    }
                    else
                    {
                        dataMin = Math.min(dataMin, borderNext);
                        dataMax = Math.max(dataMax, borderNext);
                    }
                }
                int px = getPointPosition(pi);
                if(hasPrimary)
                    primaryStyle.setArea(pi, px, Math.min(dataMin, Math.min(dataMax, zeroPos)), px, Math.max(dataMin, Math.max(dataMax, zeroPos)));
                if(hasSecondary)
                    secondaryStyle.setArea(pi, px, dataMin, px, dataMax);
                // Points where no series has a value get no label bar.
                if(!hasLabels || borderPrev == -1 || borderNext == -1)
                    continue;
                double barW = getBarWidth(canvas, pi);
                // The bar is centred on the point position.
                int xLeft = (int)((double)px - barW / 2D);
                int barH = Math.abs(borderNext - borderPrev);
                // Swapping on a reversed axis makes the choice of list follow the drawn direction.
                if(chartModel.reversed)
                {
                    int t = borderPrev;
                    borderPrev = borderNext;
                    borderNext = t;
                }
                Rectangle2 bar;
                if(borderPrev > borderNext)
                    bar = primaryLabels.addItem(xLeft, borderNext, (int)barW, barH);
                else
                    bar = secondaryLabels.addItem(xLeft, borderPrev, (int)barW, barH);
                Rectangle2 bounds = plotBounds();
                // Clips the bar horizontally to the plot: for example, a plot starting at x 50 and
                // a bar at x 40 trims 10 from the left.
                int shift = bounds.x - bar.x;
                if(shift > 0)
                    bar.trimLeft(shift);
                int overflow = bar.right() - bounds.right() + 1;
                if(overflow > 0)
                    bar.width -= overflow;
            }
        }
    }
    
    /**
     * Collects the series of type 1 whose group belongs to this layout.
     */
    private void collectSeries()
    {
        cache.resize(0, false);
        GroupedSeries groups = groupedSeries();
        int cnt = groups.size2();
        for(int i = 0; i < cnt; i++)
        {
            AbstractSeriesGroup group = groups.pointAt(i);
            ChartModel2 model = group.model;
            if(model.getType() != 1)
                continue;
            // Identity test: only groups whose alternate style is this very axis layout are kept.
            if(groups.getAltStyleFor(model) == chartModel)
                cache.add(group);
        }
    }
    
    private PlotAreaLayout plotArea()
    {
        return chartModel.owner;
    }
    
    private Rectangle2 plotBounds()
    {
        return plotArea().bounds;
    }
    
    private AxisLayout2 axisLayout()
    {
        return plotArea().pairedAxis(chartModel);
    }
    
    private GroupedSeries groupedSeries()
    {
        return chartModel.getAxisGroup();
    }
    
    private ChartLayout getFirstSeries()
    {
        return getSeriesAt(0);
    }
    
    private int getSeriesCount()
    {
        return cache.size();
    }
    
    private ChartLayout getSeriesAt(int i)
    {
        return (ChartLayout)cache.getAt(i);
    }
    
    private int getPointCount()
    {
        // In alternate mode the count is the first series' child count; otherwise it is the paired
        // axis' item count.
        return isAlternateMode() ? getFirstSeries().countChildren() : axisLayout().metrics.getItemCount();
    }
    
        private double getBarWidth(Canvas canvas, int i)
    {
        // Normally the bar width is the axis offset for i divided by 1 + weight/100, so offset 30
        // with weight 50 gives 20. In alternate mode it is the context's fixed w18.
        return isAlternateMode() ? (double)getModelFormat().w18 : axisLayout().valueToOffset((double)i) / (1.0D + getCurrentData().getWeight() / 100.0);
    }
    
    private int getPointPosition(int i)
    {
        return isAlternateMode() ? getFirstSeries().getBottomIndex(i) : axisLayout().valueToPosition((double)i, false);
    }
    
        private int getPointValue(int i, int j)
    {
        // Alternate mode reads each series' max index for the point, and normal mode reads its min
        // index.
        return isAlternateMode() ? getSeriesAt(i).getMaxIndex(j) : getSeriesAt(i).getMinIndex(j);
    }
    
    private boolean hasAnyLayout()
    {
        return hasPrimary || hasSecondary || hasLabels;
    }
    
        private boolean isAlternateMode()
    {
        return axisLayout().acceptsFlag((short)1);
    }
    
        private void releaseSeries(Canvas canvas)
    {
        if(canvas != null)
            canvas.endPaint();
    }
    
        private void prepareSeries(Canvas canvas)
    {
        if(canvas != null)
        {
            canvas.flushPaint();
            canvas.setBounds(plotBounds());
        }
    }
    
        private static final Class loadClass(String s)
    {
        try
        {
            return Class.forName(s);
        }
        catch(ClassNotFoundException classnotfoundexception)
        {
            throw new NoClassDefFoundError(classnotfoundexception.getMessage());
        }
    }
    
    static Class mcClass;

    /** The axis layout these bars and lines belong to (ChartItemList shows them while it is displayed). */
    final AxisLayout2 getModel()
    {
        return chartModel;
    }
}
