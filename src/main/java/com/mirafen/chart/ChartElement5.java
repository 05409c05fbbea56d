/*
 * Represents one group of chart series that share a kind code, display flags, label and style
 * formats and a point filter, and that hang off a shared ChartGroup through which the chart model
 * and its core are reached. Series are held in an ordered list; adding or removing one redraws
 * them all, and the visibility-aware lookups skip hidden series. The short kind code selects
 * behaviour: a family of predicates tests it, compareValue orders groups by it, and allowsLayout
 * combines it with the shared model's chart type. The notifying setters report to the shared model
 * only when the value changes, and copyFrom rebuilds formats and series through CopyUtil within a
 * scope.
 */
package com.mirafen.chart;

import com.mirafen.util.Copyable;
import com.mirafen.util.ObjectBase;
import com.mirafen.util.Scope;
import com.mirafen.util.Handle;
import com.mirafen.util.TransientNode;

public class ChartElement5 extends ObjectBase implements ChartDataView2 {

    /**
     * Group type code; setKind accepts any short without a check, and a code that no predicate
     * tests matches none of them.
     */
    private short kind;
    public boolean selected;
    public boolean highlighted;
    public boolean inverted;
    public boolean labelsShown;
    public boolean enabled;
    public boolean locked;
    public int weight;
    public int offset;
    public int opacity;
    public int order;
    public int size;
    /**
     * These three format objects are public, handed out live by the getters below, and replaced by
     * copies in copyFrom.
     */
    public ChartContainer labelData;
    public SeriesFilter pointStore;
    public ChartAreaFormat styles;
    /**
     * Series of this group in insertion order; hidden series stay in the list and are skipped only
     * by the visibility-aware methods.
     */
    private com.mirafen.util.ObjectList children;
    /**
     * Source of the shared chart model and, through it, of the owning core; every notification and
     * chartType check goes through it, so it must be set before any of them run.
     */
    private ChartGroup sharedCopy;
    /**
     * The value -1 marks the group as unbound, which makes isActive false.
     */
    public int bound;
    /**
     * Read back by getThickness.
     */
    public int maxValue;
    public float minValue;

    /**
     * Leaves the scalar settings at Java defaults (kind 0, bound 0, every flag false); the values
     * resetDefaults assigns, such as bound -1, appear only after it runs.
     */
    ChartElement5(ChartGroup sharedCopy) {
        this.sharedCopy = sharedCopy;
        children = new com.mirafen.util.ObjectList();
        // sharedCopy is assigned first because this ChartContainer is built from getSharedModel(),
        // which dereferences it.
        labelData = new ChartContainer(getSharedModel());
        pointStore = new SeriesFilter(this);
        styles = new ChartAreaFormat(this);
    }

    /**
     * Copy constructor for createCopy(); it leaves fields unset, so copyFrom must fill them in.
     */
    protected ChartElement5(ChartElement5 xb, Scope q_) {
        super(xb, q_);
    }

    @Override
    public final TransientNode createCopy(Scope q_) {
        return new ChartElement5(this, q_);
    }

    @Override
    protected final void copyFrom(Copyable l_, Scope q_) {
        // Scalars are copied directly and the three format objects through CopyUtil.copyOf in the
        // same scope; the series are copied one by one in their original order.
        ChartElement5 xb = (ChartElement5) l_;
        this.kind = xb.kind;
        this.selected = xb.selected;
        this.highlighted = xb.highlighted;
        this.inverted = xb.inverted;
        this.labelsShown = xb.labelsShown;
        this.enabled = xb.enabled;
        this.locked = xb.locked;
        this.weight = xb.weight;
        this.offset = xb.offset;
        this.opacity = xb.opacity;
        this.order = xb.order;
        this.size = xb.size;
        this.bound = xb.bound;
        this.maxValue = xb.maxValue;
        this.minValue = xb.minValue;
        this.labelData = (ChartContainer) CopyUtil.copyOf((Copyable) xb.labelData, q_);
        this.pointStore = (SeriesFilter) CopyUtil.copyOf(xb.pointStore, q_);
        this.styles = (ChartAreaFormat) CopyUtil.copyOf(xb.styles, q_);
        this.gapPercent = xb.gapPercent;
        this.varyColors = xb.varyColors;
        // A new list, so adding the copies leaves the source's list untouched.
        this.children = new com.mirafen.util.ObjectList();
        for (int index = 0, n = xb.getItemCount(); index < n; index++)
            this.children.addItem((Series) CopyUtil.copyOf((Copyable) xb.getChild(index), q_));
        // The base state is copied only after this group's own fields, and the shared group last,
        // through CopyUtil.copyHandle in the same scope.
        super.copyFrom(l_, q_);
        this.sharedCopy = (ChartGroup) CopyUtil.copyHandle((Handle) xb.sharedCopy, q_);
    }

