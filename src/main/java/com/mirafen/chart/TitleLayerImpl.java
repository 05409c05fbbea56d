/*
 * Format node at the top of the chart's format tree, with no parent, default index 0 and no flags,
 * which refuses createCopy. Its default format is a finished clone of the style data's style.
 * Changes refresh the chart, and reading a format that reports any part used also invalidates
 * legend entries, updates the axis layer and resets the series groups.
 */
package com.mirafen.chart;

import app.format.Style;
import com.mirafen.util.Copyable;
import com.mirafen.util.Scope;
import com.mirafen.util.TransientNode;

public class TitleLayerImpl extends FormatBase
{ 
    TitleLayerImpl(ChartCore chartCore)
    {
        super(chartCore);
    }

    public final TransientNode createCopy(Scope fb)
    {
        throw new UnsupportedOperationException();
    }

    public final void copyFrom(Copyable mc, Scope fb)
    {
        super.copyFrom(mc, fb);
    }
    
    final Style createDefaultFormat()
    {
        Style cf = cloneFormat(getStyleData().getStyle());
        return finishFormat(cf);
    }

    final int getDefaultIndex()
    {
        return 0;
    }

    final short getFlags()
    {
        return 0;
    }

    final void writeTo(FormatImpl f)
    {
        // The base settings are applied before the format itself is copied into the target.
        applyTo(f);
        copyFormatTo(f);
    }

    final FormatBase getParent2()
    {
        return null;
    }

    final void notifyChanged()
    {
        chart.refresh(false);
    }

    final void readFormat(FormatImpl f)
    {
        super.readFormat(f);
        // The dependent layers are rebuilt only when the read format uses something.
        if(f.isAnythingUsed())
        {
            chart.legendLayer.invalidateEntries();
            chart.axisLayer.update();
            chart.seriesGroups.reset();
        }
    }

    final void loadFrom(FormatImpl f)
    {
        // Data is read before readFormat so the layer updates see the new values.
        readFrom(f);
        readFormat(f);
    }

}
