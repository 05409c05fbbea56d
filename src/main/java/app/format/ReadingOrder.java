package app.format;

/**
 * A reading order of text, known by its code: 0 context, 1 left to right, 2 right to left.
 */
public final class ReadingOrder {

    final short code;

    public ReadingOrder(short code) {
        // Fixed at construction; equal codes still give distinct objects.
        this.code = code;
    }

    public final short getCode() {
        return code;
    }
}
