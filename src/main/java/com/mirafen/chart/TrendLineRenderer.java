package com.mirafen.chart;

/**
 * Chart object backed by a trend line.
 *
 */
public class TrendLineRenderer extends ChartObjectBase {

    private TrendLine owner;

    /**
     * Only the owner is set here. The copy constructor leaves the owner null until copy() links
     * it.
     */
    TrendLineRenderer(TrendLine owner) {
        super();
        this.owner = owner;
    }

    public final com.mirafen.util.TransientNode createCopy(com.mirafen.util.Scope scope) {
        return new TrendLineRenderer(this, scope);
    }

    public final void copy(com.mirafen.util.Copyable arg, com.mirafen.util.Scope scope) {
        TrendLineRenderer other = (TrendLineRenderer) arg;
        // Base state is copied first. The owner is then mapped through the scope rather than
        // shared.
        super.copy(arg, scope);
        this.owner = (TrendLine) CopyUtil.copyHandle(other.owner, scope);
    }

    public final int getIndex() {
        return owner.getIndex();
    }

    /**
     * Always -1 for a trend line. getNullDefault returns the same value.
     */
    public final int getCount() {
        return -1;
    }

    /**
     * Reports the owner's count, not a null marker.
     */
    public final int getNullValue() {
        return owner.getCount();
    }

    public final int getNullDefault() {
        return -1;
    }

    /**
     * Always null here, as is getNone; callers must allow for that.
     */
    public final AxisOptions getPalette() {
        return null;
    }

    public final ChartConstants getDocument() {
        return owner.getResources();
    }

    public final SeriesOptions getNone() {
        return null;
    }

    public final BorderStyle getPosition() {
        return owner.precision;
    }

    public final boolean isTrue() {
        return true;
    }

    public final boolean isEnabled() {
        return true;
    }

    public final boolean isFalse() {
        return false;
    }

    public final com.mirafen.util.FormulaWriter getIndex2(com.mirafen.util.FormulaWriter fw) {
        return owner.appendTo(fw);
    }

    public TrendLineRenderer(TrendLineRenderer arg, com.mirafen.util.Scope scope) {
        super(arg, scope);
    }
}
