/*
 * Chart-side cell format that owns seven sub-format objects (align, fill, font, data label,
 * number, marker and line) and exposes their values through getter and setter pairs. The
 * constructor creates all seven with this object as owner, then resets each one. getEProperty and
 * getFormatObject map the same numeric property ids to a property key and to the sub-format that
 * holds it, so the two switches have to change together. The defined and used flags combine the
 * data label, marker and line formats with the superclass's flags. values2Indexes resolves the
 * number format's text into a model record after the superclass pass.
 */
package com.mirafen.chart;

import com.mirafen.util.CellRecord;
import com.mirafen.util.CodeException;
import com.mirafen.util.Copyable;
import com.mirafen.util.FormatObject;
import com.mirafen.util.NumberFormatter;
import com.mirafen.util.FormatSetter;
import com.mirafen.util.Scope;
import com.mirafen.util.StyleUnits;
import com.mirafen.util.ThreadContext;
import com.mirafen.util.TransientNode;
import app.format.SheetEngine;
import app.format.CellFormatAdapter;
import app.format.Fill2;
import app.format.FillKind;
import app.format.Palette;
import app.format.PatternProperties;
import app.render.ShapeProperties;
import app.render.WorkbookState;

public class FormatImpl extends CellFormatAdapter implements ChartFormat, ChartContainer2, app.render.DrawingHost {

    /**
     * Owning chart; supplies the model, the format context, the palette and the drawing group.
     */
    ChartCore chart;

    ChartTextObject alignFormat;

    SeriesDataRecord fillFormat;

    ChartBoolFlag fontFormat;

    ChartFormatProperties dataLabelFormat;

    ChartValue numberFormat;

    ChartLineFormat markerFormat;

    LineFormat lineFormat;

    /**
     * initFormats must come first, because init calls reset on the objects it creates.
     */
    FormatImpl(ChartCore chart) {

        this.chart = chart;
        initFormats();
        init();

    }

    /**
     * Generic duplication and copying are not supported for this format; both calls throw
     * UnsupportedOperationException.
     */
    protected final TransientNode copyOf(Scope scope) {
        throw new UnsupportedOperationException();
    }

    protected final void copyFrom(Copyable master, Scope scope) {
        throw new UnsupportedOperationException();
    }

    public final FormatSpec align() {

        return alignFormat;

    }

    public final ChartConstants dataLabel() {

        return dataLabelFormat;

    }

    public final RectDefaults fill() {

        return fillFormat;

    }

    public final ChartTextFlag font() {

        return fontFormat;

    }

    public final TextBase getAlignFormat() {

        return alignFormat;

    }

    public final ChartCore getChart() {

        return chart;

    }

    public final short getDataLabelPosition() {

        // The position is the code of the data label's value format, and the setter writes it back
        // by index.
        return dataLabelFormat.getValueFormat().getCode();

    }

    public final String getDataLabelSeparator() {

        return dataLabelFormat.getLabel();

    }

    /**
     * Maps single stored flags to a type code: 2→3, 4→1, 8→2, 10→4, 16→5. Any other value gives 0,
     * including 0 itself and combinations outside the table. setDataLabelType applies the inverse
     * table.
     */
    public final short getDataLabelType() {

        switch (dataLabelFormat.getFlags()) {
            case 2:
                return 3;
            case 4:
                return 1;
            case 8:
                return 2;
            case 10:
                return 4;
            case 16:
                return 5;
            default:
                return 0;
        }
    }

    /**
     * Returns the raw flag bits, without the mapping that getDataLabelType applies.
     */
    public final int getDataLabelTypes() {

        return dataLabelFormat.getFlags();

    }

    public final WorkbookState getDrawingGroup() {

        return chart.getModel().getWorkbookState();

    }

    protected final SheetEngine getFillFormat() {

        return fillFormat;

    }

    protected final FlagFormatBase getFontFormat() {

        return fontFormat;

    }

    public final ThreadContext getGroup() {

        return chart.getFormatContext();

    }

    public final int getLineColor() {

        return lineFormat.resolveColor();

    }

