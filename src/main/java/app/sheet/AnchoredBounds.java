package app.sheet;

import com.mirafen.AxisMetrics;
import com.mirafen.CellBounds;

/**
 * A shape's anchor as the sheet's object factory hands it out (SheetStateManager.getHandle) and
 * binds it back to a shape (bindHandle): its cells with their offsets, and how the shape follows
 * them.
 */
public class AnchoredBounds extends CellBounds implements app.render.Token {

    public boolean keepSize;
    public boolean visible;

    public AnchoredBounds(AnchoredShape shape, AxisMetrics metrics) {
        copy(shape);
        // keepSize and visible go with the cells, so that bindHandle can give them back to a
        // shape.
        this.keepSize = shape.keepSize;
        this.visible = shape.visible;
    }
}