    /**
     * The result depends on the other group's kind and this one's: equal kinds give 0; against
     * kind 1 this group sorts first (-1), against kind 3 after (1); against kind 0 it sorts first
     * only if it is kind 2 or 3, against kind 2 only if it is kind 3. Example: this kind 3 against
     * kind 2 gives -1, this kind 0 against kind 2 gives 1. Any other kind of the other group gives
     * 0.
     */
    @Override
    public final int compareValue(Copyable l_) {
        ChartElement5 xb = (ChartElement5) l_;
        short kind = xb.getKind();
        if (kind == this.kind)
            return 0;
        switch (kind) {
            case 0:
                return isLeading() ? -1 : 1;

            case 1:
                return -1;

            case 2:
                return isTrailing() ? -1 : 1;

            case 3:
                return 1;

            default:
                return 0;
        }
    }

    /**
     * Wires the series back to this group through setLine, then calls setDrawing(false) on every
     * series, not only the new one.
     */
    public final void addItem(Series wd) {
        this.children.addItem(wd);
        wd.setLine(this);
        refreshAll(false);
    }

    /**
     * Reads the shared model's dirty flag, so the result can change without any change to this
     * group; isDetachedMinimum, isMovable, canAdjust and needsRefresh all depend on it.
     */
    public final boolean isSharedRoot() {
        return getSharedModel().isDirty();
    }

    public final boolean isActive() {
        return !isUnbound();
    }

    public final boolean canDisplay() {
        return highlighted && isAttached();
    }

    /**
     * Selection or highlight counts only while attached; for example a selected kind 7 group gives
     * false.
     */
    public final boolean isEmphasized() {
        return (selected || highlighted) && isAttached();
    }

    /**
     * Needs visible styles and a kind 1 group whose shared model is not dirty.
     */
    public final boolean isLabelVisible() {
        return styles.isVisible() && isOrphan();
    }

    /**
     * All three must hold: layered style settings on the owner, a shared chartType of 2, and kind
     * 1, 2 or 3.
     */
    public final boolean needsSeparateLayer() {
        return getOwner().getStyleSettings().isLayered() && getSharedModel().chartType == 2 && isLeadingOrRoot();
    }

    public final int getSharedIndex() {
        return sharedCopy.getIndex();
    }

    public final int getOffset() {
        return offset;
    }

    public final int getOpacity() {
        return opacity;
    }

    public final int getMarkerCount() {
        return pointStore.getLimit();
    }

    public final int getLabelCount() {
        return pointStore.getMaxCount();
    }

    public final int getSize() {
        return size;
    }

    public final int getBound() {
        return bound;
    }

    public final int getThickness() {
        return maxValue;
    }

    /**
     * Starts from the total and subtracts each hidden series; 5 series with 2 hidden give 3, and
     * an empty group gives 0.
     */
    public final int countVisible() {
        int n = getItemCount();
        int count = n;
        for (int index = 0; index < n; index++) {
            if (!getChild(index).visible)
                count--;
        }
        return count;
    }

