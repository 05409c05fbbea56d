package app.format;

/**
 * A vertical alignment of text, known by its code.
 */
public final class FormatHandle {

    final short code;

    /**
     * Fixed at construction; equal codes still give distinct objects.
     */
    public FormatHandle(short code) {
        this.code = code;
    }

    public final short getCode() {
        return code;
    }
}
