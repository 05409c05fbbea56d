package app.format;

/**
 * A kind of chart series, known by its code.
 */
public final class CellRecordRef {

    final short code;

    public CellRecordRef(short code) {
        // Fixed at construction; equal codes still give distinct objects.
        this.code = code;
    }

    public final short getCode() {
        return code;
    }
}