    public final int getLineColorIndex() {

        return lineFormat.getIndex();

    }

    public final short getLineStyle() {

        return lineFormat.getSheetId();

    }

    public final int getLineWeight() {

        return lineFormat.groupIndex();

    }

    public final int getMarkerBackground() {

        return markerFormat.getStartIndex();

    }

    public final int getMarkerForeground() {

        return markerFormat.getEndIndex();

    }

    public final int getMarkerSize() {

        return markerFormat.getWidth();

    }

    public final short getMarkerStyle() {

        return markerFormat.getLineKind();

    }

    public final NumberFormatter getNumberFormat() {

        return numberFormat;

    }

    /**
     * For the formatTable kind, an enabled fill reports 89 and otherwise the fill reference's
     * pattern id. The fontTable kind reports the fill's chart type code. Every other kind defers
     * to the superclass.
     */
    public final short getPattern() {

        FillKind type = fillFormat.getPatternType();

        if (type == ShapeProperties.formatTable) {

            if (fillFormat.isEnabled())
                return 89;

            return fillFormat.getFillRef().getPatternId();

        }

        if (type == ShapeProperties.fontTable) {
            return fillFormat.getChartTypeCode();
        }

        return super.getPattern();

    }

    public final Palette getPalette() {

        return chart.getDrawOptions();

    }

    public final String getPatternURL() {

        return fillFormat.getText();

    }

    /**
     * Resets all seven sub-formats. The constructor calls it right after creating them.
     */
    public final void init() {

        alignFormat.reset();
        fillFormat.reset();
        fontFormat.reset();
        dataLabelFormat.reset();
        numberFormat.reset();
        markerFormat.reset();
        lineFormat.reset();

    }

    public final boolean isAnythingDefined() {

        // Short-circuits on the first of the data label, marker or line formats that is defined,
        // then asks the superclass about its own formats.
        return (dataLabelFormat.isDefined() || markerFormat.isDefined() || lineFormat.isDefined() ||
                super.isAnythingDefined());

    }

    public final boolean isAnythingUsed() {

        // Same combination as isAnythingDefined, but for the used flags.
        return (dataLabelFormat.isUsed() || markerFormat.isUsed() || lineFormat.isUsed() ||
                super.isAnythingUsed());

    }

    public final boolean isFillShadow() {

        return lineFormat.isFlagged();

    }

    public final boolean isLineAuto() {

        return lineFormat.isDefaultExpr();

    }

    public final boolean isMarkerAuto() {

        return markerFormat.isNoFill();

    }

    public final boolean isPatternAuto() {

        return fillFormat.getArray();

    }

    public final boolean isValueFormatLinkedToDataSource() {

        return numberFormat.isFlagged();

    }

    public final ChartStyleConstants line() {

        return lineFormat;

    }

    public final ChartProperties marker() {

        return markerFormat;

    }

    public final ChartConstants2 number() {

        return numberFormat;

    }

    public final void setAllDefined(boolean defined) {

        // Sets the flag on the same three sub-formats, then on the superclass's formats.
        dataLabelFormat.setDefined(defined);
        markerFormat.setDefined(defined);
        lineFormat.setDefined(defined);
        super.setAllDefined(defined);

    }

    public final void setAllUsed(boolean used) {

        dataLabelFormat.setUsed(used);
        markerFormat.setUsed(used);
        lineFormat.setUsed(used);
        super.setAllUsed(used);

    }

    public final void setDataLabelPosition(short pos) throws CodeException {

        dataLabelFormat.setValueFormatIndex(pos);

    }

    public final void setDataLabelSeparator(String sep) {

        dataLabelFormat.setLabel(sep);

    }

    public final void setDataLabelType(short type) throws CodeException {

        // Inverse of getDataLabelType: 1→4, 2→8, 3→2, 4→10, 5→16, and 0 clears all flags. Any
        // other code calls throwUnsupported.
        int flag = 0;

        switch (type) {
            case 0:
                flag = 0;
                break;
            case 1:
                flag = 4;
                break;
            case 2:
                flag = 8;
                break;
            case 3:
                flag = 2;
                break;
            case 4:
                flag = 10;
                break;
            case 5:
                flag = 16;
                break;
            default:
                throwUnsupported();

        }

        dataLabelFormat.setFlags(flag);

    }

