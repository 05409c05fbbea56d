/*
 * Holds a data label's display settings: two type codes and optional label and value texts, tied
 * to the DataLabel that owns them. lineType acts as a bit set: storing a value text sets bit 4
 * when no bit is set, and applyFlags swaps bit 16 or bit 8 for bit 4 depending on the chart.
 * setText stores the value text, clears the owner's text when the label is not series-bound and
 * matches its series' default, and then pushes the format through the owner. getAlignment maps the
 * owner's placement to an alignment code.
 */
package com.mirafen.chart;

import com.mirafen.util.BaseValue;
import com.mirafen.util.Copyable;
import com.mirafen.util.Handle;
import com.mirafen.util.Scope;
import com.mirafen.util.TransientNode;

public class LabelProperties extends BaseValue {

    public short leftType;

    public short lineType;

    public String labelText;

    public String valueText;

    DataLabel owner;

    LabelProperties(DataLabel owner) {
        this.owner = owner;
    }

    /**
     * Sets no fields; copy assigns every field, with the owner mapped through the scope last.
     */
    protected LabelProperties(LabelProperties source, Scope scope) {
    }

    public final TransientNode copyWith(Scope scope) {
        return new LabelProperties(this, scope);
    }

    public final void copy(Copyable source, Scope scope) {
        LabelProperties other = (LabelProperties) source;
        this.lineType = other.lineType;
        this.leftType = other.leftType;
        this.labelText = other.labelText;
        this.valueText = other.valueText;
        super.copy(source, scope);
        this.owner = (DataLabel) CopyUtil.copyHandle((Handle) other.owner, scope);
    }

    /**
     * The owner is not compared; both texts are compared null-aware.
     */
    public final boolean sameAs(LabelProperties other) {
        return this.leftType == other.leftType && this.lineType == other.lineType && this.hasLabelText(other.labelText) && this.hasValueText(other.valueText);
    }

    /**
     * Both null counts as equal; with one null and one not, the == check gives false.
     */
    public final boolean hasLabelText(String text) {
        return this.labelText != null && text != null ? this.labelText.equals(text) : this.labelText == text;
    }

    public final boolean hasValueText(String text) {
        return this.valueText != null && text != null ? this.valueText.equals(text) : this.valueText == text;
    }

    /**
     * Placements 0 and 4 give 1, or 3 when the series' line set is emphasized; 13 gives -1, and
     * any placement not listed falls to 8.
     */
    public final short getAlignment() {
        switch (this.owner.getPlacement()) {
            case 0:
            case 4:
                return !this.owner.getSeries().getLineSet().isEmphasized() ? (short) 1 : (short) 3;
            case 1:
            case 5:
            case 8:
            case 9:
            default:
                return 8;
            case 2:
            case 3:
            case 7:
            case 11:
            case 12:
                return 3;
            case 6:
            case 10:
                return 9;
            case 13:
                return -1;
        }
    }

    public final void reset() {
        this.leftType = 0;
        this.lineType = 0;
        this.labelText = null;
        this.valueText = null;
    }

    public final void assignFrom(LabelProperties other) {
        this.lineType = other.lineType;
        this.leftType = other.leftType;
        this.labelText = other.labelText;
        this.valueText = other.valueText;
    }

    public final short getLeftType() {
        return this.leftType;
    }

    /**
     * Null when the owner has no text; otherwise the owner appends its text to a new writer from
     * the chart.
     */
    public final String getDisplayText() {
        return this.owner.hasNoText() ? null : this.owner.appendText(this.getChart().createWriter()).toString();
    }

    /**
     * With clear true the value text becomes null before the default comparison.
     */
    public final void setText(String text, boolean clear) {
        this.setValueText(text, clear);
        if (!this.owner.isSeriesBound() && this.sameAs(this.owner.getSeries().formatList.getTextOrDefault())) {
            this.owner.clearText();
        }

        this.pushFormat();
    }

    /**
     * Example: lineType 0 with text "x" becomes 4, lineType 2 stays 2, and clearing the text
     * leaves lineType unchanged.
     */
    public final void setValueText(String text, boolean clear) {
        this.valueText = clear ? null : text;
        if (this.valueText != null && this.lineType == 0) {
            this.lineType = 4;
        }
    }

    public final boolean hasNoValueText() {
        return this.valueText == null;
    }

    public final void setLineType(short type) {
        this.lineType = type;
    }

    private final ChartCore getChart() {
        return this.owner.getChartCore();
    }

    private final void pushFormat() {
        this.owner.pushFormat();
    }

    /**
     * Flag 16 without extended labels, and flag 8 on a chart by series, are each swapped for flag
     * 4; the arguments are not used.
     */
    final void applyFlags(short first, short second, boolean flag) {
        // Masking with -17 clears bit 16 before bit 4 is set: 16 becomes 4 and 20 stays 4.
        if ((this.lineType & 16) != 0 && !this.getChart().hasExtendedLabels()) {
            this.lineType = (short) (this.lineType & -17);
            this.lineType = (short) (this.lineType | 4);
        }

        if (this.isPercentageInvalid()) {
            // Masking with -9 clears bit 8; for example 12 on a point-mode chart becomes 4.
            this.lineType = (short) (this.lineType & -9);
            this.lineType = (short) (this.lineType | 4);
        }

    }

    /**
     * True only when bit 8 is set on a point-mode chart.
     */
    final boolean isPercentageInvalid() {
        return (this.lineType & 8) != 0 && this.getChart().isPointMode();
    }

    /**
     * A label that shows no percentage takes its number format from the source cells; showing the
     * percentage unlinks it (ChartFormatProperties.setFlags).
     */
    final boolean isSourceLinked() {
        return (this.lineType & 8) == 0;
    }
}
