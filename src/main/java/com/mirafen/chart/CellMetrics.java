package com.mirafen.chart;

import com.mirafen.util.FormulaWriter;

/**
 * Metrics shared by the data labels drawn beside a chart point: the gap between the point and the
 * label, in pixels, and the writer a label's text is put together in.
 */
final class CellMetrics {
    static int marginX = 4;
    static int marginY = 4;

    private static FormulaWriter formatter;

    /**
     * The shared writer, emptied for the next text; a label's text is read before another is
     * written.
     */
    static FormulaWriter getFormatter() {
        if (formatter == null) {
            formatter = new FormulaWriter();
        }
        formatter.reset();
        return formatter;
    }
}
