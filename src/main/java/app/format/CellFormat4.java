package app.format;

/**
 * A document that a print job lays out and draws page by page (FormatBase): its page settings,
 * each -1 until set, the page count for a canvas and the drawing of one page.
 */
public interface CellFormat4 {
    double getLeftEdge();

    void setLeftEdge(double value);

    double getTopEdge();

    void setTopEdge(double value);

    double getRowHeight();

    void setRowHeight(double value);

    double getIndentWidth();

    void setIndentWidth(double value);

    double getBorderWidth();

    void setBorderWidth(double value);

    double getFontWeight();

    void setFontWeight(double value);

    int getColorIndex();

    void setColorIndex(int value);

    int getRotation();

    void setRotation(int value);

    int getBorderStyle();

    void setBorderStyle(int value);

    int getAlignCode();

    void setAlignCode(int value);

    boolean isWrapEnabled();

    void setWrapEnabled(boolean value);

    int resolveProperty(Canvas canvas);

    void applyProperty(Canvas canvas, int page);

    void onChanged(int result);
}
