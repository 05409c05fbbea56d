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
        // Type 1 inherits from the line format; every other type falls back to the default format.
        switch (styleType) {
        case 1:
            return chart.lineFormat;

        default:
            return chart.defaults.format;
        }
    }
}