    public final ChartModel2 getVisibleItem(int targetVisibleIndex) {
        return findVisibleItem(targetVisibleIndex);
    }

    /**
     * Maps an index among visible series to a list index, so callers must keep it below
     * countVisible(). The loop bound grows with the target, so hidden series past the original
     * index are counted too. Example: visibility [yes, no, yes, yes] and target 1: index 1 is
     * hidden so the target becomes 2, index 2 is visible, and child 2 is returned.
     */
    public final Series findVisibleItem(int targetVisibleIndex) {
        // every hidden series up to the target shifts the target one position further
        for (int index = 0; index <= targetVisibleIndex; index++) {
            if (!getChild(index).visible)
                targetVisibleIndex++;
        }
        return getChild(targetVisibleIndex);
    }

    public final com.mirafen.util.ObjectList getChildren() {
        return this.children;
    }

    public final int getItemCount() {
        return this.children.getSize();
    }

    public final ChartModel2 getEntry(int index) {
        return getChild(index);
    }

    public final Series getChild(int index) {
        return (Series) this.children.get2(index);
    }

    /**
     * These four return members of styles (xAxis, xLabels, yLabels, yAxis) as they are, so changes
     * made through them act on this group's own format.
     */
    public final FormatHolder getStyleFill() {
        return this.styles.xAxis;
    }

    public final Formattable getStyleLine() {
        return this.styles.xLabels;
    }

    public final Formattable getStyleText() {
        return this.styles.yLabels;
    }

    public final FormatHolder getStyleBorder() {
        return this.styles.yAxis;
    }

    public final Formattable getLabelData() {
        return labelData;
    }

    public final int getOrder() {
        return order;
    }

    public final short getKind() {
        return kind;
    }

    public final int getWeight() {
        return weight;
    }

    public final boolean isFilterEnabled() {
        return pointStore.isEnabled();
    }

    /**
     * Kind predicates overlap: kind 1 is both linked and minimum, kind 2 both linked and leading,
     * kind 3 both leading and trailing.
     */
    public final boolean isLinked() {
        return kind == 2 || kind == 1;
    }

    public final boolean isLeading() {
        return kind == 2 || kind == 3;
    }

    public final boolean isEmpty9() {
        return children.isEmpty();
    }

    public final boolean isStacked() {
        return kind == 10;
    }

    public final boolean isFree() {
        return kind == 0 || kind == 4;
    }

    public final boolean isHidden() {
        return kind == 9;
    }

    public final boolean isMaximum() {
        return kind == 7;
    }

    public final boolean isMinimum() {
        return kind == 1;
    }

    public final boolean isDetachedMinimum() {
        return isMinimum() && !isSharedRoot();
    }

    public final boolean isHighlighted() {
        return highlighted;
    }

    public final boolean isPadded() {
        return kind == 6;
    }

    public final boolean isLocked() {
        return locked;
    }

    public final boolean isWide() {
        return kind == 11;
    }

    public final boolean isNarrow() {
        return kind == 12;
    }

    public final boolean isLabelsShown() {
        return labelsShown;
    }

    public final boolean isBlock() {
        return kind == 8;
    }

    public final boolean isTrailing() {
        return kind == 3;
    }

    public final boolean isSpacer() {
        return kind == 13;
    }

    public final boolean hasFormat() {
        return styles.hasContent();
    }

    public final boolean hasSharedData() {
        return sharedCopy.hasSeparateAxis();
    }

    /**
     * Removes the position indexOfNonNull reports, calls release2 on the list and redraws the
     * remaining series; a series not found returns false and redraws nothing.
     */
    public final boolean removeItem(Series wd) {
        int index = this.children.indexOfNonNull(wd);
        if (index != -1) {
            this.children.delete(index, 1);
            this.children.release2();
            refreshAll(false);
            return true;
        }
        return false;
    }

    /**
     * Only a real change reaches the shared model, as setAutoScale(false).
     */
    public final void setOffset(int offset) {
        if (this.offset != offset) {
            this.offset = offset;
            notifyModel(false);
        }
    }

