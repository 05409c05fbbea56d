/*
 * Holds the formatting of a chart data label, either for a whole series when parentSeries is set,
 * or for a single point when only ownerChart is set. Its line style and text settings are each
 * optional, and a null one falls back to the series' formatList. The OrDefault getters read
 * through that fallback, while the ForEdit getters first create a private copy seeded from it.
 * Edits arrive as a FormatImpl through applyFormat, toChartFormat exports the settings, and
 * appendText builds the label from the flag bits of the effective text format. Changes end with
 * pushFormat broadcasting to the chart.
 */
package com.mirafen.chart;

import com.mirafen.util.CellContext;
import com.mirafen.util.CellRecord;
import com.mirafen.util.Copyable;
import com.mirafen.util.FormulaWriter;
import com.mirafen.util.ObjectBase;
import com.mirafen.util.SortedArray;
import com.mirafen.util.Scope;
import com.mirafen.util.Handle;
import com.mirafen.util.StyleUnits;
import com.mirafen.util.TransientNode;

public class DataLabel extends ObjectBase implements PointStateSet
{
    /**
     * Starts with both of its own formats, so the label holds overrides from the outset rather
     * than inheriting.
     */
    public DataLabel(ChartCore core)
    {
        styleFormat = new ChartLineStyle(core, (short) 0);
        textFormat = new LabelProperties(this);
    }

    DataLabel(Series series)
    {
        this(series.getChartModel());
        parentSeries = series;
    }

    /**
     * Starts with no formats of its own, so every read falls back to the series until something is
     * edited.
     */
    DataLabel(ChartSeries chartSeries)
    {
        ownerChart = chartSeries;
    }

    protected DataLabel(DataLabel source, Scope scope)
    {
        super(source, scope);
    }

    public final TransientNode createCopy(Scope scope)
    {
        return new DataLabel(this, scope);
    }

    public final void copyFrom(Copyable value, Scope scope)
    {
        DataLabel labl = (DataLabel)value;
        styleFormat = (ChartLineStyle)CopyUtil.copyOf((Copyable)labl.styleFormat, scope);
        textFormat = (LabelProperties)CopyUtil.copyOf(labl.textFormat, scope);
        super.copyFrom(value, scope);
        parentSeries = (Series)CopyUtil.copyHandle((Handle)labl.parentSeries, scope);
        ownerChart = (ChartSeries)CopyUtil.copyHandle((Handle)labl.ownerChart, scope);
    }

    public final void clearAllFormats()
    {
        clearStyle();
        clearText();
    }

    public final void clearStyle()
    {
        styleFormat = null;
    }

    public final void clearText()
    {
        textFormat = null;
    }

    /**
     * Copy on write: the first call seeds a new style from the series default, and later calls
     * return that same object.
     */
    public final FormatBase getStyleForEdit()
    {
        if(!hasStyle())
        {
            styleFormat = new ChartLineStyle(getChartCore(), (short) 0);
            styleFormat.assign(getSeries().formatList.styleFormat);
        }
        return styleFormat;
    }

    public final LabelProperties getFormatInfo()
    {
        return getTextForEdit();
    }

    public final LabelProperties getTextForEdit()
    {
        if(!hasText())
        {
            textFormat = new LabelProperties(this);
            textFormat.assignFrom(getSeries().formatList.textFormat);
        }
        return textFormat;
    }

    public final boolean hasStyle()
    {
        return styleFormat != null;
    }

    public final boolean hasText()
    {
        return textFormat != null;
    }

    /**
     * A series label resets its own formats in place, and every point label of the series loses
     * its overrides. A point label drops both of its formats and inherits again.
     */
    public final void delete()
    {
        if(isSeriesBound())
        {
            clearOwnFormats();
            int i = parentSeries.getPointCount();
            while(i-- > 0)
                parentSeries.getPointAt(i).pointState.clearAllFormats();
        } else
        {
            clearAllFormats();
        }
        pushFormat();
    }

    public final FormatStore getFormatting()
    {
        return getStyleOrDefault();
    }

    public final FormatBase getStyleOrDefault()
    {
        return hasStyle() ? styleFormat : getSeries().formatList.getStyleOrDefault();
    }

