/*
 * Presents a trend line as a chart object. The fill and format indexes, sheet, border style and
 * text come from the owning trend line. Pattern and format data are reported as absent, and the
 * object is always shown and visible.
 */
package com.mirafen.chart;

/**
 * Chart object backed by a trend line.
 *
 */
public class TrendLineRenderer extends ChartObjectBase {

    private TrendLine owner;

    TrendLineRenderer(TrendLine owner) {
        super();
        this.owner = owner;
    }

    public final com.mirafen.util.TransientNode createCopy(com.mirafen.util.Scope scope) {
        return new TrendLineRenderer(this, scope);
    }

    /**
     * The base state is copied first, and owner is then mapped through the scope's handle copy.
     */
    public final void copy(com.mirafen.util.Copyable arg, com.mirafen.util.Scope scope) {
        TrendLineRenderer other = (TrendLineRenderer) arg;
        super.copy(arg, scope);
        this.owner = (TrendLine) CopyUtil.copyHandle(other.owner, scope);
    }

    public final int getFillIndex() {
        return owner.getIndex();
    }

    public final int getPatternIndex() {
        return -1;
    }

    /**
     * The format index is the owner's count, while the fill index is its index.
     */
    public final int getFormatIndex() {
        return owner.getCount();
    }

    public final int getPosition() {
        return -1;
    }

    public final FillSettings getFormatData() {
        return null;
    }

    public final ChartFormatSet getDocument() {
        return owner.getSheet();
    }

    public final PatternFormat getPattern() {
        return null;
    }

    public final BorderStyle getBorderStyle() {
        return owner.format;
    }

    public final boolean isShown() {
        return true;
    }

    public final boolean isVisible() {
        return true;
    }

    public final boolean hasPattern() {
        return false;
    }

    public final com.mirafen.util.FormulaWriter writeText(com.mirafen.util.FormulaWriter fw) {
        return owner.appendTo(fw);
    }

    /**
     * Leaves owner null until copy sets it.
     */
    public TrendLineRenderer(TrendLineRenderer arg, com.mirafen.util.Scope scope) {
        super(arg, scope);
    }
}
