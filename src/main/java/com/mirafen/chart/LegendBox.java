/*
 * A legend format element with no parent format, whose copies cannot be created. Its default style
 * is cloned from the style data and finished, and its default index is fixed.
 */
package com.mirafen.chart;

import app.format.Style;
import com.mirafen.util.Copyable;
import com.mirafen.util.Scope;
import com.mirafen.util.TransientNode;

public class LegendBox extends FormatBase {
    LegendBox(ChartCore parent) {
        super(parent);
    }

    public final TransientNode createCopy(Scope scope) {
        throw new UnsupportedOperationException();
    }

    public final void copyFrom(Copyable source, Scope scope) {
        super.copyFrom(source, scope);
    }

    public final void initialize(boolean partial, boolean attached) {
        // Runs before the text settings below, so those three calls override anything the base
        // setup left in the text format.
        super.initialize(partial, attached);
        this.textFormat.update(1, 12, 30, false);
        this.textFormat.setShadow(false);
        this.textFormat.setRounded(false);
    }

    final Style createDefaultFormat() {
        return this.finishFormat(this.cloneFormat(this.getStyleData().getStyle()));
    }

    final int getDefaultIndex() {
        return 23;
    }

    final FormatBase getParent2() {
        return null;
    }
}