    /**
     * The flag is assigned before markLayoutDirty because its refreshChildren step reads it
     * through canAdjust and isEmphasized.
     */
    public final void setHighlighted(boolean highlighted) {
        if (this.highlighted != highlighted) {
            this.highlighted = highlighted;
            markLayoutDirty();
        }
    }

    /**
     * Same order as setHighlighted, for the same reason.
     */
    public final void setSelected(boolean selected) {
        if (this.selected != selected) {
            this.selected = selected;
            markLayoutDirty();
        }
    }

    /**
     * Changes only the styles' visibility; the enabled field stays as it is and no change is
     * reported.
     */
    public final void setStyleEnabled(boolean enabled) {
        this.styles.setVisible(enabled);
    }

    /**
     * Unlike the other setters, nothing is compared, refreshed or reported here.
     */
    public final void setKind(short kind) {
        this.kind = kind;
    }

    /**
     * Marks the shared model changed and raises its refresh flag, but skips the owner update and
     * series font clearing that selection changes trigger.
     */
    public final void setInverted(boolean inverted) {
        if (this.inverted != inverted) {
            this.inverted = inverted;
            markDirty();
            notifyChanged(true);
        }
    }

    public final String toString() {
        return super.toString();
    }

    /**
     * Plain means any kind other than 6, 7 and 10, unknown codes included; isContentOnly also
     * excludes 11 and 12.
     */
    public final boolean isPlain() {
        return !isMaximum() && !isPadded() && !isStacked();
    }

    public final boolean isContentOnly() {
        return isPlain() && !isSized();
    }

    public final boolean isSized() {
        return isWide() || isNarrow();
    }

    /**
     * With isLabelContext true the shared group must also have a separate axis; with false that
     * test is skipped.
     */
    public final boolean isMovable(boolean isLabelContext) {
        return isContentOnly() && !isSharedRoot() && (!isLabelContext || hasSharedData());
    }

    public final boolean isSpecial() {
        return isBlock() || isWide() || isDetachedMinimum();
    }

    public final boolean isStackedKind() {
        return isStacked();
    }

    /**
     * Kind 10 always needs a refresh; other kinds only when selected or highlighted, kind 0 or 4,
     * the shared model not dirty and no separate axis.
     */
    public final boolean needsRefresh() {
        if (isStacked())
            return true;
        return (selected || highlighted) && isFree() && !isSharedRoot() && !hasSharedData();
    }

    /**
     * True for kinds 0, 2, 3 and 4, and for kind 1 while the shared model is not dirty.
     */
    public final boolean isAttached() {
        return isFree() || isLeading() || isDetachedMinimum();
    }

    public final boolean isOrphan() {
        return isDetachedMinimum();
    }

    public final boolean canAdjust() {
        return isContentOnly() && !isSharedRoot() && !isEmphasized();
    }

    public final boolean isLeadingOrRoot() {
        return isLeading() || isMinimum();
    }

    /**
     * && binds tighter than ||: a non-plain kind is always composite, a plain one only with
     * exactly one series and a kind other than 13. Example: kind 0 with one series gives true,
     * with two gives false.
     */
    public final boolean isComposite() {
        return !isPlain() || getItemCount() == 1 && !isSpacer();
    }

    public final boolean isDeletedKind() {
        return isHidden();
    }

    public final boolean isPositioned() {
        return isLeading() || isFree();
    }

    public final boolean isFreeKind() {
        return isFree();
    }

