package app.format;

/**
 * A horizontal alignment of text, known by its code.
 */
public final class PaintCache {

    final short code;

    public PaintCache(short code) {
        // Fixed at construction; equal codes still give distinct objects.
        this.code = code;
    }

    public final short getCode() {
        return code;
    }
}
