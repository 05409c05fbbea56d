/*
 * Models one chart data series: a list of points (ChartSeries) that grows on demand, a list of
 * markers (TrendLine), four error-bar objects (ErrorBarValues) kept in the "fonts" list, and the
 * series-level format, pattern and data-label state. update() reloads the range, visibility and
 * point count from the chart's data source at seriesIndex, then refreshes point validity,
 * recalculates markers and invalidates error-bar caches. Formatting flows both ways: toChartFormat
 * builds a FormatImpl from series state, and setFormat writes one back while clearing per-point
 * overrides. Changing group or chart type detaches the series from its line set and attaches it to
 * a plot-area group, and most mutations broadcast dirty flags through the ChartCore reached via
 * format.chart.
 */
package com.mirafen.chart;

import com.mirafen.util.CellContext;
import com.mirafen.util.Copyable;
import com.mirafen.util.FormulaWriter;
import com.mirafen.util.ItemState;
import com.mirafen.util.ObjectBase;
import com.mirafen.util.ObjectList;
import com.mirafen.util.Scope;
import com.mirafen.util.SortedArray;
import com.mirafen.util.StyleUnits;
import com.mirafen.util.TransientNode;

/**
 * A data series of a chart: its points, markers, fonts and formats.
 */
public class Series extends ObjectBase implements ChartModel2 {

    /**
     * Returned by getSeriesId; isFullSize treats 100 as full size, the value resetAll restores.
     */
    public int type;
    /**
     * Returned by getType; the value 4 marks a shared copy (isSharedCopy), and resetAll sets it
     * back to 4.
     */
    public int sharedType;
    /**
     * Reloaded from the data source by update; getVisibleCount reads it on sibling series of the
     * line set.
     */
    public boolean visible = true;
    /**
     * Indexed ChartSeries list; getPointAt and ensurePointCount grow it, filling new slots with
     * fresh points.
     */
    private ObjectList points;
    private ObjectList markers;
    /**
     * Four ErrorBarValues numbered 1 to 4 are created by the constructor in slots 0 to 3;
     * getFontByNumber maps number to slot by subtracting one.
     */
    private ObjectList fonts;
    /**
     * Set from the data-source column by update and null before that; resolveFillRange and getName
     * render it.
     */
    private CellContext fillRange;

    /** the line set this series belongs to */
    private ChartElement5 lineSet;
    /**
     * Position of the series in the data source: update, the pattern preset lookup, getFont and
     * the dirty-flag broadcast all use it, and setFont overwrites it.
     */
    private int seriesIndex;

    public ChartObjectBase visuals;

    public PatternFormat patterns;
    public FormatGroup format;
    public boolean stacked;
    public boolean smoothed;

    public DataLabel formatList;

    /**
     * Value cache for the series; setDrawing either marks its values dirty or invalidates it.
     */
    ChartDataCache lineHelper = new ChartDataCache(this);

    /**
     * format is built before the other children because getChartModel reads format.chart. lineSet
     * stays null until setLine is called, so line-set methods cannot be used before then.
     */
    Series(ChartCore di, int index) {
        seriesIndex = index;

        patterns = new PatternFormat();
        this.format = new FormatGroup(di);

        formatList = new DataLabel(this);
        points = new ObjectList();
        markers = new ObjectList();

        //create 4 fonts
        fonts = new ObjectList();
        fonts.resize(4, true);
        for (int q = 0; q < 4; q++) {
            // Error-bar numbers are slot + 1, the numbering getFontByNumber reverses.
            fonts.set(q, new ErrorBarValues(this, (short) (q + 1)));
        }
        visuals = new ChartDataView(this);
    }

    /**
     * Leaves all series fields unset; copyFrom fills them in afterwards.
     */
    protected Series(Series source, Scope clone) {
        super(source, clone);
    }

    /** copy implementation */
    protected final TransientNode createCopy(Scope scope) {
        return new Series(this, scope);
    }

    /**
     * Owned children are copied into the scope with CopyUtil.copyOf and scalar fields are assigned
     * directly. lineSet is mapped with copyHandle only after super.copyFrom, and the value cache
     * is invalidated last so the copy recomputes its values.
     */
    protected final void copyFrom(Copyable scrap, Scope scope) {
        Series source = (Series) scrap;

        points = (ObjectList) CopyUtil.copyOf(source.points, scope);
        markers = (ObjectList) CopyUtil.copyOf(source.markers, scope);
        fonts = (ObjectList) CopyUtil.copyOf(source.fonts, scope);
        formatList = (DataLabel) CopyUtil.copyOf(source.formatList, scope);
        format = (FormatGroup) CopyUtil.copyOf(source.format, scope);
        patterns = (PatternFormat) CopyUtil.copyOf(source.patterns, scope);
        visuals = (ChartDataView) CopyUtil.copyOf(source.visuals, scope);

        this.type = source.type;
        this.sharedType = source.sharedType;
        this.seriesIndex = source.seriesIndex;
        this.smoothed = source.smoothed;
        this.stacked = source.stacked;
        this.baseShape = source.baseShape;
        this.topShape = source.topShape;
        this.flat = source.flat;

        super.copyFrom(scrap, scope);

        lineSet = (ChartElement5) CopyUtil.copyHandle(source.lineSet, scope);
        setDrawing(false);
    }