    public final void setDataLabelTypes(int types) throws CodeException {

        // Takes a raw flag combination through the checked setter instead of the single-type
        // table.
        dataLabelFormat.setFlagsChecked(types);

    }

    public final void setFillShadow(boolean shadow) {

        lineFormat.setFlag(shadow);

    }

    public final void setLineAuto(boolean auto) {

        // Auto clears the line's state. Turning auto off sets a custom expression only when the
        // line is not per cell; otherwise nothing changes.
        if (auto)
            lineFormat.clearState();

        else if (!lineFormat.isPerCell())
            lineFormat.setCustomExpr();

    }

    public final void setLineColor(int color) {

        // The expression link is saved and restored around the colour change, so the link after
        // the call is the one from before, whatever setColor does to it.
        ChartDefaults link = lineFormat.getExpr();
        lineFormat.setColor(color);
        lineFormat.setExpr(link);

    }

    public final void setLineColorIndex(int colorIndex) {

        ChartDefaults link = lineFormat.getExpr();
        lineFormat.setRawColor(colorIndex);
        lineFormat.setExpr(link);

    }

    public final void setLineStyle(short style) throws CodeException {

        Fill2.checkStyle(style);
        lineFormat.setScopeId(style);

    }

    public final void setLineWeight(int weight) throws CodeException {

        // A weight that CopyUtil.isValidDuration rejects is passed to throwUnsupported; a valid
        // one keeps the line's link as in setLineColor.
        if (!CopyUtil.isValidDuration(weight))
            throwUnsupported();

        ChartDefaults link = lineFormat.getExpr();
        lineFormat.setIndex(weight);
        lineFormat.setExpr(link);

    }

    public final void setMarkerAuto(boolean auto) {

        // Auto resets the marker fill. Turning auto off touches the marker only when its fill is
        // not a gradient fill.
        if (auto)
            markerFormat.resetFill();

        else if (!markerFormat.isGradientFill())
            markerFormat.touch();

    }

    public final void setMarkerBackground(int color) {

        markerFormat.setColorStart(color);

    }

    public final void setMarkerBackgroundIndex(int colorIndex) {

        // The fill type is saved and restored around the index change, as the line setters do with
        // their link; the size setter does the same.
        ChartDefaults fillType = markerFormat.getFill();
        markerFormat.setStartIndex(colorIndex);
        markerFormat.setFillType(fillType);

    }

    public final void setMarkerForeground(int color) {

        markerFormat.setColorEnd(color);

    }

    public final void setMarkerForegroundIndex(int colorIndex) {

        ChartDefaults fillType = markerFormat.getFill();
        markerFormat.setEndIndex(colorIndex);
        markerFormat.setFillType(fillType);

    }

    public final void setMarkerSize(int size) throws CodeException {

        ChartDefaults fillType = markerFormat.getFill();
        markerFormat.setWidth(size);
        markerFormat.setFillType(fillType);

    }

    public final void setMarkerStyle(short style) throws CodeException {

        markerFormat.setLineKind(style);

    }

    public final void setPatternAuto(boolean auto) {

        fillFormat.setArray(auto);

    }

    public final void setPatternURL(String url) {

        fillFormat.setText(url);

    }

    public final void setLinkedToDataSource(boolean linked) {

        numberFormat.setFlagged(linked);

    }

    /**
     * Runs after the superclass. It resolves the format text to the document's format record only
     * when the number format is in use and the text is non-null.
     */
    public final void values2Indexes() {

        super.values2Indexes();

        // The format text is wrapped by ChartCore.createPercentFormat with the chart's format
        // context and resolved against the model. The raw setter then stores the resulting record
        // in the number format.
        if (numberFormat.isUsed() && (getValueFormat() != null))
            numberFormat.setFormatInfoRaw(chart.getModel().resolveRecord(ChartCore.createPercentFormat(getValueFormat(), chart.getFormatContext())));

    }

