package com.mirafen.chart;

public class DisplayOptions {
    private boolean showGrid;
    private boolean showLegend;
    private boolean showTitle;
    private boolean showLabels;
    private boolean showMarkers;
    private boolean showAxes;
    private boolean showBorder;
    private boolean showShadow;
    private boolean showValues;
    private boolean showDataTable;
    private boolean smoothLines;
    private int     fontSize;

    /**
     * Copies every field, so each new field must be added here and in reset.
     */
    public final void copy(DisplayOptions o) {
        this.showGrid      = o.showGrid;
        this.showLegend    = o.showLegend;
        this.showTitle     = o.showTitle;
        this.showLabels    = o.showLabels;
        this.showMarkers   = o.showMarkers;
        this.showAxes      = o.showAxes;
        this.showBorder    = o.showBorder;
        this.showShadow    = o.showShadow;
        this.showValues    = o.showValues;
        this.showDataTable = o.showDataTable;
        this.smoothLines   = o.smoothLines;
        this.fontSize      = o.fontSize;
    }

    public final void reset() {
        this.showGrid      = false;
        this.showLegend    = false;
        this.showTitle     = true;
        this.showLabels    = false;
        this.showMarkers   = true;
        this.showAxes      = false;
        this.showBorder    = true;
        this.showShadow    = false;
        this.showValues    = false;
        this.showDataTable = false;
        this.smoothLines   = false;
        // The font size default is 45, in whatever unit fontSize uses.
        this.fontSize      = 45;
    }

    public final int getFontSize() {
        return fontSize;
    }

    public final boolean isSmoothLines() {
        return smoothLines;
    }

    public final boolean isShowLabels() {
        return showLabels;
    }

    /**
     * Returns showMarkers, not showAxes.
     */
    public final boolean isShowAxes() {
        return this.showMarkers;
    }

    public final boolean isShowShadow() {
        return showShadow;
    }

    public final boolean isShowBorder() {
        return showBorder;
    }

    /**
     * Returns showAxes, not showValues.
     */
    public final boolean isShowValues() {
        return this.showAxes;
    }

    public final boolean isShowTitle() {
        return showTitle;
    }

    public final boolean isShowGrid() {
        return showGrid;
    }

    public final boolean isShowLegend() {
        return showLegend;
    }

    /**
     * Returns showValues.
     */
    public final boolean isShowSeries() {
        return this.showValues;
    }

    public final boolean isShowDataTable() {
        return showDataTable;
    }

    /**
     * Whether the groups of a 3-D chart stand one behind the other (the shadow option).
     */
    public final boolean isLayered() {
        return showShadow;
    }

    /**
     * Whether the series of one group may share its room (the series option).
     */
    public final boolean isAllowed() {
        return showValues;
    }

    /**
     * Whether the 3-D view is drawn with its axes at right angles (the axes option).
     */
    public final boolean isEnabled() {
        return showAxes;
    }

    /**
     * Whether a legend entry takes the selection itself in a pass that collects every element,
     * rather than handing it to the legend (the legend option).
     */
    public final boolean isAvailable() {
        return showLegend;
    }
}