    /**
     * Identity test: returns 0 only for this very instance and 1 for any other key, never a
     * negative value.
     */
    public final int compareValue(Copyable key) {
        if ((Series) key == this) {
            return 0;
        }
        return 1;
    }

    /**
     * Never returns 0, so ties sort after the key. With a set DisplayFlags marker the seriesIndex
     * values are compared, otherwise the positions in the plot area's series list; equal indexes 3
     * and 3 give 1.
     */
    public final int compareWith(Copyable key, ItemState marker) {
        if (marker != null && ((DisplayFlags) marker).isSet()) {
            return (seriesIndex >= ((Series) key).seriesIndex) ? 1 : -1;
        } else {
            return (getOrder() >= ((Series) key).getOrder()) ? 1 : -1;
        }
    }

    /** Adds a new marker and returns its index */
    public final int addPoint() {
        TrendLine ensure = newMarker();
        // The new marker is appended, so the returned index is the old count: with two markers
        // this returns 2.
        markers.addItem(ensure);
        markers.release2();

        // After the list change, the line contexts are reset, the plot area marked changed and the
        // layout marked dirty.
        refreshLine();
        notifyPlot();
        markLayoutDirty(true);

        return getMarkerCount() - 1;
    }

    public final boolean isValidFormatId(short idx) {
        // Only stock-type charts accept a format id, and then only kinds CopyUtil considers valid.
        return getChartModel().isStockType() && CopyUtil.isValidKind(idx);
    }

    /** Creates a new point with the given index */
    public final ChartSeries newPoint(int index) {
        ChartSeries bwc = new ChartSeries(this, index);
        bwc.reset();
        return bwc;
    }

    /** Creates a new marker */
    public final TrendLine newMarker() {
        TrendLine pi = new TrendLine(this);
        pi.reset();
        return pi;
    }

    public final double getExtremeValue(boolean flag) {
        return lineHelper.getMaxPositiveShare(flag);
    }

    public final int getGroupIndex() {
        return getLineStyles().getIndex();
    }

    public final int getMaxCount() {
        // Fixed limit handed to format.applyWithDefaults by toChartFormat.
        return 15;
    }

    public final int getFontType() {
        // Looks up a type from seriesIndex and whether the line set is plotted directly.
        return CopyUtil.lookupValue(getFont(), isPlotted());
    }

    public final FormatHolder getFormatData() {
        return format;
    }

    public final PointStateSet getPlotInfo() {
        return formatList;
    }

    public final ObjectList getOriginalPoints() {
        return points;
    }

    public final SeriesView getPoint(int index) {
        return getPointAt(index);
    }

    /** Returns the point at the index, growing the point list when needed */
    public final ChartSeries getPointAt(int index) {
        // Reading past the end grows the list: index 5 with 3 points resizes to 6 and creates
        // points 3, 4 and 5. A negative index is not guarded here.
        if (index >= getPointCount()) {
            ensurePointCount(index + 1);
        }
        return (ChartSeries) points.get2(index);
    }

    public final boolean isValidIndex(int i) {
        return i >= 0 && i < getPointCount();
    }

    public final int getPointCount() {
        return points.getSize();
    }

    public final int getPrimaryFontType() {
        // When plotted directly the primary type is 1 and the looked-up type becomes the
        // secondary; otherwise the looked-up type is primary and the secondary is 0.
        return isPlotted() ? 1 : getFontType();
    }

    public final int getSecondaryFontType() {
        return isPlotted() ? getFontType() : 0;
    }

    public final ObjectList getDataLabels() {
        return fonts;
    }

    public final ErrorBarValues getFontAt(int i) {
        return (ErrorBarValues) fonts.get2(i);
    }

    public final ErrorBarValues getFontByNumber(short number) {
        return getFontAt(number - 1);
    }

