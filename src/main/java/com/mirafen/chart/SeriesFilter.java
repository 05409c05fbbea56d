/*
 * Holds the settings that pick which points of a series are flagged and applies them to the first
 * visible series among the owner's children. applyMode runs one rule by mode: 0 flags the last
 * count points, 1 flags points below the average, 2 flags points below a percentage of the series'
 * extreme value, 3 leaves the flags as they are; then it settles the last point's flags and stops
 * the series drawing. While dirty, count and the average are recomputed on each apply;
 * setPointVisible clears dirty so the stored values are reused afterwards.
 */
package com.mirafen.chart;

import com.mirafen.util.BaseValue;
import com.mirafen.util.Copyable;
import com.mirafen.util.Handle;
import com.mirafen.util.Scope;
import com.mirafen.util.TransientNode;

public class SeriesFilter extends BaseValue {
    public double percent;
    public int    threshold;
    public int    count;
    public int    maxCount;
    public int    limit;
    public boolean enabled;
    public boolean dirty;
    public short  mode;
    /**
     * Its first visible child is the series every method reads and flags.
     */
    private ChartElement5 owner;

    SeriesFilter(ChartElement5 owner) {
        this.owner = owner;
    }

    protected SeriesFilter(SeriesFilter original, Scope scope) {
    }

    public final TransientNode copyWith(Scope scope) {
        return new SeriesFilter(this, scope);
    }

    public final void copy(Copyable other, Scope scope) {
        SeriesFilter original = (SeriesFilter) other;
        this.enabled = original.enabled;
        this.dirty = original.dirty;
        this.mode = original.mode;
        this.count = original.count;
        this.percent = original.percent;
        this.threshold = original.threshold;
        this.maxCount = original.maxCount;
        this.limit = original.limit;
        super.copy(other, scope);
        // The owner is passed through CopyUtil.copyHandle with the scope instead of being assigned
        // directly.
        this.owner = (ChartElement5) CopyUtil.copyHandle((Handle) original.owner, scope);
    }

    public final int getLimit() {
        return limit;
    }

    public final int getMaxCount() {
        return maxCount;
    }

    public final boolean isEnabled() {
        return enabled;
    }

    public final boolean isPointVisible(int index) {
        return findActiveSeries().getPointAt(index).flagged;
    }

    public final void setPointVisible(int index, boolean visible) {
        ChartSeries point = this.findActiveSeries().getPointAt(index);
        // Setting a flag to its present value does nothing, leaving dirty untouched.
        if (point.flagged != visible) {
            point.flagged = visible;
            // Only in mode 3 does a change notify the owner and rerun applyMode; in the other
            // modes the flag is simply stored.
            if (this.mode == 3) {
                this.refresh(true, true);
            }
            this.dirty = false;
        }
    }

    final void resetDefaults() {
        this.enabled   = false;
        // Starting dirty makes the first apply compute count and the average from the data.
        this.dirty     = true;
        this.mode      = 0;
        this.count     = 2;
        this.threshold = 33;
        this.percent   = 0.0;
        this.maxCount  = 75;
        this.limit     = 100;
    }

    private final void refresh(boolean filterActive, boolean applyMode) {
        this.owner.notifyModel(filterActive);
        if (applyMode) {
            this.applyMode();
        }
    }

    final void applyMode() {
        switch (mode) {
        case 0:
            this.applyTopCount();
            break;
        case 1:
            this.applyAverageThreshold();
            break;
        case 2:
            this.applyPercentThreshold();
            break;
        case 3:
            this.applyNone();
        }

        ChartSeries last = this.findActiveSeries().getLastPoint();
        last.allValid = true;
        // The last point ends flagged only when no point, itself included, was flagged before this
        // line; if the rule flagged it, it is cleared here.
        last.flagged = !this.hasVisiblePoint();
        this.findActiveSeries().setDrawing(false);
    }

    private void ceil() {
        if (this.dirty) {
            int val = this.findActiveSeries().getDataCount();
            // A third of the points, rounded up: 10 points give ceil(3.33) = 4.
            this.count = (int) Math.ceil((double) val * 1.0 / 3.0);
        }
    }

    private void computeAverage() {
        if (this.dirty) {
            Series active = this.findActiveSeries();
            int pts = active.getDataCount();
            int i = 0;
            double sum = 0.0;

            for(i = 0; i < pts; ++i) {
                // Sums getMaxValue, while applyAverageThreshold compares getValue with the result;
                // with no points the division is 0.0 / 0, so percent is NaN and no point tests
                // below it.
                sum += active.getPointAt(i).getMaxValue();
            }

            this.percent = sum / (double)i;
        }
    }

    private boolean hasVisiblePoint() {
        Series active = this.findActiveSeries();
        int pts = active.getDataCount();

        for(int i = 0; i < pts; ++i) {
            if (active.getPointAt(i).flagged) {
                return true;
            }
        }

        return false;
    }

    private void applyNone() {
    }

    private void applyPercentThreshold() {
        Series active = this.findActiveSeries();
        int pts = active.getDataCount();
        double extreme = active.getExtremeValue(true);
        // With an extreme of 200 and the default threshold 33, the cutoff is 66.0, so a point of
        // 50 is flagged and one of exactly 66 is not.
        double cutoff = extreme * (double)threshold / 100.0;

        for(int i = 0; i < pts; ++i) {
            ChartSeries point = active.getPointAt(i);
            point.flagged = point.getValue() < cutoff;
        }
    }

    private void applyTopCount() {
        Series active = this.findActiveSeries();
        int pts = active.getDataCount();
        this.ceil();

        for(int i = 0; i < pts; ++i) {
            // Flags the tail of the series: with 10 points and count 4, indices 6 to 9 are flagged
            // and 0 to 5 cleared.
            active.getPointAt(i).flagged = i >= pts - this.count;
        }

    }

    private void applyAverageThreshold() {
        Series active = this.findActiveSeries();
        int pts = active.getDataCount();
        this.computeAverage();

        for(int i = 0; i < pts; ++i) {
            ChartSeries point = active.getPointAt(i);
            // Strictly below: a point equal to the average stays unflagged.
            point.flagged = point.getValue() < this.percent;
        }

    }

    private Series findActiveSeries() {
        // Falls back to child 0 when no child is visible.
        for(int i = 0; i < this.owner.getItemCount(); ++i) {
            Series active = this.owner.getChild(i);
            if (active.visible) {
                return active;
            }
        }

        return this.owner.getChild(0);
    }
}
