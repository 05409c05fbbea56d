package app.render;

import com.mirafen.util.Scope;
import com.mirafen.util.FormatException;
import report.ChartModel;

/**
 * Every constructor passes kind 2 to CellContent.
 */
public abstract class PaintContextBase extends CellContent {
    protected PaintContextBase(PaintContextBase drawHolderBase, Scope scope) {
        super(drawHolderBase, scope);
    }

    public PaintContextBase(PaintOptions options, CellStorage storage, boolean flag) {
        super(options, storage, (short) 2, flag);
    }

    public PaintContextBase(PaintOptions options, int id, CellList list) {
        super(options, id, list, (short) 2);
    }

    public PaintContextBase(PaintOptions options, int i, CellList list, com.mirafen.util.LoadContext context) throws FormatException {
        super(options, i, list, (short) 2, context);
    }

    /**
     * Takes the place of a control shape as it was read (the shape its client data makes into
     * this object): its id, drawing and group, then its cell anchor, child anchor, flips,
     * properties and sheet data.
     */
    public PaintContextBase(StreamShape bounds) {
        this(bounds.owner, bounds.shapeId, bounds.parent);
        setStorage(bounds.getStorage());
        setAnchor(bounds.getBounds());
        flipH = bounds.flipH;
        flipV = bounds.flipV;
        copyState(bounds, null);
        cellData = bounds.cellData;
    }

    /**
     * Turns the three flags on and leaves all other flags unchanged.
     */
    public final void resetDefaults() {
        setFlag((short) 119, true);
        setFlag((short) 125, true);
        setFlag((short) 188, true);
    }

    /**
     * Always false for this type, whatever the grouped field copied from bounds holds.
     */
    public final boolean isGrouped() {
        return false;
    }

    public final boolean isNested() {
        return false;
    }

    public abstract ChartModel getStyle();
}
