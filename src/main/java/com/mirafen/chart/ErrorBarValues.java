/*
 * Holds one series' error bar settings and computes the error values from the series' default
 * values. getComputedValues rebuilds its cached FitResult only while the dirty flag is set.
 * copyFrom, resetFormat, invalidateCache, and updateOwner when its second flag is true all set
 * that flag. The error type decides the direction: it chooses whether the margin is subtracted and
 * whether Y or X is the base value. Each bar is paired with an opposite bar whose format follows
 * it on readFrom. Changes are reported to the owning series through refreshLine and
 * markLayoutDirty.
 */
package com.mirafen.chart;

import com.mirafen.util.Copyable;
import com.mirafen.util.Scope;
import com.mirafen.util.TransientNode;

/**
 * Error bar settings of a series and the error values computed from them.
 */
public class ErrorBarValues extends ChartFormatBase implements LinkedFormat {

    /**
     * Types 2 and 4 subtract the margin, and types 1 and 2 take Y as the base value while the
     * others take X. getOpposite pairs 1 with 2 and 3 with 4.
     */
    public short errorType;
    public short amountMode; // 1: percentage, 2: fixed value, 3: standard deviation
    public double amount;
    public boolean showDefault;
    public boolean enabled;
    private Series owner;
    /**
     * Filled lazily by getComputedValues and dropped by clearValues.
     */
    private FitResult cachedValues;
    /**
     * A new instance starts with dirty false and no cache, so getComputedValues returns null until
     * something marks it dirty.
     */
    private boolean dirty;

    ErrorBarValues(Series series, short type) {
        owner = series;
        errorType = type;
    }

    protected ErrorBarValues(ErrorBarValues source, Scope scope) {
        super(source, scope);
    }

    public final TransientNode createCopy(Scope fb) {
        return new ErrorBarValues(this, fb);
    }

    /**
     * The cached values are not copied. The owner handle is mapped into the target scope, and
     * marking dirty makes the values recompute from that owner's data.
     */
    public final void copyFrom(Copyable mc, Scope fb) {
        ErrorBarValues other = (ErrorBarValues) mc;
        errorType = other.errorType;
        amountMode = other.amountMode;
        amount = other.amount;
        showDefault = other.showDefault;
        enabled = other.enabled;
        super.copyFrom(mc, fb);
        owner = (Series) CopyUtil.copyHandle((com.mirafen.util.Handle) other.owner, fb);
        markDirty();
    }

    /**
     * Equality is by identity: any other instance compares as 1, even with identical settings.
     */
    public final int compareWith(Copyable mc) {
        ErrorBarValues other = (ErrorBarValues) mc;
        return (other == this ? 0 : 1);
    }

    /**
     * Disables the bar, drops its values, then refreshes the owner's line and marks its layout
     * dirty.
     */
    public final void delete() {
        clearValues();
        updateOwner(true, true);
    }

    public final int getIndex() {
        return owner.getDataLabels().indexOfValue(this);
    }

    /**
     * Recomputes only while dirty and otherwise returns the cached points. Each result point keeps
     * the default point's X and Y (or the mean in mode 3) and stores the error end value in Z.
     */
    public final FitResult getComputedValues() {
        if (dirty) {
            if (cachedValues == null) {
                cachedValues = new FitResult(3);
            }
            FitResult defaults = owner.getDefaultValues();
            int count = defaults.size();
            // One result point per default point, so the result always matches the series length.
            cachedValues.resize(count, true, true);
            boolean hasMinus = isMinusDirection();
            boolean hasPlus = isPositiveDirection();
            switch (amountMode) {
                case 1:
                case 2:
                    for (int i = 0; i < count; i++) {
                        ValueTriple defPoint = defaults.getPoint(i);
                        double yCoord = defPoint.getY();
                        double xCoord = defPoint.getX();
                        // The base is Y when isPositiveDirection holds, else X.
                        double baseVal = hasPlus ? yCoord : xCoord;
                        double margin;
                        // For example, base 50 with amount 10 gives margin 10 in fixed mode (2)
                        // and 5 in percentage mode (1). The Z value is then 40 or 45 for a minus
                        // type, or 60 or 55 otherwise.
                        if (amountMode == 2) {
                            margin = amount;
                        } else {
                            margin = baseVal * amount / 100.0;
                        }
                        double deviation = hasMinus ? baseVal - margin : baseVal + margin;
                        ValueTriple resultPt = cachedValues.getPoint(i);
                        resultPt.setY(yCoord);
                        resultPt.setX(xCoord);
                        resultPt.setZ(deviation);
                    }
                    break;
                // Standard deviation mode: every point gets the same mean on the base axis, and
                // the band is the sample standard deviation times amount.
                case 3:
                    double dataSum = 0.0;
                    double sumSq = 0.0;
                    for (int i = 0; i < count; i++) {
                        ValueTriple defPoint = defaults.getPoint(i);
                        double primaryVal = hasPlus ? defPoint.getY() : defPoint.getX();
                        dataSum += primaryVal;
                        sumSq += primaryVal * primaryVal;
                    }
                    double meanVal = dataSum / count;
                    // Sample standard deviation sqrt((nΣx² − (Σx)²)/(n(n−1))). For values 2, 4, 6:
                    // sum 12 and sumSq 56 give (168−144)/6 = 4, so the deviation is 2 and the mean
                    // is 4. With amount 1, Z is 2 for a minus type and 6 otherwise. With a single
                    // point the ratio is 0/0, giving NaN.
                    double stdErrStat = Math.sqrt((count * sumSq - dataSum * dataSum) / (count * (count - 1)));
                    double errBand = stdErrStat * amount;
                    for (int i = 0; i < count; i++) {
                        ValueTriple defPoint = defaults.getPoint(i);
                        double yCoord;
                        double xCoord;
                        if (hasPlus) {
                            yCoord = meanVal;
                            xCoord = defPoint.getX();
                        } else {
                            yCoord = defPoint.getY();
                            xCoord = meanVal;
                        }
                        double deviationVal = hasMinus ? meanVal - errBand : meanVal + errBand;
                        ValueTriple resultPt = cachedValues.getPoint(i);
                        resultPt.setY(yCoord);
                        resultPt.setX(xCoord);
                        resultPt.setZ(deviationVal);
                    }
            }
            // Any other amountMode fills no points but still clears the flag.
            dirty = false;
        }
        return cachedValues;
    }