    public final int getMinPosition() {
        // Smallest style height among points with a style of their own, else the series default
        // height, else 0 when there are no points. Since i stays below the count, getPointAt never
        // grows the list here.
        int n = getPointCount();
        if (n > 0) {
            int size = Integer.MAX_VALUE;
            for (int i = 0; i < n; i++) {
                DataLabel dummy = getPointAt(i).pointState;
                if (dummy.hasStyle()) {
                    size = Math.min(size, dummy.getStyleOrDefault().getHeight());
                }
            }

            return (size != Integer.MAX_VALUE) ? size : formatList.getStyleOrDefault().getHeight();
        }
        return 0;
    }

    public final ChartFormat toChartFormat() throws StyleUnits {
        // Data-label text is loaded first, then line and fill format with defaults, then patterns
        // for seriesIndex; StyleUnits raised by the later steps propagates to the caller.
        FormatImpl impl = new FormatImpl(getChartModel());
        applyFormat(impl);
        format.applyWithDefaults(impl, getPrimaryFontType(), 9, getSecondaryFontType(), getMaxCount());
        patterns.applyTo(impl, getFont());
        return impl;
    }

    public final int getFont() {
        // Returns seriesIndex, the same value used for pattern presets and data-source lookups.
        return seriesIndex;
    }

    public final String getName() {
        // Renders fillRange through a fresh writer from the chart, so before update has set the
        // range it renders a null range.
        return resolveFillRange(getChartModel().createWriter()).toString();
    }

    public final int getType() {
        return sharedType;
    }

    public final int getOrder() {
        // Position of this series in the plot area's series list, found by indexOfNonNull.
        return getPlotArea().getSeriesList().indexOfNonNull(this);
    }

    public final ChartDataView2 getLineRef() {
        return getLineSet();
    }

    public final ChartElement5 getLineSet() {
        return lineSet;
    }

    final public int getVisibleCount() {
        // Counts visible siblings before this one in the line set: at line index 3 with one of the
        // first three hidden the result is 2.
        int n = getLineIndex();
        int j = n;
        for (int i = 0; i < n; i++) {
            if (!getLineSet().getChild(i).visible) {
                j--;
            }
        }
        return j;
    }

    final public int getLineIndex() {
        // Needs lineSet to be set, as do all methods that call getLineSet.
        return getLineSet().getChildren().indexOfNonNull(this);
    }

    public final short getChartType() {
        return getLineSet().getKind();
    }

    /** Returns the forced points that are not enabled */
    public final ObjectList getVisibleItems() {
        return collectPoints(true, true);
    }

    /**
     * Retrieves the stacked points filtered by their enabled state
     * @param flag true for points that are not enabled, false for enabled ones
     * @return point array
     */
    public final ObjectList getFilteredItems(boolean flag) {
        return collectPoints(flag, false);
    }

    private ObjectList collectPoints(boolean p1, boolean stacked) {
        // The list comes from the chart model and is initialized to the point count before
        // filling. stacked selects points by isForced instead of isStacked, and p1 keeps points
        // that are not enabled, otherwise enabled ones.
        ObjectList series = getChartModel().getBackgroundColors();
        int n = getPointCount();
        series.initialize(n);
        for (int i = 0; i < n; i++) {
            ChartSeries step = getPointAt(i);
            boolean containerMatch = stacked ? step.isForced() : step.isStacked();
            if (containerMatch) {
                boolean isEnabled = step.isEnabled();
                if (p1) {
                    if (!isEnabled) {
                        series.addItem(step);
                    }
                } else if (isEnabled) {
                    series.addItem(step);
                }
            }
        }
        if (getChartModel().isSimpleSeries()) {
            lineGroup();
        }
        return series;
    }

    public final ObjectList getFontItems() {
        // The list from the chart model is cleared to size 0, then the enabled error bars are
        // added in slot order 0 to 3.
        ObjectList ll = getChartModel().getPatternIndexes();
        ll.resize(0, false);
        //only active fonts
        for (int i = 0; i < 4; i++) {
            ErrorBarValues dummy = getFontAt(i);
            if (dummy.isEnabled()) {
                ll.addItem(dummy);
            }
        }
        return ll;
    }

    /** Get values */
    public final FitResult getDefaultValues() {
        return getValues(true);
    }

    /** Get values */
    public final FitResult getValues(boolean flag) {
        // The flag is passed straight to the value cache.
        return lineHelper.getCache(flag);
    }

    public final int getSeriesId() {
        return type;
    }

    public final ObjectList getTrendLines() {
        return markers;
    }

    public final ChartSeriesSource getMarkerInfo(int segmentIndex) {
        return getMarkerAt(segmentIndex);
    }

    /** Returns the marker at the index, growing the marker list when needed */
    public final TrendLine getMarkerAt(int i) {
        // Grows the marker list like getPointAt grows the points: index 4 with 2 markers creates
        // markers 2, 3 and 4.
        if (i >= getMarkerCount()) {
            ensureMarkerCount(i + 1);
        }
        return (TrendLine) markers.get2(i);
    }

