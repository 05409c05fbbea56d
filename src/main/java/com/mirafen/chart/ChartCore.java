/*
 * Holds the state of one chart and drives its updates: four layers (titleLayer, axisLayer,
 * legendLayer, seriesGroups) are built in the constructor and each is handed this object, next to
 * the page and display settings. A ChartModelView must be set through setModel before anything
 * reads the data source or the format context. applyChartType, changeType and reset reconfigure
 * the layers and set needsUpdate; refreshState then classifies the data lazily on its next call.
 * Changes reach registered ChartListeners through the broadcast methods. These share one
 * ChangeBatch token and end with changeFinished on each listener and an update of the model. The
 * factory methods below create the sheet view and cell storages for the render side and route
 * content listeners to the model.
 */
package com.mirafen.chart;

import java.util.Vector;

public class ChartCore extends report.ChartModel implements app.render.ObjectFactory
{
    /**
     * Text layer; resetTitleLayer sets its margin to 15, and createFormat and applyFormat read or
     * write the chart's default format through it.
     */
    public FormatBase titleLayer;
    /**
     * Also served as the TitleLayout; refreshState calls its update once the data is usable.
     */
    public AxisLayer axisLayer;
    /**
     * Served as both the overlay (getOverlay) and the root format; setUpToDate switches it on and
     * off, and applyChartType always makes it visible.
     */
    public ChartFormatSet legendLayer;
    /**
     * Owns the series, points and axes; most type-dependent questions below are answered by
     * reading its first series group or its series axis 0.
     */
    public ChartModel3 seriesGroups;
    public ChartPageStyle chartTitles;
    public DisplayOptions styleSettings;
    /**
     * Cleared by reset and reported by isRecalcPending; nothing in this class sets it to true.
     */
    public boolean recalcPending;
    /**
     * Cleared by reset; it is not read in this class.
     */
    public boolean refreshNeeded;
    /**
     * When true, the next refreshState recomputes dataState and then clears it; reset,
     * applyChartType, changeType and markAllDirty set it.
     */
    public boolean needsUpdate;
    /**
     * Default size until setSize with a resizable model replaces it; readChartBounds shrinks it by
     * 72 only for the time it reads width and height.
     */
    public app.format.Rectangle2 chartBounds;
    /**
     * Built once by getChartArea, and only after a model is present; isChartAreaCreated reports
     * whether that has happened.
     */
    public app.render.PaintOptions chartArea;
    /**
     * Set when layout must be redone (reset, markSizeDirty, a real size change); flushIfDirty
     * consumes it.
     */
    boolean invalidated;
    /**
     * Cached result of refreshState (0, 1 or 2), returned unchanged until needsUpdate is set
     * again.
     */
    private short dataState;
    /**
     * Type byte taken from the low 8 bits of a chart code; all is/needs predicates below compare
     * against it.
     */
    private short chartType;
    private ChartModelView model;
    /**
     * Created on the first addListener and dropped back to null when the last listener is removed,
     * so getListenerCount must be used instead of reading it directly.
     */
    private Vector listeners;
    /**
     * Never filled in this class; while it is null, getSeriesCount reports 0.
     */
    private Vector seriesListeners;
    /**
     * One batch object reused by every broadcast; beginBatch rewrites its type each time, and
     * removeListener discards it with the last listener.
     */
    private ChangeBatch token;
    /**
     * Scratch point reused by scaleBounds, so its contents are only valid until the next call.
     */
    private app.format.Point2 point;
    /**
     * Single value holder handed out by getNumberValueFor and overwritten on each call.
     */
    private com.mirafen.util.CellContext cellContext;
    /**
     * Shared writer returned by getColorBuffer; it is reset on every request.
     */
    private com.mirafen.util.FormulaWriter colorWriter;
    /**
     * Shared writer returned by getLineBuffer; it is reset on every request.
     */
    private com.mirafen.util.FormulaWriter styleWriter;
    /**
     * Percent number format, built once from "%" by getPercentFormat.
     */
    private com.mirafen.util.CellRecord markerRecord;
    private com.mirafen.util.ObjectList backgroundIndexes;
    private com.mirafen.util.ObjectList foregroundIndexes;
    private com.mirafen.util.ObjectList markerStyles;
    private com.mirafen.util.ObjectList patternIndexes;
    /**
     * Numbers 1, 2, 3… grown on demand by getValueSlot; slot i always holds i + 1.
     */
    private com.mirafen.util.ObjectList cellNumbers;
    /**
     * Default texts grown on demand by getLabel, one per 1-based position.
     */
    private com.mirafen.util.ObjectList labelStrings;
    /**
     * Exists only while the model is linked and the data last classified as usable; otherwise
     * refreshState clears it and sets it to null.
     */
    private SeriesStore seriesStore;
    private DisplayFlags displayFlags;
    private boolean updateEnabled;
    /**
     * Gates flushIfDirty: while false, an invalidated layout is kept pending rather than
     * recomputed.
     */
    private boolean layoutEnabled;
    /**
     * Six matrices that are created together by getDataBuffers and cleared together by
     * clearBuffers.
     */
    private com.mirafen.util.CellMatrix[] buffers;
    /**
     * Cached Class object for app.format.Style, filled on the first createSerializer call.
     */
    static Class itemClass;
    
    /**
     * Builds the layers but does not call reset and leaves model null, so setModel must follow
     * before the data or the format context is used.
     */
    public ChartCore() {
        this.cellNumbers = new com.mirafen.util.ObjectList();
        this.labelStrings = new com.mirafen.util.ObjectList();
        this.updateEnabled = true;
        this.layoutEnabled = true;
        this.titleLayer = new TitleLayerImpl(this);
        this.axisLayer = new AxisLayer(this);
        this.legendLayer = new ChartFormatSet(this);
        this.seriesGroups = new ChartModel3(this);
        this.chartTitles = new ChartPageStyle();
        this.styleSettings = new DisplayOptions();
        this.chartBounds = new app.format.Rectangle2(0, 0, 13600, 9300);
    }
    
    /**
     * Convenience form that also binds the model; setModel reads model.getContext(), so a null
     * model fails here with a NullPointerException.
     */
    public ChartCore(final ChartModelView model) {
        this();
        this.setModel(model);
    }
    
    /**
     * Duplicates are not filtered: the same listener added twice is notified twice per broadcast.
     */
    public final void addListener(final ChartListener chartListener) {
        if (this.listeners == null) {
            this.listeners = new Vector();
        }
        this.listeners.addElement(chartListener);
    }
    
