/*
 * Holds a chart's model: a list of Series, a list of ChartGroup objects the series are attached
 * to, and the formats for axes, legend, titles, footers and plot area, all bound to the ChartCore
 * passed to the constructor. Most bulk operations walk the groups and then the series by index,
 * forwarding one step (layout, refresh, format application) to each of them. The series count
 * changes through resizeSeries, which attaches new series to group 0 or detaches trailing ones and
 * renumbers the rest. Redraw and layout requests are sent to the context as bit flags through
 * broadcastLabel.
 */
package com.mirafen.chart;

import math.MathUtil;

public class ChartModel3 extends com.mirafen.util.ObjectBase implements ChartElement4 {

    public FormatBase axes;

    public AxisStyle legend;

    public ChartFormatWrapper titles;

    public ChartFormatWrapper footers;

    public ChartContainer plotArea;

    public short chartType;

    public short seriesType;

    public int rotation;

    public double offsetX;

    public double offsetY;

    /**
     * Always throws, so a copy of this model cannot create its own copy key; copying goes through
     * copyFrom with a Scope supplied by the caller.
     */
    protected final com.mirafen.util.TransientNode createCopyKey(final com.mirafen.util.Scope keys) {
        throw new UnsupportedOperationException();
    }

    /**
     * Copies another ChartModel3 into this one: the lists and format objects are copied into this
     * instance's existing objects rather than replaced, the scalar fields are then assigned, and
     * the base class copies last. A source of any other type fails the cast with
     * ClassCastException.
     */
    protected final void copyFrom(
        final com.mirafen.util.Copyable source,
        final com.mirafen.util.Scope keys) {
        final ChartModel3 otherModel = (ChartModel3) source;

        seriesList.copy(otherModel.seriesList, keys);
        groups.copy(otherModel.groups, keys);
        seriesList.copy(otherModel.seriesList, keys);
        plotArea.copy(otherModel.plotArea, keys);
        axes.copyFrom(otherModel.axes, keys);
        titles.copy(otherModel.titles, keys);
        footers.copy(otherModel.footers, keys);
        legend.copy(otherModel.legend);
        useSharedFormats = otherModel.useSharedFormats;
        seriesType = otherModel.seriesType;
        chartType = otherModel.chartType;
        rotation = otherModel.rotation;
        offsetX = otherModel.offsetX;
        offsetY = otherModel.offsetY;

        super.copyFrom(source, keys);
    }

    /**
     * Builds a Series for the given position against the shared context and resets it; the caller
     * stores and attaches it, as resizeSeries does.
     */
    public final Series newSeries(int index) {
        final Series series = new Series(context, index);
        series.resetAll();
        return series;
    }

    /**
     * Turning the flag on probes with Class.forName whether BarChartRenderer can be loaded; if it
     * cannot, the flag falls back to false and false is returned. Turning it off always returns
     * true. setDirty applies the mode change only when this returns true.
     */
    public final boolean setUseSharedFormats(final boolean useSharedFormats) {
        this.useSharedFormats = useSharedFormats;
        this.useSharedFormats = useSharedFormats;
        if (useSharedFormats) {
            try {
                // Check if the class exists in the runtime environment
                Class.forName(app.chart.bar.BarChartRenderer.class.getName());
            } catch (ClassNotFoundException | NoClassDefFoundError e) {
                // The class does not exist, so disable the feature
                this.useSharedFormats = false;
                return false;
            }
        }

        return true;
    }

    /**
     * The group is created with this model as its parent and reset; setSeriesGroupCount stores it
     * in its slot.
     */
    public final ChartGroup newSeriesGroup(final int index) {
        final ChartGroup group = new ChartGroup(this, index);
        group.resetAll();
        return group;
    }

    public final void delete() {
        axes.delete();
        // Broadcasts flag set 3 without bit 0x800.
        setAutoScale(false);
    }

    /**
     * True for a polar chart, or when shared formats are on and the context asks for a colour
     * refresh. Since it reads useSharedFormats, its result can change when setUseSharedFormats
     * changes the flag; it picks the branch in needsFullRebuild and applyFormatDefaults and gates
     * usesExtension.
     */
    public final boolean isDirty() {
        return context.isPolarType()
                || (useSharedFormats && context.needsColorRefresh());
    }

    public final boolean isLayoutValid() {
        return plotArea.isEnabled() && context.isNonDefaultType();
    }

    public final int getGroupCount() {
        return groups.getSize();
    }

    public final ChartGroup getSeriesGroup(final int index) {
        return (ChartGroup) groups.get2(index);
    }

    public final app.format.Rectangle2 getGroupBounds(final int groupIndex) {
        return getSeriesGroup(groupIndex).getFormats();
    }

