package app.format;

import com.mirafen.util.CharBuffer;

/**
 * Measures text for a layout that has no canvas: the font set last, its metrics and resolution.
 */
public interface Host {
    /**
     * Later metrics and widths are measured with this font, zoom and resolution.
     */
    void setFontSpec(Style fontSpec, Canvas canvas, int zoom, int dpi);

    Style getFontSpec();

    int getZoom();

    int getDpi();

    int getBaseDpiX();

    int getBaseDpiY();

    int getAscent();

    int getLineHeight();

    /**
     * Width of the length characters starting at start.
     */
    int width(CharBuffer text, int start, int length);

    boolean isScalable();
}