    // The low byte of the code is the chart type; the higher bits are option flags.
    public final void applyChartType(int chartCode) throws com.mirafen.util.CodeException {
        // Only the low byte selects the type; the remaining bits of chartCode are read below as
        // independent option flags, so both the whole code and the type byte must pass
        // CopyUtil.isValidStyleMask and isValidKind before anything is changed.
        final short type = (short)(chartCode & 0xFF);
        // When either check fails, nothing has been modified yet and the method ends by throwing
        // StyleUnits.
        if (CopyUtil.isValidStyleMask(chartCode) && CopyUtil.isValidKind(type)) {
            // Number of series in the data source, used both by the exact-count checks and to
            // address the last series further on.
            final int size = this.getDataModel().getSize();
            // Only these whole codes, with their type byte and flags together, demand an exact
            // series count; any other code passes without a count check. A mismatch throws
            // SeriesCountException before any state changes.
            switch (chartCode) {
                case 7768065: {
                    if (size != 5) {
                        throw new com.mirafen.util.SeriesCountException();
                    }
                    break;
                }
                case 3573761:
                case 5670913: {
                    if (size != 4) {
                        throw new com.mirafen.util.SeriesCountException();
                    }
                    break;
                }
                case 1476609: {
                    if (size != 3) {
                        throw new com.mirafen.util.SeriesCountException();
                    }
                    break;
                }
            }
            // Bits 8 through 26 are each read as one independent flag. For example, code 0x1402
            // gives type 2 with lineRangeOff (0x400) and areaScaleOption (0x1000) set and every
            // other flag clear.
            final boolean selected = (chartCode & 0x100) != 0x0;
            final boolean highlighted = (chartCode & 0x200) != 0x0;
            final int lineRangeOff = ((chartCode & 0x400) != 0x0) ? 1 : 0;
            final int noMarkers = ((chartCode & 0x800) != 0x0) ? 1 : 0;
            final int areaScaleOption = ((chartCode & 0x1000) != 0x0) ? 1 : 0;
            final boolean seriesFlag = (chartCode & 0x2000) != 0x0;
            final int rotated = ((chartCode & 0x4000) != 0x0) ? 1 : 0;
            final int noLines = ((chartCode & 0x8000) != 0x0) ? 1 : 0;
            final int clearLineGrid = ((chartCode & 0x10000) != 0x0) ? 1 : 0;
            final int clearAreaGrid = ((chartCode & 0x20000) != 0x0) ? 1 : 0;
            final int applyDefaults = ((chartCode & 0x40000) != 0x0) ? 1 : 0;
            final boolean inverted = (chartCode & 0x80000) != 0x0;
            final int styledLastSeries = ((chartCode & 0x100000) != 0x0) ? 1 : 0;
            final int weighted = ((chartCode & 0x200000) != 0x0) ? 1 : 0;
            final int stockLayout = ((chartCode & 0x400000) != 0x0) ? 1 : 0;
            final boolean dirty = (chartCode & 0x800000) != 0x0;
            final boolean legendFlag = (chartCode & 0x1000000) != 0x0;
            final int pointFlag = ((chartCode & 0x2000000) != 0x0) ? 1 : 0;
            final boolean showLabels = (chartCode & 0x4000000) != 0x0;
            // Captured before reset overwrites chartType, so applyStyle can translate the series
            // styles from the old type to the new one.
            final short previousType = this.chartType;
            // Restores every layer to its defaults without reinitialising the page titles, and
            // stores the new type.
            this.reset(false, type);
            this.seriesGroups.applyStyle(previousType, type, true, true);
            // reset left needsUpdate set, so this classifies the data before the first series
            // group and its items are read below.
            this.refreshState();
            final ChartGroup firstSeriesGroup = this.seriesGroups.getFirstSeriesGroup();
            final ChartSeries2 lineGroup = firstSeriesGroup.getLineGroup();
            final AxisLayout areaGroup = firstSeriesGroup.getAreaGroup();
            // The item for the chosen type inside the first series group; all per-type flags below
            // are written onto it.
            final ChartElement5 item = firstSeriesGroup.getItemOfType(type);
            item.selected = selected;
            item.highlighted = highlighted;
            this.seriesGroups.setDirty(dirty, false);
            this.seriesGroups.legend.locked = legendFlag;
            this.legendLayer.visible = true;
            lineGroup.majorTick.type = 2;
            areaGroup.majorTick.type = 2;
            // Types 6, 7 and 10 (not isDefaultType) always get inverted set, whatever bit 0x80000
            // says.
            item.inverted = inverted || !this.isDefaultType();
            item.labelData.setEnabled(showLabels);
            // Either the selected or the highlighted bit moves the item's offset to -100.
            if (selected || highlighted) {
                item.offset = -100;
            }
            if (applyDefaults != 0) {
                this.seriesGroups.applyFormatDefaults();
            }
            if (clearLineGrid != 0) {
                lineGroup.minorGrid.setEnabled(false);
            }
            if (clearAreaGrid != 0) {
                areaGroup.minorGrid.setEnabled(false);
            }
            if (lineRangeOff != 0) {
                ((AxisOptions)lineGroup.getScale()).visible = false;
            }
            // The area group's scale is enabled with minor ticks and without a major grid; the
            // line group gets the same only when series axis 0 has varying colors.
            if (areaScaleOption != 0) {
                areaGroup.getScale().setEnabled(true);
                areaGroup.minorTick.type = 2;
                areaGroup.majorGrid.setEnabled(false);
                if (this.hasVaryingColors()) {
                    lineGroup.getScale().setEnabled(true);
                    lineGroup.minorTick.type = 2;
                    lineGroup.majorGrid.setEnabled(false);
                }
            }
            // The series flag is applied only for type 5; for any other type bit 0x2000 is
            // ignored.
            if (type == 5) {
                this.seriesGroups.setSeriesFlag(seriesFlag);
            }
            // A FormatImpl must have values2Indexes called after its setters and before it is
            // applied; each format built below follows that order.
            if (noMarkers != 0) {
                final FormatImpl formatImpl = new FormatImpl(this);
                formatImpl.setMarkerAuto(false);
                formatImpl.setMarkerStyle((short)0);
                formatImpl.values2Indexes();
                this.seriesGroups.applySeriesFormat(formatImpl);
            }
            if (rotated != 0) {
                this.seriesGroups.setRotation(20);
            }
            if (noLines != 0) {
                final FormatImpl formatImpl2 = new FormatImpl(this);
                formatImpl2.setLineStyle((short)255);
                formatImpl2.values2Indexes();
                this.seriesGroups.applyLineFormat(formatImpl2);
            }
            // Unless weighted is also set, the last series (index size - 1) gets marker style 6
            // with foreground and background index 0. The same format, with line style 1 and
            // colour index 0 added, then styles the item's y labels.
            if (styledLastSeries != 0) {
                final FormatImpl formatImpl3 = new FormatImpl(this);
                if (weighted == 0) {
                    formatImpl3.setMarkerAuto(false);
                    formatImpl3.setMarkerStyle((short)6);
                    formatImpl3.setMarkerForegroundIndex(0);
                    formatImpl3.setMarkerBackgroundIndex(0);
                    formatImpl3.values2Indexes();
                    this.seriesGroups.getSeriesPoint(size - 1).applyFormat(formatImpl3);
                }
                formatImpl3.setLineStyle((short)1);
                formatImpl3.setLineColorIndex(0);
                formatImpl3.values2Indexes();
                item.styles.yLabels.setChartFormat(formatImpl3);
            }
            // Weight 150 and visible styles go together; this block runs after the
            // styledLastSeries block, which skipped its marker step when this flag is set.
            if (weighted != 0) {
                item.weight = 150;
                item.styles.visible = true;
            }
            // Forces chartType to 5 whatever the type byte was and rebuilds the groups as three
            // series. The first series becomes type 0 with chart-type index 2; group 0's area
            // spans 4, group 1's area is hidden and group 2's area spans 3.
            if (stockLayout != 0) {
                this.chartType = 5;
                final Series firstSeriesRef = this.seriesGroups.getFirstSeriesRef();
                final FormatImpl formatImpl4 = new FormatImpl(this);
                formatImpl4.setLineAuto(true);
                formatImpl4.setPatternAuto(true);
                formatImpl4.values2Indexes();
                firstSeriesRef.applyFormat(formatImpl4);
                this.seriesGroups.setSeriesCount(3, false);
                firstSeriesRef.setTypeFromId((short)0, true);
                firstSeriesRef.setChartTypeIndex(2, true);
                areaGroup.fixed = false;
                areaGroup.span = 4;
                this.seriesGroups.getSeriesGroup(1).getAreaGroup().setVisible(false);
                this.seriesGroups.getSeriesGroup(2).getAreaGroup().span = 3;
            }
            if (pointFlag != 0) {
                item.pointStore.enabled = true;
            }
            // Marks the data for reclassification and then broadcasts a full change (type 3584) to
            // the listeners.
            this.needsUpdate = true;
            this.refresh(true);
            return;
        }
        throw new com.mirafen.util.StyleUnits();
    }
    
