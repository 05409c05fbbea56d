/*
 * Turns a stream of binary chart records from a sheet reader into the chart model: page setup,
 * plot size, chart-type elements, axes and scales, series and point formats, labels, titles and
 * legend. The constructor copies two reader flags into ready and dirty. Record handlers check them
 * to pick between two field layouts and to decide whether line codes, unit codes and dates must be
 * converted. parseRecords pulls one record at a time and keeps a set of local cursors, such as the
 * current series handle, axis, format group, label and region, that later records fill in. Records
 * that raise and lower a nesting depth reset those cursors. The handles list holds
 * ChartObjectHandle entries that default formats, chart-type elements and the final pass are
 * fanned out to, and the ImageCodec methods mostly delegate to the same reader.
 */
package app.sheet;

import app.render.CellContent;
import app.render.CellValue;
import app.render.ImageCodec;
import app.render.ObjectFactory;
import app.render.PaintOptions;
import app.render.PropertyStore;
import app.render.RecordReader;
import app.render.CellStorage;
import app.render.ObjectUtils;
import app.format.AlignmentCodes;
import app.format.PatternStyle;
import app.format.Style;
import app.format.CellFormat3;
import app.io.Buffers;
import formula2.Formula2;

import com.mirafen.chart.AxisStyle;
import com.mirafen.chart.FillSettings;
import com.mirafen.chart.AxisSeriesRef;
import com.mirafen.chart.ChartContainer;
import com.mirafen.chart.AxisLayout;
import com.mirafen.chart.ChartAreaFormat;
import com.mirafen.chart.ErrorBarValues;
import com.mirafen.chart.AxisScale;
import com.mirafen.chart.ChartBarOptions;
import com.mirafen.chart.ChartPageStyle;
import com.mirafen.chart.AxisLayer;
import com.mirafen.chart.BorderStyle;
import com.mirafen.chart.ChartRegion;
import com.mirafen.chart.TrendLine;
import com.mirafen.chart.CopyUtil;
import com.mirafen.chart.PatternFormat;
import com.mirafen.chart.SeriesFilter;
import com.mirafen.chart.AxisScale2;
import com.mirafen.chart.ChartFormatSet;
import com.mirafen.chart.Series;
import com.mirafen.chart.ChartElement5;
import com.mirafen.chart.ChartSeries;
import com.mirafen.chart.ChartObjectBase;
import com.mirafen.util.CellContext;
import com.mirafen.util.ObjectArrayList;
import com.mirafen.util.DateTimeValue;
import com.mirafen.util.ParseException;

import java.io.IOException;
import java.nio.ByteBuffer;

