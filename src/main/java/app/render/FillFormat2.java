package app.render;

/**
 * A fill that refers to another part of the drawing, known by its id (65 to 88).
 */
public final class FillFormat2 {

    final short id;

    /**
     * Package-private: only this package makes these.
     */
    FillFormat2( short id ) {
        this.id = id;
    }

    public final short getPatternId() {
        return id;
    }
}