    /**
     * Copies through the base class with a fresh Scope from createScope.
     */
    public final void copy(final ChartCore chartCore) {
        super.copy(chartCore, this.createScope());
    }
    
    /**
     * Reports the series groups' dirty flag, which applyChartType sets from bit 0x800000; when
     * true, getMaxDataCells lowers the per-series limit.
     */
    public final boolean isExtendedRange() {
        return this.seriesGroups.isDirty();
    }
    
    /**
     * kind 0 is the header and kind 2 the footer, each accepted only at index 0; kind 1 is an item
     * at any index from 0 up to the item count. Any other kind or index throws StyleUnits. The
     * groups are refreshed first.
     */
    public final ChartElement2 findSubItem(final short kind, final int index) throws com.mirafen.util.StyleUnits {
        final ChartElement4 activeGroups = this.getActiveGroups();
        switch (kind) {
            case 0: {
                if (index == 0) {
                    return activeGroups.getHeader(index);
                }
                break;
            }
            case 1: {
                if (index >= 0 && index < activeGroups.getItemCount()) {
                    return activeGroups.getItem(index);
                }
                break;
            }
            case 2: {
                if (index == 0) {
                    return activeGroups.getFooter(index);
                }
                break;
            }
        }
        throw new com.mirafen.util.StyleUnits();
    }
    
    /**
     * Longest series length plus the item count of series axis 0's context.
     */
    public final int getTotalItemCount() {
        return this.getMaxPointCount() + this.seriesGroups.getSeriesAxis(0).context.getItemCount();
    }
    
    /**
     * No null or range check: call only with an index below getListenerCount.
     */
    public final ChartListener getListener(final int index) {
        return (ChartListener)this.listeners.elementAt(index);
    }
    
    public final int getListenerCount() {
        return (this.listeners != null) ? this.listeners.size() : 0;
    }
    
    public final SeriesListener getSeries(final int index) {
        return (SeriesListener)this.seriesListeners.elementAt(index);
    }
    
    public final int getSeriesCount() {
        return (this.seriesListeners != null) ? this.seriesListeners.size() : 0;
    }
    
    public final short getChartType() {
        return this.chartType;
    }
    
    /**
     * Goes through getGroup, so an invalid group index throws StyleUnits just as an invalid point
     * index does.
     */
    public final SeriesView getDataPoint(final int groupIndex, final int pointIndex) throws com.mirafen.util.StyleUnits {
        final ChartModel2 group = this.getGroup(groupIndex);
        if (pointIndex >= 0 && pointIndex < group.getPointCount()) {
            return group.getPoint(pointIndex);
        }
        throw new com.mirafen.util.StyleUnits();
    }
    
    /**
     * Requires setModel to have been called; every data read in this class goes through here.
     */
    public final ChartDataSource getDataModel() {
        return this.model.getDataSource();
    }
    
    /**
     * Grows the list so index fits and fills only the new slots with text built from the 1-based
     * position. Example: with 2 entries, index 4 fills slots 2, 3 and 4 from "3", "4" and "5".
     * Existing entries are never rebuilt.
     */
    public final com.mirafen.util.CharBuffer getLabel(final int index) {
        final int size = this.labelStrings.getSize();
        if (index >= size) {
            final int newSize = index + 1;
            this.labelStrings.resize(newSize, true);
            for (int i = size; i < newSize; ++i) {
                this.labelStrings.set(i, new com.mirafen.util.CharBuffer(MD.getInstance(this.getFormatContext()).getFormatted(1073741824, String.valueOf(i + 1))));
            }
        }
        return (com.mirafen.util.CharBuffer)this.labelStrings.get2(index);
    }
    
    /**
     * Same growth rule as getLabel, with numbers instead of text. Example: on an empty list, index
     * 2 creates slots 0, 1 and 2 holding 1.0, 2.0 and 3.0.
     */
    public final com.mirafen.util.CellContext getValueSlot(final int index) {
        final int size = this.cellNumbers.getSize();
        if (index >= size) {
            final int newSize = index + 1;
            this.cellNumbers.resize(newSize, true);
            for (int i = size; i < newSize; ++i) {
                final com.mirafen.util.CellContext cellContext = new com.mirafen.util.CellContext();
                cellContext.setValue((double)(i + 1));
                this.cellNumbers.set(i, cellContext);
            }
        }
        return (com.mirafen.util.CellContext)this.cellNumbers.get2(index);
    }
    
    public final app.render.PaintOptions getChartProperties() {
        return this.getChartArea();
    }
    
    /**
     * Created lazily and only once a model exists; without a model this returns null. The new view
     * is registered with the workbook state before being returned.
     */
    public final app.render.PaintOptions getChartArea() {
        if (this.model != null && this.chartArea == null) {
            final app.render.WorkbookState workbookState = this.model.getWorkbookState();
            this.chartArea = this.createViewFor(workbookState);
            workbookState.setView(this.chartArea);
            this.afterChartAreaCreated();
        }
        return this.chartArea;
    }
    
    public final DisplayOptions getStyleSettings() {
        return this.styleSettings;
    }
    
    /**
     * Collects the styles of the four layers, in the order title, axis, legend and series groups,
     * into one array left unsorted; the item state is reset before the layers add to it.
     */
    public final com.mirafen.util.ObjectList createSerializer() {
        final com.mirafen.util.SortedArray sorted = new com.mirafen.util.SortedArray((itemClass == null) ? (itemClass = app.format.Style.class) : itemClass);
        final com.mirafen.util.ItemState state = new com.mirafen.util.ItemState(this.getFormatContext());
        state.reset();
        sorted.setOptions(true, false, state);
        sorted.setSorted(false);
        this.titleLayer.addItems(sorted);
        this.axisLayer.addItems(sorted);
        this.legendLayer.addItems(sorted);
        this.seriesGroups.addItems(sorted);
        return sorted;
    }
    
