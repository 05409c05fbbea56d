package com.mirafen;

/**
 * Applies a fixed format index to all cells in a range.
 *
 */
class FixedIndexRecalc extends RecalcTask {
    /**
     * Fixed index.
     */
    int index;

    /**
     * Constructs recalc range.
     */
    FixedIndexRecalc(AxisMetrics table, Rect range, int index) {
        super(table, range);

        this.index = index;
    }

    /**
     * Set index mode on destination record.
     */
    final void applyTo(CellFormatRecord record) {
        record.setNumberFormat(this.index);
        // The flag marks the record as one whose format index was set by this task.
        record.hasNumberFormat = true;
    }

}
