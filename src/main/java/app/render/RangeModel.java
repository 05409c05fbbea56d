package app.render;

import com.mirafen.util.BaseValue;

/**
 * A drawing id as the drawing group's shape id clusters name it.
 */
final class RangeModel extends BaseValue {

    /**
     * The drawing id; 0 marks a cluster that no drawing uses (WorkbookState.prepare).
     */
    private final int id;

    RangeModel( int id ) {
        this.id = id;
    }

    public final int getId() {
        return id;
    }
}