    /**
     * A positive rotation answers true at once; otherwise every point of every series is scanned
     * and the first with a font id above zero answers true. With rotation 0 and no series, the
     * result is false.
     */
    public final boolean hasValues() {
        if (rotation > 0) {
            return true;
        }
        final int seriesCount = getSeriesListSize();
        for (int i = 0; i < seriesCount; i++) {

            final Series series = getSeriesPoint(i);
            final int pointCount = series.getPointCount();

            for (int j = 0; j < pointCount; j++) {
                if (series.getPointAt(j).getFontId() > 0) {
                    return true;
                }
            }

        }
        return false;
    }

    /**
     * Compares the context's chart type with 4; getVisibleSeriesPoints uses the result to choose
     * which rule reverses a container's children.
     */
    public final boolean isNotPie() {
        return context.getChartType() != 4;
    }

    /**
     * Finds the series whose font value equals the key (growing the list first if the key is past
     * its end), calls isLastInLine on it, has every group drop empty items, removes and releases
     * it, and renumbers the survivors so their font values again match their positions.
     */
    public final void removeSeries(final int keyToDelete) {
        final Series series = findSeriesByKey(keyToDelete);
        series.isLastInLine();

        resetSeries();
        seriesList.removeItem(series);
        seriesList.release2();

        rebuildIndexes();
    }

    /**
     * The series are copied into a separate list before DisplayFlags.update runs and are
     * renumbered from that copy: the series at position i receives setFont(i), which is the value
     * findSeriesByKey later matches. Example: after removing the middle of three series, the
     * remaining two get 0 and 1.
     */
    public final void rebuildIndexes() {
        final com.mirafen.util.ObjectList series = new com.mirafen.util.ObjectList();
        final int seriesCount = getSeriesListSize();
        series.resize(seriesCount, true);

        for (int i = 0; i < seriesCount; i++) {
            series.set(i, getSeriesPoint(i));
        }

        new DisplayFlags().update();

        for (int i = 0; i < seriesCount; i++) {
            final Series series2 = (Series) series.get2(i);
            series2.setFont(i);
        }
    }

    /**
     * Despite its name this changes the number of groups. It returns early when the count already
     * matches, or when shouldResetFont is set and the context is not standard small. On shrinking,
     * series with line data whose group index is at or above the new count are moved to chart type
     * index 0 before the groups are dropped, so no series is left pointing at a removed group.
     */
    public final void setSeriesCount(
        final int requestedCount,
        final boolean shouldResetFont) {
        final int currentCount = getGroupCount();
        if (currentCount == requestedCount) {
            return;
        }
        if (shouldResetFont && !context.isStandardSmall()) {
            return;
        }
        if (requestedCount < currentCount) {
            final int seriesCount = getSeriesListSize();
            for (int i = 0; i < seriesCount; i++) {
                final Series series = getSeriesPoint(i);
                if (series.hasLineData() && series.getGroupIndex() >= requestedCount) {
                    series.setChartTypeIndex(0, shouldResetFont);
                }
            }
        }
        setSeriesGroupCount(requestedCount);

        // Group 0's area settings are the template for every group added below. Example: going
        // from 1 to 3 groups copies axis line, grid formats and label format into groups 1 and 2.
        final SheetModel template =
                getFirstSeriesGroup().getAreaGroup();

        // new groups take over the first group's area settings
        for (int i = currentCount; i < requestedCount; i++) {
            // Group index 0 is the template itself and is skipped.
            if (i != 0) {
                final AxisLayout areaGroup =
                        getSeriesGroup(i).getAreaGroup();
                areaGroup.axisLine.copyFrom(template.axisLine);
                areaGroup.majorGrid.format.copyFrom(template.majorGrid.format);
                areaGroup.minorGrid.format.copyFrom(template.minorGrid.format);
                areaGroup.labelFormat.assign(template.labelFormat);
            }
        }

        // Only with shouldResetFont: legend entries are invalidated, default-type group areas are
        // prepared, and a refresh with bit 0x800 is broadcast.
        if (shouldResetFont) {
            markChanged();
            refreshLabels();

            setRefreshFlag(true);
        }

    }

    /**
     * resize keeps existing groups; only the slots from the old count upward get fresh groups, and
     * shrinking simply truncates.
     */
    public final void setSeriesGroupCount(final int groupCount) {
        final int currentGroupCount = getGroupCount();
        if (currentGroupCount == groupCount) {
            return;
        }

        groups.resize(groupCount, true);
        for (int i = currentGroupCount; i < groupCount; i++) {
            groups.set(i, newSeriesGroup(i));
        }
    }

    /**
     * Passes the value to setOffset of every item from every group, in group order and unsorted.
     */
    public final void setSeriesAxis(final int axis) {
        final com.mirafen.util.ObjectList allSeriesPoints =
                getAllSeriesPoints(false);
        for (int i = 0; i < allSeriesPoints.getSize(); i++) {
            ((ChartElement5) allSeriesPoints.get2(i)).setOffset(axis);
        }
    }

