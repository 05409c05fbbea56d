/*
 * Keeps a chart-level format set with its own visibility, position type, bounds and a list of
 * entries gathered from the chart's series groups. refresh rebuilds that list lazily, at most once
 * per invalidation, by choosing whether entries come from every group or the first group alone;
 * the groups then call back into add. The built flag is shared state: markDirty, setVisible and
 * resetToDefaults clear it, so getCount and getObjectAt reflect current groups only after refresh
 * runs again. Position and visibility changes are reported through one chart broadcast, and
 * writeTo and loadFrom move the set and its entries' formats to and from a FormatImpl.
 */
package com.mirafen.chart;

import com.mirafen.util.Copyable;
import com.mirafen.util.Scope;
import com.mirafen.util.TransientNode;

public class ChartFormatSet extends FormatBase implements ChartSeriesSet {

    public boolean visible;

    /**
     * Recomputed by updateActive from positionType, and set true by resetToDefaults; isSmooth
     * returns it.
     */
    public boolean active;

    /**
     * Replaced by defaultPositionType when setPositionType gets an invalid value or when the set
     * is shown.
     */
    public short positionType;

    public app.format.Rectangle2 bounds;

    /**
     * Filled by add during refresh; hidden objects never get in.
     */
    com.mirafen.util.ObjectList items = new com.mirafen.util.ObjectList();

    /**
     * 0 when entries come from all groups, 1 when only the first group supplies them; getAxisId
     * returns it.
     */
    private short sourceKind;

    /**
     * Turns true once any added entry has a pattern; isVisible returns this, not the visible
     * field.
     */
    private boolean flagged;

    /**
     * While true, refresh keeps the current entry list and does nothing.
     */
    private boolean built;

    /**
     * Set by resetToDefaults to whichever of 3 and 4 defaultPositionType does not pick.
     */
    private short style;

    ChartFormatSet(ChartCore chart) {
        super(chart);
        this.bounds = new app.format.Rectangle2();
    }

    public final TransientNode createCopy(Scope scope) {
        throw new UnsupportedOperationException();
    }

    /**
     * Copies flags and kinds only; items, bounds and built stay as they are on the target, so its
     * entry list lasts until its own refresh.
     */
    public final void copyFrom(Copyable source, Scope scope) {
        ChartFormatSet other = (ChartFormatSet) source;
        this.visible = other.visible;
        this.active = other.active;
        this.positionType = other.positionType;
        this.style = other.style;
        this.sourceKind = other.sourceKind;
        this.flagged = other.flagged;
        this.autoSeries = other.autoSeries;
        super.copyFrom(source, scope);
    }

    /**
     * On a visible set this hides it, which also clears series data and entries through
     * setVisible; on a hidden set nothing happens.
     */
    public final void delete() {
        this.setVisible(false);
    }

    /**
     * Counts entries as of the last refresh or add; it does not trigger a rebuild.
     */
    public final int getCount() {
        return this.items.getSize();
    }

    public final ChartNode getSeries(int index) {
        return this.getObjectAt(index);
    }

    public final ChartObjectBase getObjectAt(int index) {
        return (ChartObjectBase) this.items.get2(index);
    }

    public final short getType() {
        return this.positionType;
    }

    public final short getStyle() {
        return this.style;
    }

    public final app.format.Rectangle2 getRange() {
        return this.bounds;
    }

    public final short getAxisId() {
        return this.sourceKind;
    }

    public final boolean isVisible() {
        return this.flagged;
    }

    public final boolean isSmooth() {
        return this.active;
    }

    public final boolean isVisibleFlag() {
        return this.visible;
    }

    /**
     * The invalid value is replaced before the comparison, so an invalid value on a set already at
     * the default changes nothing; a real change recomputes active, then notifies.
     */
    public final void setPositionType(short position) {
        if (!CopyUtil.isValidPosition(position)) {
            position = this.defaultPositionType();
        }

        if (this.positionType != position) {
            this.positionType = position;
            this.updateActive();
            this.notifyChanged();
        }

    }

    public final void setSize(int width, int height) {
        this.bounds.setSize(width, height);
    }

    /**
     * Showing resets the position to the default without calling updateActive; hiding clears the
     * series data and entries. Both paths mark entries for rebuild and broadcast.
     */
    public final void setVisible(boolean visible) {
        if (this.visible != visible) {
            this.visible = visible;
            if (visible) {
                this.positionType = this.defaultPositionType();
            } else {
                this.clearAll();
            }

            this.markDirty();
            this.notifyChanged();
        }

    }

