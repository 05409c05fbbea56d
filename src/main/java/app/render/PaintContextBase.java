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

    public PaintContextBase(PaintOptions options, PropertySet propertySet, CellList list) {
        super(options, propertySet, list, (short) 2);
    }

    public PaintContextBase(PaintOptions options, int i, CellList list, com.mirafen.util.LoadContext context) throws FormatException {
        super(options, i, list, (short) 2, context);
    }

    /**
     * Builds the base from bounds, then takes source, owner, style, grouping and properties from
     * it. applyFrom runs last, after all of these are in place.
     */
    public PaintContextBase(PaintBounds bounds) {
        this(bounds.scope, bounds.propertySet, bounds.getContext());
        setSource(bounds.getSource());
        setOwner(bounds.getOwner());
        style = bounds.style;
        grouped = bounds.grouped;
        properties.copyFrom(bounds.properties);
        applyFrom(bounds);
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