    public final int getMarkerCount() {
        return markers.getSize();
    }

    public final int getFormatSlot() {
        return getGroupIndex();
    }

    public final boolean isStacked() {
        return stacked;
    }

    public final boolean isSmoothed() {
        return smoothed;
    }

    public final boolean isDefault() {
        // True only for a series that is not a shared copy in a line set that is both free and the
        // shared root.
        return !isSharedCopy() && getLineSet().isFree() && getLineSet().isSharedRoot();
    }

    /** True when the series uses only default formatting */
    public final boolean isSimple() {
        // Needs default line, pattern and text formats and neither stacking nor smoothing. If the
        // line set is the shared root the series must also be a shared copy of full size
        // (sharedType 4, type 100, as after resetAll). Finally the chart must be a simple-series
        // chart or the plot area's series type must be 0.
        return hasDefaultFormat() && hasDefaultPatterns() && hasDefaultText() && !stacked && !smoothed
                && (!getLineSet().isSharedRoot() || isSharedCopy() && isFullSize())
                && (getChartModel().isSimpleSeries() || hasDefaultPlotStyle());
    }

    public final boolean hasDefaultFormat() {
        return format.isDefaultFormat(false);
    }

    public final boolean hasDefaultText() {
        // A text lineType of 0 counts as the default.
        return formatList.getTextOrDefault().lineType == 0;
    }

    public final boolean hasDefaultPatterns() {
        // Compares against the preset for seriesIndex, the one resetAll loads.
        return patterns.matchesPreset(seriesIndex);
    }

    public final boolean isSharedCopy() {
        return sharedType == 4;
    }

    public final boolean hasDefaultPlotStyle() {
        return getPlotArea().seriesType == 0;
    }

    public final boolean isFullSize() {
        return type == 100;
    }

    /** Points exist */
    public final boolean hasMarkers() {
        return markers.getSize() > 0;
    }

    public final FormulaWriter resolveRange(FormulaWriter ref) {
        return resolveFillRange(ref);
    }

    /** Get fill range */
    public final FormulaWriter resolveFillRange(FormulaWriter ref) {
        ChartCore ci = getChartModel();
        // fillRange is passed with a null second argument; the writer given is the one the chart
        // fills and returns.
        return ci.applyPercentFormat(fillRange, null, ref);
    }

    public final void removePoint(int pointId) {
        // Despite the name, deletes the marker at pointId from the marker list. The follow-up
        // steps match addPoint, plus a chart reset when the chart has become empty.
        markers.delete(pointId, 1);
        markers.release2();

        getChartModel().resetIfEmpty();
        refreshLine();
        notifyPlot();
        markLayoutDirty(true);
    }

    public final void setSmoothed(boolean flag) {
        // Broadcasts dirty flags 48 only when the value actually changes.
        if (smoothed != flag) {
            smoothed = flag;
            markDirty(false);
        }
    }

    /** Resizes the point list, creating new points as needed */
    public final void ensurePointCount(int count) {
        int n = getPointCount();
        // Grows or shrinks the list to count. Growing from 2 to 5 creates points 2, 3 and 4 with
        // their own indexes; shrinking from 5 to 2 only resizes.
        if (n != count) {
            points.resize(count, true);
            for (int i = n; i < count; i++) {
                points.set(i, newPoint(i));
            }
        }
    }

    /** Applies format to specified series */
    public final void setFormat(ChartFormat format) {
        // The argument must be a FormatImpl; values are turned into indexes before the line,
        // marker and data-label parts are applied. The font part is not applied here;
        // applyFontFormat handles it separately.
        FormatImpl impl = (FormatImpl) format;
        impl.values2Indexes();

        applyLineFormat(impl);
        applyMarkerFormat(impl);
        applyDataLabelFormat(impl);

        notifyPlotChanged();
        markLayoutDirty(true);
    }

    public final void setFont(int number) {
        // Changes seriesIndex, which also moves the data-source column, pattern preset and
        // broadcast index this series uses.
        seriesIndex = number;
    }

    /** set marker count */
    public final void ensureMarkerCount(int markerCount) {
        int n = getMarkerCount();
        if (n != markerCount) {
            markers.resize(markerCount, true);
            for (int j = n; j < markerCount; j++) {
                markers.set(j, newMarker());
            }
        }
    }

    /** Set chart type */
    public final void setChartType(short idx) {
        // Acts only when setTypeFromId actually moved the series, i.e. the id is valid for a stock
        // chart and differs from the current type.
        if (setTypeFromId(idx, true)) {
            notifyPlot();
            ChartGroup g = getLineStyles();
            g.prepareArea();
            markLayoutDirty(true);
        }
    }

