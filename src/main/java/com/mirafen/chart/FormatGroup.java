/*
 * Pairs a border style, held in textFormat, with fill settings for one chart object, and moves
 * them to and from a FormatImpl. Writing goes through applyTo, which has the impl read the fill
 * and line from this group; reading goes through readFrom, which has the impl write its line and
 * fill back into this group. setFormat converts the impl's values to indexes before loading, then
 * calls notifyChanged, an empty hook here that subclasses can override. getFormat builds a new
 * FormatImpl on each call.
 */
package com.mirafen.chart;

import com.mirafen.util.Copyable;
import com.mirafen.util.Handle;
import com.mirafen.util.ObjectBase;
import com.mirafen.util.Scope;
import com.mirafen.util.TransientNode;

public class FormatGroup extends ObjectBase implements FormatHolder {

    public FillSettings fillFormat;

    public BorderStyle textFormat;

    ChartCore chart;

    FormatGroup(ChartCore chart) {
        this.chart = chart;
        this.fillFormat = new FillSettings(chart);
        this.textFormat = new BorderStyle();
    }

    /**
     * This constructor sets neither formats nor chart itself; copyFrom assigns them.
     */
    protected FormatGroup(FormatGroup source, Scope scope) {
        super(source, scope);
    }

    public TransientNode createCopy(Scope scope) {
        return new FormatGroup(this, scope);
    }

    /**
     * Formats are copied within the scope after nothing else; the chart is mapped through the
     * scope as a handle after the base copy.
     */
    public void copyFrom(Copyable source, Scope scope) {
        FormatGroup other = (FormatGroup) source;
        this.textFormat = (BorderStyle) CopyUtil.copyOf(other.textFormat, scope);
        this.fillFormat = (FillSettings) CopyUtil.copyOf(other.fillFormat, scope);
        super.copyFrom(source, scope);
        this.chart = (ChartCore) CopyUtil.copyHandle((Handle) other.chart, scope);
    }

    /**
     * True only when both the border and the fill match.
     */
    public final boolean equalsFormat(FormatGroup other) {
        return this.textFormat.isSameAs(other.textFormat) && this.fillFormat.isSameAs(other.fillFormat);
    }

    public void delete() {
        this.textFormat.delete();
        this.fillFormat.delete();
    }

    public FillSettings getAxis() {
        return this.fillFormat;
    }

    public ChartFormat getFormat() {
        FormatImpl impl = new FormatImpl(this.chart);
        this.writeTo(impl);
        return impl;
    }

    public BorderStyle getBorder() {
        return this.textFormat;
    }

    /**
     * One flag drives both the border reset and the fill activation.
     */
    public final void setAll(boolean enabled) {
        this.textFormat.reset(enabled);
        this.fillFormat.activate(enabled);
    }

    public final void assign(FormatGroup other) {
        this.textFormat.copyFrom(other.textFormat);
        this.fillFormat.copyFrom(other.fillFormat);
    }

    /**
     * A hidden border or an inverted fill is never default, whichever axis is asked about.
     */
    public final boolean isDefaultFormat(boolean primary) {
        if (!this.textFormat.isHidden() && !this.fillFormat.isInverted()) {
            if (primary) {
                return this.textFormat.isVolatile() && this.fillFormat.isSolid();
            } else {
                return this.textFormat.isAuto() && this.fillFormat.isActive();
            }
        } else {
            return false;
        }
    }

    /**
     * The cast means any ChartFormat other than a FormatImpl fails with ClassCastException; values
     * become indexes before loadFrom reads them.
     */
    public void setFormat(ChartFormat format) {
        FormatImpl impl = (FormatImpl) format;
        impl.values2Indexes();
        this.loadFrom(impl);
        this.notifyChanged();
    }

    void notifyChanged() {
    }

    final ChartModel3 getChartModel() {
        return this.chart.seriesGroups;
    }

    void applyTo(FormatImpl impl) {
        impl.fillFormat.readFrom(this.fillFormat);
        impl.lineFormat.readFrom(this.textFormat);
    }

    /**
     * Writes the current formats first, then sets default colors on the fill and line pairs.
     */
    final void applyWithDefaults(FormatImpl impl, int fillFirst, int fillSecond, int borderFirst, int borderSecond) {
        this.applyTo(impl);
        impl.fillFormat.setDefaultColors(fillFirst, fillSecond);
        impl.lineFormat.setDefaultColors(borderFirst, borderSecond);
    }

    void writeTo(FormatImpl impl) {
        this.applyTo(impl);
    }

    final void readFrom(FormatImpl impl) {
        impl.lineFormat.writeTo(this.textFormat);
        impl.fillFormat.writeTo(this.fillFormat);
    }

    void loadFrom(FormatImpl impl) {
        this.readFrom(impl);
    }

    final void clearFormat() {
        this.textFormat.resetDash();
        this.fillFormat.setActive();
    }
}
