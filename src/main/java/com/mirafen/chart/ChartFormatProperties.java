/*
 * Keeps a chart label's flags, value format and text on top of FormatObject, marking each
 * setting's group as changed when a setter stores it. loadFrom merges values from a
 * LabelProperties into these fields, and saveTo writes back only the groups that are set. For the
 * flags, setFlagsChecked checks the range and the chart's capabilities before setFlags runs, and
 * setFlags can also unlink the chart from its data source. The copy operations are unsupported and
 * always throw.
 */
package com.mirafen.chart;

public class ChartFormatProperties
        extends com.mirafen.util.FormatObject
        implements ChartConstants {
    /**
     * Stays null until reset or a setter runs; saveTo writes its code back into
     * LabelProperties.leftType.
     */
    private TypedKey valueFormat;
    private FormatImpl chart;
    private ChartContainer2 container;
    private int flags;
    private String label;

    public ChartFormatProperties(ChartContainer2 container, FormatImpl chart) {
        super(container);
        this.chart = chart;
        this.container = container;
    }

    @Override
    public final com.mirafen.util.TransientNode copyWith(com.mirafen.util.Scope op) {
        // These properties can't be duplicated, so both copy operations always throw.
        throw new UnsupportedOperationException();
    }

    @Override
    public final void copy(com.mirafen.util.Copyable other, com.mirafen.util.Scope op) {
        throw new UnsupportedOperationException();
    }

    public final void reset() {
        super.reset();
        // The value format falls back to MODE_0 after the superclass has cleared its own state.
        this.valueFormat = ChartConstants.MODE_0;
    }

    public final TypedKey getValueFormat() {
        return this.valueFormat;
    }

    public final String getLabel() {
        return this.label;
    }

    public final int getFlags() {
        return this.flags;
    }

    public final void setValueFormat(TypedKey format) {
        this.valueFormat = format;
        this.setChanged(ChartConstants.GROUP_NONE_B, true);
    }

    public final void setLabel(String text) {
        this.label = text;
        this.setChanged(ChartConstants.GROUP_NONE_C, true);
    }

    public final void setFlagsChecked(int value) throws com.mirafen.util.StyleUnits {
        // Range first (0 to 31), then the chart-dependent bits; either failure throws before any
        // field changes.
        if (!CopyUtil.isValidIndex(value)) {
            throw new com.mirafen.util.StyleUnits();
        }
        if (!this.isValidFlags(value)) {
            throw new com.mirafen.util.StyleUnits();
        }
        this.setFlags(value);
    }

    public final void setValueFormatIndex(short index) throws com.mirafen.util.StyleUnits {
        this.setValueFormat(this.mapValueFormat(index));
    }

    public final void setFlags(int value) {
        this.flags = value;
        this.setChanged(ChartConstants.GROUP_NONE_A, true);
        // Setting bit 8 marks the chart as not linked to its data source; a later value without
        // the bit leaves that mark as it is.
        if ((this.flags & 8) != 0) {
            this.chart.setLinkedToDataSource(false);
        }
    }

    @Override
    public final void checkSpec(com.mirafen.util.FormatSetter type) throws com.mirafen.util.StyleUnits {
        // Only a ConditionFormatImpl is accepted as the format spec.
        if (!(type instanceof ConditionFormatImpl)) {
            throw new com.mirafen.util.StyleUnits();
        }
    }

    protected final TypedKey mapValueFormat(short index) throws com.mirafen.util.StyleUnits {
        switch (index) {
            case 0: {
                return ChartConstants.MODE_0;
            }
            case 1: {
                return ChartConstants.MODE_1;
            }
            case 2: {
                return ChartConstants.MODE_2;
            }
            case 3: {
                return ChartConstants.MODE_3;
            }
            case 4: {
                return ChartConstants.MODE_4;
            }
            case 5: {
                return ChartConstants.MODE_5;
            }
            case 6: {
                return ChartConstants.MODE_6;
            }
            case 7: {
                return ChartConstants.MODE_7;
            }
            case 8: {
                return ChartConstants.MODE_8;
            }
            case 9: {
                return ChartConstants.MODE_9;
            }
            case 10: {
                return ChartConstants.MODE_10;
            }
            case 11: {
                return ChartConstants.MODE_11;
            }
        }
        // Indexes outside 0 to 11, negatives included, throw.
        throw new com.mirafen.util.StyleUnits();
    }

    private boolean isValidFlags(int value) {
        // Bit 0x10 needs a chart with extended labels, and bit 8 is refused in point mode; for
        // example, 0x18 passes only with extended labels and without point mode.
        return ((value & 0x10) == 0 || this.container.getChart().hasExtendedLabels())
                && ((value & 8) == 0 || !this.container.getChart().isPointMode());
    }

    final void loadFrom(LabelProperties props) throws com.mirafen.util.StyleUnits {
        // For a group that is already defined, its changed mark stays only if it was set and the
        // stored value equals the incoming one, so differing sources clear it. Otherwise the
        // incoming value is adopted through the setter, which marks it.
        if (this.isDefined(ChartConstants.GROUP_NONE_A)) {
            this.setChanged(ChartConstants.GROUP_NONE_A, this.isSet(ChartConstants.GROUP_NONE_A) && this.flags == props.lineType);
        } else {
            this.setFlags(props.lineType);
        }
        if (this.isDefined(ChartConstants.GROUP_NONE_B)) {
            this.setChanged(ChartConstants.GROUP_NONE_B, this.isSet(ChartConstants.GROUP_NONE_B) && this.valueFormat.getCode() == props.leftType);
        } else {
            // mapValueFormat throws if leftType is outside 0 to 11.
            this.setValueFormat(this.mapValueFormat(props.leftType));
        }
        if (this.isDefined(ChartConstants.GROUP_NONE_C)) {
            this.setChanged(ChartConstants.GROUP_NONE_C, this.isSet(ChartConstants.GROUP_NONE_C) && props.hasLabelText(this.label));
        } else {
            this.setLabel(props.labelText);
        }
    }

    final void saveTo(LabelProperties props) {
        // Unset groups leave the matching LabelProperties fields untouched; the flags are narrowed
        // to a short.
        if (this.isSet(ChartConstants.GROUP_NONE_A)) {
            props.lineType = (short) this.flags;
        }
        if (this.isSet(ChartConstants.GROUP_NONE_B)) {
            props.leftType = this.valueFormat.getCode();
            // A point label's new placement is announced through its series' label, so the
            // series' labels are laid out again.
            if (props.owner.hasParent()) {
                props.owner.getSeries().formatList.pushFormat();
            }
        }
        if (this.isSet(ChartConstants.GROUP_NONE_C)) {
            props.labelText = this.label;
        }
    }
}