    public final LabelProperties getFormatInfoOrDefault()
    {
        return getTextOrDefault();
    }

    public final LabelProperties getTextOrDefault()
    {
        return hasText() ? textFormat : getSeries().formatList.getTextOrDefault();
    }

    public final Series getSeries()
    {
        return isSeriesBound() ? parentSeries : ownerChart.owner;
    }

    public final short getFlags()
    {
        return getSeries().getDataLabelFlags();
    }

    public final ChartFormat toChartFormat()
    {
        FormatImpl fmt = new FormatImpl(getChartCore());
        fillFormat(fmt);
        return fmt;
    }

    /**
     * Unlike clearAllFormats, keeps the objects and resets their contents, so hasStyle and hasText
     * stay true.
     */
    public final void clearOwnFormats()
    {
        if(hasStyle())
            styleFormat.initialize(true, true);
        if(hasText())
            textFormat.reset();
    }

    /**
     * Makes this label's overrides mirror those of labl: each format labl has is copied in, and
     * each one it lacks is dropped here.
     */
    public final void copyFormatsFrom(DataLabel labl)
    {
        if(labl.hasStyle())
        {
            FormatBase styl = getStyleForEdit();
            styl.assign(labl.styleFormat);
        } else
        {
            clearStyle();
        }
        if(labl.hasText())
        {
            LabelProperties txtFmt = getTextForEdit();
            txtFmt.assignFrom(labl.textFormat);
        } else
        {
            clearText();
        }
    }

    /**
     * A text format with lineType 0 shows no part of the label.
     */
    public final boolean hasFormatting()
    {
        return getTextOrDefault().lineType != 0;
    }

    /**
     * After applying to itself, a series label passes the format on only to point labels that
     * already hold their own text or style. Point labels that inherit are left untouched.
     */
    public final void applyFormat(ChartFormat chrtFmt)
    {
        FormatImpl fmt = (FormatImpl)chrtFmt;
        fmt.values2Indexes();
        applyAll(fmt);
        if(isSeriesBound())
        {
            int i = parentSeries.getPointCount();
            while(i-- > 0)
            {
                DataLabel labl = parentSeries.getPointAt(i).pointState;
                if(labl.hasText())
                    labl.applyTextFormat(fmt);
                if(labl.hasStyle())
                    labl.applyStyle(fmt);
            }
        }
        pushFormat();
    }

    public final FormulaWriter appendText(FormulaWriter fr)
    {
        // Own value text, when present, replaces the generated label entirely.
        if(hasText() && !textFormat.hasNoValueText())
        {
            fr.appendText(textFormat.valueText);
        } else
        {
            LabelProperties text = getTextOrDefault();
            String custom = text.labelText;
            short flags = text.lineType;
            // flags 10 without a separator put the category and the value on separate lines
            if(custom != null || flags != 10)
            {
                String sep = custom == null? ", ":custom;
                // Each set bit adds one part followed by the separator: 1 series name, 2 category,
                // 4 reference of kind 0, 8 formatted value, 16 reference of kind 2. Example: flags
                // 5 with no custom text builds "name, ref, " and the last two characters are then
                // removed.
                if((flags & 1) != 0)
                {
                    appendSeriesName(fr);
                    fr.appendText(sep);
                }
                if((flags & 2) != 0)
                {
                    FormulaWriter tempFr = getChartCore().createWriter();
                    appendCategoryName(tempFr);
                    fr.appendText(tempFr);
                    fr.appendText(sep);
                }
                if((flags & 4) != 0)
                {
                    FormulaWriter tempFr = getChartCore().createWriter();
                    appendReference(getReference((short) 0), tempFr);
                    fr.appendText(tempFr);
                    fr.appendText(sep);
                }
                if((flags & 8) != 0)
                {
                    FormulaWriter tempFr = getChartCore().createWriter();
                    appendFormula(tempFr);
                    fr.appendText(tempFr);
                    fr.appendText(sep);
                }
                if((flags & 16) != 0)
                {
                    FormulaWriter tempFr = getChartCore().createWriter();
                    appendReference(getReference((short) 2), tempFr);
                    fr.appendText(tempFr);
                    fr.appendText(sep);
                }
                // drop the trailing separator
                int i = sep.length();
                if(fr.length >= i)
                    fr.delete(fr.length - i, i);
            } else
            {
                appendCategoryName(fr);
                fr.appendText("\r\n");
                FormulaWriter tempFr = getChartCore().createWriter();
                appendFormula(tempFr);
                fr.appendText(tempFr);
            }
        }
        return fr;
    }