    /**
     * Only a changed rotation triggers the rescale broadcast (flags 3).
     */
    public final void setRotation(final int degrees) {
        if (rotation != degrees) {
            rotation = degrees;
            setAutoScale(false);
        }
    }

    /**
     * Requires a FormatImpl. Values are converted to indexes first, then the axes read the format,
     * series apply its data-label part from last to first, and flags 1536 are broadcast without
     * bit 0x800.
     */
    public final void setFormat(final ChartFormat format) {
        final FormatImpl chartFormat = (FormatImpl) format;
        chartFormat.values2Indexes();

        axes.readFrom(chartFormat);
        applyFormatReverse(chartFormat);

        setRefreshFlag(false);
    }

    /**
     * Forwards the flag to setHighlighted of every item in every group.
     */
    public final void setLabelsVisible(final boolean visible) {
        final com.mirafen.util.ObjectList allSeriesPoints =
                getAllSeriesPoints(false);
        for (int i = 0; i < allSeriesPoints.getSize(); i++) {
            ((ChartElement5) allSeriesPoints.get2(i)).setHighlighted(visible);
        }
    }

    /**
     * The context is marked invalidated only when either offset changed, but flushIfDirty runs on
     * every call, so an invalidation left pending by another path is flushed here too.
     */
    public final void setOffset(
        final double xOffset,
        final double yOffset) {
        if (offsetX != xOffset || offsetY != yOffset) {
            offsetX = xOffset;
            offsetY = yOffset;

            context.invalidated = true;
        }

        context.flushIfDirty();
    }

    /**
     * On shrink, each trailing series gets isLastInLine and the groups drop empty items before the
     * list is truncated, then the rest are renumbered. On growth, each new series is stored at its
     * position and attached to group 0 with the context's chart type. Example: going from 2 to 4
     * creates series 2 and 3 in group 0.
     */
    public final void resizeSeries(int requestedCount) {

        final int currentCount = getSeriesListSize();
        if (requestedCount == currentCount) {
            return;
        }

        if (requestedCount < currentCount) {
            for (int i = requestedCount; i < currentCount; i++) {
                getSeriesPoint(i).isLastInLine();
            }

            resetSeries();
        }

        seriesList.resize(requestedCount, true);
        if (requestedCount < currentCount) {
            rebuildIndexes();
        }

        for (int i = currentCount; i < requestedCount; i++) {
            final Series series = newSeries(i);
            seriesList.set(i, series);
            getFirstSeriesGroup().attachItem(series, context.getChartType());
        }
    }

    /**
     * Forwards the flag to setSelected of every item in every group.
     */
    public final void setMarkersVisible(final boolean markers) {
        final com.mirafen.util.ObjectList allSeriesPoints =
                getAllSeriesPoints(false);
        for (int i = 0; i < allSeriesPoints.getSize(); i++) {
            final ChartElement5 seriesPoint =
                    (ChartElement5) allSeriesPoints.get2(i);
            seriesPoint.setSelected(markers);
        }
    }

    /**
     * Forwards the flag to setInverted of every item in every group.
     */
    public final void setLinesVisible(final boolean lines) {
        final com.mirafen.util.ObjectList allSeriesPoints =
                getAllSeriesPoints(false);

        for (int i = 0; i < allSeriesPoints.getSize(); i++) {
            final ChartElement5 seriesPoint =
                    (ChartElement5) allSeriesPoints.get2(i);
            seriesPoint.setInverted(lines);
        }
    }

    /**
     * Only odd positions change: with four series, series 1 and 3 get type id 2 when on or 1 when
     * off; even positions are left untouched.
     */
    final void setSeriesFlag(final boolean on) {
        final int idOffset = on ? 2 : 1;

        final int seriesCount = getSeriesListSize();
        for (int i = 0; i < seriesCount; i++) {
            if ((i & 1) != 0) {
                getSeriesPoint(i).setTypeFromId((short) idOffset, true);
            }
        }
    }

    /**
     * The sorted array is offered to the axes first, then to each group's applyOutline, then to
     * each series' refresh.
     */
    final void addItems(final com.mirafen.util.SortedArray sortedArray) {
        axes.addItems(sortedArray);

        final int seriesGroupCount = getGroupCount();
        for (int seriesGroupIdx = 0; seriesGroupIdx < seriesGroupCount; seriesGroupIdx++) {
            final ChartGroup seriesGroup =
                    getSeriesGroup(seriesGroupIdx);
            seriesGroup.applyOutline(sortedArray);
        }

        final int seriesPointCount = getSeriesListSize();
        for (int seriesPointIndex = 0; seriesPointIndex < seriesPointCount; seriesPointIndex++) {
            final Series seriesPoint = getSeriesPoint(seriesPointIndex);
            seriesPoint.refresh(sortedArray);
        }
    }

