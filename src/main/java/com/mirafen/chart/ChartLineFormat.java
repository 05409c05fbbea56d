/*
 * Holds one line's format (fill type, line style, start and end values, width) and moves it to and
 * from a PatternFormat record. Each value setter stores its value, calls touch to switch the fill
 * to FILL_INDEXED, and raises SERIES_ID plus a flag of its own. saveTo then writes only the fields
 * whose flags are raised. loadFrom raises all five flags and reads a record back. updateIndex and
 * resetFill refill the fields through commitIndices from a stored default index and style kind.
 */
package com.mirafen.chart;

import com.mirafen.util.Copyable;
import com.mirafen.util.FormatObject;
import com.mirafen.util.FormatSetter;
import com.mirafen.util.StyleUnits;
import com.mirafen.util.Scope;
import com.mirafen.util.TransientNode;

public class ChartLineFormat extends FormatObject implements ChartProperties {

    /**
     * Style that saveTo writes through setLineStyle; getLineKind reports its code unless the fill
     * is FILL_GRADIENT.
     */
    private TypedKey lineStyle;

    /**
     * One of FILL_NONE, FILL_GRADIENT or FILL_INDEXED, which selects the branch saveTo takes and
     * is itself set by loadFrom from the record.
     */
    private ChartDefaults fill;

    /**
     * Start and end hold -1 when unset; any other value is passed through the palette when read or
     * saved.
     */
    private int startIndex;

    private int endIndex;

    private int lineWidth;

    /**
     * The default index and style kind stored by updateIndex, which commitIndices copies into the
     * live fields.
     */
    private int defaultIndex;

    private TypedKey lineKind;

    public ChartLineFormat(ChartContainer2 container) {
        super(container);
    }

    /**
     * Both copy entry points throw, so this format cannot be duplicated through Copyable.
     */
    public final TransientNode copyWith(Scope scope) {
        throw new UnsupportedOperationException();
    }

    public final void copy(Copyable source, Scope scope) {
        throw new UnsupportedOperationException();
    }

    /**
     * The fields are set directly here, so unlike the setters no touch or setChanged call is made
     * by this method itself.
     */
    public final void reset() {
        super.reset();
        this.fill = FILL_NONE;
        this.lineStyle = STYLE_1;
        this.lineKind = STYLE_1;
        this.lineWidth = CopyUtil.getDefaultLimit();
        this.defaultIndex = 1;
        this.startIndex = 1;
        this.endIndex = 0;
    }

    public final int getStartIndex() {
        return this.isStartUnset() ? -1 : this.resolveColor(this.startIndex);
    }

    public final int getEndIndex() {
        return this.isEndUnset() ? -1 : this.resolveColor(this.endIndex);
    }

    public final int getWidth() {
        return this.lineWidth;
    }

    public final ChartDefaults getFill() {
        return this.fill;
    }

    public final boolean isNoFill() {
        return this.fill == FILL_NONE;
    }

    public final boolean isGradientFill() {
        return this.fill == FILL_GRADIENT;
    }

    public final boolean isStartUnset() {
        return this.startIndex == -1;
    }

    public final boolean isEndUnset() {
        return this.endIndex == -1;
    }

    /**
     * Puts the fill back to FILL_NONE and refills start, end, width and style from the stored
     * default index and kind.
     */
    public final void resetFill() {
        this.setFillType(FILL_NONE);
        this.commitIndices();
    }

    public final void setColorStart(int color) {
        // The OR with -16777216 forces the top eight bits on, so a color is stored as a negative
        // value, while setStartIndex stores its argument unchanged.
        this.startIndex = color | -16777216;
        this.touch();
        this.setChanged(AXIS_ID, true);
    }

    public final void setStartIndex(int index) {
        this.startIndex = index;
        this.touch();
        this.setChanged(AXIS_ID, true);
    }

    public final void setColorEnd(int color) {
        this.endIndex = color | -16777216;
        this.touch();
        this.setChanged(POINT_ID, true);
    }

    public final void setEndIndex(int index) {
        this.endIndex = index;
        this.touch();
        this.setChanged(POINT_ID, true);
    }

    /**
     * Stores FILL_GRADIENT, the value getLineKind reports as code 0, so setLineKind(0) followed by
     * getLineKind gives 0 again.
     */
    public final void setNoFill() {
        this.setFillType(FILL_GRADIENT);
    }

    public final void setWidth(int width) throws StyleUnits {
        // A width that fails the check throws before any field or flag changes.
        if (!CopyUtil.isValidDurationMin(width)) {
            throw new StyleUnits();
        } else {
            this.lineWidth = width;
            this.touch();
            this.setChanged(LABEL_ID, true);
        }
    }

