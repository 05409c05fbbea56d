/*
 * A format whose parent format depends on a style type fixed at construction. copyFrom carries the
 * type over before the base copy, so a copy resolves to the same parent layer as its source.
 */
package com.mirafen.chart;

import com.mirafen.util.Copyable;
import com.mirafen.util.Scope;
import com.mirafen.util.TransientNode;

public class ChartLineStyle extends FormatBase {

    ///////////////////////////////////////////////////
    // Members
    ///////////////////////////////////////////////////

    private short styleType;

    ///////////////////////////////////////////////////
    // Factory
    ///////////////////////////////////////////////////

    ChartLineStyle(ChartCore parent,
                   short type) {

        super(parent);

        // Commit type
        styleType = type;
    }

    ///////////////////////////////////////////////////
    // Lifecycle
    ///////////////////////////////////////////////////

    protected ChartLineStyle(ChartLineStyle original,
                             Scope context) {

        super(original, context);
    }

    public final TransientNode createCopy(Scope context) {
        return new ChartLineStyle(this, context);
    }

    /**
     * The source must be a ChartLineStyle, or the cast throws ClassCastException.
     */
    public final void copyFrom(Copyable from,
                            Scope context) {
        // Copy specific
        styleType =
                ((ChartLineStyle) from).styleType;

        // Copy base
        super.copyFrom(from, context);
    }

    ///////////////////////////////////////////////////
    // Internals
    ///////////////////////////////////////////////////

    final FormatBase getParent2() {
        // Type 1 (a legend entry) inherits from the legend; every other type from the chart text.
        switch (styleType) {
        case 1:
            return chart.legendLayer;

        default:
            return chart.titleLayer;
        }
    }
}