    /**
     * Kinds 6, 7, 10 and 13 always allow layout; 0, 4, 8, 9 and 11 only at chartType 1; 2, 3 and
     * 12 outside label context or at chartType 1; kind 1 also when it needs a separate layer, is
     * emphasized or the shared model is dirty. Any other kind, such as 5, gives false.
     */
    final boolean allowsLayout(boolean isLabelContext) {
        switch (kind) {
            case 0:
            case 4:
            case 8:
            case 9:
                return getSharedModel().chartType == 1;

            case 1:
                return getSharedModel().chartType == 1 || needsSeparateLayer() || isEmphasized() || isSharedRoot();

            case 2:
            case 3:
                return !isLabelContext || getSharedModel().chartType == 1;

            case 6:
            case 7:
            case 10:
                return true;

            case 11:
                return getSharedModel().chartType == 1;

            case 12:
                return !isLabelContext || getSharedModel().chartType == 1;

            case 13:
                return true;
        }
        return false;
    }

    /**
     * The legend's entries of this group: one per series, in the order of the series.
     */
    final void addLegendEntries(ChartFormatSet legend) {
        for (int index = 0, n = getItemCount(); index < n; index++)
            getChild(index).applyBase(legend);
    }

    /**
     * The trend lines' entries, added after every group's series entries.
     */
    final void addSecondaryEntries(ChartFormatSet legend) {
        for (int index = 0, n = getItemCount(); index < n; index++)
            getChild(index).applyMarkers(legend);
    }

    /**
     * One entry per point of the first series, as a pie or a chart with varied colours shows.
     */
    final void addPointEntries(ChartFormatSet legend) {
        if (getItemCount() > 0)
            getChild(0).applyLines(legend);
    }

    /**
     * The two checks are independent, so a group movable in neither context calls
     * setAllFonts(true) and then setAllFonts(false) on every series, walking from the last series
     * to the first.
     */
    final void propagateFlags() {
        if (!isMovable(true))
            for (int index = getItemCount(); index-- > 0; )
                getChild(index).setAllFonts(true);

        if (!isMovable(false))
            for (int index = getItemCount(); index-- > 0; )
                getChild(index).setAllFonts(false);

    }

    /**
     * Clears every series' fonts whenever the group cannot adjust, for example once it is selected
     * or highlighted.
     */
    final void refreshChildren() {
        if (!canAdjust())
            for (int index = getItemCount(); index-- > 0; )
                getChild(index).clearFonts();

    }

    final boolean needsExtraSpace() {
        return isEmphasized() && isLeading() && (isSharedRoot() || !getOwner().getStyleSettings().isAllowed());
    }

    /**
     * Inversion matters only for composite groups.
     */
    final boolean needsWrap() {
        return inverted && isComposite();
    }

    private final boolean isUnbound() {
        return bound == -1;
    }

    final ChartGroup getSharedCopy() {
        return sharedCopy;
    }

    final ChartCore getOwner() {
        return getSharedModel().context;
    }

    final ChartModel3 getSharedModel() {
        return sharedCopy.getChartModel();
    }

    /**
     * Folds three values per series into one running extreme, taking the minimum when useMinimum
     * is set and the maximum otherwise: the line helper's min or max, computeExtremeValue and
     * computeFontExtreme. It starts from CopyUtil.initialExtreme(useMinimum), so an empty group
     * returns that start value. noRound goes only to the line helper; the two series calls always
     * get false.
     */
    final double computeExtent(boolean useMinimum, boolean noRound) {
        double extreme = CopyUtil.initialExtreme(useMinimum);
        for (int i = 0, n = getItemCount(); i < n; i++) {
            Series wd = getChild(i);
            double x = useMinimum ? wd.lineHelper.getMinValue(noRound) : wd.lineHelper.getMaxValue(noRound);
            extreme = useMinimum ? Math.min(extreme, x) : Math.max(extreme, x);
            x = wd.computeExtremeValue(useMinimum, false);
            extreme = useMinimum ? Math.min(extreme, x) : Math.max(extreme, x);
            x = wd.computeFontExtreme(useMinimum, false);
            extreme = useMinimum ? Math.min(extreme, x) : Math.max(extreme, x);
        }
        return extreme;
    }