    /**
     * Starts from the title layer's format, then lets the refreshed series groups add theirs. The
     * line and fill parts are marked unused, so only the remaining parts count.
     */
    public final ChartFormat createFormat() {
        final FormatImpl formatImpl = new FormatImpl(this);
        this.titleLayer.writeTo(formatImpl);
        this.getRefreshedGroups().applyFormat(formatImpl);
        formatImpl.lineFormat.setUsed(false);
        formatImpl.fillFormat.setUsed(false);
        return formatImpl;
    }
    
    public final com.mirafen.util.ThreadContext getFormatContext() {
        return this.model.getContext();
    }
    
    public final FormatStore getTitleLayer() {
        return this.titleLayer;
    }
    
    public final ChartSeriesSet getOverlay() {
        return this.legendLayer;
    }
    
    /**
     * Same legend as getOverlay, but only after the data has been reclassified when needed.
     */
    public final ChartSeriesSet getOverlayUpdated() {
        this.refreshState();
        return this.legendLayer;
    }
    
    /**
     * Length of the longest series; 0 when there are no series.
     */
    public final int getMaxPointCount() {
        final ChartDataSource dataModel = this.getDataModel();
        int n = 0;
        int i = dataModel.getSize();
        while (i-- > 0) {
            n = Math.max(n, dataModel.getCountAt(i));
        }
        return n;
    }
    
    /**
     * Per-series point limit checked by refreshState: 4000 while the extended-range flag is set,
     * 32000 otherwise.
     */
    public final int getMaxDataCells() {
        return this.isExtendedRange() ? 4000 : 32000;
    }
    
    public final ChartModelView getModel() {
        return this.model;
    }
    
    public final app.format.Palette getDrawOptions() {
        return this.getModel().getPalette();
    }
    
    public final ChartElement4 getGroupSettings() {
        return this.seriesGroups;
    }
    
    public final ChartElement4 getActiveGroups() {
        return this.getRefreshedGroups();
    }
    
    public final DataTable getDataSettings() {
        return this.getSeriesStore();
    }
    
    public final SeriesStore getSeriesStore() {
        return this.seriesStore;
    }
    
    public final Toggleable getToggleable() {
        return this.model.getToggleable();
    }
    
    /**
     * The chart's own text with the given resource id (MD's labels).
     */
    public final String getString(final int id) {
        return MD.getInstance(this.getFormatContext()).lookup(id);
    }
    
    public final String getNumberFormat(final int index) {
        return MD.getInstance(this.getFormatContext()).getLabelAt(index);
    }
    
    /**
     * Refreshes the groups first, then accepts only indexes from 0 below the series list size;
     * anything else throws StyleUnits.
     */
    public final ChartModel2 getGroup(final int index) throws com.mirafen.util.StyleUnits {
        final ChartModel3 groups = this.getRefreshedGroups();
        if (index >= 0 && index < groups.getSeriesListSize()) {
            return groups.getSeriesPoint(index);
        }
        throw new com.mirafen.util.StyleUnits();
    }
    
    public final TitleLayout getTitleLayout() {
        return this.axisLayer;
    }
    
    /**
     * Same axis layer as getTitleLayout, reclassifying the data first when needed.
     */
    public final TitleLayout getTitleLayoutUpdated() {
        this.refreshState();
        return this.axisLayer;
    }
    
    public final app.format.Rectangle2 getChartBounds() {
        return this.chartBounds;
    }
    
    public final boolean isChartAreaCreated() {
        return this.chartArea != null;
    }
    
    /**
     * Resets to type 0; resetTitles decides whether the page titles are rebuilt from the context
     * defaults.
     */
    public final void reinitialize(final boolean resetTitles) {
        this.reset(resetTitles, (short)0);
    }
    
    /**
     * Marks both data and layout stale, stores the type, and returns display options and all four
     * layers to their defaults. The title layer is reinitialised again through resetTitleLayer, so
     * its margin of 15 survives. Cached data buffers are dropped last.
     */
    public final void reset(final boolean resetTitles, final short type) {
        this.needsUpdate = true;
        this.invalidated = true;
        this.recalcPending = false;
        this.refreshNeeded = false;
        this.chartType = type;
        this.styleSettings.reset();
        this.titleLayer.initialize(true, false);
        this.seriesGroups.resetDefaults();
        this.legendLayer.resetToDefaults();
        this.axisLayer.initialize(true, true);
        if (resetTitles) {
            this.chartTitles.init(this.getFormatContext().getDefaults());
        }
        this.resetTitleLayer();
        this.clearBuffers();
        // A new chart lays its parts out itself; a plot position read from a file turns this off.
        this.setUpToDate(true);
    }
    
    /**
     * 1536 is 0x600; a full refresh adds 0x800, so refresh(true) sends 0xE00 (3584), the same
     * value markAllDirty uses.
     */
    public final void refresh(final boolean full) {
        int n = 1536;
        if (full) {
            n |= 0x800;
        }
        this.broadcastChange(n);
    }
    
    /**
     * Uses broadcastDirty, which calls chartDirty on each listener but, unlike the other
     * broadcasts, sends no changeFinished and does not update the model.
     */
    public final void markAllDirty() {
        this.needsUpdate = true;
        this.broadcastDirty(3584);
    }
    
    /**
     * Only the layout is marked stale; the data classification is kept.
     */
    public final void markSizeDirty() {
        this.invalidated = true;
        this.broadcastChange(1536);
    }
    
    public final boolean isRecalcPending() {
        return this.recalcPending;
    }
    
    /**
     * A linked model always counts as drawn. Otherwise the legend offset, the axis offset and the
     * series groups must all be ready.
     */
    public final boolean isDrawn() {
        return this.isLinked() || (this.legendLayer.offset.isVisible() && this.axisLayer.offset.isVisible() && this.seriesGroups.isReady());
    }
    
    public final boolean isLinked() {
        return this.model.isLinked();
    }
    
    /**
     * Editable only when the model is linked and its toggleable is not active.
     */
    public final boolean isDataEditable() {
        return this.isLinked() && !this.getToggleable().isActive();
    }
    
    public final boolean isType2() {
        return this.chartType == 2;
    }
    
    public final boolean isType2Or3() {
        return this.isType2() || this.chartType == 3;
    }
    
    public final boolean isType4() {
        return this.chartType == 4;
    }
    
    public final boolean isRadarType() {
        return this.chartType == 10;
    }
    
    public final boolean isType9() {
        return this.chartType == 9;
    }
    
    public final boolean isType0Or4() {
        return this.chartType == 0 || this.chartType == 4;
    }
    
    public final boolean isStockType() {
        return this.chartType == 5;
    }
    
    public final boolean isType7() {
        return this.chartType == 7;
    }
    
    public final boolean isType1() {
        return this.chartType == 1;
    }
    
    public final boolean isType6() {
        return this.chartType == 6;
    }
    
    public final boolean isType11() {
        return this.chartType == 11;
    }
    
    public final boolean isType12() {
        return this.chartType == 12;
    }
    
    public final boolean isPolarType() {
        return this.chartType == 13;
    }
    
