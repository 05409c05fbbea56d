package app.format;

/**
 * A border line style, known by its code.
 */
public final class WorkbookContext {

    final short code;

    public WorkbookContext(short code) {
        this.code = code;
    }

    public final short getCode() {
        return code;
    }
}
