/*
 * Abstract chart base on PaintContextBase holding a kind code, a hidden flag and the shared
 * AxisMetrics. Constructors either wrap cell storage with paint options, defaulting to the
 * metrics' drawing and to no font scaling, or take a stream shape. Copying pairs the protected
 * copy constructor with copyFrom. Series, item, count and recalc return empty defaults for
 * subclasses to override.
 */
package app.sheet;

import com.mirafen.AxisMetrics;
import com.mirafen.util.Copyable;
import com.mirafen.util.Scope;
import formula2.Formula2;
import app.render.CellStorage;
import app.render.StreamShape;
import app.render.PaintContextBase;
import app.render.PaintOptions;

public abstract class ChartBase extends PaintContextBase {

    public short kind;
    public boolean hidden = false;
    public AxisMetrics metrics;

    /**
     * Takes the source's AxisMetrics reference here, because copyFrom below copies only kind and
     * hidden.
     */
    protected ChartBase(ChartBase source, Scope scope) {
        super(source, scope);
        metrics = source.metrics;
    }

    public ChartBase(AxisMetrics workbook, PaintOptions bounds, CellStorage rect, short kind) {
        this(workbook, bounds, rect, kind, false);
    }

    public ChartBase(AxisMetrics workbook, PaintOptions bounds, CellStorage rect, short kind,
                         boolean scaleFont) {
        super(bounds, rect, scaleFont);
        metrics = workbook;
        this.kind = kind;
    }

    public ChartBase(AxisMetrics workbook, CellStorage rect, short kind) {
        this(workbook, workbook.getDrawing(), rect, kind);
    }

    public ChartBase(AxisMetrics workbook, StreamShape bounds, short kind) {
        super(bounds);
        metrics = workbook;
        this.kind = kind;
    }

    protected void copyFrom(Copyable xSrc, Scope scope) {
        super.copyFrom(xSrc, scope);
        ChartBase source = (ChartBase) xSrc;
        kind = source.kind;
        hidden = source.hidden;
    }

    public final AxisMetrics getWorkbook() {
        return metrics;
    }

    public Formula2 getSeries(int i) {
        return null;
    }

    public ShapeObject getItem(int i) {
        return null;
    }

    public int getCount() {
        return 0;
    }

    /**
     * No-op here; ChartDrawing runs its model's recalc before calling this.
     */
    public void recalc() {
    }

    public void reset() {
        super.reset();
    }

    public void onUpdate() {

    }
}
