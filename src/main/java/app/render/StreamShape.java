package app.render;

/**
 * A control shape (shape type 201) as it is read, before the codec has made it into the object
 * that its client data names; one left as this is skipped.
 */
public class StreamShape extends CellContent {

    protected StreamShape( StreamShape from, com.mirafen.util.Scope scope ) {
        super( from, scope );
    }

    /**
     * A format error in the record passes on as FormatException.
     */
    public StreamShape( PaintOptions options, int id, CellList parent, com.mirafen.util.LoadContext context )
            throws com.mirafen.util.FormatException {
        super( options, id, parent, (short) 2, context );
    }

    /**
     * A copy is still a StreamShape, so a copied control shape that the codec never converted is
     * skipped as well.
     */
    protected final com.mirafen.util.TransientNode createCopy( com.mirafen.util.Scope scope ) {
        return new StreamShape( this, scope );
    }
}
