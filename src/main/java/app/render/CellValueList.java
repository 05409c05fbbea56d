package app.render;

import com.mirafen.util.ObjectList;

/**
 * The pictures of a drawing group, in the order of their entries; shapes refer to them by
 * 1-based position.
 */
public final class CellValueList {

    private final ObjectList values = new ObjectList();

    public final void prepare( int count ) {
        values.initialize( count );
    }

    public final void add( CellValue value ) {
        values.insert( value, values.getSize() );
    }

    public final boolean hasItems() {
        return values.getSize() > 0;
    }

    public final int count() {
        return values.getSize();
    }

    public final CellValue getAt( int index ) {
        return (CellValue) values.get2( index );
    }
}