    final void renderTo(SortedArray context)
    {
        if(hasStyle())
            styleFormat.addItems(context);
    }

    final void refreshStyle()
    {
        if(hasStyle())
            styleFormat.normalizeFont();
    }

    final void refreshLayout()
    {
        if(hasStyle())
            styleFormat.resetToDefault();
    }

    final void refreshColors()
    {
        if(hasStyle())
            styleFormat.refreshMax();
    }

    final ChartCore getChartCore()
    {
        return hasStyle() ? styleFormat.chart : getSeries().getChartModel();
    }

    private final ChartModel3 getChartModel()
    {
        return getChartCore().seriesGroups;
    }

    final ChartNode getChartData()
    {
        return isSeriesBound() ? parentSeries.visuals : ownerChart.renderer;
    }

    /**
     * A series label notifies the chart by its series font, and a point label by its sheet index
     * and axis id. The codes 48 and 192 are passed through as they stand.
     */
    final void pushFormat()
    {
        if(isSeriesBound())
            getChartCore().broadcastPosition(48, parentSeries.getFont());
        else
            getChartCore().broadcastRange(192, ownerChart.getSheetIndex(), ownerChart.getAxisId());
    }

    private final void copySeriesFormat(FormatImpl fmt)
    {
        try
        {
            // For a series label, the series fills fmt itself. For a point label, the effective
            // text settings are loaded, and the font flag comes from the own style's pattern, or
            // is true when there is no own style. A StyleUnits thrown here is caught, so
            // toChartFormat still returns fmt.
            if(isSeriesBound())
                parentSeries.applyFormat(fmt);
            else
            {
                fmt.dataLabelFormat.loadFrom(getTextOrDefault());
                fmt.fontFormat.setFlagValue(hasStyle() ? styleFormat.getPattern().hasHandle() : true);
            }
        }
        catch(StyleUnits e) { }
    }

    final boolean isSeriesBound()
    {
        return parentSeries != null;
    }

    private void fillFormat(FormatImpl fmt)
    {
        getStyleOrDefault().writeTo(fmt);
        // Options are chosen by the effective lineType, and a series label takes them from its
        // first point.
        ChartSeries data = isSeriesBound() ? parentSeries.getFirstPoint() : ownerChart;
        LabelProperties entryData = getTextOrDefault();
        fmt.setOption(data.getFormatOption(entryData.lineType));
        fmt.setOption(data.getPlacementOption(entryData.lineType));
        copySeriesFormat(fmt);
    }

    final void applyTextFormat(FormatImpl fmt)
    {
        LabelProperties lbl = getTextForEdit();
        fmt.dataLabelFormat.saveTo(lbl);
        // A label that still shows something keeps its text, except a point label whose text now
        // equals the series default; that label drops its text and inherits again. A label that
        // shows nothing is reset if it is a series label, or emptied if it is a point label.
        if(hasFormatting())
        {
            if(isSeriesBound() || !lbl.sameAs(getSeries().formatList.getTextOrDefault()))
                return;
            clearText();
        } else
        if(isSeriesBound())
            clearOwnFormats();
        else
            clearAllFormats();
    }

    private void applyStyle(FormatImpl fmt)
    {
        // Style is stored only while the label shows text. A point label whose new style equals
        // the series default drops its style.
        if(!hasFormatting())
            return;
        FormatBase styl = getStyleForEdit();
        styl.readFrom(fmt);
        if(isSeriesBound() || !styl.equalsFormat(getSeries().formatList.getStyleOrDefault()))
            return;
        clearStyle();
    }

    private void applyAll(FormatImpl fmt)
    {
        applyTextFormat(fmt);
        applyStyle(fmt);
    }

