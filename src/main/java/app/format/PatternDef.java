package app.format;

/**
 * A fill pattern, or a property of a drawing shape, known by its code.
 */
public final class PatternDef {

    final short code;

    public PatternDef(short code) {
        // Fixed at construction; equal codes still give distinct objects.
        this.code = code;
    }

    public final short getCode() {
        return code;
    }
}