    public final int getSeriesCount() {
        return owner.getFont();
    }

    public final int getMaxPercent() {
        return 100;
    }

    public final boolean isDefaultFormat() {
        return format.isAuto();
    }

    public final boolean isMinusDirection() {
        return errorType == 2 || errorType == 4;
    }

    public final boolean isDefault() {
        return showDefault;
    }

    public final boolean isEnabled() {
        return enabled;
    }

    public final boolean isPositiveDirection() {
        return errorType == 1 || errorType == 2;
    }

    public final boolean isRelative() {
        return errorType == 3 || errorType == 4;
    }

    public final void setEnabled(boolean val) {
        // Acts only if the owner's line set allows this direction and the value actually changes.
        // Disabling also drops the cached values, and either change refreshes the owner's line and
        // layout.
        if (owner.getLineSet().isAllowed(isPositiveDirection()) && enabled != val) {
            enabled = val;
            if (enabled) {
                super.setEnabled(val);
            } else {
                clearValues();
            }
            updateOwner(true, true);
        }
    }

    final ChartCore createFormatImpl() {
        return owner.getChartModel();
    }

    /**
     * Any type outside 1 to 3 maps to 3 through the default branch.
     */
    private final ErrorBarValues getOpposite() {
        int oppType;
        switch (errorType) {
            case 1:
                oppType = 2;
                break;
            case 2:
                oppType = 1;
                break;
            case 3:
                oppType = 4;
                break;
            default:
                oppType = 3;
        }
        return owner.getFontByNumber((short) oppType);
    }

    /**
     * Restores defaults: fixed-value mode with amount 0, shown as default, disabled, with the
     * cache dropped and recomputation pending.
     */
    final void resetFormat() {
        format.setAutoValue(false);
        amountMode = 2;
        amount = 0.0;
        showDefault = true;
        clearValues();
        markDirty();
    }

    public final void bindTo(Series source) {
        // The bar takes its look from the source series' border format.
        format.copyFrom(source.format.getBorder());
    }

    final void onFormatChanged() {
        updateOwner(false, false);
    }

    /**
     * flag1 forces recomputation and a line refresh. flag is passed to markLayoutDirty in every
     * case.
     */
    private final void updateOwner(boolean flag, boolean flag1) {
        if (flag1) {
            markDirty();
            owner.refreshLine();
        }
        owner.markLayoutDirty(flag);
    }

    private final void markDirty() {
        dirty = true;
    }

    final void readFrom(FormatImpl src) {
        super.readFrom(src);
        // Keeps the paired opposite bar in the same format as this one after reading.
        getOpposite().format.copyFrom(format);
    }

    /**
     * Also turns the bar off. A later getComputedValues after markDirty allocates a fresh
     * FitResult.
     */
    final void clearValues() {
        enabled = false;
        cachedValues = null;
    }

    final void invalidateCache() {
        markDirty();
    }

    /**
     * The caps at the bar's ends are drawn while the bar shows its default ends.
     */
    public final boolean isLinked() {
        return isDefault();
    }

    public final int getGroupIndex() {
        return getSeriesCount();
    }

    public final int getItemIndex() {
        return getIndex();
    }
}