    public final void setFormatIndex(int nTier) throws StyleUnits {
        // An invalid index goes to throwUnsupported before anything changes.
        if (!CopyUtil.isValidFormatIndex(nTier)) {
            throwUnsupported();
        }
        // Only acts when the slot differs and the chart is standard small. The plot area is grown
        // to nTier + 1 groups first: nTier 2 with 2 groups sets the count to 3.
        if (getFormatSlot() != nTier && getChartModel().isStandardSmall()) {
            ChartModel3 plotGroup = getPlotArea();
            if (nTier >= plotGroup.getItemCount()) {
                plotGroup.setSeriesCount(nTier + 1, false);
            }

            setChartTypeIndex(nTier, true);
            notifyPlot();
            getPlotArea().refreshLabels();
            markLayoutDirty(true);
        }
    }

    public final String toString() {
        return super.toString();
    }

    /**
     * Retrieves if point group plotted directly
     * @return status
     */
    public final boolean isPlotted() {
        return getLineSet().isSpecial();
    }

    public final double computeExtremeValue(boolean min, boolean orientation) {
        // Starts from CopyUtil's initial extreme for min or max and folds in every point of each
        // marker's fit result (getResult(20)), using y when orientation is set, else x. With no
        // markers or no fit results the initial extreme is returned.
        double value = CopyUtil.initialExtreme(min);
        int n = getMarkerCount();
        for (int i = 0; i < n; i++) {
            TrendLine ensure = getMarkerAt(i);
            FitResult fit = ensure.getResult(20);
            if (fit != null) {
                int i1, i2;
                for (i1 = 0, i2 = fit.size(); i1 < i2; i1++) {
                    ValueTriple pv = fit.getPoint(i1);

                    double val = orientation ? pv.getY() : pv.getX();

                    value = min ? Math.min(val, value) : Math.max(val, value);
                }
            }
        }
        return value;
    }

    public final double computeFontExtreme(boolean min, boolean orientation) {
        double value = CopyUtil.initialExtreme(min);
        ObjectList ll = getFontItems();
        for (int i = 0, i2 = ll.getSize(); i < i2; i++) {
            ErrorBarValues dummy = (ErrorBarValues) ll.get2(i);
            // Picks the error-bar direction to scan: min with orientation 4, min without 2, max
            // with orientation 3, max without 1. Only enabled error bars of that errorType
            // contribute, through the z of their computed values.
            byte side = min ? (orientation ? (byte) 4 : (byte) 2) : (orientation ? (byte) 3 : (byte) 1);
            if (side == dummy.errorType) {
                FitResult fit = dummy.getComputedValues();
                int i1, i4;
                for (i1 = 0, i4 = fit.size(); i1 < i4; i1++) {
                    ValueTriple pv = fit.getPoint(i1);
                    double val = pv.getZ();
                    value = min ? Math.min(val, value) : Math.max(val, value);
                }
            }
        }
        return value;
    }

    final void applyBase(ChartFormatSet p) {
        p.add(visuals);
    }

    final void applyMarkers(ChartFormatSet p) {
        int i, i2;
        for (i = 0, i2 = getMarkerCount(); i < i2; i++) {
            TrendLine current = getMarkerAt(i);
            p.add(current.renderer);
        }
    }

    final void applyLines(ChartFormatSet p) {
        // getDataCount excludes the extra point a stacked line set carries, so it gets no renderer
        // here.
        int h = getDataCount();
        for (int i = 0; i < h; i++) {
            ChartSeries current = getPointAt(i);
            p.add(current.renderer);
        }
    }

    final void refresh(SortedArray v) {
        // Registers series-level labels and visuals, then every point and every marker, with the
        // sorted array.
        formatList.renderTo(v);
        visuals.applyTo(v);

        int n = getPointCount();
        for (int i = 0; i < n; i++) {
            ChartSeries ensure = (ChartSeries) getPointAt(i);
            ensure.addListener(v);
        }
        for (int j = 0, y = getMarkerCount(); j < y; j++) {
            getMarkerAt(j).applyTo(v);
        }
    }

    public final void reset() {
        // Same walk as refresh, but refreshing the label style, normalizing visuals, activating
        // points and refreshing markers.
        formatList.refreshStyle();
        visuals.normalize();
        int n = getPointCount();
        for (int i = 0; i < n; i++) {
            getPointAt(i).activate();
        }
        for (int j = 0, y = getMarkerCount(); j < y; j++) {
            getMarkerAt(j).refresh();
        }
    }

