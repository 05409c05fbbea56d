package app.render;

/**
 * List of {@link CellValue} items.
 */
public class ItemList extends com.mirafen.util.ObjectList {
    final public CellValue getAt( int i ) {
        return (CellValue) get2( i);
    }

    /**
     * Makes room for the given number of items and empties the list.
     */
    public final void prepare( int count ) {
        initialize( count );
    }

    /**
     * Appends a picture and returns its position.
     */
    public final int add( CellValue value ) {
        return addItem( value );
    }

    final public boolean hasItems() {
        return getSize() > 0;
    }


    final public String toString() { return super.toString();}

    /**
     * Resets the references of every item.
     */
    public final void refreshAll() {
        for (int i=0; i < getSize(); i++)
           getAt( i ).resetRefs();
    }

    final void prune() {
        int n = getSize();
        // trailing items that are unreferenced or blank are removed
        while (n-- > 0) {
            if (getAt( n).refCount == 0
                    || getAt( n).isBlank())
                delete( n, 1);
            else
                break;
        }

        // remaining unreferenced items are flushed
        for (int i = 0; i < getSize(); i++) {
            CellValue pr = getAt( i );
            // Unreferenced items before that point are flushed, not removed, so the indexes of the
            // others stay the same.
            if (pr.refCount == 0)
                pr.flush2();
        }
    }

}