    /**
     * Read from series axis 0, so the series groups must hold at least one axis.
     */
    public final boolean hasVaryingColors() {
        return this.seriesGroups.getSeriesAxis(0).hasVaryingColors();
    }
    
    /**
     * Scales into rect3 first, then divides each field by 15 with integer division. Example: a
     * scaled x of 2072 becomes 138.
     */
    public final void convertToPoints(final app.format.Rectangle2 rectangle2, final app.format.Rectangle2 rectangle3) {
        this.scaleBounds(rectangle2, rectangle3);
        final app.format.Rectangle2 rectangle4 = rectangle3;
        rectangle4.x /= 15;
        final app.format.Rectangle2 rectangle5 = rectangle3;
        rectangle5.y /= 15;
        final app.format.Rectangle2 rectangle6 = rectangle3;
        rectangle6.width /= 15;
        final app.format.Rectangle2 rectangle7 = rectangle3;
        rectangle7.height /= 15;
    }
    
    // Scales a rectangle given in 1/4000 units to the inner chart bounds, offset by 72.
    public final void scaleBounds(final app.format.Rectangle2 rectangle2, final app.format.Rectangle2 rectangle3) {
        // readChartBounds briefly shrinks chartBounds, so x and y are the inner width and height.
        final app.format.Point2 cachedPoint = this.getCachedPoint();
        this.readChartBounds(cachedPoint);
        final int x = cachedPoint.x;
        final int y = cachedPoint.y;
        // Adding 2000 before dividing by 4000 rounds halves up. Example: x = 1000 with an inner
        // width of 8000 gives (8000000 + 2000) / 4000 = 2000, plus 72 = 2072.
        rectangle3.x = 72 + (rectangle2.x * x + 2000) / 4000;
        rectangle3.y = 72 + (rectangle2.y * y + 2000) / 4000;
        rectangle3.width = (rectangle2.width * x + 2000) / 4000;
        rectangle3.height = (rectangle2.height * y + 2000) / 4000;
    }
    
    /**
     * Reclassifies the data first so the legend refreshes against current series.
     */
    public final void refreshOverlay() {
        this.refreshState();
        this.legendLayer.refresh();
    }
    
    /**
     * When the last listener goes, the list and the batch token are both released, and later
     * broadcasts do nothing until a listener is added.
     */
    public final void removeListener(final ChartListener chartListener) {
        if (this.listeners != null) {
            this.listeners.removeElement(chartListener);
            if (this.listeners.size() < 1) {
                this.listeners = null;
                this.token = null;
            }
        }
    }
    
    /**
     * Acts only when the drawn state really changes. With a linked model isDrawn is always true,
     * so setUpToDate(true) then does nothing.
     */
    public final void setUpToDate(final boolean drawn) {
        if (this.isDrawn() != drawn) {
            this.seriesGroups.setAxesVisible(drawn);
            this.legendLayer.setEnabled(drawn);
            this.axisLayer.offset.setVisible(drawn);
            this.refresh(false);
        }
    }
    
    /**
     * Nothing happens when the type is unchanged. Without rebuild, the type and styles are swapped
     * silently and no listener is notified.
     */
    public final void changeType(final short type, final boolean rebuild, final boolean keepFormats) {
        if (this.chartType != type) {
            final short chartType = this.chartType;
            if (rebuild) {
                this.refreshState();
                // Read after refreshState and before chartType changes, so it describes the groups
                // as built for the old type.
                final boolean fullRebuild = this.seriesGroups.needsFullRebuild();
                this.chartType = type;
                if (fullRebuild) {
                    this.seriesGroups.applyFormatDefaults();
                }
                this.seriesGroups.applyStyle(chartType, type, rebuild, keepFormats);
                this.needsUpdate = true;
                // Lines are shown only for types outside isDefaultType (6, 7 and 10).
                this.seriesGroups.setLinesVisible(!this.isDefaultType());
                // Flag 2 drops the plot items a listener made for the old type (ChartCanvas' group
                // views), so they are made again for the new one.
                this.broadcastChange(2);
                this.refresh(true);
            }
            else {
                this.chartType = type;
                this.seriesGroups.applyStyle(chartType, type, rebuild, keepFormats);
            }
        }
    }
    
    /**
     * The title layer is initialised with both flags off and its margin then set to 15; reset
     * relies on this running after the layers' own defaults.
     */
    public final void resetTitleLayer() {
        this.titleLayer.initialize(false, false);
        this.titleLayer.options.setMargin(15);
    }
    
    /**
     * Needs the chart area; every item's anchor must be a ColorBuffer, which is what bindHandle
     * produces.
     */
    public final void applyScale(final double scaleX, final double scaleY) {
        final app.render.PaintOptions area = this.getChartArea();
        int i = area.count();
        while (i-- > 0) {
            ((ColorBuffer)area.getItem(i).getAnchor()).setScale(scaleX, scaleY);
        }
    }
    
    /**
     * Each text layer recomputes its maximum, then the series groups redo their layout.
     */
    public final void flushSubViews() {
        this.titleLayer.refreshMax();
        this.axisLayer.refreshMax();
        this.legendLayer.refreshMax();
        this.seriesGroups.applyLayout();
    }
    
    /**
     * Only FormatImpl is accepted; any other ChartFormat fails the cast with a ClassCastException.
     * Values are turned into indexes before the title layer and groups read them.
     */
    public final void applyFormat(final ChartFormat chartFormat) {
        final FormatImpl formatImpl = (FormatImpl)chartFormat;
        formatImpl.values2Indexes();
        this.titleLayer.readFrom(formatImpl);
        this.seriesGroups.applyFormatReverse(formatImpl);
        this.refresh(false);
    }
    
    public final void setModel(final ChartModelView model) {
        this.model = model;
        // The chart runs under its document's context, which its views lock (getFormat).
        this.applyTo(model.getContext());
    }
    
    /**
     * The size is stored only for a resizable model, but pending layout is flushed either way.
     */
    public final void setSize(final int width, final int height) {
        this.updateBounds(width, height, this.model.isResizable());
    }
    
    public final boolean needsColorRefresh() {
        return this.isType0Or4() || this.isType2Or3() || this.isType1() || this.isType6() || this.isPolarType();
    }
    
    public final boolean isStandard() {
        return this.isDefaultType();
    }
    
    /**
     * True only for types 0 and 4 when axis 0 has no varying colors and the first series group has
     * no separate axis.
     */
    public final boolean needsLabelRefresh() {
        return this.isType0Or4() && !this.hasVaryingColors() && !this.seriesGroups.getFirstSeriesGroup().hasSeparateAxis();
    }
    
    public final boolean isPlainLine() {
        return this.isDefaultType() && !this.isType4();
    }
    
    /**
     * False only for types 6, 7 and 10; every other type, including unlisted values, counts as
     * default.
     */
    public final boolean isDefaultType() {
        return !this.isType7() && !this.isType6() && !this.isRadarType();
    }
    
    public final boolean isDefaultNotPattern() {
        return this.isDefaultType() && !this.isPatternOrContour();
    }
    
    public final boolean isPatternOrContour() {
        return this.isType11() || this.isType12();
    }
    