    /**
     * The number of trend lines over all series, which the legend lists after the series.
     */
    final int getSecondaryCount() {
        // Sums getMarkerCount over all series, the same total getTotalPointCount computes in
        // reverse order.
        int count = 0;
        for (int i = 0, n = getSeriesListSize(); i < n; i++)
            count += getSeriesPoint(i).getMarkerCount();
        return count;
    }

    /**
     * Normalizes the axes' font, clears each group's own groups, then resets each series.
     */
    final void applyUpdate() {
        axes.normalizeFont();
        final int seriesGroupCount = getGroupCount();
        for (int seriesGroupIdx = 0; seriesGroupIdx < seriesGroupCount; seriesGroupIdx++) {
            final ChartGroup seriesGroup =
                    getSeriesGroup(seriesGroupIdx);
            seriesGroup.clearGroups();
        }

        final int seriesPointCount = getSeriesListSize();
        for (int seriesPointIndex = 0; seriesPointIndex < seriesPointCount; seriesPointIndex++) {
            final Series seriesPoint = getSeriesPoint(seriesPointIndex);
            seriesPoint.reset();
        }
    }

    /**
     * The ChartCore set once by the constructor; type checks, shared scratch lists and flag
     * broadcasts all go through it.
     */
    ChartCore context;

    /**
     * Written by setUseSharedFormats, copyFrom and resetDefaults; read by isDirty, usesExtension
     * and prepareForEdit.
     */
    boolean useSharedFormats;

    /**
     * ChartGroup objects by index; group 0 is the template for new groups and receives every new
     * series.
     */
    private com.mirafen.util.ObjectList groups;

    /**
     * Series in position order; rebuildIndexes keeps each series' font value equal to its
     * position.
     */
    private com.mirafen.util.ObjectList seriesList;

    /**
     * Outside standard-small contexts this cuts the chart back to a single group, without the font
     * reset and refresh of setSeriesCount.
     */
    private final void ensureSingleSeries() {
        if (!context.isStandardSmall()) {
            setSeriesCount(1, false);
        }
    }

    private final ChartDataSource getDataSource() {
        return context.getDataModel();
    }

    final Series getFirstSeriesRef() {
        return getSeriesPoint(0);
    }

    /**
     * Looks up by key 0 rather than position 0, so on an empty list it first creates one series.
     */
    final Series getSeriesAtZero() {
        return findSeriesByKey(0);
    }

    /**
     * Returns the first visible series by position, falling back to the series at position 0 when
     * none is visible.
     */
    private final Series findSharedSeries() {
        final int seriesCount = getSeriesListSize();
        for (int i = 0; i < seriesCount; i++) {
            final Series seriesPoint = getSeriesPoint(i);
            if (seriesPoint.visible) {
                return seriesPoint;
            }
        }
        return getFirstSeriesRef();
    }

    /**
     * A key at or past the list size grows the list to key + 1 first, so a lookup can create
     * series. The list is then scanned for a matching font value and null is returned when none
     * matches.
     */
    private final Series findSeriesByKey(final int key) {
        if (key >= getSeriesListSize()) {
            resizeSeries(key + 1);
        }

        final int seriesCount = getSeriesListSize();
        for (int i = 0; i < seriesCount; i++) {
            final Series seriesPoint = getSeriesPoint(i);
            if (seriesPoint.getFont() == key) {
                return seriesPoint;
            }
        }
        return null;
    }

    /**
     * Creates the format objects and empty lists; no group exists until resetDefaults or
     * setSeriesGroupCount adds one, and many methods read group 0.
     */
    ChartModel3(final ChartCore cc) {
        context = cc;
        axes = new ChartStyleFormat(context);
        plotArea = new ChartContainer(this);
        legend = new AxisStyle(this);
        titles = new ChartFormatWrapper(context);
        footers = new ChartFormatWrapper(context);
        seriesList = new com.mirafen.util.ObjectList();
        groups = new com.mirafen.util.ObjectList();
    }

    /**
     * The maximum starts at 0, so with no markers or only negative values the result is 0. Series
     * are scanned from last to first.
     */
    final double getMaxValue(final boolean isLogScale) {
        double max = 0;
        int seriesCount = getSeriesListSize();
        while (seriesCount-- > 0) {
            final Series series = getSeriesPoint(seriesCount);
            final int markerCount = series.getMarkerCount();
            for (int mIndex = 0; mIndex < markerCount; ++mIndex) {
                max = Math.max(max, series.getMarkerAt(mIndex).getValue(isLogScale));
            }
        }
        return max;
    }