    /**
     * With the flag set, the error bars of the positive direction are dropped; otherwise those of
     * the other direction are (the line set no longer allows that direction).
     */
    final void setAllFonts(boolean p1) {
        // Checks all four error bars and deletes only those on the side the flag selects, leaving
        // the rest.
        for (int i = 0; i < 4; i++) {
            ErrorBarValues dummy = getFontAt(i);
            if (p1) {
                if (dummy.isPositiveDirection()) {
                    dummy.delete();
                }
            } else {
                if (!dummy.isPositiveDirection()) {
                    dummy.delete();
                }
            }
        }
    }

    final void clearFonts() {
        // Despite the name, empties the marker list; it only runs when markers exist, and the
        // chart is then reset if it has become empty.
        if (hasMarkers()) {
            markers.flush2();
            ChartCore ci = getChartModel();
            ci.resetIfEmpty();
        }
    }

    /** Point count, minus one for a stacked line set */
    final int getDataCount() {
        // update gives a stacked line set one extra point, so this returns the data count: 5
        // points in a stacked set give 4.
        int n = getPointCount();
        return getLineSet().isStacked() ? n - 1 : n;
    }

    final ChartGroup getLineStyles() {
        return getLineSet().getSharedCopy();
    }

    /**
     * Returns the chart hosting this series
     * @return chart
     */
    final ChartCore getChartModel() {
        // The chart is reached through the format group, so format must not be null.
        return format.chart;
    }

    final ChartDataSource getDataSource() {
        return getChartModel().getDataModel();
    }

    final ChartSeries getFirstPoint() {
        return (ChartSeries) getPointAt(0);
    }

    final ChartSeries getLastPoint() {
        return (ChartSeries) getPointAt(getPointCount() - 1);
    }

    final ChartFormatSet getPatternTable() {
        return getChartModel().legendLayer;
    }

    final ChartModel3 getPlotArea() {
        return getChartModel().seriesGroups;
    }

    final private ChartSeries2 lineGroup() {
        return getLineStyles().getLineGroup();
    }

    final AxisLayout axisLayout() {
        return getLineStyles().getAreaGroup();
    }

    final boolean hasLineData() {
        return lineSet != null;
    }

    final void resetAll() {
        // The value cache is invalidated first; type 100 and sharedType 4 make isFullSize and
        // isSharedCopy true. Markers are dropped and error bars reset, but points are kept.
        setDrawing(false);

        type = 100;
        sharedType = 4;
        smoothed = false;
        stacked = false;
        markers.resize(0, true);
        for (int i = 0; i < 4; i++) {
            ErrorBarValues dummy = getFontAt(i);
            dummy.reset();
        }
        patterns.loadPreset(seriesIndex);
        format.setAll(false);
        formatList.clearOwnFormats();
        visuals.markAttached();
    }

    final void flushStyles() {
        // Marks the series visuals and every point and marker renderer attached.
        visuals.markAttached();
        int n,
                i;
        for (i = 0, n = getPointCount(); i < n; i++) {
            ChartSeries ensure = getPointAt(i);
            ensure.renderer.markAttached();
        }
        for (int j = 0, y = getMarkerCount(); j < y; j++) {
            getMarkerAt(j).renderer.markAttached();
        }
    }

    private final void markDirty(boolean autocorrect) {
        // Broadcasts flags 48, or 48 | 0x800 = 2096 with autocorrect.
        setDirtyFlags(48, autocorrect);
    }

    final void markLayoutDirty(boolean autocorrect) {
        // Broadcasts flags 1536, or 1536 | 0x800 = 3584 with autocorrect.
        setDirtyFlags(1536, autocorrect);
    }

    private final void setDirtyFlags(int l, boolean autocorrect) {
        if (autocorrect) {
            l |= 0x800;
        }
        ChartCore ci = getChartModel();
        // The flags are broadcast together with seriesIndex to the chart.
        ci.broadcastPosition(l, seriesIndex);
    }

    /**
     * Marks the cached values dirty or invalidates them
     * @param flag true to mark the values dirty, false to invalidate them
     */
    final void setDrawing(boolean flag) {
        if (flag) {
            lineHelper.markValuesDirty();
        } else {
            lineHelper.invalidate();
        }
    }