public class ChartRecordReader extends SheetState
        implements ImageCodec {
    /**
     * Reader that supplies every record, its raw buffer, the read offset and the format flags;
     * each read in parseRecords advances its offset, so fields must be consumed in record order.
     */
    com.mirafen.SheetReader source;
    /**
     * Per-series handles, read by index through parserAt and counted by getEntryCount; defaults,
     * chart-type elements and the final applyFormats pass visit them in list order.
     */
    ObjectArrayList handles;
    /**
     * First chart type passed to processSeriesCommon, or -1 until one arrives; a later different
     * type makes the document switch to the combined type 5 instead.
     */
    short currentFormat;
    /**
     * Created on first use by getHelper and then reused for every gradient record.
     */
    RecordReader recordReader;
    /** the chart's plot model, SheetState's model, as the series handles reach it */
    com.mirafen.chart.ChartModel3 chart;
    /**
     * Cached Class object for ChartObjectHandle, used as the element type of handles; the first
     * constructor call fills it and later calls reuse it.
     */
    static Class cachedClass;

    /**
     * ready mirrors the reader's newFormat flag and selects the wider record layouts (4-byte
     * counts, palette indices, extra trailing fields). dirty is true when the reader is not in
     * native format and turns on code and unit conversions. chart is an alias of the inherited
     * model.
     */
    public ChartRecordReader(SheetEngine sheetEngine, com.mirafen.SheetReader sheetReader,
                             boolean flag) {
        super(sheetEngine, flag);
        this.source = sheetReader;
        chart = model;
        ready = this.source.newFormat;
        dirty = !this.source.nativeFormat;
        // Reuses the cached class when present, otherwise stores ChartObjectHandle.class first so
        // later instances skip the lookup.
        this.handles = new ObjectArrayList(cachedClass == null ? (cachedClass = ChartObjectHandle.class) : cachedClass);
        // -1 marks that no chart-type record has been seen yet; processSeriesCommon relies on it.
        currentFormat = -1;
    }

    /**
     * The context handed to codec callers is whatever the reader reports as its null value.
     */
    public final Object getContext() {
        return source.getNullValue();
    }

    /**
     * Size computation is left entirely to the reader.
     */
    public final int sizeOf(Object obj) throws IOException {
        return source.sizeOf(obj);
    }

    /**
     * Does nothing; the object factory and paint options are ignored here.
     */
    public final void setup(ObjectFactory objectFactory, PaintOptions pi) {
    }

    /**
     * Parses a rectangle from bytes starting at i, with j as the length available. The layout is a
     * 2-byte flags word followed by four 4-byte numbers, left at i+2, top at i+6, right at i+10
     * and bottom at i+14, so 18 bytes are needed. A length of 17 fails before any read.
     */
    public final CellStorage decodeBlock(Object obj, byte[] bytes, int i, int j)
            throws IOException {
        // 18 is the 2-byte flags word plus four 4-byte edges.
        if (j < 18)
            throw new IOException("Corrupt file");
        com.mirafen.chart.ColorBuffer colorBuffer = new com.mirafen.chart.ColorBuffer();
        // Only the flag with value 2 is kept; other flag bits are dropped.
        colorBuffer.flag = (source.readNumber(bytes, i, 2) & 2) != 0;
        colorBuffer.left = source.readNumber(bytes, i + 2, 4);
        colorBuffer.top = source.readNumber(bytes, i + 6, 4);
        colorBuffer.right = source.readNumber(bytes, i + 10, 4);
        colorBuffer.bottom = source.readNumber(bytes, i + 14, 4);
        return colorBuffer;
    }

    /**
     * Content decoding and encoding both go straight to the reader with the same arguments.
     */
    public final CellContent decodeInto(Object obj, CellContent cellContent, byte[] bytes, int i, int j)
            throws ParseException, IOException {
        return source.decodeInto(obj, cellContent, bytes, i, j);
    }

    public final void encodeInto(Object obj, CellContent cellContent, byte[] bytes, int i, int j)
            throws IOException {
        source.encodeInto(obj, cellContent, bytes, i, j);
    }

    /**
     * The helper is built against the reader's document with this object as its codec, and only on
     * the first gradient record (4198) that needs it.
     */
    private final RecordReader getHelper() {
        if (recordReader == null)
            recordReader = new RecordReader(source.getDocument(), this);
        return recordReader;
    }

    /**
     * Palette index conversion done by mapColorIndex. Line, text and marker foreground colors pass
     * 0 as the second argument; fill colors and marker backgrounds pass 1.
     */
    private final int combineBits(int i, int j) {
        return com.mirafen.XlsxDirector.mapColorIndex(i, j);
    }

    /**
     * Converts the line style field of record 4103. With dirty set it maps toward the native code.
     * Otherwise it maps from the native code, but 255 is passed through unchanged.
     */
    private final int mapPattern(int i) {
        if (dirty) {
            i = BorderStyle.toNativeWeight(i);
        } else if (i != 255) {
            i = BorderStyle.fromNativeWeight(i);
        }
        return i;
    }

    /**
     * Converts the line weight field of record 4103 the same way as mapPattern, but without the
     * 255 exception.
     */
    private final int mapWeight(int i) {
        if (dirty) {
            i = BorderStyle.toNativeDash(i);
        } else {
            i = BorderStyle.fromNativeDash(i);
        }
        return i;
    }

    /**
     * Turns a stored rotation field into the rotation code used by the text format. 255 becomes
     * 91, the same value toRotationCode uses for stacked letters. Values above 90 become 90 - i,
     * so 135 gives -45, and values 0 to 90 pass through.
     */
    private final int toSheetIndex(int i) {
        if (i == 255) {
            i = 91;
        } else if (i > 90) {
            i = 90 - i;
        }
        return i;
    }

    /**
     * A text record's orientation (0 none, 1 stacked, 2 upward, 3 downward) as the rotation code
     * of the text format, which stands for stacked letters by 91.
     */
    private static int toRotationCode(int orientation) {
        // Any value outside 1 to 3 also yields 0.
        switch (orientation) {
            case 1:
                return 91;
            case 2:
                return 90;
            case 3:
                return -90;
            default:
                return 0;
        }
    }

    /**
     * Converts a date unit code for record 4194. Only when dirty: 0 becomes 3, 1 becomes 5 and 2
     * becomes 7; every other code, and every code when dirty is clear, is returned unchanged.
     */
    private final short toFormatCode(short code) {
        if (dirty) {
            switch (code) {
                case 0:
                    code = 3;
                    break;

                case 1:
                    code = 5;
                    break;

                case 2:
                    code = 7;
                    break;
            }
        }
        return code;
    }

    /**
     * When dirty, rewrites an axis bound stored as a count into a date serial, and unit is the
     * base unit code read from the record. Unit 1 treats d as months since 1900: d = 25 gives the
     * arguments 2, 1, 1902. Unit 2 treats d as years since 1900: d = 3 gives 1, 1, 1903. Other
     * units, or dirty clear, return d unchanged.
     */
    private final double convertDate(double d, short unit) {
        if (dirty) {
            switch (unit) {
                case 1:
                    DateTimeValue dateTimeValue = new DateTimeValue();
                    dateTimeValue.setDate((int) (d % 12D) + 1, 1, (int) (d / 12D) + 1900);
                    dateTimeValue.calcSerial();
                    d = dateTimeValue.serial;
                    break;

                case 2:
                    DateTimeValue dateTimeValue1 = new DateTimeValue();
                    dateTimeValue1.setDate(1, 1, (int) (d + 1900D));
                    dateTimeValue1.calcSerial();
                    d = dateTimeValue1.serial;
                    break;
            }
        }
        return d;
    }

    // 16.16 fixed-point value
    private final double fixedToDouble(int i) {
        // The mask reads the 32 bits as unsigned before scaling, so 0x00018000 gives 1.5 and
        // 0xFFFF0000 gives 65535.0 rather than a negative number.
        double d = (double) (i & 0xffffffffL) / 65536D;
        return d;
    }

    // RGB color stored in a 4-byte field
    private final int readInt24() throws IOException {
        // Reads the color as three bytes, high byte first: 0x12 0x34 0x56 gives 0x123456. The
        // fourth byte of the field is skipped by the offset step of 4.
        byte[] buffer = source.buffer;
        int i = source.offset;
        // ensure(4) makes the reader hold four bytes of the field before they are indexed.
        source.ensure(4);
        int j = (buffer[i] & 0xff) << 16 | (buffer[i + 1] & 0xff) << 8 | buffer[i + 2] & 0xff;
        source.offset += 4;
        return j;
    }

    // Reads chart records until the end-of-file record.
    public final void parseRecords()
            throws com.mirafen.util.FormatException, IOException {
        // Text label being assembled: record 4133 creates it, records 4134 and 4177 add its font
        // and link, and record 4135 copies it to its destination and clears it.
        com.mirafen.chart.DataLabel dataLabel2 = null;
        // Data label last linked by record 4135 type 4; record 2155 writes its extra text
        // properties.
        com.mirafen.chart.DataLabel label = null;
        // Point entry chosen by record 4102, read again by record 4107 to store its single value.
        ChartSeries series = null;
        com.mirafen.chart.ChartGroup chartGroup = null;
        // Current axis model, chosen by record 4125; tick, scale, format and line records apply to
        // it, and each end record clears it.
        com.mirafen.chart.SheetModel sheetModel = null;
        // Format group whose frame the next record 4146 selects; set by the legend, size and axes
        // records and cleared once the frame is read.
        com.mirafen.chart.FormatBase formatBase = null;
        // Text target picked by record 4132 (title layer or axes); color, font and formula records
        // prefer it over building a new label.
        com.mirafen.chart.FormatBase formatBase1 = null;
        // Legend format set, chosen by record 4117; while set, color, font and position records go
        // to the legend.
        ChartFormatSet chartFormatSet = null;
        // Per-point object chosen by record 4163 from the current handle; it takes priority over
        // new labels for color and font.
        ChartObjectBase chartObjectBase = null;
        // Chart-type element returned by the latest chart-type record; line container, bar and
        // split records edit it.
        ChartElement5 chartElement5 = null;
        // Marker format that the next record 4105 fills.
        PatternFormat patternFormat = null;
        // Region that the next position record (4175) moves; set by the label, legend and
        // plot-group records.
        ChartRegion chartRegion3 = null;
        // Fill target for records 4106 and 4198.
        FillSettings fillSettings = null;
        // Line target for record 4103.
        BorderStyle borderStyle = null;
        // Series handle created by record 4099; it stays current until depth returns to 1.
        ChartObjectHandle chartObjectHandle = null;
        // Formula held from record 4177 until record 4135 hands it to a title link.
        Formula2 formula2 = null;
        // Text from record 4109 read outside a series, kept for the next record 4135.
        String titleText = null;
        // Drawing order from record 4116; it decides which handles take default formats and new
        // chart-type elements.
        short drawingOrder = 0;
        // Vary-colors bit from record 4116, copied to each chart-type element as inverted.
        boolean varyColors = false;
        boolean inPoint = false;
        boolean inSeries = false;
        boolean inDefaults = false;
        // Set by record 4164; makes record 4161 target the axes region for the primary group.
        boolean manualPlotArea = false;
        // Cleared by record 4132, so a following text record styles an existing target instead of
        // creating a label.
        boolean createText = true;
        boolean autoText = false;
        boolean inDataTable = false;
        // Nesting depth: record 4147 raises it and record 4148 lowers it.
        int depth = 0;
        // Row limit from record 512, read only when dirty; while it stays 0, records 515 and 516
        // store nothing.
        int rowCount = 0;
        // Series slot set by record 4197 when dirty; cell records 515 and 516 store into it.
        short seriesIndex = 0;

        while (true) {
            // Loads the next record; source.recordType and the offset then refer to that record's
            // fields.
            source.nextRecord();
            switch (source.recordType) {
                // Record 10 ends parsing. When a redraw is needed, each handle first gets
                // applyFormats so the formats gathered per series reach the model.
                case 10:
                    if (needsRedraw()) {
                        int count = getEntryCount();
                        for (int k = 0; k < count; k++)
                            parserAt(k).applyFormats();
                    }
                    return;

                // Records 38 to 41 each hold one double for a page margin: left, right, top,
                // bottom.
                case 38:
                    document.chartTitles.leftMargin = source.readDouble();
                    break;

                case 39:
                    document.chartTitles.rightMargin = source.readDouble();
                    break;

                case 40:
                    document.chartTitles.topMargin = source.readDouble();
                    break;

                case 41:
                    document.chartTitles.bottomMargin = source.readDouble();
                    break;

                case 51:
                    document.chartTitles.styleKind = source.readShort();
                    break;

                case 131:
                    document.chartTitles.setHCenter(source.readBoolean());
                    break;

                case 132:
                    document.chartTitles.setVCenter(source.readBoolean());
                    break;

                case 160:
                    // The zoom is read only when the inherited enabled flag is set; otherwise the
                    // record's fields are left unread.
                    if (enabled)
                        source.readZoom(view.sheet);
                    break;

                // Every field is read first so the layout is consumed whatever the flags say. With
                // flag value 4 set (no printer settings), only page numbering, page counts and the
                // header and footer margins are kept. Otherwise, landscape is true when flag value
                // 2 is clear and autoPageNumber when 0x80 is clear. For example, flags 0x0003 give
                // left-to-right true and landscape false.
                case 161: {
                    ChartPageStyle chartTitles = document.chartTitles;
                    short paperSize = source.readShort();
                    short scale = source.readShort();
                    chartTitles.firstPageNumber = (short) source.readUnsignedShort();
                    chartTitles.pageWidthCount = source.readUnsignedShort();
                    chartTitles.pageHeightCount = source.readUnsignedShort();
                    int flags = source.readUnsignedShort();
                    short horizontalResolution = source.readShort();
                    short verticalResolution = source.readShort();
                    chartTitles.headerMargin = source.readDouble();
                    chartTitles.setFooterMargin(source.readDouble());
                    int copies = source.readUnsignedShort();
                    chartTitles.noPrinterSettings = (flags & 4) != 0;
                    if (!chartTitles.noPrinterSettings) {
                        chartTitles.paperSizeIndex = paperSize;
                        chartTitles.zoomPercent = scale;
                        chartTitles.setLeftToRight((flags & 1) != 0);
                        chartTitles.landscape = (flags & 2) == 0;
                        chartTitles.blackAndWhite = (flags & 8) != 0;
                        chartTitles.horizontalResolution = horizontalResolution;
                        chartTitles.verticalResolution = verticalResolution;
                        chartTitles.copies = copies;
                        chartTitles.autoPageNumber = (flags & 0x80) == 0;
                    }
                    break;
                }

                // Skips the whole record by jumping to its end and remembers 236 as the last
                // record type.
                case 236: {
                    int start = source.offset;
                    source.offset = source.recordEnd;
                    source.lastRecord = 236;
                    break;
                }

                // When dirty, the first field is discarded and the second becomes rowCount; both
                // are 4 bytes when ready and 2 bytes otherwise. When not dirty, an enabled
                // native-format reader stops here and returns, so the applyFormats pass of record
                // 10 does not run.
                case 512:
                    if (dirty) {
                        if (ready)
                            source.readInt();
                        else
                            source.readUnsignedShort();
                        rowCount = ready ? source.readInt() : source.readUnsignedShort();
                        break;
                    }
                    if (enabled && source.nativeFormat)
                        return;
                    break;

                // Cell values for series data. Row and handle index are read first. A value is
                // stored only if the handle exists, the row is below rowCount, the handle has a
                // series and that series has no reference at seriesIndex. With rowCount still 0,
                // every cell is dropped.
                case 515:
                case 516:
                    if (needsRedraw()) {
                        int row = source.readUnsignedShort();
                        ChartObjectHandle handle = parserAt(source.readUnsignedShort());
                        if (handle != null && row < rowCount && handle.series != null && handle.series.refAt(seriesIndex) == null) {
                            // One field before the value is read and discarded.
                            source.readUnsignedShort();
                            CellContext cellContext = new CellContext();
                            if (source.recordType == 515)
                                cellContext.setNumber(source.readDouble());
                            else if (source.recordType == 516)
                                cellContext.setText(source.readString());
                            // The value goes into the first column of the format table for
                            // seriesIndex, sized by rowCount, at the record's row.
                            handle.formatFor(seriesIndex, rowCount).cells[0][row] = cellContext;
                        }
                    }
                    break;

                case 574:
                    if (enabled)
                        source.readWindow(view.sheet.getDesignSettings(), view.sheet);
                    break;

                case 2134:
                    // Applies only to category or real-axis-mode axes. Two bytes are skipped, the
                    // level is read, a short is discarded, and flag value 1 of the next short
                    // becomes noMultiLevel.
                    if (sheetModel != null && (sheetModel.isCategory() || sheetModel.isRealAxisMode())) {
                        source.skip(2);
                        short level = source.readShort();
                        source.readShort();
                        boolean noMultiLevel = (source.readShort() & 1) != 0;
                        com.mirafen.chart.AxisOptions options = sheetModel.getCategoryOptions();
                        options.noMultiLevel = noMultiLevel;
                        options.level = level;
                    }
                    break;

                case 2155:
                    // Needs a label linked earlier by record 4135 type 4. The length field is 2
                    // bytes when ready and 1 byte otherwise; a length of 0 leaves labelText null.
                    if (label != null) {
                        com.mirafen.chart.LabelProperties labelProperties = label.getTextForEdit();
                        source.skip(2);
                        source.readInt();
                        source.readInt();
                        labelProperties.lineType = source.readShort();
                        int length = ready ? source.readUnsignedShort() : source.readUnsignedByte();
                        labelProperties.labelText = length <= 0 ? null : source.readString(length);
                    }
                    break;

                case 4098: {
                    // The first two fixed-point values are read only to advance past them.
                    fixedToDouble(source.readInt());
                    fixedToDouble(source.readInt());
                    double width = fixedToDouble(source.readInt());
                    double height = fixedToDouble(source.readInt());
                    // Width and height are 16.16 values scaled by 20: a width of 400.0
                    // (0x01900000) becomes 8000.
                    document.setSize((int) (width * 20D), (int) (height * 20D));
                    // When ready or enabled, the title layer's fill and line are cleared and it
                    // becomes the frame target, so a following frame record can point the line and
                    // fill cursors at it.
                    if (ready || enabled) {
                        formatBase = document.titleLayer;
                        ((com.mirafen.chart.FormatGroup) formatBase).fillFormat.setNone();
                        ((com.mirafen.chart.FormatGroup) formatBase).textFormat.setNone();
                    }
                    break;
                }

                case 4099:
                    // The new handle becomes the series target of later format, link and trend
                    // records until record 4148 brings depth back to 1.
                    chartObjectHandle = new ChartObjectHandle(this);
                    break;

                case 4102: {
                    // The three scope flags are cleared first, so a record that matches no branch
                    // leaves format records with no scope.
                    inDefaults = false;
                    inSeries = false;
                    inPoint = false;
                    short pointIndex = source.readShort();
                    short seriesNumber = source.readShort();
                    short seriesOrder = source.readShort();
                    boolean useExcel4Colors = (source.readShort() & 1) != 0;
                    // Series order -3 means defaults. Outside any series, fresh format objects are
                    // created; records that fill them are then copied to every handle whose
                    // drawing order matches. Inside a series, the scope flags stay cleared.
                    if (seriesOrder == -3) {
                        inDefaults = chartObjectHandle == null;
                        if (inDefaults) {
                            fillSettings = new FillSettings();
                            borderStyle = new BorderStyle();
                            patternFormat = new PatternFormat();
                        }
                        break;
                    }
                    if (chartObjectHandle != null) {
                        // A non-negative point index targets that point's own fill, line and
                        // marker formats; the series is bound first if the handle has none.
                        if (pointIndex >= 0) {
                            inPoint = true;
                            if (chartObjectHandle.seriesEntry == null)
                                chartObjectHandle.bindSeries(seriesOrder, seriesNumber);
                            series = chartObjectHandle.seriesEntry.getPointAt(pointIndex);
                            fillSettings = series.getOwnData().fillFormat;
                            borderStyle = series.getOwnData().textFormat;
                            patternFormat = series.getOwnStyle();
                            break;
                        }
                        // Point index -1 targets the series formats. Other negative indices leave
                        // the targets from earlier records.
                        if (pointIndex == -1) {
                            inSeries = true;
                            Series series1 = chartObjectHandle.bindSeries(seriesOrder, seriesNumber);
                            fillSettings = series1.format.fillFormat;
                            borderStyle = series1.format.textFormat;
                            patternFormat = series1.patterns;
                        }
                    }
                    break;
                }

                case 4103:
                    if (borderStyle != null) {
                        // Fields in order: RGB, style, weight, flags, then a palette index only
                        // when ready. Without ready, the color is the palette entry closest to the
                        // RGB value.
                        int rgb = readInt24();
                        int style = mapPattern(source.readShort());
                        int weight = mapWeight(source.readShort());
                        short flags = source.readShort();
                        boolean automatic = (flags & 1) != 0;
                        int color;
                        if (ready)
                            color = combineBits(source.readShort(), 0);
                        else
                            color = settings.findClosestIndex(rgb, -1);
                        // With flag value 1 (automatic), only the auto state is set and the style,
                        // color and weight just read are ignored.
                        if (automatic)
                            borderStyle.setAutoValue(true);
                        else
                            borderStyle.update(style, color, weight, false);
                        // Scope decides where the line goes. A point only marks the handle. A
                        // series sets its line. Defaults go to each handle matching drawingOrder.
                        // Outside those scopes, if the target is the current axis line, flag value
                        // 8 being clear enables the axis.
                        if (inPoint)
                            chartObjectHandle.markLegendSet();
                        else if (inSeries)
                            chartObjectHandle.setLegend(borderStyle);
                        else if (inDefaults) {
                            int count = getEntryCount();
                            for (int k = 0; k < count; k++)
                                parserAt(k).applyLegendIfMatch(borderStyle, drawingOrder);
                        } else if (sheetModel != null && sheetModel.axisLine == borderStyle)
                            sheetModel.setEnabled((flags & 8) == 0);
                    }
                    break;

                case 4105:
                    if (patternFormat != null) {
                        // Two RGB values, marker type and flags come first; palette indices and
                        // the marker size follow only when ready, otherwise the size stays 100 and
                        // colors are matched from RGB.
                        int foreRgb = readInt24();
                        int backRgb = readInt24();
                        short markerType = source.readShort();
                        short flags = source.readShort();
                        int size = 100;
                        int foreColor;
                        int backColor;
                        if (ready) {
                            foreColor = combineBits(source.readShort(), 0);
                            backColor = combineBits(source.readShort(), 1);
                            size = source.readInt();
                        } else {
                            foreColor = settings.findClosestIndex(foreRgb, -1);
                            backColor = settings.findClosestIndex(backRgb, -1);
                        }
                        // Flag values 0x10 and 0x20 turn the background and foreground off by
                        // setting them to -1, overriding whatever color was read.
                        if ((flags & 0x10) != 0)
                            backColor = -1;
                        if ((flags & 0x20) != 0)
                            foreColor = -1;
                        // Flag value 1 is passed as the last argument to setAll.
                        patternFormat.setAll(foreColor, backColor, size, markerType, (flags & 1) != 0);
                        if (inPoint)
                            chartObjectHandle.markGridSet();
                        else if (inSeries)
                            chartObjectHandle.setGrid(patternFormat);
                        else if (inDefaults) {
                            int count = getEntryCount();
                            for (int k = 0; k < count; k++)
                                parserAt(k).applyGridIfMatch(patternFormat, drawingOrder);
                        }
                    }
                    break;

                case 4106:
                    if (fillSettings != null) {
                        // The two RGB fields are skipped because this record always uses the
                        // palette indices read below, both converted with selector 1.
                        readInt24();
                        readInt24();
                        short pattern = source.readShort();
                        short flags = source.readShort();
                        boolean automatic = (flags & 1) != 0;
                        boolean invertNegative = (flags & 2) != 0;
                        int foreColor = combineBits(source.readShort(), 1);
                        int backColor = combineBits(source.readShort(), 1);
                        // Automatic fill wins, then pattern 0 means no fill, then pattern 1 is a
                        // plain two-color fill; any other pattern keeps the colors and, for
                        // native-format readers, is also written as gradient-kind properties.
                        if (automatic)
                            fillSettings.setActive();
                        else if (pattern == 0)
                            fillSettings.setNone();
                        else if (pattern == 1) {
                            fillSettings.setValues(foreColor, backColor);
                        } else {
                            fillSettings.setValues(foreColor, backColor);
                            if (source.nativeFormat) {
                                fillSettings.setGradientKind();
                                PropertyStore propertyStore = fillSettings.getGradient();
                                propertyStore.setFlag((short) 443, true);
                                // The background color goes to property 385 and the foreground to
                                // 387, both as RGB values resolved through the settings.
                                propertyStore.setInt((short) 385, ObjectUtils.toRgb(settings, backColor));
                                propertyStore.setInt((short) 387, ObjectUtils.toRgb(settings, foreColor));
                                if (PatternStyle.isStandardPattern(pattern)) {
                                    propertyStore.setInt((short) 384, 1);
                                    CellValue cellValue = new CellValue(app.render.CellRegistry.forSheet(document.getModel().getWorkbookState().getContext()).getPrimary(CellOps.indexOfCode(pattern)));
                                    int typeIndex = cellValue.typeIndex();
                                    short typeCode = cellValue.typeCode(typeIndex);
                                    short typeFlags = cellValue.typeFlags(typeIndex);
                                    // The buffer holds two shorts and a 4-byte length (the 8), the
                                    // hash bytes, the value bytes for array values, one extra byte
                                    // unless the value is special, and the raw bytes.
                                    ByteBuffer byteBuffer = propertyStore.allocBuffer((short) 390,
                                            8 + cellValue.getHashBuffer().bytes.length + (cellValue.isArray() ? cellValue.getValueBuffer().bytes.length : 0) + (cellValue.isSpecial() ? 0 : 1)
                                            + cellValue.getBytes().length);
                                    byteBuffer.putShort((short) (typeFlags << 4));
                                    byteBuffer.putShort(typeCode);
                                    // start points at the reserved length field. After writeTo,
                                    // that field is patched with the byte count from start, which
                                    // includes the field itself: if writeTo writes 20 bytes, 24 is
                                    // stored.
                                    int start = byteBuffer.position();
                                    Buffers.reserve(byteBuffer, 4);
                                    cellValue.writeTo(typeIndex, byteBuffer);
                                    byteBuffer.putInt(start, byteBuffer.position() - start);
                                    propertyStore.setBuffer((short) 390, byteBuffer);
                                }
                            }
                        }
                        // The invert-if-negative bit, flag value 2, is applied in every branch,
                        // including automatic and none.
                        fillSettings.setInverted(invertNegative);
                        // Same scope fan-out as the line record, but fills have no axis case.
                        if (inPoint)
                            chartObjectHandle.markAreaSet();
                        else if (inSeries)
                            chartObjectHandle.setArea(fillSettings);
                        else if (inDefaults) {
                            int count = getEntryCount();
                            for (int k = 0; k < count; k++)
                                parserAt(k).applyAreaIfMatch(fillSettings, drawingOrder);
                        }
                    }
                    break;

                case 4107: {
                    // The single short goes to the current point's raw index in point scope; in
                    // series or defaults scope it becomes the plot's rotation.
                    short explosion = source.readShort();
                    if (inPoint)
                        series.setIndexRaw(explosion);
                    else if (inSeries || inDefaults)
                        chart.rotation = explosion;
                    break;
                }

                case 4108: {
                    short flags = source.readShort();
                    // Only the first set bit, tested in the order 1, 4, 2, 0x10, 0x20, counts:
                    // they give 4, 10, 8, 2 and 16, the same codes record 4133 stores as label
                    // contents. Flags 0x06 give 10 because value 4 is tested before 2.
                    int labelFlags = 0;
                    if ((flags & 1) != 0)
                        labelFlags = 4;
                    else if ((flags & 4) != 0)
                        labelFlags = 10;
                    else if ((flags & 2) != 0)
                        labelFlags = 8;
                    else if ((flags & 0x10) != 0)
                        labelFlags = 2;
                    else if ((flags & 0x20) != 0)
                        labelFlags = 16;
                    if (inPoint)
                        chartObjectHandle.markAxisSet();
                    else if (inSeries)
                        chartObjectHandle.setKindValue((short) labelFlags);
                    else if (inDefaults) {
                        int count = getEntryCount();
                        for (int k = 0; k < count; k++)
                            parserAt(k).setKindIfMatch((short) labelFlags, drawingOrder);
                    }
                    break;
                }

                case 4109: {
                    // Skips two bytes, then reads a 1-byte length and the text. Inside a series
                    // the text goes to the handle; otherwise it waits in titleText for the next
                    // link record.
                    source.skip(2);
                    int length = source.readUnsignedByte();
                    String text = source.readString(length);
                    if (chartObjectHandle != null)
                        chartObjectHandle.setTitleText(text);
                    else
                        titleText = text;
                    break;
                }

                case 4116:
                    // After 16 skipped bytes come the vary-colors bit and the drawing order; both
                    // are passed to every later chart-type record.
                    source.skip(16);
                    varyColors = (source.readShort() & 1) != 0;
                    drawingOrder = source.readShort();
                    break;

                case 4117:
                    // Ignored inside a data table, which lasts from record 4195 until the next end
                    // record.
                    if (!inDataTable) {
                        // The legend becomes the current format set, the frame target and the
                        // region to move. From its fields, only the position byte, the vertical
                        // bit (0x10), the auto-series bit (2) and the bounds are stored.
                        chartFormatSet = document.legendLayer;
                        formatBase = chartFormatSet;
                        chartRegion3 = chartFormatSet.offset;
                        chartFormatSet.visible = true;
                        int x = source.readInt();
                        int y = source.readInt();
                        int width = source.readInt();
                        int height = source.readInt();
                        short position = (short) source.readUnsignedByte();
                        short spacing = (short) source.readUnsignedByte();
                        short flags = source.readShort();
                        boolean autoPosition = (flags & 1) != 0;
                        boolean autoSeries = (flags & 2) != 0;
                        boolean autoX = (flags & 4) != 0;
                        boolean autoY = (flags & 8) != 0;
                        boolean vertical = (flags & 0x10) != 0;
                        chartFormatSet.setPositionType(position);
                        chartFormatSet.active = vertical;
                        chartFormatSet.autoSeries = autoSeries;
                        chartRegion3.setBounds(x, y, width, height);
                    }
                    break;

                case 4119: {
                    short overlap = source.readShort();
                    short gap = source.readShort();
                    short flags = source.readShort();
                    // Flag value 1 selects type 4 instead of 0. Overlap goes to offset, gap to
                    // weight, the stacked bit to selected and the percent bit to highlighted.
                    int barType = (flags & 1) == 0 ? 0 : 4;
                    boolean stacked = (flags & 2) != 0;
                    boolean percent = (flags & 4) != 0;
                    chartElement5 = processSeriesCommon(chartGroup, (short) barType, drawingOrder, varyColors);
                    chartElement5.offset = overlap;
                    chartElement5.weight = gap;
                    chartElement5.selected = stacked;
                    chartElement5.highlighted = percent;
                    break;
                }

                case 4120: {
                    // Type 1 element; the flags are read after the element is created.
                    chartElement5 = processSeriesCommon(chartGroup, (short) 1, drawingOrder, varyColors);
                    short flags = source.readShort();
                    chartElement5.selected = (flags & 1) != 0;
                    chartElement5.highlighted = (flags & 2) != 0;
                    break;
                }

                case 4121: {
                    short startAngle = source.readShort();
                    short holeSize = source.readShort();
                    // A non-zero hole size selects type 7 instead of 6 and is stored as size; the
                    // start angle goes to order.
                    chartElement5 = processSeriesCommon(chartGroup, holeSize != 0 ? (short) 7 : (short) 6, drawingOrder, varyColors);
                    chartElement5.order = startAngle;
                    if (holeSize != 0)
                        chartElement5.size = holeSize;
                    // A third field exists only when ready. Flag value 2 enables the plot area,
                    // and flag value 4 sets locked only when dirty is clear.
                    if (ready) {
                        short flags = source.readShort();
                        chart.plotArea.setEnabled((flags & 2) != 0);
                        if (!dirty)
                            chartElement5.locked = (flags & 4) != 0;
                    }
                    break;
                }

                case 4122: {
                    short flags = source.readShort();
                    // When dirty the type is fixed at 2 and no type field is read; otherwise it
                    // comes from the record after the flags.
                    chartElement5 = processSeriesCommon(chartGroup, dirty ? (short) 2 : source.readShort(), drawingOrder, varyColors);
                    chartElement5.selected = (flags & 1) != 0;
                    chartElement5.highlighted = (flags & 2) != 0;
                    break;
                }

                case 4123:
                    // When ready, the first short becomes opacity, two bytes are skipped and flag
                    // value 1 picks type 9 over 8. Without ready no field is read and the type is
                    // 8.
                    if (ready) {
                        short bubbleSize = source.readShort();
                        source.skip(2);
                        chartElement5 = processSeriesCommon(chartGroup, (source.readShort() & 1) == 0 ? (short) 8 : (short) 9, drawingOrder, varyColors);
                        chartElement5.opacity = bubbleSize;
                        break;
                    }
                    chartElement5 = processSeriesCommon(chartGroup, (short) 8, drawingOrder, varyColors);
                    break;

                case 4124:
                    // Enables one line container of the current chart-type element and makes its
                    // format the line target for a following record 4103. Code 3 uses the plot
                    // area, and only when dirty is clear. Unknown codes leave the target
                    // unchanged.
                    switch (source.readShort()) {
                        case 0: {
                            ChartContainer container = chartElement5.styles.xLabels;
                            container.setEnabled(true);
                            borderStyle = container.format;
                            break;
                        }
                        case 1: {
                            ChartContainer container = chartElement5.styles.yLabels;
                            container.setEnabled(true);
                            borderStyle = container.format;
                            break;
                        }
                        case 2: {
                            ChartContainer container = chartElement5.labelData;
                            container.setEnabled(true);
                            borderStyle = container.format;
                            break;
                        }
                        case 3:
                            if (!dirty) {
                                chart.plotArea.setEnabled(true);
                                borderStyle = chart.plotArea.format;
                            }
                            break;
                        default:
                            break;
                    }
                    break;

                case 4125: {
                    // The axis type is followed by 16 skipped bytes and picks the current axis
                    // from the current series group.
                    short axisType = source.readShort();
                    source.skip(16);
                    if (axisType == 0) {
                        // Type 0 selects the line group's axis only for group 0; in other groups
                        // the cursor becomes null, so the following axis records are ignored.
                        sheetModel = chartGroup.getIndex() != 0 ? null : chartGroup.getLineGroup();
                        break;
                    }
                    if (axisType == 1) {
                        AxisLayout axisLayout = chartGroup.getAreaGroup();
                        // The span and fixed fields are read only when dirty is clear and exactly
                        // four bytes remain.
                        if (!dirty && source.remaining() == 4) {
                            axisLayout.span = source.readShort();
                            axisLayout.fixed = source.readShort() != 0;
                        }
                        sheetModel = axisLayout;
                        break;
                    }
                    // Any type other than 0, 1 or 2 leaves the previous axis cursor in place.
                    if (axisType == 2)
                        sheetModel = chartGroup.getMarkerGroup();
                    break;
                }

                case 4126:
                    if (sheetModel != null) {
                        // Three bytes become tick settings and a fourth is discarded, before the
                        // RGB value and 16 skipped bytes.
                        sheetModel.majorTick.type = (short) source.readUnsignedByte();
                        sheetModel.minorTick.type = (short) source.readUnsignedByte();
                        sheetModel.majorTick.style = (short) source.readUnsignedByte();
                        source.readUnsignedByte();
                        int rgb = readInt24();
                        source.skip(16);
                        short flags = source.readShort();
                        boolean autoColor = (flags & 1) != 0;
                        int color = 0;
                        // When ready the palette index is always read but used only if flag value
                        // 1 (auto) is clear; without ready the closest palette entry to the RGB
                        // value is used. An automatic color stays 0.
                        if (ready) {
                            short colorIndex = source.readShort();
                            if (!autoColor)
                                color = combineBits(colorIndex, 0);
                        } else if (!autoColor) {
                            color = settings.findClosestIndex(rgb, -1);
                        }
                        sheetModel.labelFormat.setMin(color);
                        boolean autoRotation = (flags & 0x20) != 0;
                        // Bits 2 to 4 give the orientation and bits 14 to 15 the reading order.
                        // Flags 0x0008 give orientation 2, which becomes rotation code 90.
                        int orientation = (flags & 0x1c) >> 2;
                        int readingOrder = (flags & 0xc000) >> 14;
                        sheetModel.labelFormat.borders.setAutoRotation(autoRotation);
                        sheetModel.labelFormat.borders.setRotationCode(toRotationCode(orientation));
                        sheetModel.labelFormat.borders.setTextDirection(readingOrder);
                        // When ready, an explicit rotation field follows and replaces the code
                        // derived from the orientation bits.
                        if (ready) {
                            int rotation = toSheetIndex(source.readShort());
                            sheetModel.labelFormat.borders.setRotationCode(rotation);
                        }
                    }
                    break;

                case 4127:
                    if (sheetModel != null) {
                        // Switches the axis to a value scale before filling it.
                        sheetModel.setScaleType((short) 1);
                        AxisScale2 scale = sheetModel.getValueScale();
                        double min = source.readDouble();
                        double max = source.readDouble();
                        double majorUnit = source.readDouble();
                        double minorUnit = source.readDouble();
                        double crossValue = source.readDouble();
                        short flags = source.readShort();
                        // Each bound or unit is stored only when its auto bit is clear. The cross
                        // value becomes ratio only when flag value 0x10 is clear.
                        scale.minimumAuto = (flags & 1) != 0;
                        scale.maximumAuto = (flags & 2) != 0;
                        scale.majorUnitAuto = (flags & 4) != 0;
                        scale.minorUnitAuto = (flags & 8) != 0;
                        scale.ready = (flags & 0x10) != 0;
                        scale.logarithmic = (flags & 0x20) != 0;
                        scale.reversed = (flags & 0x40) != 0;
                        scale.empty = (flags & 0x80) != 0;
                        if (!scale.minimumAuto)
                            scale.minimum = min;
                        if (!scale.maximumAuto)
                            scale.maximum = max;
                        if (!scale.majorUnitAuto)
                            scale.majorUnit = majorUnit;
                        if (!scale.minorUnitAuto)
                            scale.minorUnit = minorUnit;
                        if (!scale.ready)
                            scale.ratio = crossValue;
                    }
                    break;

                case 4128:
                    if (sheetModel != null) {
                        short crossPoint = source.readShort();
                        short labelInterval = source.readShort();
                        short markInterval = source.readShort();
                        short flags = source.readShort();
                        boolean between = (flags & 1) != 0;
                        boolean crossAtMax = (flags & 2) != 0;
                        boolean reversed = (flags & 4) != 0;
                        ChartBarOptions options = sheetModel.getCategoryScale();
                        // Category scale: the crossing point goes to ratio and ready is always
                        // reset to false. The between flag (value 1) is applied only when the axis
                        // is a category axis.
                        options.ratio = crossPoint;
                        options.ready = false;
                        options.slotCount = labelInterval;
                        options.spacing = markInterval;
                        options.empty = crossAtMax;
                        options.outlined = reversed;
                        if (sheetModel.isCategory())
                            sheetModel.getCategoryOptions().visible = between;
                    }
                    break;

                case 4129:
                    if (sheetModel != null) {
                        short lineId = source.readShort();
                        // Picks which line of the current axis the next record 4103 styles: 0 axis
                        // line, 1 major grid, 2 minor grid. 3 selects both line and fill of the
                        // titles or footers, depending on whether the axis kind is 0 or 1.
                        if (lineId == 0) {
                            borderStyle = sheetModel.axisLine;
                        } else if (lineId == 1) {
                            borderStyle = sheetModel.majorGrid.format;
                        } else if (lineId == 2) {
                            borderStyle = sheetModel.minorGrid.format;
                        } else if (lineId == 3) {
                            short plane = sheetModel.getKind();
                            if (plane == 0) {
                                borderStyle = chart.titles.textFormat;
                                fillSettings = chart.titles.fillFormat;
                            } else if (plane == 1) {
                                borderStyle = chart.footers.textFormat;
                                fillSettings = chart.footers.fillFormat;
                            }
                        }
                    }
                    break;

                case 4132: {
                    // Clearing createText makes the next record 4133 style an existing target
                    // instead of building a label. Ids 2 and 3 select the title layer or the axes;
                    // other ids leave formatBase1 as it was.
                    createText = false;
                    short textId = source.readShort();
                    if (textId == 2)
                        formatBase1 = document.titleLayer;
                    else if (textId == 3)
                        formatBase1 = chart.axes;
                    break;
                }

                case 4133: {
                    // The whole record is read first, whatever the target; later fields depend on
                    // ready.
                    short horizontalAlignment = (short) source.readUnsignedByte();
                    short verticalAlignment = (short) source.readUnsignedByte();
                    source.readShort();
                    int rgb = readInt24();
                    int x = source.readInt();
                    int y = source.readInt();
                    int width = source.readInt();
                    int height = source.readInt();
                    short flags = source.readShort();
                    boolean autoColor = (flags & 1) != 0;
                    boolean showKey = (flags & 2) != 0;
                    boolean showValue = (flags & 4) != 0;
                    boolean vertical = (flags & 8) != 0;
                    autoText = (flags & 0x10) != 0;
                    boolean generated = (flags & 0x20) != 0;
                    boolean deleted = (flags & 0x40) != 0;
                    boolean autoMode = (flags & 0x80) != 0;
                    // Orientation is bits 8 to 10. Without ready, showLabel is the inverse of
                    // showValue. Flags 0x0204 give showValue true, orientation 2 (rotation code
                    // 90) and, when not ready, showLabel false.
                    int orientation = (flags & 0x700) >> 8;
                    boolean showLabelAndPercent = (flags & 0x800) != 0;
                    boolean showPercent = (flags & 0x1000) != 0;
                    boolean showBubbleSize = (flags & 0x2000) != 0;
                    boolean showLabel = ready ? (flags & 0x4000) != 0 : !showValue;
                    int paletteColor;
                    if (ready)
                        paletteColor = combineBits(source.readShort(), 0);
                    else
                        paletteColor = 0;
                    int color;
                    // Auto color gives 0. Otherwise the palette index is used when ready, else the
                    // closest palette entry to the RGB value.
                    if (autoColor)
                        color = 0;
                    else
                        color = ready ? paletteColor : settings.findClosestIndex(rgb, -1);
                    short placement = 0;
                    int rotation = 0;
                    if (ready) {
                        placement = (short) (source.readShort() & 0xf);
                        rotation = toSheetIndex(source.readShort());
                    }
                    // The first non-null target among legend, per-point object and text target
                    // takes only the color, and the record stops there.
                    if (chartFormatSet != null) {
                        chartFormatSet.setMin(color);
                        break;
                    }
                    if (chartObjectBase != null) {
                        chartObjectBase.getOrCreateFormat().setMin(color);
                        break;
                    }
                    if (formatBase1 != null) {
                        formatBase1.setMin(color);
                        break;
                    }
                    // With no other target and createText still set, a label is built from the
                    // cache. The region of the label becomes the one the next position record
                    // moves, and its bounds are set from this record.
                    if (createText) {
                        dataLabel2 = getCache();
                        formatBase = dataLabel2.getStyleForEdit();
                        chartRegion3 = location();
                        chartRegion3.setBounds(x, y, width, height);
                        com.mirafen.chart.LabelProperties labelProperties = dataLabel2.getTextForEdit();
                        com.mirafen.chart.FormatBase textFormat = dataLabel2.getStyleForEdit();
                        // Contents are chosen by priority: label and percent 10, percent 8, value
                        // 4, label 2, bubble size 16; a deleted label keeps its previous contents.
                        if (!deleted) {
                            int contents = 0;
                            if (showLabelAndPercent)
                                contents = 10;
                            else if (showPercent)
                                contents = 8;
                            else if (showValue)
                                contents = 4;
                            else if (showLabel)
                                contents = 2;
                            else if (showBubbleSize)
                                contents = 16;
                            labelProperties.lineType = (short) contents;
                        }
                        textFormat.borders.setHAlign(AlignmentCodes.horizontal(horizontalAlignment));
                        textFormat.borders.setVAlign(AlignmentCodes.vertical(verticalAlignment));
                        textFormat.setMin(color);
                        textFormat.borders.setRotationCode(toRotationCode(orientation));
                        if (ready) {
                            short position = placement;
                            // Placements outside 0 to 9 fall back to 0.
                            if (position < 0 || position > 9)
                                position = 0;
                            labelProperties.leftType = position;
                            // When ready, the explicit rotation field replaces the
                            // orientation-based code set above.
                            textFormat.borders.setRotationCode(rotation);
                        }
                    }
                    break;
                }

                case 4134: {
                    short fontIndex = source.readShort();
                    // The font lookup comes first. Targets are tried in order: axis, legend,
                    // per-point object, text target, pending label. If none takes the font, its
                    // handle is released.
                    Style font = source.formats.getFont(fontIndex);
                    if (sheetModel != null) {
                        sheetModel.labelFormat.setMax(font);
                        break;
                    }
                    if (chartFormatSet != null) {
                        chartFormatSet.setMax(font);
                        break;
                    }
                    if (chartObjectBase != null) {
                        chartObjectBase.getOrCreateFormat().setMax(font);
                        break;
                    }
                    if (formatBase1 != null) {
                        formatBase1.setMax(font);
                        break;
                    }
                    if (dataLabel2 != null) {
                        dataLabel2.getStyleForEdit().setMax(font);
                        break;
                    }
                    font.releaseHandle();
                    break;
                }

                case 4135: {
                    // Links the pending text to its destination. Types 1, 2, 3 and 7 go to the
                    // chart title or to a value, category or series axis title; type 4 goes to
                    // data labels. Whatever the type, the pending label, region, formula and text
                    // are cleared afterward.
                    short linkType = source.readShort();
                    int seriesNumber = source.readUnsignedShort();
                    short pointNumber = source.readShort();
                    switch (linkType) {
                        case 1:
                        case 2:
                        case 3:
                        case 7: {
                            ChartTitleLinks links = view.getTitleLinks();
                            AxisLayer axisLayer;
                            SeriesSlot titleLink;
                            // Type 1 also clears autoText, so the chart title never receives the
                            // default string below.
                            if (linkType == 1) {
                                axisLayer = document.axisLayer;
                                titleLink = links == null ? null : links.chartTitle;
                                autoText = false;
                            } else if (linkType == 2) {
                                axisLayer = chartGroup.getAreaGroup().title;
                                titleLink = links == null ? null : links.valueAxisTitle(chartGroup.getIndex());
                            } else if (linkType == 3) {
                                axisLayer = chartGroup.getLineGroup().title;
                                titleLink = links == null ? null : links.categoryAxisTitle;
                            } else {
                                axisLayer = chartGroup.getMarkerGroup().title;
                                titleLink = links == null ? null : links.seriesAxisTitle;
                            }
                            // The pending label's style is copied into the title layer, and its
                            // region too if one is pending.
                            axisLayer.assign(dataLabel2.getStyleForEdit());
                            if (chartRegion3 != null)
                                axisLayer.offset.assign(chartRegion3);
                            if (titleLink != null) {
                                // For the title link, a formula from record 4177 wins over stored
                                // text, and text wins over the default string used when autoText
                                // is set.
                                if (formula2 != null) {
                                    titleLink.setRef(formula2);
                                    break;
                                }
                                if (titleText != null) {
                                    titleLink.setText(titleText);
                                    break;
                                }
                                if (autoText)
                                    titleLink.setText(document.getString(1073741850));
                            }
                            break;
                        }
                        case 4: {
                            // Data labels are linked only when no record 4132 turned createText
                            // off.
                            if (!createText)
                                break;
                            // A point number of 0 or more targets that point's label, found
                            // through the series whose index matches; the label also receives the
                            // pending region and text. -1 targets the series label; other
                            // negatives do nothing.
                            if (pointNumber >= 0) {
                                Series linked = findSeries(seriesNumber);
                                if (linked == null)
                                    break;
                                com.mirafen.chart.DataLabel pointLabel = linked.getPointAt(pointNumber).pointState;
                                // Remembered so record 2155 can add extra text properties to this
                                // label.
                                label = pointLabel;
                                pointLabel.copyFormatsFrom(dataLabel2);
                                if (chartRegion3 != null)
                                    pointLabel.getStyleForEdit().offset.assign(chartRegion3);
                                if (titleText != null)
                                    pointLabel.getTextForEdit().setText(titleText, false);
                                break;
                            }
                            if (pointNumber != -1)
                                break;
                            Series linked = findSeries(seriesNumber);
                            if (linked != null) {
                                com.mirafen.chart.DataLabel seriesLabel = linked.formatList;
                                label = seriesLabel;
                                seriesLabel.copyFormatsFrom(dataLabel2);
                            }
                            break;
                        }
                        default:
                            break;
                    }
                    autoText = false;
                    titleText = null;
                    dataLabel2 = null;
                    chartRegion3 = null;
                    formula2 = null;
                    break;
                }

                case 4146:
                    // Points the line and fill cursors at the frame target so the following line
                    // and fill records style it. Frame type 4 turns the shadow on. Clearing
                    // formatBase makes a second frame record do nothing.
                    if (formatBase != null) {
                        borderStyle = ((com.mirafen.chart.FormatGroup) formatBase).textFormat;
                        fillSettings = ((com.mirafen.chart.FormatGroup) formatBase).fillFormat;
                        short frameType = source.readShort();
                        short flags = source.readShort();
                        boolean autoSize = (flags & 1) != 0;
                        boolean autoPosition = (flags & 2) != 0;
                        borderStyle.setShadow(frameType == 4);
                        formatBase = null;
                    }
                    break;

                case 4147:
                    // Opens one level of nesting; the matching end record closes it.
                    depth++;
                    break;

                case 4148:
                    // Closing back to depth 1 ends the current series. Each end record resets
                    // targets, scopes and text mode. The chart-type element, series group, drawing
                    // order, frame target, pending label and region survive.
                    if (--depth == 1)
                        chartObjectHandle = null;
                    sheetModel = null;
                    formatBase1 = null;
                    label = null;
                    series = null;
                    chartFormatSet = null;
                    chartObjectBase = null;
                    patternFormat = null;
                    fillSettings = null;
                    borderStyle = null;
                    createText = true;
                    autoText = false;
                    inDataTable = false;
                    inDefaults = false;
                    inSeries = false;
                    inPoint = false;
                    varyColors = false;
                    break;

                case 4149:
                    // The axes group becomes the frame target for the next record 4146.
                    formatBase = chart.axes;
                    break;

                case 4154: {
                    // Three shorts are skipped. Height, depth and gap go to the shared legend
                    // style as its x, y and z scales, and flag values 2 and 4 set filled and
                    // visible.
                    source.readShort();
                    source.readShort();
                    source.readShort();
                    short heightPercent = source.readShort();
                    short depthPercent = source.readShort();
                    short gapDepth = source.readShort();
                    short flags = source.readShort();
                    boolean perspective = (flags & 1) != 0;
                    boolean clustered = (flags & 2) != 0;
                    boolean autoScaled = (flags & 4) != 0;
                    boolean notPieChart = (flags & 0x20) != 0;
                    chart.setUseSharedFormats(true);
                    AxisStyle axisStyle = chart.legend;
                    axisStyle.scaleX = heightPercent;
                    axisStyle.scaleY = depthPercent;
                    axisStyle.scaleZ = gapDepth;
                    axisStyle.filled = clustered;
                    axisStyle.visible = autoScaled;
                    break;
                }

                case 4157: {
                    // The first record picks the x-axis bar and marks the formats visible; later
                    // records pick the y-axis bar. The record's short becomes the element's
                    // weight, and the bar's fill and line become the current targets.
                    ChartAreaFormat lineFormats = chartElement5.styles;
                    AxisSeriesRef bar = lineFormats.visible ? lineFormats.yAxis : lineFormats.xAxis;
                    lineFormats.visible = true;
                    chartElement5.weight = source.readShort();
                    fillSettings = bar.fillFormat;
                    borderStyle = bar.textFormat;
                    break;
                }

                case 4158:
                    // Records 4158, 4159 and 4160 each add a chart-type element (type 1, 2 and 2)
                    // and store flag value 1 in a different field.
                    chartElement5 = processSeriesCommon(chartGroup, (short) 1, drawingOrder, varyColors);
                    chartElement5.labelsShown = (source.readShort() & 1) != 0;
                    break;

                case 4159:
                    chartElement5 = processSeriesCommon(chartGroup, (short) 2, drawingOrder, varyColors);
                    chartElement5.enabled = (source.readShort() & 1) != 0;
                    break;

                case 4160:
                    chartElement5 = processSeriesCommon(chartGroup, (short) 2, drawingOrder, varyColors);
                    chartElement5.labelsShown = (source.readShort() & 1) != 0;
                    break;

                case 4161: {
                    short axisIndex = source.readShort();
                    // Selects the series group for the later axis, chart-type and link records and
                    // sets its bounds.
                    chartGroup = chart.getSeriesGroup(axisIndex);
                    int x = source.readInt();
                    int y = source.readInt();
                    int width = source.readInt();
                    int height = source.readInt();
                    chartGroup.getFormats().setBounds(x, y, width, height);
                    // For the primary group with a manual plot area, the next position record
                    // moves the axes region.
                    if (axisIndex == 0 && manualPlotArea)
                        chartRegion3 = chart.axes.offset;
                    break;
                }

                case 4163:
                    // Takes the per-point object at the given index from the current series, which
                    // then receives color, font and formula records. Flag value 1 detaches it.
                    if (chartObjectHandle != null) {
                        short entryIndex = source.readShort();
                        short flags = source.readShort();
                        boolean deleted = (flags & 1) != 0;
                        boolean hasLabel = (flags & 2) != 0;
                        chartObjectBase = chartObjectHandle.axisAt(entryIndex);
                        chartObjectBase.attached = !deleted;
                    }
                    break;

                case 4164: {
                    short flags = source.readShort();
                    short blankMode = 0;
                    // The blank mode field is optional: two or more bytes left gives a short,
                    // exactly one gives a byte, none leaves 0.
                    if (source.remaining() >= 2)
                        blankMode = source.readShort();
                    else if (source.remaining() == 1)
                        blankMode = (short) source.readUnsignedByte();
                    boolean manualSeries = (flags & 1) != 0;
                    boolean plotVisibleOnly = (flags & 2) != 0;
                    boolean notSizeWithWindow = (flags & 4) != 0;
                    boolean manualPlot = (flags & 8) != 0;
                    boolean alwaysAutoPlot = (flags & 0x10) != 0;
                    // Ready readers take the manual plot area from flag value 0x10, others from
                    // value 8.
                    manualPlotArea = ready ? alwaysAutoPlot : manualPlot;
                    view.plotVisibleOnly = plotVisibleOnly;
                    view.sizeWithWindow = !notSizeWithWindow;
                    chart.blankMode = blankMode;
                    // When dirty, defaults are applied to the chart and the layout is updated
                    // right away.
                    if (dirty) {
                        chart.applyDefaults();
                        view.layout.update();
                    }
                    break;
                }

                case 4165:
                    if (chartObjectHandle != null)
                        chartObjectHandle.setKind(source.readShort());
                    break;

                case 4166:
                    chart.setSeriesGroupCount(source.readShort());
                    break;

                case 4170:
                    if (chartObjectHandle != null)
                        chartObjectHandle.seriesIndex = source.readShort() - 1;
                    break;

                case 4171:
                    if (chartObjectHandle != null) {
                        // A trend entry is added to the current series. Type 0 with order 1
                        // becomes type -1. Type 0 with another order stores the order as degree,
                        // and type 4 stores it as precision.
                        TrendLine trendLine = chartObjectHandle.createAxis();
                        short type = (short) source.readUnsignedByte();
                        short order = (short) source.readUnsignedByte();
                        switch (type) {
                            case 0:
                                if (order == 1) {
                                    type = -1;
                                    break;
                                }
                                trendLine.degree = order;
                                break;
                            case 4:
                                trendLine.precision = order;
                                break;
                            default:
                                break;
                        }
                        trendLine.type = type;
                        trendLine.value = source.readDouble();
                        trendLine.showEquation = source.readUnsignedByte() == 1;
                        trendLine.showRSquared = source.readUnsignedByte() == 1;
                        trendLine.forwardExtension = source.readDouble();
                        trendLine.backwardExtension = source.readDouble();
                    }
                    break;

                case 4174:
                    if (sheetModel != null) {
                        // Assigns a number format to the axis labels and clears isSet.
                        sheetModel.labelFormat.pattern = source.formats.getNumberFormat(source.readUnsignedShort(), 0, true);
                        sheetModel.labelFormat.isSet = false;
                    }
                    break;

                case 4175: {
                    source.readShort();
                    short bottomRightMode = source.readShort();
                    int x = source.readInt();
                    int y = source.readInt();
                    int width = source.readInt();
                    int height = source.readInt();
                    boolean keepRegion = false;
                    // The region chosen earlier decides the effect. The axes region gets new
                    // bounds and the document is marked out of date. The legend region gets an
                    // absolute-size flag when the mode is 2 and a size scaled by 20 (100 wide
                    // gives 2000).
                    if (chartRegion3 == chart.axes.offset) {
                        document.setUpToDate(false);
                        chartRegion3.setBounds(x, y, width, height);
                    } else if (chartFormatSet != null && chartRegion3 == chartFormatSet.offset) {
                        chartRegion3.setAbsoluteSize(bottomRightMode == 2);
                        chartFormatSet.setSize(width * 20, height * 20);
                    } else if (chartFormatSet == null && chartRegion3 != null) {
                        chartRegion3.setOffset(x, y);
                        if (x != 0 || y != 0)
                            chartRegion3.setFixed(false);
                        keepRegion = true;
                    }
                    if (!keepRegion)
                        chartRegion3 = null;
                    break;
                }

                case 4177: {
                    int linkId = source.readUnsignedByte();
                    source.readUnsignedByte();
                    short flags = source.readShort();
                    int formatIndex = source.readUnsignedShort();
                    int formulaLength = source.readUnsignedShort();
                    // The formula is built from formulaLength bytes at the current offset, with
                    // the rest of the record as its limit.
                    Formula2 formula = source.createValueRecord(view.sheet, 0, 0, source.offset, formulaLength, source.remaining(), 0);
                    // Targets by priority: the title layer's default title (stored only when dirty
                    // is clear, with flag value 2 as its auto state); the current series
                    // reference, unless a per-point object is current; then the pending label.
                    if (formatBase1 == document.titleLayer) {
                        if (!dirty) {
                            view.getTitleLinks().defaultTitle.setRef(formula);
                            view.getTitleLinks().defaultTitleAuto = (flags & 2) != 0;
                        }
                        break;
                    }
                    if (chartObjectHandle != null) {
                        if (chartObjectBase == null)
                            chartObjectHandle.setSeriesRef(linkId, formula);
                        break;
                    }
                    if (dataLabel2 != null) {
                        // Kept for the next link record, which sets it on the title link; the
                        // label also takes the number format, and isSet is true when flag value 1
                        // is clear.
                        formula2 = formula;
                        com.mirafen.chart.FormatBase textFormat = dataLabel2.getStyleForEdit();
                        textFormat.pattern = source.formats.getNumberFormat(formatIndex, 0, true);
                        textFormat.isSet = (flags & 1) == 0;
                    }
                    break;
                }

                case 4187:
                    if (chartObjectHandle != null) {
                        short barType = (short) source.readUnsignedByte();
                        short valueType = (short) source.readUnsignedByte();
                        boolean teeTop = source.readUnsignedByte() == 1;
                        source.skip(1);
                        double value = source.readDouble();
                        source.readShort();
                        // Only value types 1 to 3 create an error bar entry; other types are read
                        // and discarded.
                        if (valueType != 1 && valueType != 2 && valueType != 3)
                            break;
                        ErrorBarValues errorBar = chartObjectHandle.newFormatFor(barType);
                        errorBar.amountMode = valueType;
                        errorBar.showDefault = teeTop;
                        errorBar.amount = value;
                    }
                    break;

                case 4189:
                    // Series scope only. Flag value 1 sets smoothing; when dirty is clear, a
                    // second short follows whose value 1 sets stacked.
                    if (inSeries) {
                        short flags = source.readShort();
                        chartObjectHandle.seriesEntry.smoothed = (flags & 1) != 0;
                        if (!dirty && chartObjectHandle != null) {
                            short moreFlags = source.readShort();
                            chartObjectHandle.seriesEntry.stacked = (moreFlags & 1) != 0;
                        }
                    }
                    break;

                case 4191:
                    if (!inPoint && inSeries) {
                        short baseShape;
                        short topShape;
                        // When dirty, each shape is one byte: non-zero base gives 48 (else 4) and
                        // non-zero top gives 1 (else 100). Otherwise both are shorts stored as
                        // read.
                        if (dirty) {
                            int base = source.readUnsignedByte();
                            int top = source.readUnsignedByte();
                            baseShape = base != 0 ? (short) 48 : (short) 4;
                            topShape = top != 0 ? (short) 1 : (short) 100;
                        } else {
                            baseShape = source.readShort();
                            topShape = source.readShort();
                        }
                        chartObjectHandle.seriesEntry.baseShape = baseShape;
                        chartObjectHandle.seriesEntry.topShape = topShape;
                    }
                    break;

                case 4192: {
                    short widthBasis = source.readShort();
                    short heightBasis = source.readShort();
                    short fontHeight = source.readShort();
                    short scaleBasis = source.readShort();
                    short fontIndex = source.readShort();
                    // Stores width, height, font height and unit in the font basis for the given
                    // index and marks it scaled.
                    app.format.FontSpec basis = source.formats.getBasis(fontIndex);
                    basis.scaleX = widthBasis;
                    basis.scaleY = heightBasis;
                    basis.points = fontHeight;
                    basis.unit = scaleBasis;
                    basis.scaled = true;
                    break;
                }

                case 4193: {
                    // Adds a type 10 element and copies the split settings into its point filter.
                    // The filter is enabled only for pie type 2 and marked dirty by the auto-split
                    // byte being 1.
                    chartElement5 = processSeriesCommon(chartGroup, (short) 10, drawingOrder, varyColors);
                    SeriesFilter pieOfPie = chartElement5.pointStore;
                    short pieType = (short) source.readUnsignedByte();
                    boolean autoSplit = (short) source.readUnsignedByte() == 1;
                    short splitType = source.readShort();
                    short splitPosition = source.readShort();
                    short splitPercent = source.readShort();
                    short secondPieSize = source.readShort();
                    short gap = source.readShort();
                    double splitValue = source.readDouble();
                    boolean hasShadow = source.readShort() == 1;
                    pieOfPie.enabled = pieType == 2;
                    pieOfPie.dirty = autoSplit;
                    pieOfPie.mode = splitType;
                    pieOfPie.count = splitPosition;
                    pieOfPie.threshold = splitPercent;
                    pieOfPie.percent = splitValue;
                    pieOfPie.maxCount = secondPieSize;
                    pieOfPie.limit = gap;
                    break;
                }

                case 4194:
                    // Needs ready and a current axis. When dirty, minimum, maximum and cross date
                    // are 2-byte unsigned values and the base unit is fixed at 1; otherwise they
                    // are doubles and a 4-byte base unit is read.
                    if (ready && sheetModel != null) {
                        double minimum = dirty ? source.readUnsignedShort() : source.readDouble();
                        double maximum = dirty ? source.readUnsignedShort() : source.readDouble();
                        int majorUnit = source.readUnsignedShort();
                        short majorUnitType = source.readShort();
                        int minorUnit = source.readUnsignedShort();
                        short minorUnitType = source.readShort();
                        short baseUnitType = source.readShort();
                        double crossDate = dirty ? source.readUnsignedShort() : source.readDouble();
                        short flags = source.readShort();
                        int baseUnit = dirty ? 1 : source.readInt();
                        boolean autoMin = (flags & 1) != 0;
                        boolean autoMax = (flags & 2) != 0;
                        boolean autoMajor = (flags & 4) != 0;
                        boolean autoMinor = (flags & 8) != 0;
                        boolean dateAxis = (flags & 0x10) != 0;
                        boolean autoBase = (flags & 0x20) != 0;
                        boolean autoCross = (flags & 0x40) != 0;
                        boolean autoDate = (flags & 0x80) != 0;
                        // Applied only with flag value 0x10 (date axis). The axis switches to
                        // scale type 2 and the date scale starts from the category options. Each
                        // value is then stored only when its auto bit is clear.
                        if (dateAxis) {
                            com.mirafen.chart.AxisOptions options = sheetModel.getCategoryOptions();
                            sheetModel.setScaleType((short) 2);
                            AxisScale scale = sheetModel.getDateScale();
                            scale.assignFrom(options);
                            scale.autoMin = autoMin;
                            if (!autoMin)
                                scale.minValue = convertDate(minimum, baseUnitType);
                            scale.autoMax = autoMax;
                            if (!autoMax)
                                scale.maxValue = convertDate(maximum, baseUnitType);
                            scale.ready = autoCross;
                            if (!autoCross)
                                scale.ratio = crossDate;
                            scale.majorFixed = autoMajor;
                            if (!autoMajor) {
                                scale.majorCount = majorUnit;
                                // Unit codes pass through toFormatCode, so when dirty, codes 0, 1
                                // and 2 become 3, 5 and 7.
                                scale.majorLevel = toFormatCode(majorUnitType);
                            }
                            scale.minorFixed = autoMinor;
                            if (!autoMinor) {
                                scale.minorCount = minorUnit;
                                scale.minorLevel = toFormatCode(minorUnitType);
                            }
                            scale.autoUnits = autoBase;
                            if (!autoBase) {
                                scale.majorUnit = baseUnit;
                                scale.unitLevel = toFormatCode(baseUnitType);
                            }
                        }
                    }
                    break;

                case 4195:
                    // Stays set until the next end record and makes legend records ignored
                    // meanwhile.
                    inDataTable = true;
                    break;

                case 4196: {
                    // Two 16.16 values become the plot's x and y offsets.
                    double growthX = fixedToDouble(source.readInt());
                    double growthY = fixedToDouble(source.readInt());
                    chart.offsetX = growthX;
                    chart.offsetY = growthY;
                    break;
                }

                case 4197:
                    // Only when dirty; chooses the series slot used by cell records 515 and 516.
                    if (dirty)
                        seriesIndex = source.readShort();
                    break;

                case 4198:
                    if (fillSettings != null) {
                        // The helper parses the rest of the record, from the current offset to its
                        // end, into the gradient properties. The scope fan-out is the same as for
                        // record 4106.
                        fillSettings.setGradientKind();
                        getHelper().readRecords(fillSettings.getGradient(), (Object) document, source.buffer, source.offset, source.recordEnd);
                        if (inPoint)
                            chartObjectHandle.markAreaSet();
                        else if (inSeries)
                            chartObjectHandle.setArea(fillSettings);
                        else if (inDefaults) {
                            int count = getEntryCount();
                            for (int k = 0; k < count; k++)
                                parserAt(k).applyAreaIfMatch(fillSettings, drawingOrder);
                        }
                    }
                    break;

                case 4199: {
                    short count = source.readShort();
                    // One bit per point, rounded up to whole bytes: a count of 10 gives (9 / 8) +
                    // 1 = 2 bytes.
                    int byteCount = (count - 1) / 8 + 1;
                    int[] bits = new int[byteCount];
                    for (int k = 0; k < byteCount; k++)
                        bits[k] = source.readUnsignedByte();
                    SeriesFilter pieOfPie = chartElement5.pointStore;
                    int index = 0;
                    for (int k = 0; k < byteCount; k++) {
                        for (int bit = 0; bit < 8; bit++) {
                            // Bit b of byte k, lowest bit first, sets point 8k + b. The inner loop
                            // stops once count points are set, so padding bits are not used.
                            pieOfPie.setPointVisible(index, (bits[k] & (int) Math.pow(2D, bit)) != 0);
                            if (++index >= count)
                                break;
                        }
                    }
                    break;
                }

                case 32313:
                    // One short is read and discarded.
                    source.readShort();
                    break;

                default:
                    // Other record types are not read here.
                    break;
            }
        }
    }

    /**
     * Records the first chart type and applies it to the document. A later different type makes
     * the document switch to combined type 5, and the same type again changes nothing. For
     * example, a type 0 bar followed by a type 1 record gives type 5. chartGroup must be set by
     * record 4161 first.
     */
    private final ChartElement5 processSeriesCommon(com.mirafen.chart.ChartGroup chartGroup, short chartType,
                                                    short drawingOrder, boolean varyColors) {
        if (this.currentFormat != chartType) {
            if (this.currentFormat == -1) {
                this.currentFormat = chartType;
                document.changeType(chartType, false, true);
            } else {
                document.changeType((short) 5, false, true);
            }
        }
        // Restricted documents fall back to type 0 for element types CopyUtil does not support.
        // This happens after the document type was changed with the original type.
        if (document.isRestricted() && !CopyUtil.isSupported(chartType))
            chartType = 0;
        ChartElement5 chartElement5 = chartGroup.getItemOfType(chartType);
        chartElement5.inverted = varyColors;
        int i = getEntryCount();
        // Each handle is offered the new element and takes it if its drawing order matches.
        for (int j = 0; j < i; j++)
            parserAt(j).applyToIfMatch(chartElement5, drawingOrder);
        return chartElement5;
    }

    private final ChartObjectHandle parserAt(int i) {
        // Entries are stored as ChartObjectHandle, so the cast matches the list's element type.
        return (ChartObjectHandle) handles.getAt(i);
    }

    /* package */ final int getEntryCount() {
        return handles.size();
    }

    /* package */ final Series findSeries(int i) {
        // Linear search; the first handle whose stored series index equals i wins, and null means
        // no handle matches.
        int j = getEntryCount();
        for (int k = 0; k < j; k++) {
            ChartObjectHandle handle = parserAt(k);
            if (handle.seriesIndex == i)
                return handle.seriesEntry;
        }

        return null;
    }

    /**
     * Wraps Class.forName and turns a missing class into NoClassDefFoundError carrying the same
     * message.
     */
    private static final Class loadClass(String s) {
        try {
            return Class.forName(s);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