    /**
     * Clears the modes and rotation, sets both offsets to 1, empties the series list and leaves
     * exactly one group, reset; the axes region is placed at 100, 100, 3800, 3800.
     */
    final void resetDefaults() {
        seriesType = 0;
        chartType = 0;
        rotation = 0;
        useSharedFormats = false;
        offsetX = offsetY = 1;

        seriesList.flush2();
        setSeriesGroupCount(1);

        getFirstSeriesGroup().resetAll();

        axes.initialize(true, false);
        axes.offset.setBounds(100, 100, 3800, 3800);
        plotArea.resetFormat();
        plotArea.format.setStyle(1);

        legend.reset();
        titles.setAll(false);

        footers.setAll(false);
    }

    final void clearSeriesData() {
        final int seriesCount = getSeriesListSize();
        for (int i = 0; i < seriesCount; i++) {
            getSeriesPoint(i).flushStyles();
        }
    }

    /**
     * Sends flag set 3, plus bit 0x800 when the argument is true.
     */
    final void setAutoScale(final boolean badScale) {
        setFlags(3, badScale);
    }

    /**
     * Sends 1536 (0x600), or 0xE00 when the argument is true.
     */
    final void setRefreshFlag(final boolean totalPoints) {
        setFlags(1536, totalPoints);
    }

    /**
     * The first argument is the base bit set and the second adds bit 0x800 before the value goes
     * to context.broadcastLabel. Example: setFlags(3, true) sends 0x803.
     */
    private final void setFlags(final int isDimsValid, final boolean mask) {
        int total = isDimsValid;
        if (mask) {
            total |= 0x800;
        }
        context.broadcastLabel(total);
    }

    /**
     * Starts from whether the axes region is visible; for a default-type chart every group must
     * also be ready, and the loop stops at the first that is not.
     */
    final boolean isReady() {
        boolean chartReady = axes.offset.isVisible();
        if (chartReady && context.isDefaultType()) {
            final int seriesCount = getGroupCount();
            for (int i = 0; i < seriesCount; i++) {
                if (!(chartReady = getSeriesGroup(i).isReady())) {
                    break;
                }
            }
        }
        return chartReady;
    }