    public final void setLineStyle(TypedKey style) {
        this.lineStyle = style;
        this.touch();
        this.setChanged(GROUP_ID, true);
    }

    /**
     * Every value setter calls this, so setting any one value moves the fill to FILL_INDEXED and
     * raises SERIES_ID.
     */
    public final void touch() {
        this.setFillType(FILL_INDEXED);
    }

    public final void setFillType(ChartDefaults fill) {
        this.fill = fill;
        this.setChanged(SERIES_ID, true);
    }

    public final void checkSpec(FormatSetter key) throws StyleUnits {
        if (!(key instanceof IdGenerator)) {
            throw new StyleUnits();
        }
    }

    /**
     * Codes 1 to 11 map to STYLE_1 to STYLE_11; 0 and every other code throw.
     */
    public final TypedKey lineStyleFor(short code) throws StyleUnits {
        switch (code) {
            case 1:
                return STYLE_1;
            case 2:
                return STYLE_2;
            case 3:
                return STYLE_3;
            case 4:
                return STYLE_4;
            case 5:
                return STYLE_5;
            case 6:
                return STYLE_6;
            case 7:
                return STYLE_7;
            case 8:
                return STYLE_8;
            case 9:
                return STYLE_9;
            case 10:
                return STYLE_10;
            case 11:
                return STYLE_11;
            default:
                throw new StyleUnits();
        }
    }

    /**
     * defaultIndex is stored before lineStyleFor can throw, so a bad code still changes it; live
     * fields are refilled only while the fill is not FILL_INDEXED.
     */
    final void updateIndex(int index, short code) throws StyleUnits {
        this.defaultIndex = index;
        this.lineKind = this.lineStyleFor(code);
        if (this.isNoFill() || this.isGradientFill()) {
            this.commitIndices();
        }

    }

    private final void commitIndices() {
        // For example, after updateIndex(7, 2) on FILL_NONE, start and end are both 7; with code
        // 4, start is -1 and end is 7.
        if (this.lineKind != STYLE_4 && this.lineKind != STYLE_5 && this.lineKind != STYLE_9) {
            this.startIndex = this.defaultIndex;
        } else {
            this.startIndex = -1;
        }

        this.endIndex = this.defaultIndex;
        this.lineWidth = CopyUtil.getDefaultLimit();
        this.lineStyle = this.lineKind;
    }

    final short getLineKind() {
        return this.isGradientFill() ? 0 : this.lineStyle.getCode();
    }

    final void setLineKind(short code) throws StyleUnits {
        if (code == 0) {
            this.setNoFill();
        } else {
            this.setLineStyle(this.lineStyleFor(code));
        }

    }

    final void saveTo(PatternFormat format) {
        // Nothing is written unless the format is in use and SERIES_ID has been raised.
        if (this.isUsed() && this.isSet(SERIES_ID)) {
            if (this.isNoFill()) {
                format.markDirty();
            } else if (this.isGradientFill()) {
                format.resetLineStyle();
            } else {
                // Unset start and end are written as -1; set ones are resolved through the palette
                // with 1 as the second argument for start and 0 for end.
                format.dirty = false;
                if (this.isSet(GROUP_ID)) {
                    format.setLineStyle(this.lineStyle.getCode());
                }

                if (this.isSet(AXIS_ID)) {
                    format.setWeight(this.isStartUnset() ? -1 : this.getPalette().resolveIndex(this.startIndex, 1));
                }

                if (this.isSet(POINT_ID)) {
                    format.setPatternIndex(this.isEndUnset() ? -1 : this.getPalette().resolveIndex(this.endIndex, 0));
                }

                if (this.isSet(LABEL_ID)) {
                    format.setColorIndex(this.lineWidth);
                }
            }
        }

    }

    final void loadFrom(PatternFormat format) throws StyleUnits {
        // Raising all five flags lets a later saveTo on an indexed fill write every field back.
        this.setChanged(SERIES_ID, true);
        this.setChanged(GROUP_ID, true);
        this.setChanged(AXIS_ID, true);
        this.setChanged(POINT_ID, true);
        this.setChanged(LABEL_ID, true);
        if (format.dirty) {
            this.fill = FILL_NONE;
        } else if (format.isNoLine()) {
            this.fill = FILL_GRADIENT;
        } else {
            // Values are taken from the record as stored, without the palette; an unknown style
            // code throws after start, end and width are already replaced.
            this.fill = FILL_INDEXED;
            this.startIndex = format.weight;
            this.endIndex = format.patternIndex;
            this.lineWidth = format.colorIndex;
            this.lineStyle = this.lineStyleFor(format.lineStyle);
        }
    }
}