    /**
     * Changes only an own text format; a label that inherits its text is left as it is.
     */
    final void setFlags(short flags, short mask, boolean value)
    {
        if(hasText())
            textFormat.applyFlags(flags, mask, value);
        if(hasStyle() && getTextOrDefault().isSourceLinked())
            styleFormat.isSet = true;
    }

    private void appendFormula(FormulaWriter writer)
    {
        ChartCore chartCore = getChartCore();
        FormatBase styl;
        CellRecord cellRec;
        boolean isAutoExclusiv;
        // When the style's isSet holds, the chart's default format is used and counted as
        // automatic. Otherwise the style's pattern is emitted, and it counts as automatic only if
        // it matches the general format text. The ratio fetched from ownerChart with that flag
        // then goes to applyPercentFormat.
        if((styl = getStyleOrDefault()).isSet)
        {
            cellRec = chartCore.getDefaultFormat();
            isAutoExclusiv = true;
        } else
        {
            cellRec = styl.pattern;
            cellRec.emit(chartCore.getFormatContext(), 256, writer);
            if(writer.matches(chartCore.getGeneralFormatText()))
                isAutoExclusiv = true;
            else
                isAutoExclusiv = false;
        }
        double ratio = ownerChart.getRatio(isAutoExclusiv);
        CellContext cellCont = chartCore.getNumberValueFor(ratio);
        chartCore.applyPercentFormat(cellCont, cellRec, writer);
    }

    private void appendSeriesName(FormulaWriter writer)
    {
        getSeries().resolveFillRange(writer);
    }

    private void appendReference(CellContext reference, FormulaWriter writer)
    {
        // With bit 8 set, the reference is formatted with no pattern. Otherwise the style's
        // pattern is used, unless its isSet holds.
        if((getTextOrDefault().lineType & 8) != 0)
        {
            getChartCore().applyPercentFormat(reference, null, writer);
        } else
        {
            FormatBase styl = getStyleOrDefault();
            getChartCore().applyPercentFormat(reference, styl.isSet ? null : styl.pattern, writer);
        }
    }

    private void appendCategoryName(FormulaWriter writer)
    {
        ChartSeries2 dataNode = getChartModel().getSeriesAxis(0);
        // If the first series axis has a separate axis, the category is reference kind 1.
        // Otherwise the last point of a chart with a summary point gets a fixed string, and any
        // other point resolves cell (0, axis id) from that axis's context.
        if(dataNode.hasSeparateAxis())
        {
            CellContext dataRef = getReference((short) 1);
            appendReference(dataRef, writer);
        } else
        {
            ChartCore chartCore = getChartCore();
            if(chartCore.hasSummaryPoint() && ownerChart.getAxisId() == ownerChart.owner.getPointCount() - 1)
                writer.appendText(chartCore.getString(0x40000028));
            else
            {
                CellContext dataRef = dataNode.context.resolveCell(0, ownerChart.getAxisId());
                appendReference(dataRef, writer);
            }
        }
    }

    private CellContext getReference(short kind)
    {
        ChartValueHolder chartText = ownerChart.getStage(kind);
        CellContext cellCont;
        // A blank stage text becomes the number 0.0 when the chart has exactly one series;
        // otherwise the stage's own source is used.
        if(chartText.isBlank() && getChartModel().getSeriesListSize() == 1)
            cellCont = getChartCore().getNumberValueFor(0.0D);
        else
            cellCont = chartText.getSource();
        return cellCont;
    }

    /**
     * Own line style; null means the series default is used.
     */
    private ChartLineStyle styleFormat;
    /**
     * Own text settings; null means the series default is used.
     */
    private LabelProperties textFormat;
    /**
     * Set only for a series label; isSeriesBound tests whether it is present.
     */
    Series parentSeries;
    /**
     * The point for a point label, read by appendFormula, appendCategoryName and getReference.
     */
    ChartSeries ownerChart;

    /**
     * The placement of the label: the position type of its effective text format.
     */
    final short getPlacement()
    {
        return getTextOrDefault().getLeftType();
    }

    /**
     * True when the effective text format shows no part of the label.
     */
    final boolean hasNoText()
    {
        return !hasFormatting();
    }

    /**
     * A point's label stands under its series' label, whose settings it falls back to.
     */
    final boolean hasParent()
    {
        return !isSeriesBound();
    }
}