    /**
     * With no groups the list stays empty and sourceKind stays 0, yet built is still set, so later
     * calls do nothing until markDirty.
     */
    public final void refresh() {
        if (!this.built) {
            this.items.resize(0, false);
            ChartModel3 groups = this.getChartModel();
            int groupCount = groups.getGroupCount();
            int secondaryCount = groups.getSecondaryCount();
            // Reset before the choice so a rebuild never keeps the previous kind or pattern flag.
            this.sourceKind = 0;
            this.flagged = false;
            if (groupCount > 0) {
                // Source kind 1 collects the entries from the first group alone
                if (this.chart.isPointMode()) {
                    // On a chart by series, per-point entries need one group in all and a simple
                    // layout, plus point entries or a series with custom fill, line or marker.
                    if (groupCount + secondaryCount == 1 && this.chart.isSimpleSeries()) {
                        ChartElement5 group = groups.getFirstElement();
                        if (group.varyColors) {
                            this.sourceKind = 1;
                        } else {
                            int seriesCount = group.getItemCount();

                            // A single series with a non-default format or non-default patterns is
                            // enough; break ends the scan.
                            for (int index = 0; index < seriesCount; ++index) {
                                Series series = group.getChild(index);
                                if (!series.hasDefaultFormat() || !series.hasDefaultPatterns()) {
                                    this.sourceKind = 1;
                                    break;
                                }
                            }
                        }
                    }
                } else if (groupCount == 1 || groups.getFirstElement().varyColors) {
                    this.sourceKind = 1;
                }

                switch (this.sourceKind) {
                    case 0:
                        // Kind 0 appends in a fixed order: every group's entries, then a second
                        // pass of secondary entries only when secondary groups exist, then each
                        // auxiliary's entries.
                        com.mirafen.util.ObjectList allGroups = groups.getAllSeriesPoints(true);

                        for (int index = 0; index < allGroups.getSize(); ++index) {
                            ((ChartElement5) allGroups.get2(index)).addLegendEntries(this);
                        }

                        if (secondaryCount > 0) {
                            for (int index = 0; index < allGroups.getSize(); ++index) {
                                ((ChartElement5) allGroups.get2(index)).addSecondaryEntries(this);
                            }
                        }

                        int auxiliaryCount = groups.getAuxiliaryCount();

                        for (int index = 0; index < auxiliaryCount; ++index) {
                            groups.getAuxiliary(index).addLegendEntries(this);
                        }

                        break;
                    case 1:
                        groups.getFirstElement().addPointEntries(this);
                }
            }

            this.built = true;
        }
    }

    /**
     * Groups call this back during refresh; the or-assignment keeps flagged true once any
     * patterned entry is added.
     */
    final void add(ChartObjectBase object) {
        if (object.isShown()) {
            this.flagged |= object.hasPattern();
            this.items.addItem(object);
        }

    }

    /**
     * Position 0 or 2 gives false; 3 or 4 gives true.
     */
    private final void updateActive() {
        this.active = this.positionType != 2 && this.positionType != 0;
    }

    /**
     * Clears the chart model's series data as well as the list, but leaves built as it is.
     */
    private final void clearAll() {
        this.getChartModel().clearSeriesData();
        this.items.flush2();
    }

    /**
     * Mirrored charts get 4 and others 3; alternatePositionType returns the other value.
     */
    private final short defaultPositionType() {
        return this.chart.isMirrored() ? (short) 4 : (short) 3;
    }

    private final short alternatePositionType() {
        return this.chart.isMirrored() ? (short) 3 : (short) 4;
    }

    /**
     * The set's own format and effective values are written first, then each entry that has a
     * format, from the last entry to the first.
     */
    final void writeTo(FormatImpl impl) {
        this.applyTo(impl);
        this.writeEffective(impl);

        int index = this.getCount();
        while (index-- > 0) {
            ChartObjectBase object = this.getObjectAt(index);
            if (object.hasFormat()) {
                object.getOrCreateFormat().writeTo(impl);
            }
        }

    }

    final FormatBase getParent2() {
        return this.chart.titleLayer;
    }

    /**
     * Restores text settings and fixed offset bounds, empties and hides the set, sets both
     * positions from the mirroring, and clears built so the next refresh rebuilds.
     */
    final void resetToDefaults() {
        super.initialize(false, false);
        this.textFormat.setStyle(1);
        this.textFormat.setWeight(0);
        this.textFormat.setColor(0);
        this.textFormat.setAutoValue(true);
        this.textFormat.setShadow(false);
        this.offset.setBounds(3000, 2000, 1000, 1000);
        this.items.flush2();
        this.positionType = this.defaultPositionType();
        this.style = this.alternatePositionType();
        this.active = true;
        this.visible = false;
        this.built = false;
    }

    /**
     * Every position and visibility change in this class goes out through this single chart
     * broadcast.
     */
    final void notifyChanged() {
        this.chart.broadcastFormat(1536);
    }

    final void markDirty() {
        this.built = false;
    }

    /**
     * Removing the last entry hides the set directly, clearing series data, but without markDirty
     * or notifyChanged.
     */
    final void remove(ChartObjectBase object) {
        this.items.removeItem(object);
        if (this.getCount() == 0) {
            this.visible = false;
            this.clearAll();
        }

    }

    /**
     * Toggles the offset's visibility, then recomputes active from positionType.
     */
    final void setEnabled(boolean enabled) {
        this.offset.setVisible(enabled);
        this.updateActive();
    }

    /**
     * Reads line and fill, then the set's own format, then applies font formats to the chart
     * model, in that order.
     */
    final void loadFrom(FormatImpl impl) {
        this.readFrom(impl);
        this.readFormat(impl);
        this.getChartModel().applyFontFormats(impl);
    }

    final void invalidateEntries() {
        this.markDirty();
    }

    /**
     * The legend record's automatic series flag (set by ChartRecordReader): the entries are
     * spread over as many columns as they need.
     */
    public boolean autoSeries;

    /**
     * A stacked legend with automatic series lays its entries out in a grid (ChartGroup2), else
     * in one column.
     */
    final boolean isCompact() {
        return this.autoSeries;
    }
}
