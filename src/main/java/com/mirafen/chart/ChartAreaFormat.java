package com.mirafen.chart;

/**
 * The lines and bars of a chart-type group (ChartElement5.styles): drop lines (xLabels), high-low
 * lines (yLabels, they need two series), and the up and down bars (xAxis, yAxis), shown while
 * visible.
 */
public class ChartAreaFormat extends com.mirafen.util.BaseValue {

    private ChartElement5 host;

    public ChartContainer xLabels;

    public ChartContainer yLabels;

    public AxisSeriesRef xAxis;

    public AxisSeriesRef yAxis;

    public boolean visible;

    /**
     * host must be assigned before getHost(), since getHost reads the model from it.
     */
    ChartAreaFormat(ChartElement5 group) {
        super();
        this.host = group;
        ChartModel3 model = getHost();
        this.xLabels = new ChartContainer(model);
        this.yLabels = new ChartContainer(model);
        this.xAxis = new AxisSeriesRef(this.host);
        this.yAxis = new AxisSeriesRef(this.host);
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
        this.xLabels = (ChartContainer) CopyUtil.copyOf(other.xLabels, scope);
        this.yLabels = (ChartContainer) CopyUtil.copyOf(other.yLabels, scope);
        this.xAxis = (AxisSeriesRef) CopyUtil.copyOf(other.xAxis, scope);
        this.yAxis = (AxisSeriesRef) CopyUtil.copyOf(other.yAxis, scope);
        this.visible = other.visible;
        super.copy(arg, scope);
        host = (ChartElement5) CopyUtil.copyHandle(other.host, scope);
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
                this.xAxis.clearFormat();
                this.yAxis.clearFormat();
            }
            this.notifyHost(true);
        }
    }

    /**
     * Gets the model of the host.
     *
     * @return the model.
     */
    final ChartModel3 getHost() {
        return this.host.getSharedModel();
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
        this.xLabels.resetFormat();
        this.yLabels.resetFormat();
        this.xAxis.setAll(false);
        this.yAxis.setAll(false);
        this.visible = false;
    }

    private final void notifyHost(boolean f) {
        this.host.notifyModel(f);
    }

    /**
     * Has content when visible or when either label set is set.
     */
    final boolean hasContent() {
        return (this.visible || this.yLabels.isEnabled() || this.xLabels.isEnabled());
    }

}
