/*
 * Holds four ChartLabel entries made when the list is built, and drives their measuring,
 * positioning and selection painting. paintAll repositions every entry only when the chart's
 * needsUpdate flag is set, then clears the flag. Positions are therefore recomputed once per
 * change rather than on every paint.
 */
package com.mirafen.chart;

import com.mirafen.util.ObjectArrayList;
import app.format.Canvas;

public class ChartSeriesList
{

    ChartSeriesList(ChartCanvas canvas)
    {
        chart = canvas;
        // The class object is cached in a static field the first time a list is built.
        entries = new ObjectArrayList(cachedClass != null ? cachedClass : (cachedClass = ChartLabel.class));
        entries.resize(4, true);
        for (int i=0; i<4; i++)
        {
            ChartLabel obj = new ChartLabel(canvas);
            entries.set(i, obj);
        }
    }

    final void layoutAll(Canvas g)
    {
        int i = getCount();
        for (int j=0; j<i; j++)
            getEntry(j).measure(g);
    }

    private final void refreshIfDirty(Canvas g)
    {
        if(chart.needsUpdate)
        {
            refreshEntries(g);
            chart.needsUpdate = false;
        }
    }

    final void paintAll(Canvas g, SelectionHandle handle)
    {
        // Without a canvas the repositioning is skipped, and needsUpdate stays set until a paint
        // that has one.
        if(g != null)
            refreshIfDirty(g);
        int i = getCount();
        for(int j=0; j < i; j++)
        {
            ChartLabel chartLabel = getEntry(j);
            chartLabel.handleSelection(g, handle);

        }
    }

    final ObjectArrayList getEntries()
    {
        return entries;
    }

    private final int getCount()
    {
        return entries.size();
    }

    final ChartLabel getEntry(int i)
    {
        ChartLabel cLabel = (ChartLabel)entries.getAt(i);
        return cLabel;
    }

    final ChartLabel getActiveEntry()
    {
        ChartSeriesSet seriesSet = chart.getSeriesSet();
        seriesSet.refresh();
        // Refreshes the series set first so its axis id is current. Axis id 1 selects entry 0, and
        // any other id selects entry 3.
        switch (seriesSet.getAxisId())
        {
        default:
            return getEntry(3);

        case 1: // '\001'
            return getEntry(0);
        }
    }

    private void refreshEntries(Canvas g)
    {
        int i = getCount();
        for (int j=0; j<i; j++)
        {
            ChartLabel chartLabel = getEntry(j);
            chartLabel.position(g);
        }
    }

    private static final Class loadClass(String s)
    {
        Class obj = null;
        try
        {
            obj = Class.forName(s);
        }
        catch(ClassNotFoundException e)
        {
            throw new NoClassDefFoundError(e.getMessage());
        }
        return obj;
    }

    private ChartCanvas chart;
    private ObjectArrayList entries;
    static Class cachedClass;
}