    /**
     * Varying colors or an empty axis-0 context always give false. Type 5 defers to whether all
     * series are visible; otherwise only types 1, 2 and 13 qualify.
     */
    public final boolean needsAxisUpdate() {
        if (this.hasVaryingColors() || this.seriesGroups.getSeriesAxis(0).context.isEmpty6()) {
            return false;
        }
        if (this.isStockType()) {
            return this.seriesGroups.allSeriesVisible();
        }
        return this.isType2() || this.isType1() || this.isPolarType();
    }
    
    public final boolean isNonDefaultType() {
        return !this.isDefaultType();
    }
    
    /**
     * Default type with the extended-range flag off.
     */
    public final boolean isStandardSmall() {
        return this.isDefaultType() && !this.isExtendedRange();
    }
    
    /**
     * Applies to types 0 to 5 but not to a locked legend while the extended-range flag is set.
     */
    public final boolean needsSeriesRefresh() {
        return (this.isType0Or4() || this.isType2Or3() || this.isType1() || this.isStockType()) && (!this.isExtendedRange() || !this.seriesGroups.legend.locked);
    }
    
    public final boolean isSimpleSeries() {
        return this.isType0Or4() || this.isType2Or3() || this.isType1() || this.isStockType();
    }
    
    public final boolean isScatterVariant() {
        return this.isType9();
    }
    
    /**
     * Scatter (8) and bubble (9) charts take their x values from the data as well.
     */
    public final boolean isXYType() {
        return this.chartType == 8 || this.isScatterVariant();
    }
    
    // Classifies the data model: 0 = no usable data, 1 = usable, 2 = too large.
    public final short refreshState() {
        // When needsUpdate is false the cached state is returned without touching the data.
        if (this.needsUpdate) {
            final ChartDataSource dataModel = this.getDataModel();
            // The data source drops its cached values before they are counted again.
            dataModel.clearAll();
            this.needsUpdate = false;
            int size = dataModel.getSize();
            int n = 0;
            int i = size;
            // n counts the visible series; the data is treated as usable only
            // when at least one such series exists.
            while (i-- > 0) {
                if (dataModel.isVisibleAt(i)) {
                    ++n;
                }
            }
            if (n < 1) {
                this.dataState = 0;
            }
            else if (size > 255) {
                this.dataState = 2;
            }
            else {
                int n2 = 0;
                int n3 = 0;
                int j = size;
                while (j-- > 0) {
                    final int countAt = dataModel.getCountAt(j);
                    n2 = Math.max(n2, countAt);
                    n3 += countAt;
                }
                // Series exist but none has points, which counts as no usable data.
                if (n2 < 1) {
                    this.dataState = 0;
                }
                else if (n2 > this.getMaxDataCells() || n3 > 256000) {
                    this.dataState = 2;
                }
                else {
                    // Only usable data refreshes the series range, legend entries and axis; for
                    // states 0 and 2 the layers keep what they had.
                    this.dataState = 1;
                    this.seriesGroups.updateSeriesRange();
                    this.legendLayer.invalidateEntries();
                    this.axisLayer.update();
                    if (this.model.isLinked()) {
                        if (this.seriesStore == null) {
                            this.seriesStore = new SeriesStore(this);
                        }
                    }
                    else if (this.seriesStore != null) {
                        this.seriesStore.clear();
                        this.seriesStore = null;
                    }
                }
            }
        }
        return this.dataState;
    }
    
    /**
     * ensureScope always receives null here, so each call yields a new Scope.
     */
    private com.mirafen.util.Scope createScope() {
        return this.ensureScope((com.mirafen.util.Scope)null);
    }
    
    private com.mirafen.util.Scope ensureScope(com.mirafen.util.Scope scope) {
        if (scope == null) {
            scope = new com.mirafen.util.Scope();
        }
        return scope;
    }
    
    /**
     * Created on first request and kept for the chart's lifetime.
     */
    final DisplayFlags getDisplayFlags() {
        if (this.displayFlags == null) {
            this.displayFlags = new DisplayFlags();
        }
        return this.displayFlags;
    }
    
    /**
     * Fonts of the three text layers are normalised before the series groups update, and the flag
     * is cleared only after both steps.
     */
    final void flushIfDirty() {
        if (this.layoutEnabled && this.invalidated) {
            this.titleLayer.normalizeFont();
            this.axisLayer.normalizeFont();
            this.legendLayer.normalizeFont();
            this.seriesGroups.applyUpdate();
            this.invalidated = false;
        }
    }
    
    /**
     * Like every broadcast below, this does nothing without listeners: beginBatch then returns
     * false, and neither changeFinished nor the model update runs.
     */
    final void broadcastFormat(final int changeType) {
        if (this.beginBatch(changeType)) {
            for (int count = this.getListenerCount(), i = 0; i < count; ++i) {
                this.getListener(i).formatChanged(this.token);
            }
            this.notifyListeners();
        }
    }
    
    private final void broadcastChange(final int changeType) {
        if (this.beginBatch(changeType)) {
            for (int count = this.getListenerCount(), i = 0; i < count; ++i) {
                this.getListener(i).chartChanged(this.token);
            }
            this.notifyListeners();
        }
    }
    
    private final void broadcastDirty(final int changeType) {
        if (this.beginBatch(changeType)) {
            for (int count = this.getListenerCount(), i = 0; i < count; ++i) {
                this.getListener(i).chartDirty(this.token);
            }
        }
    }
    
    private final void afterChartAreaCreated() {
    }
    
    final void broadcastData(final int changeType) {
        if (this.beginBatch(changeType)) {
            for (int count = this.getListenerCount(), i = 0; i < count; ++i) {
                this.getListener(i).dataChanged(this.token);
            }
            this.notifyListeners();
        }
    }
    
    /**
     * Sent after every listener has handled the change; the model update always follows, and
     * commit calls this directly.
     */
    private final void notifyListeners() {
        for (int count = this.getListenerCount(), i = 0; i < count; ++i) {
            this.getListener(i).changeFinished();
        }
        this.model.update();
    }
    
    final void broadcastLabel(final int changeType) {
        if (this.beginBatch(changeType)) {
            for (int count = this.getListenerCount(), i = 0; i < count; ++i) {
                this.getListener(i).labelChanged(this.token);
            }
            this.notifyListeners();
        }
    }
    
    /**
     * The range is stored on the shared token before listeners see it, so it reflects this call
     * only.
     */
    final void broadcastRange(final int changeType, final int first, final int last) {
        if (this.beginBatch(changeType)) {
            this.token.setRange(first, last);
            for (int count = this.getListenerCount(), i = 0; i < count; ++i) {
                this.getListener(i).rangeChanged(this.token);
            }
            this.notifyListeners();
        }
    }
    
    /**
     * As with broadcastRange, the position is written to the shared token first.
     */
    final void broadcastPosition(final int changeType, final int position) {
        if (this.beginBatch(changeType)) {
            this.token.setPosition(position);
            for (int count = this.getListenerCount(), i = 0; i < count; ++i) {
                this.getListener(i).positionChanged(this.token);
            }
            this.notifyListeners();
        }
    }
    