    final void applyFormat(FormatImpl apply) {
        // Points are walked from last to first, so when several have their own text the first
        // point's text is the one left loaded. If every point has its own text (and there is at
        // least one) the series text is skipped; otherwise it is loaded last and overrides: 3
        // points with 2 texts give 2 != 3, so the series text wins. A StyleUnits error stops the
        // walk and keeps whatever was already loaded.
        try {
            int i = 0, count = getPointCount(), j = count;
            while (j-- > 0) {
                ChartSeries step = getPointAt(j);
                DataLabel dummy = step.pointState;
                if (dummy.hasText()) {
                    apply.dataLabelFormat.loadFrom(dummy.getTextOrDefault());
                    i++;
                }
            }

            if (count != 0 && i == count) {
                return;
            }

            apply.dataLabelFormat.loadFrom(formatList.getTextOrDefault());
        } catch (StyleUnits e) {
            // (ignore?)
        }
    }

    final boolean isLastInLine() {
        // Detaches this series from its line set; moveToLine calls it and ignores the result.
        return getLineSet().removeItem(this);
    }

    final void applyLineFormat(FormatImpl pattern) {
        // Runs only when the fill or line part is given; the series format takes it and each
        // point's own data is cleared so the series-level format applies.
        if (!pattern.fill().isOptional() || !pattern.line().isOptional()) {
            format.readFrom(pattern);

            for (int i = getPointCount(); i-- > 0;) {
                ChartSeries ensure = getPointAt(i);
                ensure.clearOwnData();
            }
        }
    }

    final void applyMarkerFormat(FormatImpl pattern) {
        // Runs only when the marker part is given; patterns are saved to the format and each
        // point's own style is cleared.
        if (!pattern.marker().isOptional()) {
            patterns.saveTo(pattern);
            for (int i = getPointCount(); i-- > 0;) {
                ChartSeries ensure = getPointAt(i);
                ensure.clearOwnStyle();
            }
        }
    }

    final void applyDataLabelFormat(FormatImpl pattern) {
        // Runs only when the data-label part is given; the series takes the text format and each
        // point's own label text is cleared.
        if (!pattern.dataLabel().isOptional()) {
            formatList.applyTextFormat(pattern);
            for (int i = getPointCount(); i-- > 0;) {
                ChartSeries ensure = getPointAt(i);
                ensure.pointState.clearText();
            }
        }
    }

    final void applyFontFormat(FormatImpl pattern) {
        // Runs only when the font part is given, and applies it to the series visuals and to every
        // point and marker renderer.
        if (!pattern.font().isOptional()) {
            visuals.setFormat(pattern, true);
            for (int i = 0, y = getPointCount(); i < y; i++) {
                ChartSeries ensure = getPointAt(i);
                ensure.renderer.setFormat(pattern, true);
            }
            for (int j = 0, y = getMarkerCount(); j < y; j++) {
                getMarkerAt(j).renderer.setFormat(pattern, true);
            }
        }
    }

    final void setLine(ChartElement5 pi) {
        lineSet = pi;
    }

    final void refreshStyles() {
        // Same walk as reset with the layout refresh, format reset, point deactivation and marker
        // update.
        formatList.refreshLayout();
        visuals.resetFormat();
        int n = getPointCount();
        for (int i = 0; i < n; i++) {
            getPointAt(i).deactivate();
        }
        for (int j = 0, y = getMarkerCount(); j < y; j++) {
            getMarkerAt(j).update();
        }
    }

    final void updateStyles() {
        // Same walk again, refreshing colors, updating the visuals format, refreshing point stages
        // and flushing markers.
        formatList.refreshColors();
        visuals.updateFormat();
        int n = getPointCount();
        for (int i = 0; i < n; i++) {
            getPointAt(i).refreshStages();
        }
        for (int j = 0, y = getMarkerCount(); j < y; j++) {
            getMarkerAt(j).flush();
        }
    }

    final boolean setChartTypeIndex(int p1, boolean p2) {
        // Moves to group p1 while keeping the current chart type; returns false when already in
        // that group.
        if (getGroupIndex() != p1) {
            moveToLine(p1, getChartType(), p2);
            return true;
        }
        return false;
    }

    final boolean setTypeFromId(short idx, boolean arrange) {
        // Moves to a new chart type within the current group; the id must pass isValidFormatId and
        // differ from the current type.
        if (isValidFormatId(idx) && getChartType() != idx) {
            moveToLine(getGroupIndex(), idx, arrange);
            return true;
        }
        return false;
    }

    private void moveToLine(int p1, short p2, boolean p3) {
        // Detaches from the current line set before attaching to group p1 with kind p2; p3 then
        // resets the plot area's series.
        isLastInLine();

        getPlotArea().getSeriesGroup(p1).attachItem(this, p2);

        if (p3) {
            getPlotArea().resetSeries();
        }
    }

    final void updateIndex(short pack, short unpack, boolean refresh) {
        // Applies the flags to the series labels and then to each point's stage.
        formatList.setFlags(pack, unpack, refresh);
        for (int i = 0, i2 = getPointCount(); i < i2; i++) {
            getPointAt(i).updateStage(pack, unpack, refresh);
        }
    }

