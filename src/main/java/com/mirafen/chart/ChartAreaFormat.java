package com.mirafen.chart;

/**
 * Label and axis formats of a chart area.
 *
 */
public class ChartAreaFormat extends com.mirafen.util.BaseValue {

    private ChartGroup host;

    public ChartFormatSet xLabels;

    public ChartFormatSet yLabels;

    public AxisFormatHolder xAxis;

    public AxisFormatHolder yAxis;

    public boolean visible;

    /**
     * host must be assigned before getHost(), since getHost reads the model from it.
     */
    ChartAreaFormat(ChartGroup group) {
        super();
        this.host = group;
        ChartModel model = getHost();
        this.xLabels = new ChartFormatSet(model);
        this.yLabels = new ChartFormatSet(model);
        this.xAxis = new AxisFormatHolder(this.host);
        this.yAxis = new AxisFormatHolder(this.host);
    }

    public final com.mirafen.util.TransientNode createCopy(com.mirafen.util.Scope scope) {
        return new ChartAreaFormat(this, scope);
    }

    /**
     * Label sets and axes are copied deeply and the visible flag is copied by value. The host is
     * relinked through the scope after super.copy.
     */
    public final void copy(com.mirafen.util.Copyable arg, com.mirafen.util.Scope scope) {
        ChartAreaFormat other = (ChartAreaFormat) arg;
        this.xLabels = (ChartFormatSet) CopyUtil.copyOf(other.xLabels, scope);
        this.yLabels = (ChartFormatSet) CopyUtil.copyOf(other.yLabels, scope);
        this.xAxis = (AxisFormatHolder) CopyUtil.copyOf(other.xAxis, scope);
        this.yAxis = (AxisFormatHolder) CopyUtil.copyOf(other.yAxis, scope);
        this.visible = other.visible;
        super.copy(arg, scope);
        host = (ChartGroup) CopyUtil.copyHandle(other.host, scope);
    }

    /**
     * Returns whether the area format is visible or not.
     *
     * @return true if visible.
     */
    public final boolean isVisible() {
        return this.visible;
    }

    /**
     * Set the visible property of the chart area format.
     *
     * @param value
     */
    public final void setVisible(boolean value) {
        // Acts only on a real change. Turning the area on resets both axis formats first. The host
        // is notified in both directions.
        if (this.visible != value) {
            this.visible = value;
            if (value) {
                this.xAxis.resetFormat();
                this.yAxis.resetFormat();
            }
            this.notifyHost(true);
        }
    }

    /**
     * Gets the model of the host.
     *
     * @return the model.
     */
    final ChartModel getHost() {
        return this.host.getModel();
    }

    /**
     * All fields stay unset here. copy() has to run before the object is used.
     */
    protected ChartAreaFormat(ChartAreaFormat chartAreaFormat, com.mirafen.util.Scope arg1) {
        super();
    }

    /**
     * Clears labels, deactivates both axes and hides the area without notifying the host, unlike
     * setVisible.
     */
    final void reset() {
        this.xLabels.clear();
        this.yLabels.clear();
        this.xAxis.setActive(false);
        this.yAxis.setActive(false);
        this.visible = false;
    }

    private final void notifyHost(boolean f) {
        this.host.notifyChanged(f);
    }

    /**
     * Has content when visible or when either label set is set.
     */
    final boolean hasContent() {
        return (this.visible || this.yLabels.isSet() || this.xLabels.isSet());
    }

}