    final void broadcastScale(final int changeType) {
        if (this.beginBatch(changeType)) {
            for (int count = this.getListenerCount(), i = 0; i < count; ++i) {
                this.getListener(i).scaleChanged(this.token);
            }
            this.notifyListeners();
        }
    }
    
    /**
     * textId is resolved through getLabelAt, as in getNumberFormat, and then formatted together
     * with s under id.
     */
    final String formatText(final int id, final int textId, final String s) {
        final MD instance = MD.getInstance(this.getFormatContext());
        return instance.getFormatted3(id, instance.getLabelAt(textId), s);
    }
    
    final String formatString(final int id, final String s, final String s2) {
        return MD.getInstance(this.getFormatContext()).getFormatted3(id, s, s2);
    }
    
    /**
     * The same writer is reset and returned on each call, so a caller must finish with the text
     * before asking again.
     */
    final com.mirafen.util.FormulaWriter getColorBuffer() {
        if (this.colorWriter == null) {
            this.colorWriter = new com.mirafen.util.FormulaWriter();
        }
        this.colorWriter.reset();
        return this.colorWriter;
    }
    
    /**
     * A new writer of the caller's own, for texts built from several parts.
     */
    final com.mirafen.util.FormulaWriter createWriter() {
        return new com.mirafen.util.FormulaWriter();
    }
    
    /**
     * Separate from getColorBuffer's writer, so one text of each kind can be built at the same
     * time.
     */
    final com.mirafen.util.FormulaWriter getLineBuffer() {
        if (this.styleWriter == null) {
            this.styleWriter = new com.mirafen.util.FormulaWriter();
        }
        this.styleWriter.reset();
        return this.styleWriter;
    }
    
    final com.mirafen.util.ObjectList getBackgroundColors() {
        if (this.backgroundIndexes == null) {
            this.backgroundIndexes = new com.mirafen.util.ObjectList();
        }
        return this.backgroundIndexes;
    }
    
    final com.mirafen.util.ObjectList getPatternIndexes() {
        if (this.patternIndexes == null) {
            this.patternIndexes = new com.mirafen.util.ObjectList();
        }
        return this.patternIndexes;
    }
    
    final com.mirafen.util.ObjectList getMarkerStyles() {
        if (this.markerStyles == null) {
            this.markerStyles = new com.mirafen.util.ObjectList();
        }
        return this.markerStyles;
    }
    
    final app.format.Point2 getCachedPoint() {
        if (this.point == null) {
            this.point = new app.format.Point2();
        }
        return this.point;
    }
    
    final com.mirafen.util.ObjectList getForegroundColors() {
        if (this.foregroundIndexes == null) {
            this.foregroundIndexes = new com.mirafen.util.ObjectList();
        }
        return this.foregroundIndexes;
    }
    
    /**
     * Overwrites the single shared holder; a previously returned holder changes value too.
     */
    final com.mirafen.util.CellContext getNumberValueFor(final double value) {
        if (this.cellContext == null) {
            this.cellContext = new com.mirafen.util.CellContext();
        }
        this.cellContext.setValue(value);
        return this.cellContext;
    }
    
    /**
     * Built on first use and kept, so later changes to the context's format rules do not reach it.
     */
    final com.mirafen.util.CellRecord getPercentFormat() {
        if (this.markerRecord == null) {
            this.markerRecord = createPercentFormat(this.getPercentSign(), this.getFormatContext());
        }
        return this.markerRecord;
    }
    
    final String getPercentSign() {
        return "%";
    }
    
    /**
     * Reads the inner size by shrinking chartBounds by 72, copying width and height, then growing
     * it back by 72.
     */
    final void readChartBounds(final app.format.Point2 point2) {
        this.shrinkBounds();
        point2.x = this.chartBounds.width;
        point2.y = this.chartBounds.height;
        this.growBounds();
    }
    
    /**
     * Every group access that needs current data goes through here so refreshState runs first.
     */
    private final ChartModel3 getRefreshedGroups() {
        this.refreshState();
        return this.seriesGroups;
    }
    
    /**
     * A null cell gives empty text. Without a record the cell formats itself; otherwise the record
     * formats the cell. Any failed formatting empties the writer, and the result is capped at 255
     * characters.
     */
    final com.mirafen.util.FormulaWriter applyPercentFormat(com.mirafen.util.CellContext cellContext, final com.mirafen.util.CellRecord cellRecord, final com.mirafen.util.FormulaWriter formulaWriter) {
        boolean formatted;
        if (cellContext == null) {
            formatted = false;
        }
        else {
            final com.mirafen.util.ThreadContext formatContext = this.getFormatContext();
            if (cellRecord == null) {
                formatted = cellContext.formatTo(formulaWriter, formatContext);
            }
            else {
                formatted = cellRecord.format(formatContext, cellContext, formulaWriter);
            }
        }
        if (!formatted) {
            formulaWriter.reset();
        }
        formulaWriter.length = Math.min(formulaWriter.length, 255);
        return formulaWriter;
    }
    
    // A right-to-left locale (code page class 4, the one TextLayout rotates stacked text for)
    // mirrors the chart: the legend's default side swaps.
    final boolean isMirrored() {
        return com.mirafen.util.CodePageUtil.toMappedCode(this.getFormatContext().getCodePage()) == 4;
    }
    
    /**
     * A fresh record built from the text s with the context's rules; getPercentFormat caches the
     * one built from "%".
     */
    static final com.mirafen.util.CellRecord createPercentFormat(final String s, final com.mirafen.util.ThreadContext threadContext) {
        final com.mirafen.util.CellRecord cellRecord = new com.mirafen.util.CellRecord(0, false);
        applyPercentText(cellRecord, threadContext, s);
        return cellRecord;
    }
    
    static final void applyPercentText(final com.mirafen.util.CellRecord cellRecord, final com.mirafen.util.ThreadContext threadContext, final String s) {
        // The scanner comes from the context and is handed back to it after parsing.
        final com.mirafen.util.CharScanner scanner = threadContext.obtainText(s);
        if (cellRecord.parse(scanner, 768)) {
        }
        threadContext.release(scanner);
    }
    
    /**
     * Truncates toward zero, then rounds up only when the fraction exceeds 0.5. Example: 2.5 gives
     * 2, 2.6 gives 3, and -2.7 gives -2.
     */
    static final int roundToInt(final double value) {
        int rounded = (int)value;
        if (value - rounded > 0.5) {
            ++rounded;
        }
        return rounded;
    }
    
    /**
     * invalidated is set only on a real size change, so an unchanged size flushes only layout that
     * was already pending.
     */
    private void updateBounds(final int width, final int height, final boolean resize) {
        if (resize && (width != this.chartBounds.width || height != this.chartBounds.height)) {
            this.chartBounds.setSize(width, height);
            this.invalidated = true;
        }
        this.flushIfDirty();
    }
    
    /**
     * Creates the token on first need and stamps it with the change type; false means no listener
     * will be called.
     */
    private boolean beginBatch(final int changeType) {
        if (this.getListenerCount() > 0) {
            if (this.token == null) {
                this.token = new ChangeBatch(this);
            }
            this.token.setType(changeType);
            return true;
        }
        return false;
    }
    