    final void refreshLine() {
        // Does nothing until a line set has been set, since both contexts are found through it.
        if (lineSet != null) {
            axisLayout().context.reset();
            lineGroup().context.reset();
        }
    }

    /** Reloads range, visibility and point count from the data source */
    final void update() {
        // The cache is invalidated before reloading so no stale values are read. A stacked set
        // gets one point more than the data count (n = 4 gives 5 points), but only the first n
        // points get their validity updated.
        setDrawing(false);

        ChartDataSource dataSource = getDataSource();
        ChartElement5 xb = getLineSet();

        fillRange = dataSource.getColumn(seriesIndex);
        visible = dataSource.isVisibleAt(seriesIndex);

        int i;
        int n = dataSource.getCountAt(seriesIndex);
        boolean st = xb.isStacked();
        ensurePointCount(st ? n + 1 : n);

        boolean p1 = xb.allowsLayout(false);
        boolean p2 = xb.allowsLayout(true);
        for (i = n; i-- > 0;) {
            getPointAt(i).updateValidity(p1, p2);
        }

        // For a stacked set, the point store's mode is applied when no visible series precedes
        // this one.
        if (st && countVisibleItems() == 0) {
            xb.pointStore.applyMode();
        }

        for (i = getMarkerCount(); i-- > 0;) {
            getMarkerAt(i).recalculate();
        }
        for (int j = 0; j < 4; j++) {
            ErrorBarValues dummy = getFontAt(j);
            dummy.invalidateCache();
        }
    }

    /**
     * Number of visible series before this one in the series list
     * @return visible index
     */
    private int countVisibleItems() {
        // Position in the series list minus the hidden data-source positions before it: position 3
        // with position 1 hidden gives 2.
        int value = getPlotArea().getSeriesList().indexOfNonNull(this);
        int n = value;
        ChartDataSource dataSource = getDataSource();
        for (int j = 0; j < value; j++) {
            if (!dataSource.isVisibleAt(j)) {
                n--;
            }
        }
        return n;
    }

    final ObjectList getLineValues() {
        // Fills a list from the chart model with the line set's first n visible items, where n is
        // the number of visible siblings before this series.
        int n = getVisibleCount();
        ObjectList series = getChartModel().getForegroundColors();
        series.resize(n, false);
        for (int j = 0; j < n; j++) {
            series.set(j, getLineSet().findVisibleItem(j));
        }
        return series;
    }

    private final void notifyPlot() {
        ChartModel3 plotGroup = getPlotArea();
        plotGroup.markChanged();
    }

    private final void notifyPlotChanged() {
        // Lets the plot area check for a single-series chart after a format change.
        getPlotArea().checkSingleSeries();
    }

    final void resetFonts() {
        int i = getPointCount();
        while (i-- > 0) {
            // Each point recomputes its stage count, last point first.
            getPointAt(i).updateStageCount();
        }
    }

    /**
     * The parts a data label of this series can show: the series name (1), the category (2) and
     * the value (4) always, the percentage (8) for a pie or doughnut and the bubble size (16) for
     * a bubble series, the flags DataLabel.appendText reads.
     */
    public final short getDataLabelFlags() {
        // Kinds 6 and 7 give 1 | 2 | 4 | 8 = 15, kind 9 gives 1 | 2 | 4 | 16 = 23, and any other
        // kind 7.
        short flags = 1 | 2 | 4;
        short kind = getChartType();
        if (kind == 6 || kind == 7) {
            flags |= 8;
        }
        if (kind == 9) {
            flags |= 16;
        }
        return flags;
    }

    /**
     * The shape of a 3-D bar, as the file's bar shape record gives it: the sides of its base (4 a
     * box, 48 a cylinder) and the width of its top in percent of the base (100 no taper, 1 a point).
     */
    public short baseShape = 4;
    public short topShape = 100;

    /**
     * A round bar (cylinder or cone), drawn as a ring of faces rather than a box.
     */
    public final boolean isCompound() {
        // Any base other than 4 sides counts as round.
        return baseShape != 4;
    }

    public final int getWidthPercent() {
        // With topShape 100 the bar keeps its full width to the top; 1 narrows it to a point.
        return topShape;
    }

    public final int getSideCount() {
        // Returns the raw base value: 4 for a box, 48 for a cylinder.
        return baseShape;
    }

    /**
     * Whether the series is flat: its bars are drawn as one-pixel lines through their centres.
     */
    public boolean flat;

    public final boolean isFlat() {
        // Copied by copyFrom along with the bar shape values.
        return flat;
    }
}
