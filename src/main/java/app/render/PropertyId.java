package app.render;

/**
 * A shape type, known by its code.
 */
public final class PropertyId {

    /**
     * The code that identifies this shape type; it never changes after construction.
     */
    final short code;

    PropertyId( short code ) {
        this.code = code;
    }
}
