/*
 * Computes and caches a chart value axis's range and tick spacing, linear or base-10 logarithmic,
 * and serves tick values, position fractions and cell formats to the plot. updateAuto reads the
 * data extremes from the sheet into dataMinimum and dataMaximum. refreshView then runs layoutTicks
 * or computeLogTicks to pick bounds and units for whichever of minimum, maximum, majorUnit and
 * minorUnit are automatic, and update walks the shared tracker to fill the major cache and the
 * minor tickLabels. Two flags gate this work: rangeValid guards the cached data extremes and
 * layoutValid guards the ticks. setRange, the auto and log setters, copy, refresh and reset clear
 * one or both, so the next pass recomputes. On a logarithmic axis, minimum, maximum and the units
 * hold base-10 exponents, converted with toScaleValue and fromScaleValue.
 */
package com.mirafen.chart;

import com.mirafen.util.CellContext;
import com.mirafen.util.CellRecord;
import com.mirafen.util.Copyable;
import com.mirafen.util.FormulaWriter;
import com.mirafen.util.ObjectList;
import com.mirafen.util.Scope;
import com.mirafen.util.StyleUnits;
import com.mirafen.util.TickLabelList;
import com.mirafen.util.TransientNode;
import math.MathUtil;

public class AxisScale2
        extends ChartElement3 {

    ///////////////////////////////////////////////////
    // Members
    ///////////////////////////////////////////////////

    public double minimum;

    public double maximum;

    public double majorUnit;

    public double minorUnit;

    public boolean minimumAuto;

    public boolean maximumAuto;

    public boolean majorUnitAuto;

    public boolean minorUnitAuto;

    public boolean logarithmic;

    /**
     * Extremes of the plotted data, read from the sheet by updateAuto; layoutTicks pads them
     * directly, while computeLogTicks first takes their log10.
     */
    private double dataMinimum;

    private double dataMaximum;

    /**
     * False forces refreshView to recompute the range and rebuild the tick lists.
     */
    private boolean layoutValid;

    /**
     * True while dataMinimum and dataMaximum hold the current sheet extremes; updateAuto reloads
     * them only when this is false and at least one bound is automatic.
     */
    private boolean rangeValid;

    /**
     * One iterator shared by layoutTicks, which stores the major and minor tick counts in it, and
     * by beginIteration, nextTick and currentTick, which step it; starting a new pass resets any
     * pass in progress.
     */
    private ValueTracker tracker = new ValueTracker();

    /**
     * Minor tick values filled by update; emptied with flush2 when neither minor gridlines nor
     * minor tick marks are shown.
     */
    private TickLabelList tickLabels = new TickLabelList();

    /**
     * Column lists of per-row CellContext entries, filled by reset through the layout's fillRange;
     * while this is empty, resolveCell falls back to the inherited lookup.
     */
    private ObjectList cellValues = new ObjectList();

    ///////////////////////////////////////////////////
    // Constants
    ///////////////////////////////////////////////////

    private static final double[] niceMultipliers =
            {1.0, 2.0, 5.0, 10.0};

    // Geometric midpoints between the nice multipliers
    private static final double[] multiplierThresholds =
            {1.414214, 3.162278, 7.071068};

    ///////////////////////////////////////////////////
    // Factory
    ///////////////////////////////////////////////////

    AxisScale2(SheetModel parent) {
        super(parent);
    }

    ///////////////////////////////////////////////////
    // Lifecycle
    ///////////////////////////////////////////////////

    protected AxisScale2(AxisScale2 original,
                         Scope context) {
        super(original, context);
    }

    public final TransientNode copyWith(Scope context) {
        return new AxisScale2(this, context);
    }

    /**
     * Copies every range, unit and flag field before the base copy, then clears both validity
     * flags so the copy re-reads the data range and rebuilds its ticks on the next updateAuto and
     * refreshView instead of relying on the source's caches.
     */
    public final void copy(Copyable from,
                           Scope context) {
        AxisScale2 original;

        // Copy specific
        original = (AxisScale2) from;
        majorUnit = original.majorUnit;
        minorUnit = original.minorUnit;
        minimum = original.minimum;
        maximum = original.maximum;
        dataMinimum = original.dataMinimum;
        dataMaximum = original.dataMaximum;
        minimumAuto = original.minimumAuto;
        maximumAuto = original.maximumAuto;
        majorUnitAuto = original.majorUnitAuto;
        minorUnitAuto = original.minorUnitAuto;
        logarithmic = original.logarithmic;
        reversed = original.reversed;

        // Ensure recalc
        layoutValid = false;
        rangeValid = false;

        // Copy base
        super.copy(from, context);
    }

    /**
     * Restores a linear axis from 0 to 1 with major unit 1, minor unit 0.2 and all four settings
     * automatic, and invalidates both caches so the next updateAuto re-reads the data.
     */
    public final void refresh() {
        // Refresh base
        super.refresh();

        // Reset defaults
        dataMinimum = 0D;
        minimum = 0D;
        dataMaximum = 1D;
        maximum = 1D;
        majorUnit = 1D;
        minorUnit = 0.2D;
        rangeValid = false;
        layoutValid = false;
        logarithmic = false;
        minorUnitAuto = true;
        majorUnitAuto = true;
        maximumAuto = true;
        minimumAuto = true;
    }

    public final boolean isVisible() {
        return false;
    }

    public final boolean isSelected() {
        return false;
    }

    /**
     * True whenever the settings object reports visible; a percent axis skips the zero-anchored
     * padding in layoutTicks, takes the owner's percent format and divides cell numbers by 100.
     */
    public final boolean isPercentScale() {
        return getSettings().isVisible();
    }

    /**
     * Picks the crossing value from the inherited flagged, empty and ready fields, checked in that
     * order, then converts it out of scale space. For example, ready with a range of -5 to 20
     * clamps 0 to 0, and with 2 to 10 clamps it to 2; on a log axis a scale value of 2 yields 100.
     */
    public final double getWidth()

    {
        double width;

        if (flagged)
            width = minimum;

        else if (empty)
            width = hasSheet() ? minimum : maximum;

        else if (ready)
            // Cross at zero inside the range
            width = MathUtil.clampDouble(minimum, 0.0, maximum);

        else
            width = ratio;

        return fromScaleValue(width);
    }

    ///////////////////////////////////////////////////
    // Plot operations
    ///////////////////////////////////////////////////

    public final int getSize() {
        return getItemCount();
    }

    public final int getPosition(int index) {
        return index;
    }

    /**
     * Number of major intervals: forwardIndex counts major ticks including both ends, so a range
     * of 0 to 10 with major unit 2 gives 6 ticks and returns 5.
     */
    public final int getMode() {
        return tracker.forwardIndex - 1;
    }

    public final TickLabelList getBorder() {
        return tickLabels;
    }

    public final int getTickLabelCount() {
        return tickLabels.getSize();
    }

    /**
     * Maps a data value to its fraction of the axis span in scale space, optionally clamped to the
     * bounds. For example, 20 on 0 to 50 gives 0.4, and 100 on a log axis from exponent 0 to 3
     * gives 2/3. Unclamped values outside the range fall below 0 or above 1, and a zero or
     * negative span returns 0 rather than dividing.
     */
    public final double measure(double value,
                                boolean clamp) {
        double range = maximum - minimum;

        value = toScaleValue(value);

        if (clamp)
            value = MathUtil.clampDouble(minimum, value, maximum);

        return range > 0.0 ?
               (value - minimum) / range : 0.0;
    }

    ///////////////////////////////////////////////////
    // ValueIterator
    ///////////////////////////////////////////////////

    public final int getDepth(boolean index) {
        // true asks for the inherited item count; false asks for the number of minor tick values
        // built by update.
        return index ? getItemCount() : getTickLabelCount();
    }

    public final int getIndexOf(int index,
                                boolean iterate) {
        return index;
    }

    public final short getKind() {
        return 1;
    }

    public final boolean isSupported() {
        return logarithmic;
    }

    /**
     * True only for a linear axis whose major unit is chosen automatically.
     */
    public final boolean isReversed() {
        return majorUnitAuto &&
               !logarithmic;
    }

    ///////////////////////////////////////////////////
    // Setters
    ///////////////////////////////////////////////////

    public final void setFlagged(boolean enable) {
        // Switches maximumAuto. Turning it on recomputes the data range and invalidates the sheet;
        // turning it off keeps the current maximum as the fixed value.
        if (maximumAuto != enable) {
            maximumAuto = enable;

            if (enable)
                refreshLayout();
        }
    }

    public final void setReady(boolean enable) {
        // Same pattern as setFlagged, applied to minimumAuto.
        if (minimumAuto != enable) {
            minimumAuto = enable;

            if (enable)
                refreshLayout();
        }
    }

    /**
     * Switches log scaling; the data extremes must be re-read because getDataMinimum and
     * getDataMaximum take the log flag.
     */
    public final void setEnabled(boolean logScale) {
        if (logarithmic != logScale) {
            logarithmic = logScale;

            // Range changes
            invalidateCache();
        }
    }

    /**
     * Stores the bound in scale space and reports whether it changed. On a log axis, 500 becomes
     * exponent 2.699 and is rounded up to 3, while a value of 0 or below goes to throwUnsupported.
     */
    public final boolean setMaximumValue(double value)
            throws StyleUnits {

        double scale = normalizeMin(value, false, false);

        if (maximum != scale) {
            maximum = scale;
            return true;
        }
        return false;
    }

    /**
     * Same conversion as setMaximumValue, but a log minimum is rounded down: 50 becomes exponent
     * 1.
     */
    public final boolean setMinimumValue(double value)
            throws StyleUnits {

        double scale = normalizeMin(value, false, true);

        if (minimum != scale) {
            minimum = scale;
            return true;
        }
        return false;
    }

    /**
     * Applies only the bounds whose auto flag is off, so arguments for automatic bounds are
     * ignored. The check that lower is below upper is made only when both bounds are fixed, and
     * the sheet is updated only if a stored value changed.
     */
    public final void setRange(double lowerBound,
                                double upperBound)
            throws StyleUnits {

        if (!minimumAuto && !maximumAuto &&
            lowerBound >= upperBound)
            throwUnsupported();

        boolean updated = false;

        if (!minimumAuto) {
            if (setMinimumValue(lowerBound))
                updated = true;
        }

        if (!maximumAuto) {
            if (setMaximumValue(upperBound))
                updated = true;
        }

        // Update
        if (updated)
            updateSheet(false);
    }

    ///////////////////////////////////////////////////
    // Layout
    ///////////////////////////////////////////////////

    public final void update() {
        // Rebuilds the cached major values, then the minor values only when the axis shows minor
        // gridlines or minor tick marks; otherwise they are flushed.
        initGroup(1);

        ObjectList cache = getPrimaryGroup();
        ensureSize(cache, 0);

        // The first pass starts the tracker with true and the second with false; currentTick steps
        // by majorUnit when tracker.reversed is set and by minorUnit otherwise.
        for (ValueTracker listener =
                beginIteration(true); listener != null; listener =
                nextTick()) {
            appendValue(cache, listener.current);
        }

        if (sheet.minorGrid.isEnabled() ||
            sheet.minorTick.type != 0) {
            tickLabels.setSize(0);

            for (ValueTracker listener =
                    beginIteration(false); listener != null; listener =
                    nextTick()) {
                tickLabels.append(
                        listener.current);
            }
        }
        else
            tickLabels.flush2();
    }

    /**
     * Does nothing while layoutValid holds. Otherwise it lays out at most 10 major intervals, or
     * whole exponents on a log axis, then rebuilds the tick lists.
     */
    public final void refreshView() {
        if (!layoutValid) {
            if (logarithmic)
                computeLogTicks();

            else
                layoutTicks(10);

            // Update
            update();

            // Mark valid
            layoutValid = true;
        }
    }

    ///////////////////////////////////////////////////
    // Formatting
    ///////////////////////////////////////////////////

    public final FormulaWriter applyFormat(
            int index,
            int modes,
            FormulaWriter result) {

        return formatCell(index, modes, result);
    }

    ///////////////////////////////////////////////////
    // Internals
    ///////////////////////////////////////////////////

    private final double normalizeMin(double value,
                                      boolean log,
                                      boolean floor)
            throws StyleUnits {

        double scaleValue;

        // On a log axis the value must be positive, or at least 10 when log is set, and the result
        // is its log10 exponent floored or ceiled to a whole number. On a linear axis the log flag
        // only rejects zero and negatives, and the value passes through unchanged.
        if (logarithmic) {
            if (!log ? value <= 0.0 :
                value < 10.0)
                throwUnsupported();

            scaleValue = toScaleValue(value);

            return floor ?
                   Math.floor(scaleValue) :
                   Math.ceil(scaleValue);
        }

        if (log && value <= 0.0)
            throwUnsupported();

        return toScaleValue(value);
    }

    /**
     * A percent axis takes the owner's percent format. Otherwise the format comes from the first
     * point of the series returned by getSeriesAtZero: primary when getStyle is nonzero, secondary
     * when it is zero. Null is returned when there are no series or that series has no points.
     */
    final CellRecord getFormatAt(int index) {
        Object primary = null;
        ChartModel3 theme = getTheme();
        Series point;
        ChartSeries series;

        if (isPercentScale()) {
            // Use generic percent format
            return getOwner()
                    .getPercentFormat();
        }

        else if (theme.getSeriesListSize() > 0) {
            point = theme.getSeriesAtZero();

            if (point.getPointCount() > 0) {
                series = point.getFirstPoint();

                return getStyle() != 0 ?
                       series.getPrimaryDb() :
                       series.getSecondaryDb();
            }
        }

        return null;
    }

    /**
     * Without per-cell values, a percent axis rescales the inherited number (25 becomes 0.25) and
     * asks the owner for that value. With per-cell values, x picks the column list and y the row
     * entry.
     */
    final CellContext resolveCell(int x, int y) {
        // Default styles
        if (cellValues.isEmpty()) {
            CellContext context =
                    super.resolveCell(x, y);

            return isPercentScale() ?
                   getOwner().getNumberValueFor(
                           context.getNumber() / 100.0) :
                   context;
        }

        // User styles
        else {
            // Fetch col
            ObjectList col =
                    (ObjectList) cellValues
                            .get2(x);

            // Fetch row
            return (CellContext) col
                    .get2(y);
        }
    }

    /**
     * Drops the cached data range so that updateAuto re-reads it and relays the ticks when a bound
     * is automatic, then has the layout refill cellValues for the current style and source count.
     */
    public final void reset() {
        rangeValid = false;

        // Recalc default range & ticks
        updateAuto();

        // Relayout
        getLayout().fillRange(getStyle(),
                getSourceCount(),
                cellValues);
    }

    /**
     * Marks the ticks stale and invalidates the sheet before the base update, so the next
     * refreshView relays them.
     */
    final void updateSheet(boolean full) {
        layoutValid = false;
        sheet.invalidate();
        super.updateSheet(full);
    }

    /**
     * Like updateSheet, but also re-reads the data extremes through updateAuto first. Calling the
     * base updateSheet directly leaves layoutValid as updateAuto's refreshView set it.
     */
    private void invalidateCache() {
        layoutValid = false;
        sheet.invalidate();

        // Recalc cached range
        rangeValid = false;

        updateAuto();

        // Refresh children
        super.updateSheet(false);
    }

    /**
     * updateAuto acts only if the cached range is already invalid; the updateSheet call then marks
     * the ticks stale either way.
     */
    private void refreshLayout() {
        updateAuto();

        // Update sheet
        updateSheet(false);
    }

    /**
     * When no setting is automatic, both layout methods leave the four values as set and only
     * recompute the tick counts.
     */
    private final boolean hasAutoAxis() {
        return minimumAuto ||
               maximumAuto ||
               majorUnitAuto ||
               minorUnitAuto;
    }

    /**
     * Runs only when the cache is stale and a bound is automatic, so with both bounds fixed the
     * extremes are never read and rangeValid stays false. It ends by forcing a tick layout.
     */
    private void updateAuto() {
        if (!rangeValid &&
            (minimumAuto ||
             maximumAuto))

        {
            // Reset cached range
            dataMinimum =
                    sheet.getDataMinimum(logarithmic);

            dataMaximum =
                    sheet.getDataMaximum(logarithmic);

            rangeValid = true;

            // Update ticks
            layoutValid = false;
            refreshView();
        }
    }

    /**
     * Resets the shared tracker and yields its first tick, or null when getIndex reports no ticks,
     * which ends the caller's loop at once.
     */
    private ValueTracker beginIteration(
            boolean formula) {

        tracker.reset(formula);

        return tracker.getIndex() <= 0 ?
               null : currentTick();
    }

    /**
     * Advances the count and returns the next tick while the count stays below getIndex, and null
     * at the end. Ticks the tracker reports as unchanged are skipped by recursing; currentTick
     * returns this same tracker object.
     */
    private ValueTracker nextTick() {
        tracker.count++;

        if (tracker.count <
            tracker.getIndex()) {
            tracker = currentTick();

            // Skip unchanged ticks
            if (tracker.isUnchanged())
                return nextTick();

            return tracker;
        }

        return null;
    }

    /**
     * Log minor ticks come in runs of ten per minor step: count / 10 selects the step and count %
     * 10 the position, and each run's first tick resets accumulated to ten to the power of minimum
     * plus the shift. With minimum 0 and minorUnit 1, count 13 gives shift 1, accumulated 10 and 4
     * × 10 = 40, while counts 9 and 10 both give 10. Linear ticks and log major ticks are minimum
     * plus count steps, converted out of scale space.
     */
    private ValueTracker currentTick() {
        if (logarithmic && !tracker.reversed) {
            double shift;
            double value;

            shift = (int) (tracker.count / 10 *
                    minorUnit);

            value = tracker.count % 10;

            if (value == 0) {
                tracker.accumulated =
                        fromScaleValue(minimum + shift);
            }

            value = Math.pow(++value, minorUnit);

            tracker.push(
                    value * tracker.accumulated);
        }
        else {
            double stepSize =
                    tracker.reversed ? majorUnit : minorUnit;

            tracker.push(
                    fromScaleValue(
                            minimum + stepSize * tracker.count));
        }

        return tracker;
    }

    /**
     * Chooses bounds and units for the automatic settings, trying 10 down to 1 target intervals
     * until the snapped range fits, then sets the tick counts. For data 0 to 42 with ticksMax 10
     * and extendLow set, 42 becomes 44.1, and 4.41 per interval picks a unit of 5. The maximum
     * then snaps to 45, giving 9 intervals, 10 major ticks and 46 minor ticks at unit 1.
     */
    public final void layoutTicks(int ticksMax) {
        if (hasAutoAxis()) {
            double newMin = minimum;
            double newMax = maximum;
            double newMajorUnit = majorUnit;
            double newMinorUnit = minorUnit;
            double dataMin = dataMinimum;
            double dataMax = dataMaximum;
            boolean fullAuto = isFullyAuto();
            boolean adjustMin = false;
            boolean adjustMax = false;
            boolean shouldExtend =
                    !isPercentScale();
            boolean extendLow =
                    shouldExtend && shouldLayout();

            // Widen a narrow data span that lies on one side of zero
            if ((extendLow || shouldExtend) &&
                fullAuto && dataMin != dataMax) {
                // Narrow means the larger magnitude is at most 1.2 times the smaller. For data 100
                // to 110 the span is 10: the minimum drops by two thirds of it to 93.33, and when
                // extendLow holds the maximum rises by 5% of it to 110.5, so the axis is not
                // stretched down to zero.
                double threshold = 1.2;

                // All positive
                if (dataMin > 0.0 &&
                    dataMax > 0.0) {
                    if (dataMin * threshold >= dataMax) {
                        double span = dataMax - dataMin;

                        if (extendLow) {
                            dataMax += span * 0.049999999999997;
                            adjustMax = true;
                        }

                        if (shouldExtend) {
                            dataMin -= span * 0.666666666666667;
                            adjustMin = true;
                        }
                    }
                }

                // All negative
                else if (dataMin < 0.0 &&
                         dataMax < 0.0) {
                    if (MathUtil.absValue(dataMax) *
                        threshold >= MathUtil.absValue(dataMin)) {
                        double span = dataMax - dataMin;

                        if (extendLow) {
                            dataMin -= span * 0.049999999999997;
                            adjustMin = true;
                        }

                        if (shouldExtend) {
                            dataMax += span * 0.666666666666667;
                            adjustMax = true;
                        }
                    }
                }
            }

            // Bounds not widened above are pulled to include zero, or, when extendLow holds,
            // pushed 5% further from zero; for data 3 to 40 the minimum becomes 0 and the maximum
            // 42.
            if (!adjustMin) {
                if (dataMin > 0.0) {
                    dataMin = 0;
                }
                else if (extendLow) {
                    dataMin *= 1.049999999999997;
                }
            }

            if (!adjustMax) {
                if (dataMax < 0.0) {
                    dataMax = 0;
                }
                else if (extendLow) {
                    dataMax *= 1.049999999999997;
                }
            }

            // Padding for single value
            if (dataMin == dataMax)
                dataMax += 1;

            // Go through all range possibilities
            int tickIndex;

            // Fewer target intervals give a larger candidate unit, so the loop stops at the first
            // count whose snapped range has no more than ticksMax intervals; a fixed major unit
            // ends it after one pass.
            for (tickIndex = ticksMax; tickIndex > 0; tickIndex--) {
                double value;
                int base;

                // Calculate nice major unit
                if (majorUnitAuto) {
                    // Uses the fixed bound in place of the data bound wherever that bound is not
                    // automatic.
                    value =
                            MathUtil.absValue((maximumAuto ? dataMax : maximum) -
                                    (minimumAuto ? dataMin : minimum));

                    // Rough interval
                    value /= tickIndex;

                    // Decimal exponent
                    base = (int) MathUtil.log10(value);

                    // The int cast truncates toward zero, so below 1 the exponent is lowered once
                    // more: 0.42 gives log10 -0.377, truncated to 0 and then -1, so power 0.1 and
                    // ratio 4.2.
                    if (value < 1.0)
                        base--;

                    double power = MathUtil.powerOfTen(base);

                    // Ratio between 1 and 10
                    double scaled = value / power;

                    // Picks the first multiplier whose threshold exceeds the ratio, falling back
                    // to 10: 4.2 lies between 3.162 and 7.071 and picks 5, while 1.3 picks 1.
                    for (base = 0; base < niceMultipliers.length - 1; base++)
                        if (scaled < multiplierThresholds[base])
                            break;

                    newMajorUnit = niceMultipliers[base] * power;

                    // Ensure minorUnit not wider
                    if (!minorUnitAuto)
                        newMajorUnit = Math.max(newMajorUnit,
                                         newMinorUnit);
                }

                // Generate alternate range

                if (minimumAuto) {
                    // snapToStep moves the data bound out to a multiple of the unit. When the
                    // other bound is fixed, this bound is instead placed a whole number of units
                    // from it: a fixed maximum of 98, unit 5 and snapped minimum -5 give 21 units
                    // and a minimum of -7.
                    newMin = snapToStep(dataMin, newMajorUnit,
                                        extendLow);

                    if (!maximumAuto)
                        newMin = newMax -
                                 roundUp(newMax, newMin, newMajorUnit);
                }

                if (maximumAuto) {
                    newMax = snapToStep(dataMax, newMajorUnit,
                                        extendLow);

                    if (!minimumAuto)
                        newMax = newMin
                                  + roundUp(newMax, newMin,
                                            newMajorUnit);
                }

                // A range that collapsed or inverted is widened to one unit below the maximum.
                if (newMin >= newMax)
                    newMin = newMax - newMajorUnit;

                // Matches hardcoded range
                if (!majorUnitAuto)
                    break;

                // Stop once the interval count fits
                else if ((newMax - newMin) / newMajorUnit <= ticksMax)
                    break;
            }

            // When the loop ended at one target interval or ran out, the major unit becomes the
            // whole span.
            if (tickIndex <= 1) {
                newMajorUnit = newMax - newMin;
            }

            // An automatic minor unit is a fifth of the major unit; a fixed one is capped at the
            // major unit.
            if (minorUnitAuto) {
                // Minor unit default
                newMinorUnit = newMajorUnit /
                               5.0;
            }

            else {
                newMinorUnit =
                        Math.min(newMajorUnit, newMinorUnit);
            }

            // Clamp granularity
            newMajorUnit = clampStep(newMajorUnit,
                                     newMin, newMax);

            newMinorUnit = clampStep(newMinorUnit,
                                     newMin, newMax);

            // Commit range
            minimum = newMin;
            maximum = newMax;
            majorUnit = newMajorUnit;
            minorUnit = newMinorUnit;
        }

        // Tick counts include both ends. The 0.00002 tolerance absorbs division error, so 0.3 /
        // 0.1, which gives 2.9999999999999996, still counts 3 intervals and 4 ticks.
        tracker.forwardIndex = (int) ((maximum
                                       - minimum) / majorUnit + 0.00002) + 1;

        tracker.reverseIndex = (int) ((maximum
                                       - minimum) / minorUnit + 0.00002) + 1;
    }

    /**
     * Distance between the two values rounded up to whole steps, without sign: 103 with step 5
     * gives 21 steps, so 105.
     */
    private double roundUp(double target,
                           double from,
                           double step) {
        int stepCount =

                (int) Math.ceil(
                        MathUtil.absValue(target - from)
                        / step);

        return step * stepCount;
    }

    /**
     * Returns the first multiple of the step beyond the bound's magnitude, with the bound's sign;
     * 0 stays 0. With outward set, a bound already on a multiple still moves one step out (40 with
     * step 5 gives 45); without it, 40 stays 40. 42 gives 45 either way.
     */
    private double snapToStep(double bound,
                              double stepSize,
                              boolean outward) {
        double result = 0.0;

        if (bound != 0.0) {
            double span = MathUtil.absValue(bound);
            double stepCount = span / stepSize;
            int multiplier;

            // Use next integer gap
            multiplier = (int)
                    (stepCount + 1.0);

            // Step back when already on a boundary
            if (!outward && stepCount + 1.0 -
                            multiplier < 0.00002)
                multiplier--;

            result = stepSize * multiplier;

            if (bound < 0.0)
                result = -result;
        }

        return result;
    }

    /**
     * Caps the number of steps across the span at 500 by widening the step: a span of 1000 with
     * step 1 becomes step 2.
     */
    private double clampStep(double step,
                             double lower,
                             double upper) {
        double span = upper - lower;

        if (span / step > 500.0)
            step = span / 500.0;

        return step;
    }

    private boolean isFullyAuto() {
        return minimumAuto && maximumAuto;
    }

    /**
     * Works on log10 exponents. Data 3 to 500 become 0.477 to 2.699; the minimum is pulled to
     * exponent 0 and the bounds round out to 0 and 3. With automatic units the major and minor
     * steps are one exponent, giving 4 major ticks and 30 minor slots.
     */
    private void computeLogTicks() {
        if (hasAutoAxis()) {
            double newMin = minimum;
            double newMax = maximum;
            double newMajorUnit = majorUnit;
            double newMinorUnit = minorUnit;
            double dataMin = toScaleValue(dataMinimum);
            double dataMax = toScaleValue(dataMaximum);

            // Invert if min > max
            if (dataMin > dataMax) {
                double swap = dataMax;
                dataMax = dataMin;
                dataMin = swap;
            }

            // Clamp
            if (dataMin > 0.0)
                dataMin = 0.0;
            if (dataMax < 0.0)
                dataMax = 0.0;
            // Pad single value
            if (dataMin == dataMax)
                dataMax += 1.0;

            if (majorUnitAuto)
                newMajorUnit = 1.0;

            // Reset min
            if (minimumAuto) {
                newMin = Math.floor(dataMin);

                if (!maximumAuto)
                    newMin = newMax
                              - newMajorUnit * Math
                                  .ceil(
                                          (newMax - newMin)
                                          / newMajorUnit);
            }

            // Reset max
            if (maximumAuto) {
                newMax = Math.ceil(dataMax);

                if (!minimumAuto)
                    newMax = newMin
                              + newMajorUnit
                                 * Math.ceil(
                                      (newMax - newMin)
                                      / newMajorUnit);
            }

            // With both bounds automatic, the maximum is padded to a whole number of major units
            // above the minimum.
            if (isFullyAuto())
                newMax = newMin +
                         newMajorUnit * Math.ceil(
                                 (newMax - newMin)
                                 / newMajorUnit);

            if (minorUnitAuto)
                newMinorUnit = newMajorUnit;

            // Commit range
            minimum = newMin;
            maximum = newMax;
            majorUnit = newMajorUnit;
            minorUnit = newMinorUnit;
        }

        tracker.forwardIndex = (int) ((maximum
                                       - minimum) / majorUnit + 0.00002) + 1;

        // Ten slots per minor step, matching the runs of ten that currentTick generates.
        tracker.reverseIndex = ((int) ((maximum
                                        - minimum) / minorUnit)) * 10;
    }

    /**
     * Zero and negative values map to exponent 0, the same as the value 1.
     */
    private double toScaleValue(double value) {
        if (logarithmic)
            value = value <= 0.0 ?
                    0.0 :
                    MathUtil.log10(value);

        return value;
    }

    /**
     * The exponent is truncated to an int, so 2.7 gives 100, not about 501.
     */
    private double fromScaleValue(double value) {
        return logarithmic ?
               MathUtil.powerOfTen(
                       (int) value) :
               value;
    }

    /**
     * Enables the extra 5% padding in layoutTicks only when there is no sheet and the owner's
     * isPatternOrContour is false.
     */
    private boolean shouldLayout() {
        return !hasSheet() &&
               !getOwner()
                       .isPatternOrContour();
    }

    /**
     * Lays the automatic range and units out for the interval count set by setSlotCount (10 by
     * default, as refreshView uses), then rebuilds the tick values.
     */
    public final void compute() {
        if (logarithmic)
            computeLogTicks();
        else
            layoutTicks(slotTarget);
        update();
        layoutValid = true;
    }

    /**
     * The values run in reverse order (the value range record's flag).
     */
    public boolean reversed;
}