    /**
     * True only when every item in every group is linked; with no items it is true.
     */
    final boolean allSeriesVisible() {
        final com.mirafen.util.ObjectList seriesPoints = getAllSeriesPoints(false);
        for (int i = 0; i < seriesPoints.getSize(); i++) {
            if (!((ChartElement5) seriesPoints.get2(i)).isLinked()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Each branch tests one mode in the same isDirty, then isDefaultType order as
     * applyFormatDefaults. setDirty evaluates it before the mode flips and applies the defaults
     * only when it returned true.
     */
    final boolean needsFullRebuild() {
        final BorderStyle border = axes.textFormat;
        final FillSettings fill = axes.fillFormat;

        boolean status = fill.isSolid() && border.isVolatile();

        if (isDirty()) {
            return status && footers.fillFormat.isActive()
                    && footers.textFormat.isAuto()
                    && isDefaultFill(titles.fillFormat)
                    && isDefaultBorder(titles.textFormat);
        } else if (context.isDefaultType()) {
            return isDefaultFill(fill) && isDefaultBorder(border);
        } else {
            return status;
        }
    }

    /**
     * The value 22 is the first value setDefaultFillValues writes.
     */
    private final boolean isDefaultFill(final FillSettings fill) {
        return !fill.isActive() && fill.isPattern() && fill.getFirstValue() == 22;
    }

    /**
     * The arity 23 and weight 15 are the values setDefaultBorder passes.
     */
    private final boolean isDefaultBorder(final BorderStyle border) {
        return !border.isAuto() && !border.isVolatile() && border.arity() == 23
                && border.getWeight() == 15
                && !border.isAuto();
    }

    /**
     * For the isDirty mode the axes lose fill and border while titles get the default fill and
     * border and footers are cleared; a default-type chart gives its axes the defaults; any other
     * chart clears the axes formats.
     */
    final void applyFormatDefaults() {
        if (isDirty()) {
            axes.fillFormat.setNone();
            axes.textFormat.setNone();
            setDefaultFillValues(titles.fillFormat);
            setDefaultBorder(titles.textFormat);
            footers.setAll(false);
        } else if (context.isDefaultType()) {
            setDefaultFillValues(axes.fillFormat);
            setDefaultBorder(axes.textFormat);
        } else {
            axes.fillFormat.setNone();
            axes.textFormat.setNone();
        }
    }

    private final void setDefaultFillValues(final FillSettings fill) {
        fill.setValues(22, 8);
    }

    private final void setDefaultBorder(final BorderStyle border) {
        border.update(1, 23, 15, false);
    }

    /**
     * Each group drops its empty items; called before series are removed or the list is truncated.
     */
    final void resetSeries() {
        final int n = getGroupCount();
        for (int i = 0; i < n; i++) {
            getSeriesGroup(i).removeEmptyItems();
        }
    }

    /**
     * Sends flag 1, or 0x801 when visible.
     */
    final void setGridVisibleFlags(boolean visible) {
        int visibleFlags = 1;
        if (visible) {
            visibleFlags |= 0x800;
        }

        context.broadcastLabel(visibleFlags);
    }

    /**
     * Sets the axes region's visibility and passes the same flag to every group.
     */
    final void setAxesVisible(boolean visible) {
        axes.offset.setVisible(visible);
        final int n = getGroupCount();
        for (int i = 0; i < n; i++) {
            getSeriesGroup(i).setAllFlags(visible);
        }
    }

    /**
     * Same order as applyUpdate and applyRefresh: axes first, then each group, then each series.
     */
    final void applyLayout() {
        axes.refreshMax();

        int n = getGroupCount();
        for (int i = 0; i < n; i++) {
            getSeriesGroup(i).clearCache();
        }

        n = getSeriesListSize();
        for (int i = 0; i < n; i++) {
            getSeriesPoint(i).updateStyles();
        }
    }

    final void applyRefresh() {
        axes.resetToDefault();
        int n = getGroupCount();

        for (int i = 0; i < n; i++) {
            getSeriesGroup(i).flushGroups();
        }

        n = getSeriesListSize();
        for (int i = 0; i < n; i++) {
            getSeriesPoint(i).refreshStyles();
        }
    }

    /**
     * Forward order over the series; getChartFormat uses it to fill a new format.
     */
    final void applyFormat(final FormatImpl chartFormat) {
        int n = getSeriesListSize();
        for (int i = 0; i < n; i++) {
            getSeriesPoint(i).applyFormat(chartFormat);
        }
    }

    /**
     * Reverse order, from the last series to the first; setFormat uses it.
     */
    final void applyFormatReverse(final FormatImpl chartFormat) {
        int n = getSeriesListSize();
        while (n-- > 0) {
            getSeriesPoint(n).applyDataLabelFormat(chartFormat);
        }
    }

    final void applySeriesFormat(final FormatImpl chartFormat) {
        int n = getSeriesListSize();
        while (n-- > 0) {
            getSeriesPoint(n).applyMarkerFormat(chartFormat);
        }
    }

    final void applyLineFormat(final FormatImpl chartFormat) {
        int n = getSeriesListSize();
        while (n-- > 0) {
            getSeriesPoint(n).applyLineFormat(chartFormat);
        }
    }

    final void applyFontFormats(final FormatImpl chartFormat) {
        int n = getSeriesListSize();
        while (n-- > 0) {
            getSeriesPoint(n).applyFontFormat(chartFormat);
        }
    }

    /**
     * The series count follows the data source size, then series update from last to first, and
     * finally each group prepares for rendering.
     */
    final void updateSeriesRange() {
        final int rangeLength = getDataSource().getSize();
        resizeSeries(rangeLength);

        for (int i = rangeLength; i-- > 0; ) {
            getSeriesPoint(i).update();
        }

        int n = getGroupCount();
        for (int i = 0; i < n; i++) {
            getSeriesGroup(i).prepareRender();
        }
    }

    /**
     * Invalidates the legend entries held by the context's legend layer.
     */
    final void markChanged() {
        context.legendLayer.invalidateEntries();
    }

    /**
     * Only a chart with exactly one series invalidates the legend here.
     */
    final void checkSingleSeries() {
        if (getSeriesListSize() == 1) {
            markChanged();
        }
    }

    /**
     * Only default-type charts prepare each group's area.
     */
    final void refreshLabels() {
        if (context.isDefaultType()) {
            final int seriesCount = getGroupCount();
            for (int i = 0; i < seriesCount; i++) {
                getSeriesGroup(i).prepareArea();
            }
        }
    }

    /**
     * Used by setDirty after the shared-format flag changed: reduces to one group outside
     * standard-small contexts, passes the flag to group 0's visibility, and marks the context as
     * needing an update.
     */
    private final void prepareForEdit() {
        ensureSingleSeries();
        getFirstSeriesGroup().updateVisibility(useSharedFormats);
        context.needsUpdate = true;
    }

    /**
     * Order matters: groups change their item type first, then series fonts are reset, then each
     * series updates its index, and the legend adjusts its gaps last.
     */
    final void applyStyle(final short oldContext,
        final short ptType, final boolean sharedChange,
        final boolean ptCount) {
        if (sharedChange) {
            ensureSingleSeries();
        }
        int length = getGroupCount();
        for (int i = 0; i < length; i++) {
            getSeriesGroup(i).changeItemType(oldContext, ptType,
                    sharedChange, ptCount);
        }
        clearFormats();
        length = getSeriesListSize();
        for (int i = 0; i < length; i++) {
            getSeriesPoint(i).updateIndex(oldContext, ptType,
                    sharedChange);
        }

        legend.adjustGaps(oldContext, ptType, sharedChange);
    }

    private final void clearFormats() {
        int n = getSeriesListSize();
        while (n-- > 0) {
            getSeriesPoint(n).resetFonts();
        }
    }

    /**
     * Nothing happens when the flag is unchanged or setUseSharedFormats refuses it.
     * needsFullRebuild is computed before the flag flips because isDirty reads useSharedFormats
     * and would answer for the new mode afterwards.
     */
    public final void setDirty(
        final boolean areSer,
        final boolean totalSer) {
        if (useSharedFormats != areSer) {
            final boolean needsFullRebuild = needsFullRebuild();
            if (setUseSharedFormats(areSer)) {
                if (needsFullRebuild) {
                    applyFormatDefaults();
                }
                prepareForEdit();
                markChanged();

                if (totalSer) {
                    setRefreshFlag(true);
                }
            }
        }
    }

    /**
     * Reuses the context's foreground list after clearing it, so a later call overwrites the
     * returned list. A radar chart yields one series only. Otherwise containers come sorted and
     * only visible children are added; with reverse and more than one child the order flips: for a
     * non-4 type when the container is emphasized, for type 4 when it is not and group 0's line
     * axis is not reversed.
     */
    public final com.mirafen.util.ObjectList getVisibleSeriesPoints(
        final boolean reverse) {
        com.mirafen.util.ObjectList arr = context.getForegroundColors();
        arr.resize(0, false);

        if (context.isRadarType()) {
            arr.addItem(findSharedSeries());
            return arr;
        }

        final com.mirafen.util.ObjectList seriesPoints =
                getAllSeriesPoints(true);
        final int seriesCount = seriesPoints.getSize();

        for (int lIndex = 0; lIndex < seriesCount; ++lIndex) {
            final ChartElement5 container =
                    (ChartElement5) seriesPoints.get2(lIndex);
            final int itemCount = container.getItemCount();
            boolean backward = false;

            if (reverse && itemCount > 1) {
                final boolean highlighted = container.isEmphasized();
                if (isNotPie()) {
                    backward = highlighted;
                } else {
                    final boolean isVisible =
                            !getSeriesAxis(0).context.isReversed();
                    backward = isVisible && !highlighted;
                }
            }
            if (backward) {
                for (int i = itemCount; i-- > 0; ) {
                    final Series seriesPoint = container.getChild(i);

                    if (seriesPoint.visible) {
                        arr.addItem(seriesPoint);
                    }
                }
            } else {
                for (int i = 0; i < itemCount; i++) {
                    final Series seriesPoint = container.getChild(i);
                    if (seriesPoint.visible) {
                        arr.addItem(seriesPoint);
                    }
                }
            }
        }
        return arr;
    }

    /**
     * Reuses the context's marker-style list, initialized with the series count, and collects
     * every group's items in group order; true sorts the result.
     */
    public final com.mirafen.util.ObjectList getAllSeriesPoints(
        final boolean setVisible) {
        final com.mirafen.util.ObjectList seriesPoints = context.getMarkerStyles();

        seriesPoints.initialize(getSeriesListSize());

        final int groupCount = getGroupCount();
        for (int groupIndex = 0; groupIndex < groupCount; groupIndex++) {
            final ChartGroup group = getSeriesGroup(groupIndex);
            final int groupSize = group.getItemCount();

            for (int seriesIdx = 0; seriesIdx < groupSize; seriesIdx++) {
                seriesPoints.addItem(group.getItem(seriesIdx));
            }
        }

        if (setVisible) {
            seriesPoints.sort();
        }

        return seriesPoints;
    }

    /**
     * Builds a new FormatImpl filled from the axes and then from each series in forward order.
     */
    public final ChartFormat getChartFormat() {
        final FormatImpl chartFormat = new FormatImpl(context);
        axes.writeTo(chartFormat);
        applyFormat(chartFormat);
        return chartFormat;
    }

    public final Formattable getFormattable() {

        return plotArea;
    }

    public final ChartRegion getRegion() {
        return axes.offset;
    }

    public final short getChartType() {
        return chartType;
    }

    public final int getRotation() {
        return rotation;
    }

    /**
     * The pie explosion (rotation) clamped to the range 0..1000, the pull the pie plots lay their
     * slices out with.
     */
    public final int getGap() {
        return MathUtil.clampInt(0, rotation, 1000);
    }

    public final double getOffsetX() {
        return offsetX;
    }

    public final double getOffsetY() {
        return offsetY;
    }

    @Override
    public final FormatHolder getFormatHolder() {
        return axes;
    }

    @Override
    public final FormatHolder getFooters() {
        return footers;
    }

    @Override
    public final ChartSeries2 getSeriesAxis(final int groupIndex) {
        return getSeriesGroup(groupIndex).getLineGroup();
    }

    @Override
    public final ChartElement2 getHeader(final int groupIndex) {
        return getSeriesAxis(groupIndex);
    }

    @Override
    public final ChartElement2 getItem(final int groupIndex) {
        return getAxisLayout(groupIndex);
    }

    @Override
    public final AxisLayout getAxisLayout(final int groupIndex) {
        return getSeriesGroup(groupIndex).getAreaGroup();
    }

    @Override
    public final ChartElement2 getFooter(final int groupIndex) {
        return getSeriesGroup(groupIndex).getMarkerGroup();
    }

    @Override
    public final NullLabelLayout getSeriesFormatAt(final int groupIndex) {
        return getSeriesGroup(groupIndex).getMarkerGroup();
    }

    /**
     * 0 selects the group's line axis, 1 its area group, and any other value its marker group.
     */
    @Override
    public final SheetModel getSeriesByType(
        final short context,
        final int groupIndex) {
        switch (context) {
            case 0:
                return getSeriesAxis(groupIndex);
            case 1:
                return getAxisLayout(groupIndex);
            default:
                return getSeriesFormatAt(groupIndex);
        }
    }

    @Override
    public final int getItemCount() {
        return getGroupCount();
    }

    @Override
    public final int getSeriesListSize() {
        return seriesList.getSize();
    }

    @Override
    public final com.mirafen.util.ObjectList getSeriesList() {
        return seriesList;
    }

    @Override
    public final Series getSeriesPoint(final int index) {
        return (Series) seriesList.get2(index);
    }

    @Override
    public final ChartModel2 getAxisByIndex(final int seriesKey) {
        return findSeriesByKey(seriesKey);
    }

    @Override
    public final short getSeriesType() {
        return seriesType;
    }

    @Override
    public final LayoutFlags getLayoutFlags() {
        return legend;
    }

    @Override
    public final FormatHolder getSeriesSource() {
        return titles;
    }

    @Override
    public final ChartDataView2 getDataView() {
        return getFirstElement();
    }

    @Override
    public final ChartElement5 getFirstElement() {
        return getFirstSeriesGroup().getFirstItem();
    }

    @Override
    public final ChartGroup getFirstSeriesGroup() {
        return getSeriesGroup(0);
    }

    /**
     * Sums getMarkerCount over every series, from last to first.
     */
    @Override
    public final int getTotalPointCount() {
        int total = 0;
        int i = getSeriesListSize();
        while (i-- > 0) {
            total += getSeriesPoint(i).getMarkerCount();
        }
        return total;
    }

    /**
     * Counts visible series, not points; a radar chart is capped at 1, matching the single series
     * getVisibleSeriesPoints returns for it.
     */
    public final int getVisiblePointCount() {
        int i = getSeriesListSize();
        int totalSeries = i;
        while (i-- > 0) {
            if (!getSeriesPoint(i).visible) {
                --totalSeries;
            }
        }
        if (context.isRadarType()) {
            totalSeries = Math.min(totalSeries, 1);
        }
        return totalSeries;
    }

    /**
     * The 3-D flag, for a type with a 3-D form (isDirty): on only when setUseSharedFormats could
     * load the 3-D plot classes.
     */
    @Override
    public final boolean usesExtension() {
        return useSharedFormats && isDirty();
    }

    /**
     * Chart groups listed in the legend after the trend lines (ChartFormatSet.refresh), held apart
     * from the chart groups of the axis groups.
     */
    private final com.mirafen.util.ObjectList auxiliaries = new com.mirafen.util.ObjectList();

    final int getAuxiliaryCount() {
        return auxiliaries.getSize();
    }

    final ChartElement5 getAuxiliary(final int index) {
        return (ChartElement5) auxiliaries.get2(index);
    }

    /**
     * The core's pending recalculation, which the series' axis reference clears once it is
     * refreshed.
     */
    final void setPending(final boolean pending) {
        context.recalcPending = pending;
    }

    /**
     * The wall or floor format that is being edited; applyTo gives it the automatic line colours.
     */
    ChartFormatWrapper activeFormat;

    /**
     * A changed wall or floor redraws the chart; true also lays it out again.
     */
    final void setDirty(final boolean full) {
        setRefreshFlag(full);
    }

    /**
     * How empty cells are plotted: 0 not at all (a line breaks at them), 1 as zero, 2 interpolated.
     */
    public short blankMode;

    /**
     * Gives the plot area, walls and floor their default formats for the chart's mode, as a
     * chart read from another program's file has none of its own.
     */
    public final void applyDefaults() {
        applyFormatDefaults();
    }
}
