/*
 * An axis that belongs to a ChartGroup. It takes its style from the chart, marks the group's
 * layout invalid through markDirty, and computes its extent from the axis layout over the group's
 * start and end.
 */
package com.mirafen.chart;

import com.mirafen.util.Copyable;
import com.mirafen.util.Scope;
import com.mirafen.util.Handle;
import com.mirafen.util.TransientNode;

public class ChartPointFormat extends ChartAxis
{

    ChartPointFormat(ChartGroup group)
    {
        super(group.getCanvas());
        owner = group;
    }

    protected ChartPointFormat(ChartPointFormat source, Scope scope)
    {
        super(source, scope);
    }

    public final TransientNode createCopy(Scope scope)
    {
        return new ChartPointFormat(this, scope);
    }

    public final void assignFrom(Copyable value, Scope scope)
    {
        ChartPointFormat other = (ChartPointFormat)value;
        super.assignFrom(value, scope);
        // The owner is carried over through CopyUtil.copyHandle with the same scope; the copy
        // constructor does not set it.
        owner = (ChartGroup)CopyUtil.copyHandle((Handle)other.owner, scope);
    }

    final FormatBase getStyle()
    {
        return getChart().style;
    }

    final void markDirty()
    {
        owner.setLayoutValid(false);
    }

    final void recomputeBounds()
    {
        extent = getAxisLayout().computeBounds(owner.getStart(), owner.getEnd());
    }

    ChartGroup owner;
}