    protected final boolean isValidOrient(short orient) {

        // Orientation, horizontal alignment and vertical alignment are checked with CopyUtil's
        // isValidElevation, isValidWeight and isValidAlignment respectively.
        return CopyUtil.isValidElevation(orient);

    }

    protected final boolean isValidHorzAlign(short horzAlign) {

        return CopyUtil.isValidWeight(horzAlign);

    }

    protected final boolean isValidVertAlign(short vertAlign) {

        return CopyUtil.isValidAlignment(vertAlign);

    }

    final void setOption(CellRecord from) {
        // Hands the source cell record to numberFormat.drawIfFlagged.
        numberFormat.drawIfFlagged(from);
    }

    private void initFormats() {

        alignFormat = new ChartTextObject(this);
        fillFormat = new SeriesDataRecord(this);
        fontFormat = new ChartBoolFlag(this);
        // Every sub-format gets this object as its owner; the data label format receives it twice,
        // once for each of its two parameters.
        dataLabelFormat = new ChartFormatProperties(this, this);
        numberFormat = new ChartValue(this);
        markerFormat = new ChartLineFormat(this);
        lineFormat = new LineFormat(this);

    }

    /**
     * Ids 18 and 38 are fill keys; 500, 501 and 510 are data label keys; 502 to 506 are marker
     * keys; 507 is the number key; 508 and 34 to 37 are line keys; 509 is the font key. Unknown
     * ids go to the superclass.
     */
    protected final FormatSetter getEProperty(short id) throws StyleUnits {

        FormatSetter result;

        switch (id) {
            case 18:
                result = PatternProperties.patternChanged;
                break;
            case 500:
                result = ChartConstants.GROUP_NONE_A;
                break;
            case 501:
                result = ChartConstants.GROUP_NONE_B;
                break;
            case 510:
                result = ChartConstants.GROUP_NONE_C;
                break;
            case 508:
                result = ChartStyleConstants.MODE_CHANGED;
                break;
            case 502:
                result = ChartProperties.GROUP_ID;
                break;
            case 503:
                result = ChartProperties.LABEL_ID;
                break;
            case 504:
                result = ChartProperties.AXIS_ID;
                break;
            case 505:
                result = ChartProperties.POINT_ID;
                break;
            case 506:
                result = ChartProperties.SERIES_ID;
                break;
            case 507:
                result = ChartConstants2.DEFAULTS;
                break;
            case 509:
                result = ChartTextFlag.FLAG_KEY;
                break;
            case 34:
                result = ChartStyleConstants.COLOR_CHANGED;
                break;
            case 35:
                result = ChartStyleConstants.PATTERN_CHANGED;
                break;
            case 36:
                result = ChartStyleConstants.WEIGHT_CHANGED;
                break;
            case 37:
                result = ChartStyleConstants.FLAG_CHANGED;
                break;
            case 38:
                result = PatternProperties.changeAll;
                break;
            default:
                result = super.getEProperty(id);
        }

        return result;

    }

    /**
     * Must stay in step with getEProperty: each id here returns the sub-format that holds the key
     * getEProperty gives for that id.
     */
    protected final FormatObject getFormatObject(short id) {

        FormatObject result;

        switch (id) {
            case 18:
            case 38:
                result = fillFormat;
                break;
            case 501:
            case 500:
            case 510:
                result = dataLabelFormat;
                break;
            case 505:
                result = markerFormat;
                break;
            case 504:
                result = markerFormat;
                break;
            case 503:
                result = markerFormat;
                break;
            case 502:
                result = markerFormat;
                break;
            case 507:
                result = numberFormat;
                break;
            case 506:
                result = markerFormat;
                break;
            case 508:
            case 34:
            case 36:
            case 35:
            case 37:
                result = lineFormat;
                break;
            case 509:
                result = fontFormat;
                break;
            default:
                result = super.getFormatObject(id);
        }

        return result;

    }

    /**
     * The value the number format is shown with (a data label's source cell), as setOption(CellRecord)
     * gives the format of that cell.
     */
    final void setOption(com.mirafen.util.CellContext sample) {
        setSampleValue(sample);
    }
}
