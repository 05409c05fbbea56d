/*
 * Builds four empty ObjectList instances up front and addresses them by index, so getLabels,
 * getLabel and getLabelCount take an index from 0 to 3. The shared format is a LegendBox
 * initialized once at construction.
 */
package com.mirafen.chart;

import app.render.CellContent;
import com.mirafen.util.ObjectArrayList;

/**
* Holds the series data as four lists of cell contents, together with a shared format.
*/
public class SeriesStore implements DataTable
{

    SeriesStore(ChartCore core)
    {
        this.core = core;

        format = new LegendBox(this.core);
        format.initialize(true, false);
        // The ObjectList class is loaded by name once and cached in a static field. If it cannot
        // be found, the ClassNotFoundException is rethrown as a NoClassDefFoundError.
        lists = new ObjectArrayList(cachedClass == null ? (cachedClass = loadClass("com.mirafen.util.ObjectList")) : cachedClass);
        lists.resize(4, true);
        for (int i=0; i< 4; i++)
        {
            com.mirafen.util.ObjectList list = new com.mirafen.util.ObjectList();
            lists.set(i,list);
        }
    }

    public final void clear()
    {
        lists.flush2();
    }

    /**
     * row picks one of the four lists and col the entry within it, which is cast to CellContent.
     */
    public final CellContent getLabel(int row, int col)
    {
        return (CellContent)getLabels(row).get2(col);
    }

    public final com.mirafen.util.ObjectList getLabels(int val)
    {
        return (com.mirafen.util.ObjectList)lists.getAt(val);
    }

    public final int getLabelCount(int seriesIndex)
    {
        return getLabels(seriesIndex).getSize();
    }

    public final FormatStore getLabelFormat()
    {
        return format;

    }
    private static final Class loadClass(String className)
    {
        Class loaded = null;
        try
        {
            loaded = Class.forName(className);
        }
        catch (ClassNotFoundException e)
        {
            throw new NoClassDefFoundError(e.getMessage());
        }
        return loaded;
    }

    private ChartCore core;
    private ObjectArrayList lists;
    private FormatBase format;
    static Class cachedClass;
}
