/*
 * Holds one chart series' state: an optional own range and style that override the owner's, a copy
 * index, and up to three value stages whose count follows the chart kind. The owner Series
 * supplies the fallback range, style, chart model and line context, and updateValidity loads each
 * stage from the data source slice for this series. Values are read through getValueAt, which
 * gives 0.0 unless the shared line context marks this series index as available. updateStageCount,
 * which reset calls, must run before the stages are read, because the stages stay null until it
 * allocates them.
 */
package com.mirafen.chart;

import com.mirafen.util.CellContext;
import com.mirafen.util.CellRecord;
import com.mirafen.util.Copyable;
import com.mirafen.util.FormulaWriter;
import com.mirafen.util.ItemState;
import com.mirafen.util.ObjectBase;
import com.mirafen.util.Scope;
import com.mirafen.util.Handle;
import com.mirafen.util.SortedArray;
import com.mirafen.util.TransientNode;

/**
 * Holds the values, own range and own style of one chart series.
 */

public class ChartSeries extends ObjectBase implements SeriesView
    {
    // cell range data
    private FormatGroup ownData;
    // own style
    private PatternFormat ownStyle;
    // copy index
    private int copyIndex;

    /**
     * Position of this series within its owner; used as the slice key for the data source, in
     * change broadcasts and as the final sort tie-breaker.
     */
    private int seriesIndex;

    /**
     * Number of allocated stages, from 0 to 3. It starts at 0, so the first setStageCount with 1
     * to 3 always allocates.
     */
    private int stageCount;
    /**
     * Created in the constructor and replaced by scoped copies in copyFrom.
     */
    public DataLabel pointState;
    public ChartSeriesFormat renderer;

    /**
     * Stages 0, 1 and 2; any stage at or beyond stageCount is null.
     */
    private ChartValueHolder primaryStage;
    private ChartValueHolder secondaryStage;
    private ChartValueHolder tertiaryStage;

    Series owner;
    /**
     * Set by updateValidity; isEmpty returns its negation.
     */
    boolean allValid;
    // whether forced on
    private boolean forced;
    /**
     * Null until getOrCreateValues creates it; the size sort in compareWith reads it directly.
     */
    private ValueTriple valueBuffer;
    /**
     * Returned by isDefault and cleared by reset.
     */
    boolean flagged;

    // constructor

    ChartSeries(Series owner, int copy)
        {
        // No stage is allocated here; stageCount stays 0 until reset or updateStageCount runs.
        this.owner = owner;
        seriesIndex = copy;
        pointState = new DataLabel(this);
        renderer = new ChartSeriesFormat(this);
        }

    /**
     * Sets no fields of its own, so they keep their defaults until copyFrom fills them.
     */
    protected ChartSeries(ChartSeries source, Scope scope)
        {
        super(source, scope);
        }

    // temp/own copy methods

    protected final TransientNode createCopy(Scope scope)
        {
        return new ChartSeries(this, scope);
        }

    protected final void copyFrom(Copyable source, Scope scope)
        {
        // The source must be a ChartSeries, otherwise the cast throws ClassCastException.
        ChartSeries other = (ChartSeries) source;

        ownData = (FormatGroup) CopyUtil.copyOf((Copyable) other.ownData, scope);
        ownStyle = (PatternFormat) CopyUtil.copyOf(other.ownStyle, scope);

        pointState = (DataLabel) CopyUtil.copyOf((Copyable) other.pointState, scope);
        renderer = (ChartSeriesFormat) CopyUtil.copyOf(other.renderer, scope);

        primaryStage = (ChartValueHolder) CopyUtil.copyOf(other.primaryStage, scope);
        secondaryStage = (ChartValueHolder) CopyUtil.copyOf(other.secondaryStage, scope);
        tertiaryStage = (ChartValueHolder) CopyUtil.copyOf(other.tertiaryStage, scope);

        // Taken after the stages themselves, so the count matches the copied holders.
        stageCount = other.stageCount;

        seriesIndex = other.seriesIndex;
        copyIndex = other.copyIndex;

        flagged = other.flagged;
        // The base state is copied after this class's own fields, and the owner handle after both.
        super.copyFrom(source, scope);

        // follow pointer last
        owner = (Series) CopyUtil.copyHandle((Handle) other.owner, scope);
        }

    // ===== state flags

    // clear own range
    public final void clearOwnData()
        {
        // With no own range, getRange falls back to owner.format.
        ownData = null;
        }

    // reset copy index
    public final void resetIndex()
        {
        // -1 is the sentinel for "no own copy index", and hasIndex tests for it.
        copyIndex = -1;
        }

    // clear own style
    public final void clearOwnStyle()
        {
        ownStyle = null;
        }

    // return own range
    public final FormatGroup getOwnData()
        {
        // Created lazily on first access and seeded from owner.format. Later calls return the same
        // object, so edits persist and hasOwnData becomes true.
        if (ownData == null)
            {
            ownData = new FormatGroup(getSheetInfo());
            ownData.assign(owner.format);
            }
        return ownData;
        }

    // return own style
    public final PatternFormat getOwnStyle()
        {
        // Created lazily from owner.patterns, in the same way as getOwnData.
        if (ownStyle == null)
            {
            ownStyle = new PatternFormat();
            ownStyle.copyFrom(owner.patterns);
            }
        return ownStyle;
        }

    // returns true if has own range
    public final boolean hasOwnData()
        {
        return ownData != null;
        }

    // returns true if has own style
    public final boolean hasOwnStyle()
        {
        return ownStyle != null;
        }

    // returns true if has copy index
    public final boolean hasIndex()
        {
        return copyIndex != -1;
        }

    // returns true if own range modified
    public final boolean isOwnDataModified()
        {
        return hasOwnData() && !ownData.equalsFormat(owner.format);
        }

    // returns true if own style modified
    public final boolean isOwnStyleModified()
        {
        return hasOwnStyle() && !ownStyle.sameAs(owner.patterns);
        }

    // detect cross-sheet

    public final boolean isCrossSheet()
        {
        // Only an explicit label text counts; compares its label flags with the series label's.
        return pointState.hasText() && pointState.getTextOrDefault().lineType != owner.formatList.getTextOrDefault().lineType;
        }

    // check copy index

    public final boolean isIndexChanged()
        {
        // setLevel stores -1 when the level equals the rotation, so a stored index only differs
        // here once the rotation itself has changed since.
        return hasIndex() && copyIndex != getCalcModel().getRotation();
        }

    // sort comparison method

    public final int compareWith(Copyable source, ItemState sortState)
        {
        ChartSeries other = (ChartSeries) source;

        // Size sort is descending by the z value, so z 5 against z 3 gives -1 and the larger value
        // comes first. Both series need a valueBuffer.
        if (sortState != null && ((DisplayFlags) sortState).sortBySize())
            {
            double d = this.valueBuffer.getZ();
            double d1 = other.valueBuffer.getZ();

            if (d > d1)
                return -1;

            if (d < d1)
                return 1;
            }
        else
            {
            // Without the size sort, series are ordered ascending by getMinValue.
            double d = getMinValue();
            double d1 = other.getMinValue();

            if (d < d1)
                return -1;

            if (d > d1)
                return 1;
            }

        // Ties fall back to ascending series index, and equal indexes give 0.
        int i = this.seriesIndex;
        int j = other.seriesIndex;

        if (i < j)
            return -1;

        return i <= j ? 0 : 1;
        }

    // ===== SeriesView support

    // return simple visibility flag

    public final boolean isVisible()
        {
        // All three conditions must hold, and the first value must be strictly below zero; for
        // example, a value of -2 with range data present in a free context gives true.
        return hasRangeData() && isAllowed() && getValue() < 0.0;
        }

    // return simple enabled flag

    public final boolean isEnabled()
        {
        return flagged && getChartContext().isStackedKind();
        }

    // return value index

    public final int getEffectiveIndex()
        {
        // Returns the series index when the context wraps, otherwise the owner's sheet index.
        return getChartContext().needsWrap() ? getAxisId() : getSheetIndex();
        }

    // return family/kind order

    public final int getOrderIndex()
        {
        return 15;
        }

    // same as the effective index

    public final int getPointCount()
        {
        return getEffectiveIndex();
        }

    public final int getLevel()
        {
        return CopyUtil.lookupValue(getEffectiveIndex(), owner.isPlotted());
        }

    public final FormatHolder getData()
        {
        return getRange();
        }

    // public methods to return internal data

    // return cell range data

    public final FormatGroup getRange()
        {
        // The own range wins when present, otherwise the owner's shared format is returned.
        return ownData != null ? ownData : owner.format;
        }

    // return cached value count

    public final int getCachedSize()
        {
        return getSeriesModel().toIndex(seriesIndex);
        }

    // return plot point manager

    public final PointStateSet getPlotInfo()
        {
        return pointState;
        }

    // return copy index

    public final int getFontId()
        {
        return copyIndex;
        }

    // return copy index clamped to the short range

    public final int getType()
        {
        return math.MathUtil.clampInt(-1, copyIndex, 32767);
        }

    // return series index

    public final int getAxisId()
        {
        return seriesIndex;
        }

    // return style

    public final PatternFormat getPatterns()
        {
        // The own style wins when present, otherwise the owner's patterns are returned.
        return ownStyle != null ? ownStyle : owner.patterns;
        }

    // return value triple

    public final ValueTriple getFormat()
        {
        return valueBuffer;
        }

    // return sheet index

    public final int getSheetIndex()
        {
        return owner.getFont();
        }

    // return true if has range data

    public final boolean hasRangeData()
        {
        return getRange().fillFormat.isInverted();
        }

    // return true if this set is supported

    public final boolean isAllowed()
        {
        return getChartContext().isFree();
        }

    // ===== helper methods

    public final FormulaWriter computePoints(FormulaWriter buffer)
        {
        return fillPoints(buffer);
        }

    // return true if series is stacked

    public final boolean isStacked()
        {
        // Requires both a successful updateValidity and availability in the shared line context.
        return allValid && isSharedVisible();
        }

    // forced flag

    public final boolean isForced()
        {
        return forced;
        }

    // check smooth flag

    public final boolean isSmoothed()
        {
        return isPrimaryEnabled() && getChartContext().needsSeparateLayer();
        }

    // default format flag

    public final boolean isDefault()
        {
        return flagged;
        }

    // ===== mutation methods

    // set copy index

    public final void setLevel(int level)
        {
        // A level equal to the calc model's rotation is stored as -1. For example, with rotation
        // 3, setLevel(3) on an index of -1 changes nothing and sends no notification.
        if (level == getCalcModel().getRotation())
            {
            level = -1;
            }

        if (this.copyIndex != level)
            {
            this.copyIndex = level;

            markIndexDirty();
            }
        }

    // set copy index

    public final void setIndexRaw(int level)
        {
        // Skips both the rotation normalization and the change broadcast done by setLevel.
        this.copyIndex = level;
        }

    // write the first value of the series

    public final FormulaWriter fillPoints(FormulaWriter writer)
        {
        // With a separate axis, the writer is cleared when stage 1 is blank and otherwise receives
        // stage 1's formatted value. Without a separate axis, the layout context formats cell 0 of
        // this series.
        ChartSeries2 layout = getSeriesLayout();

        if (layout.hasSeparateAxis())
            {
            if (isSecondaryEnabled())
                {
                writer.clear();
                return writer;
                }

            return computeStage(1, writer);
            }

        return layout.context.formatCell(0, seriesIndex, writer);
        }

    // ===== internal methods

    final void addListener(SortedArray target)
        {
        pointState.renderTo(target);
        renderer.applyTo(target);
        }

    final void activate()
        {
        pointState.refreshStyle();
        renderer.normalize();
        }

    final void deactivate()
        {
        pointState.refreshLayout();
        renderer.resetFormat();
        }

    final ChartCore getSheetInfo()
        {
        return owner.getChartModel();
        }

    final ChartDataSource getAxisModel()
        {
        return getSheetInfo().getDataModel();
        }

    final ChartFormatSet getModel()
        {
        return owner.getPatternTable();
        }

    final ChartModel3 getCalcModel()
        {
        return getSheetInfo().seriesGroups;
        }

    final ChartElement5 getChartContext()
        {
        return owner.getLineSet();
        }

    final CellRecord getSecondaryDb()
        {
        return recordAt(1);
        }

    final CellRecord getPrimaryDb()
        {
        return recordAt(0);
        }

    private final CellRecord recordAt(int index)
        {
        // getStage returns null for a missing stage, so this gives null instead of a record.
        CellContext context = getStageData(index);
        return context == null ? null : context.getRecord();
        }

    final CellRecord getFormatOption(short type)
        {
        CellRecord db;

        // Bit 8 wins over every other bit; type 2 is matched exactly, while getPlacementOption tests
        // it as a bit.
        if ((type & 8) != 0)
            {
            // For example, type 10 has bit 8 set and yields the percent format; type 2 yields the
            // secondary stage or the layout's format; type 3 yields the primary record.
            db = getSheetInfo().getPercentFormat();
            }
        else if (type == 2)
            {
            ChartSeries2 layout = getSeriesLayout();

            if (layout.hasSeparateAxis())
                {
                db = getSecondaryDb();
                }
            else
                {
                db = layout.context.getFormatAt(getAxisId());
                }
            }
        else
            {
            db = getPrimaryDb();
            }

        return db;
        }

    final CellContext getPlacementOption(short type)
        {
        // For example, type 0x12 selects stage 2. Bit 2 selects stage 1 only with a separate axis;
        // everything else selects stage 0. The result is null when that stage is not allocated.
        if ((type & 0x10) != 0)
            {
            return getStageData(2);
            }

        if ((type & 2) != 0 && getSeriesLayout().hasSeparateAxis())
            {
            return getStageData(1);
            }

        return getStageData(0);
        }

    private final void markIndexDirty()
        {
        notifyChange(192);
        }

    private final void notifyChange(int flags)
        {
        // Broadcasts the flags together with the owner's sheet index and this series index.
        getSheetInfo().broadcastRange(flags, owner.getFont(), seriesIndex);
        }

    public final void reset()
        {
        // Overrides are cleared first and the stage count is recomputed last, so the stages match
        // the current chart kind.
        clearOwnData();
        resetIndex();
        clearOwnStyle();

        pointState.clearAllFormats();
        renderer.markAttached();
        flagged = false;

        updateStageCount();
        }

    final void refreshStages()
        {
        pointState.refreshColors();
        renderer.updateFormat();
        }

    final void updateStage(short type, short xIndex, boolean visible)
        {
        pointState.setFlags(type, xIndex, visible);
        }

    final void updateValidity(boolean bool1, boolean bool2)
        {
        // Starts at true and is ANDed with each stage's setSource result, working from the highest
        // stage down.
        allValid = true;
        int i = owner.getFont();
        ChartDataSource dataSource = getAxisModel();

        int remaining = stageCount;
        while (remaining-- > 0)
            {
            ChartValueHolder stage = getStage(remaining);
            allValid &= stage.setSource(dataSource.getSlice(i, seriesIndex, remaining));
            }

        // forced is taken before bool1 overrides allValid, so bool1 never affects forced.
        forced = bool2 || allValid;

        if (bool1)
            allValid = true;

        // For example, with two stages where stage 0 fails to load, allValid is false, forced
        // equals bool2, and both stages are set to 0.0.
        if (!allValid)
            {
            remaining = stageCount;
            while (remaining-- > 0)
                {
                ChartValueHolder stage = getStage(remaining);
                stage.setNumber(0.0);
                }
            }
        }

    final void updateStageCount()
        {
        // One stage by default, two for XY charts, three for the scatter variant of XY charts.
        byte stages = 1;
        ChartCore chart = getSheetInfo();

        if (chart.isXYType())
            {
            if (chart.isScatterVariant())
                {
                stages = 3;
                }
            else
                {
                stages = 2;
                }
            }

        setStageCount(stages);
        }

    // get value stage

    final ChartValueHolder getStage(int index)
        {
        // Indexes outside 0 to 2 and unallocated stages both give null.
        ChartValueHolder target;
        switch (index)
            {
            case 0:
                target = primaryStage;
                break;

            case 1:
                target = secondaryStage;
                break;

            case 2:
                target = tertiaryStage;
                break;

            default:
                target = null;
                break;
            }

        return target;
        }

    // set stage count

    private void setStageCount(int count)
        {
        // Only acts when the count changes. Existing holders are kept by ensureStage, so values
        // survive growth, while shrinking drops the higher stages; 0 or any other count leaves
        // every stage untouched.
        if (stageCount != count)
            {
            stageCount = count;

            switch (count)
                {
                case 3:
                    // alloc primary
                    primaryStage = ensureStage(primaryStage);
                    // alloc secondary
                    secondaryStage = ensureStage(secondaryStage);
                    // alloc tertiary
                    tertiaryStage = ensureStage(tertiaryStage);
                    break;

                case 2:
                    // alloc primary
                    primaryStage = ensureStage(primaryStage);
                    // alloc secondary
                    secondaryStage = ensureStage(secondaryStage);
                    // clear tertiary
                    tertiaryStage = null;
                    break;

                case 1:
                    // alloc primary
                    primaryStage = ensureStage(primaryStage);
                    // clear tertiary
                    tertiaryStage = null;
                    // clear secondary
                    secondaryStage = null;
                    break;

                case 0:
                default:
                    break;
                }
            }
        }

    // ensure value holder exists

    private ChartValueHolder ensureStage(ChartValueHolder stage)
        {
        if (stage == null)
            {
            stage = new ChartValueHolder();
            }

        return stage;
        }

    // return values with alloc if required

    final ValueTriple getOrCreateValues()
        {
        // Allocated once with three components and reused on later calls.
        if (valueBuffer == null)
            valueBuffer = new ValueTriple(3);

        return getFormat();
        }

    // return values after the owner's helper is validated

    private final ValueTriple getValuesChecked()
        {
        // Brings the owner's helper up to date before the buffer is read.
        owner.lineHelper.ensureUpdated();
        return valueBuffer;
        }

    // count values

    final double getMinValue()
        {
        // With at most one stage this returns the cached size; otherwise it returns stage 1's
        // value, which is 0.0 when the series is not available.
        return stageCount <= 1 ? getCachedSize() : getValueAt(1);
        }

    final double getMaxValue2()
        {
        // Same choice as getMinValue, but reads stage 1 without the availability mask.
        return stageCount <= 1 ? getCachedSize() : getStageValue(1);
        }

    public final double getValue()
        {
        return getValueAt(0);
        }

    public final double getMaxValue()
        {
        return Math.abs(getValue());
        }

    public final double getValueOrAbs(boolean abs)
        {
        return abs ? getMaxValue() : getValue();
        }

    final double getRawValue()
        {
        return getStageValue(0);
        }

    // get normalized values

    final double getRatio(boolean useValue)
        {
        // With useValue set, a z of 50 gives 0.5. Otherwise the absolute value is divided by the
        // owner's extreme, where a zero extreme yields Infinity or NaN under double division.
        if (useValue)
            {
            return getValuesChecked().getZ() / 100.0;
            }

        return getMaxValue() / owner.getExtremeValue(true);
        }

    // tertiary value

    private final double getTertiaryValue()
        {
        return getStageValue(2);
        }

    // absolute tertiary value

    final double getAbsTertiaryValue()
        {
        return Math.abs(getTertiaryValue());
        }

    private final boolean isSecondaryEnabled()
        {
        // True when stage 1 is blank.
        return getStage(1).isBlank();
        }

    final boolean isPrimaryEnabled()
        {
        return getStage(0).isBlank();
        }

    private final CellContext getStageData(int index)
        {
        ChartValueHolder stage = getStage(index);
        return stage == null ? null : stage.getSource();
        }

    private FormulaWriter computeStage(int index, FormulaWriter writer)
        {
        ChartCore chart = getSheetInfo();
        // Converts the stage value to a number value, then applies the chart's percent format with
        // a null second argument.
        return chart.applyPercentFormat(chart.getNumberValueFor(getValueAt(index)), null, writer);
        }

    private final double getStageValue(int index)
        {
        return getStage(index).getNumber();
        }

    private final double getValueAt(int index)
        {
        // Masks every stage read to 0.0 while the series is unavailable in the shared line
        // context.
        return isSharedVisible() ? getStageValue(index) : 0.0;
        }

    private final boolean isSharedVisible()
        {
        return getSeriesModel().isAvailable(seriesIndex);
        }

    private final ChartSeries2 getSeriesLayout()
        {
        // Layout and model both come from the shared copy of the owner's line set.
        return getChartContext().getSharedCopy().getLineGroup();
        }

    private final ChartElement3 getSeriesModel()
        {
        return getChartContext().getSharedCopy().getLineContext();
        }

    // return true if the point has no valid value

    public final boolean isEmpty()
        {
        return !allValid;
        }

    /**
     * The number of the point's value stages that hold a value, none for a point whose cells are
     * all blank.
     */
    final int getValueCount()
        {
        // Counts downward over the allocated stages; for example, three stages with a blank
        // tertiary give 2.
        int count = 0;
        for (int i = stageCount; i-- > 0;)
            {
            if (!getStage(i).isBlank())
                {
                count++;
                }
            }
        return count;
        }
}
