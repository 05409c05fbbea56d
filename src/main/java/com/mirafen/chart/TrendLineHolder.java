package com.mirafen.chart;

import com.mirafen.util.Copyable;
import com.mirafen.util.ObjectBase;
import com.mirafen.util.Handle;
import com.mirafen.util.Scope;
import com.mirafen.util.TransientNode;

/**
 * An object holder of the Trend Line container
 */
public class TrendLineHolder extends ObjectBase {
    private SheetModel owner;

    TrendLineHolder(SheetModel series) {
        this.owner = series;
    }

    protected TrendLineHolder(TrendLineHolder dbs, Scope theScope) {
        super(dbs, theScope);
    }

    final public TransientNode createCopy(Scope ce) {
        return new TrendLineHolder(this, ce);
    }

    final public void copyFrom(Copyable dbs, Scope ce) {
        TrendLineHolder dbs0 = (TrendLineHolder) dbs;
        super.copyFrom(dbs, ce);
        // The owner is mapped into the copy scope after the base copy so the holder refers to the
        // copied sheet model.
        owner = (SheetModel) CopyUtil.copyHandle((Handle) dbs0.owner, ce);
    }

    final ChartCore getResources() {
        return owner.getChartCore();
    }

    final void notifyChanged() {
        // Any change to the holder makes the chart lay out again and repaint.
        owner.update(false);
    }
}
