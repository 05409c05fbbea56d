package app.sheet;

import com.mirafen.CD;
import com.mirafen.util.JZ;
import com.mirafen.util.L_2;
import com.mirafen.util.Q_2;
import formula2.Formula2;
import app.render.PaintBounds;
import report.ChartModel;

/**
 * A chart drawing whose series and axes all come from a ChartSeries model.
 */
public class ChartDrawing extends ChartBase implements com.mirafen.DI {

    private ChartSeries model;

    protected ChartDrawing(ChartDrawing source, Q_2 scope) {
        super(source, scope);
    }

    public ChartDrawing(CD workbook, PaintBounds bounds) {
        super(workbook, bounds, (short) 20);
        model = new ChartSeries(this, this);
        model.initialize(workbook.Z.I());
    }

    protected final JZ createCopy(Q_2 scope) {
        return new ChartDrawing(this, scope);
    }

    protected final void copyFrom(L_2 xSrc, Q_2 scope) {
        // The model is copied before the base state, so the copied model is in place when the base
        // copy runs.
        model = (ChartSeries) ChartSeriesCopier.copy(((ChartDrawing) xSrc).model, scope);
        super.copyFrom(xSrc, scope);
    }

    public final ChartModel getModel() {
        return model;
    }

    /**
     * The model is recalculated before the base, so the base works from fresh series.
     */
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
