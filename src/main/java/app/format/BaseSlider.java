package app.format;

/**
 * An orientation of aligned text, known by its code: 0, 90, -90, 91 (top to bottom), a chart's
 * automatic 92, or 93 for a custom rotation angle.
 */
public final class BaseSlider {

    /**
     * Fixed at construction; separate instances with equal codes are still distinct objects.
     */
    final short code;

    public BaseSlider(short code) {
        this.code = code;
    }

    public final short getCode() {
        return code;
    }
}