    /**
     * Same fold as computeExtent, over the line helper's smallest positive share or largest
     * percent, with the two series calls given true; before goes only to the line helper.
     */
    final double computeOuterBound(boolean lower, boolean before) {
        double bound = CopyUtil.initialExtreme(lower);
        for (int i = 0, n = getItemCount(); i < n; i++) {
            Series wd = getChild(i);
            double stat = lower ? wd.lineHelper.getMinPositiveShare(before) : wd.lineHelper.getMaxPercent(before);
            bound = lower ? Math.min(bound, stat) : Math.max(bound, stat);
            stat = wd.computeExtremeValue(lower, true);
            bound = lower ? Math.min(bound, stat) : Math.max(bound, stat);
            stat = wd.computeFontExtreme(lower, true);
            bound = lower ? Math.min(bound, stat) : Math.max(bound, stat);
        }
        return bound;
    }

    /**
     * Scans every point of every series, hidden ones included, for the smallest or largest
     * absolute tertiary value; series without points add nothing.
     */
    final double computeLimit(boolean useMinimum) {
        double result = CopyUtil.initialExtreme(useMinimum);
        for (int i = 0, n = getItemCount(); i < n; i++) {
            Series wd = getChild(i);
            int pointCount = wd.getPointCount();
            for (int j = 0; j < pointCount; j++) {
                double x = wd.getPointAt(j).getAbsTertiaryValue();
                result = useMinimum ? Math.min(x, result) : Math.max(x, result);
            }
        }
        return result;
    }

    /**
     * Adds the max value at the category from each visible series where the index is valid; hidden
     * or too-short series are skipped, and with none left the sum is 0. Example: values 3, 5 and a
     * hidden 7 give 8.
     */
    final double sumValues(int categoryIndex) {
        double sum = 0;
        for (int i = getItemCount(); i-- > 0; ) {
            Series wd = getChild(i);
            if (wd.visible && wd.isValidIndex(categoryIndex))
                sum += wd.getPointAt(categoryIndex).getMaxValue();
        }
        return sum;
    }

    /**
     * Restores settings and the three formats but leaves the series list alone; bound -1 makes the
     * group unbound and getThickness then reports 35.
     */
    final void resetDefaults() {
        locked = false;
        selected = false;
        highlighted = false;
        inverted = false;
        enabled = true;
        labelsShown = true;
        weight = 100;
        offset = 0;
        opacity = 100;
        order = 0;
        size = 50;
        bound = -1;
        maxValue = 35;
        minValue = 1.0F;
        labelData.resetFormat();
        pointStore.resetDefaults();
        styles.reset();
    }

    final void notifyModel(boolean isLocal) {
        getSharedModel().setAutoScale(isLocal);
    }

    private final void notifyChanged(boolean changed) {
        getSharedModel().setRefreshFlag(changed);
    }

    /**
     * Passes the same flag to setDrawing on every series.
     */
    final void refreshAll(boolean refreshStyleOnly) {
        for (int i = 0, n = getItemCount(); i < n; i++) {
            Series wd = getChild(i);
            wd.setDrawing(refreshStyleOnly);
        }
    }

    private final void markDirty() {
        getSharedModel().markChanged();
    }

    /**
     * The owner is flagged for an update before the series fonts are cleared and the shared model
     * is marked changed and told to refresh.
     */
    private final void markLayoutDirty() {
        getOwner().needsUpdate = true;
        refreshChildren();
        markDirty();
        notifyChanged(true);
    }

    /**
     * The gap between up and down bars in percent of their width (150 by default).
     */
    public int gapPercent = 150;

    public final int getGapPercent() {
        return gapPercent;
    }

    /**
     * Whether error bars of a direction can show in this group (ErrorBarValues.setEnabled): Y bars
     * on the 2-D charts with axes, X bars on scatter and bubble charts only.
     */
    final boolean isAllowed(boolean vertical) {
        return getOwner().isDefaultType() && (vertical || getOwner().isXYType());
    }

    /**
     * Colours vary by point (CHARTFORMAT fVaried): a group of one series then shows one legend
     * entry per point.
     */
    public boolean varyColors;
}
