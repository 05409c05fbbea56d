/*
 * Chart of kind 20 built from a stream shape, whose series, items and count all come from a
 * ChartSeries model owned by this drawing. Copying runs through createCopy and copyFrom, and
 * copyFrom duplicates the model with ChartSeriesCopier rather than sharing it.
 */
package app.sheet;

import com.mirafen.AxisMetrics;
import com.mirafen.util.TransientNode;
import com.mirafen.util.Copyable;
import com.mirafen.util.Scope;
import formula2.Formula2;
import app.render.StreamShape;
import report.ChartModel;

public class ChartDrawing extends ChartBase implements com.mirafen.DI {

    private ChartSeries model;

    /**
     * Leaves model unset; copyFrom supplies the copied model.
     */
    protected ChartDrawing(ChartDrawing source, Scope scope) {
        super(source, scope);
    }

    public ChartDrawing(AxisMetrics workbook, StreamShape bounds) {
        super(workbook, bounds, (short) 20);
        model = new ChartSeries(this, this);
        // The model is given this drawing twice and is initialised from the workbook before any
        // series or item lookup.
        model.initialize(workbook.Z.I());
    }

    protected final TransientNode createCopy(Scope scope) {
        return new ChartDrawing(this, scope);
    }

    protected final void copyFrom(Copyable xSrc, Scope scope) {
        model = (ChartSeries) ChartSeriesCopier.copy(((ChartDrawing) xSrc).model, scope);
        super.copyFrom(xSrc, scope);
    }

    public final ChartModel getModel() {
        return model;
    }

    public final void recalc() {
        model.recalc();
        super.recalc();
    }

    public final Formula2 getSeries(int i) {
        return model.getSeries(i);
    }

    public final ChartAxis getItem(int i) {
        return model.getItem(i);
    }

    public final int getCount() {
        return model.getCount();
    }
}
