package com.mirafen.chart;

import com.mirafen.PageStyle;
import com.mirafen.util.Copyable;
import com.mirafen.util.Scope;
import com.mirafen.util.TransientNode;
import com.mirafen.util.Visitor;

public class ChartPageStyle extends PageStyle
{

    /**
     * Set to 3 whenever visit runs and copied across by copy.
     */
    public short styleKind;

    public ChartPageStyle()
    {
        this(null, null);
    }

    /**
     * The source and scope are ignored; copied state arrives through copy.
     */
    protected ChartPageStyle(ChartPageStyle source, Scope scope)
    {
        super(null);
    }

    public final TransientNode duplicate(Scope scope)
    {
        return new ChartPageStyle(this, scope);
    }

    public final void copy(Copyable source, Scope scope)
    {
        styleKind = ((ChartPageStyle)source).styleKind;
        super.copy(source, scope);
    }

    /**
     * Marks the style modified and forces its kind to 3 without visiting anything.
     */
    public final void visit(Visitor visitor)
    {
        modified = true;
        styleKind = 3;
    }

    /**
     * Set by visit: the chart's print setup has been changed since it was read.
     */
    public boolean modified;

    /**
     * The chart's own print setup as its file gives it: no printer settings stored (then the
     * paper, scale, orientation and the rest keep their defaults), the print resolutions, and
     * whether pages are numbered automatically rather than from firstPageNumber.
     */
    public boolean noPrinterSettings;
    public short horizontalResolution;
    public short verticalResolution;
    public boolean autoPageNumber = true;
}
