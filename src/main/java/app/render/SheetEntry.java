package app.render;

import com.mirafen.util.BaseValue;
import com.mirafen.util.LoadContext;

/**
 * One cluster of 1024 shape ids: the drawing that holds it and how many of its ids are in use.
 */
final class SheetEntry extends BaseValue {

    private final RangeModel key;
    private final int index;
    /**
     * One past the highest place in use within the cluster: for id 2050 (cluster 2, place 2) it is
     * at least 3.
     */
    private int count;

    SheetEntry( RangeModel key, int index ) {
        this.key = key;
        this.index = index;
    }

    public final RangeModel getKey() {
        return key;
    }

    public final int getCount() {
        return count;
    }

    /**
     * Sets how many ids of the cluster are in use, as the drawing group record holds it.
     */
    public final void setId( int count, LoadContext context ) {
        // Stored as given; WorkbookState.useId passes the larger of the old and new counts, so
        // there it only grows.
        this.count = count;
    }
}