    private void shrinkBounds() {
        this.chartBounds.inflate(-72, -72);
    }
    
    private void growBounds() {
        this.chartBounds.inflate(72, 72);
    }
    
    /**
     * When the series groups hold no points, the cached data buffers are released.
     */
    final void resetIfEmpty() {
        if (this.seriesGroups.getTotalPointCount() == 0) {
            this.clearBuffers();
        }
    }
    
    /**
     * Clears each of the six matrices before dropping the array, so getDataBuffers rebuilds all
     * six later.
     */
    private final void clearBuffers() {
        if (this.buffers != null) {
            for (int i = 0; i < 6; ++i) {
                this.buffers[i].clear();
                this.buffers[i] = null;
            }
            this.buffers = null;
        }
    }
    
    final com.mirafen.util.CellMatrix[] getDataBuffers() {
        if (this.buffers == null) {
            this.buffers = new com.mirafen.util.CellMatrix[6];
            for (int i = 0; i < 6; ++i) {
                this.buffers[i] = new com.mirafen.util.CellMatrix();
            }
        }
        return this.buffers;
    }
    
    public final void reset() {
    }
    
    public final void register(final app.render.CellContent cellContent) {
    }
    
    public final app.sheet.Annotation getLock() {
        return null;
    }
    
    public final app.render.PaintOptions createViewFor(final app.render.WorkbookState workbookState) {
        return new app.sheet.Sheet(this, workbookState);
    }
    
    public final app.render.PaintOptions createNode(final app.render.WorkbookState workbookState, final int n, final com.mirafen.util.LoadContext extent) {
        return new app.render.PaintOptions(this, workbookState, n, extent);
    }
    
    /**
     * A null storage gets a new ColorBuffer built from the token; an existing one is filled in
     * place and returned. The token must be a FlagSettings and the storage a ColorBuffer.
     */
    public final app.render.CellStorage bindHandle(final app.render.CellStorage cellStorage, final app.render.Token cellSource) {
        if (cellStorage == null) {
            return new ColorBuffer((FlagSettings)cellSource);
        }
        ((ColorBuffer)cellStorage).copy((FlagSettings)cellSource);
        return cellStorage;
    }
    
    /**
     * The reverse of bindHandle: captures the buffer's settings in a new FlagSettings.
     */
    public final app.render.Token getHandle(final app.render.CellStorage cellStorage) {
        return new FlagSettings((ColorBuffer)cellStorage);
    }
    
    public final void bindFormat(final app.render.CellStorage cellStorage, final app.format.LongPoint longPoint) {
    }
    
    /**
     * onAttach and onDetach manage the model's render listeners, onUpdate and onRemove its data
     * listeners, and onMove adds a layout listener.
     */
    public final void onAttach(final app.render.CellContent cellContent) {
        this.model.addRenderListener(cellContent);
    }
    
    public final void onDetach(final app.render.CellContent cellContent) {
        this.model.removeRenderListener(cellContent);
    }
    
    public final void onUpdate(final app.render.CellContent cellContent) {
        this.model.addDataListener(cellContent);
    }
    
    public final void onRemove(final app.render.CellContent cellContent) {
        this.model.removeDataListener(cellContent);
    }
    
    public final void onMove(final app.render.CellContent cellContent) {
        this.model.addLayoutListener(cellContent);
    }
    
    /**
     * Sends changeFinished and updates the model without any preceding broadcast.
     */
    public final void commit() {
        this.notifyListeners();
    }
    
    public final void setRange(final app.render.CellStorage cellStorage, final long start, final long end) {
    }
    
    public final boolean acceptsView(final com.mirafen.util.Scope scope) {
        return false;
    }
    
    public final com.mirafen.util.Handle createHandle(final com.mirafen.util.Scope scope) {
        return null;
    }
    
    public final void attachHandle(final com.mirafen.util.Handle handle, final com.mirafen.util.Scope scope) {
    }
    
    private static final Class loadClass(final String s) {
        try {
            return Class.forName(s);
        }
        catch (ClassNotFoundException ex) {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }

    /**
     * Created by getOptions on first use.
     */
    private ChartOptions options;

    /**
     * The order the pie's rounded percentages are corrected in (ChartDataCache), made on first use.
     */
    final ChartOptions getOptions() {
        if (this.options == null) {
            this.options = new ChartOptions(this);
        }
        return this.options;
    }

    /**
     * Lines and edges are drawn smoothed when the display options ask for smooth lines.
     */
    public final boolean isAntialiased() {
        return this.styleSettings.isSmoothLines();
    }

    /**
     * True for every type that works by series; false for pie (6) and doughnut (7) charts, which
     * show one legend entry and a percentage per point.
     */
    public final boolean isPointMode() {
        return !this.isType6() && !this.isType7();
    }

    /**
     * Bubble charts (9) label their points with the bubble size as well.
     */
    public final boolean hasExtendedLabels() {
        return this.isType9();
    }

    /**
     * The General number format of the model, which a data label linked to its source uses.
     */
    final com.mirafen.util.CellRecord getDefaultFormat() {
        return this.model.getCellRecord();
    }

    /**
     * The code text of the General format, written as a label writes its own format's code, so a
     * label can tell an own format that is General from one that is not.
     */
    final com.mirafen.util.CharBuffer getGeneralFormatText() {
        // A fresh writer receives the General format's code emitted with flag 256, so the text
        // belongs to the caller alone.
        final com.mirafen.util.FormulaWriter text = this.createWriter();
        this.getDefaultFormat().emit(this.getFormatContext(), 256, text);
        return text;
    }

    /**
     * A pie or bar of pie gathers its smallest points into one last point ("Other").
     */
    final boolean hasSummaryPoint() {
        return this.seriesGroups.getFirstElement().isFilterEnabled();
    }

    /**
     * A 3-D chart takes only the types that have a 3-D form (CopyUtil.isSupported).
     */
    public final boolean isRestricted() {
        return this.seriesGroups.useSharedFormats;
    }

    /**
     * The chart's legend as its own class, for the layout options that the series set interface
     * does not carry.
     */
    final ChartFormatSet getRootFormat() {
        return this.legendLayer;
    }

    /**
     * A scratch list of points, replaced on the next call (TrendLine.getPoints).
     */
    final com.mirafen.util.ObjectList getTempPointList() {
        // Created once; later calls return the same list object.
        if (this.tempPoints == null) {
            this.tempPoints = new com.mirafen.util.ObjectList();
        }
        return this.tempPoints;
    }

    private com.mirafen.util.ObjectList tempPoints;

    /**
     * The options of the chart's default text, whose step turns axis labels that do not fit.
     */
    final TextOptions getAxis() {
        return this.titleLayer.options;
    }

    /**
     * Removes the series with the given index, as the sheet chart's data part does when one of its
     * rows goes: the chart then classifies its data again and redraws.
     */
    final void removeAt(final int seriesIndex) {
        // markAllDirty sets needsUpdate, so the next refreshState reclassifies the remaining
        // series.
        this.seriesGroups.removeSeries(seriesIndex);
        this.markAllDirty();
    }
}
