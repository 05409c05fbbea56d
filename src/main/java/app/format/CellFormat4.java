package app.format;

/**
 * Page settings a printed or exported sheet exposes; resolveProperty lays the pages out on the
 * canvas and returns their count, applyProperty draws one page.
 */
public interface CellFormat4 {

    void onChanged(int prop);

    double getFontWeight();

    int getRotation();

    double getRowHeight();

    int getBorderStyle();

    /**
     * Returns the number of pages laid out on the canvas.
     */
    int resolveProperty(Canvas canvas);

    int getAlignCode();

    double getTopEdge();

    double getLeftEdge();

    double getBorderWidth();

    int getColorIndex();

    double getIndentWidth();

    boolean isWrapEnabled();

    /**
     * value selects the one page to draw.
     */
    void applyProperty(Canvas canvas, int value);

    void setFontWeight(double value);

    void setRotation(int value);

    void setRowHeight(double value);

    void setWrapEnabled(boolean value);

    void setBorderStyle(int value);

    void setAlignCode(int value);

    void setTopEdge(double value);

    void setLeftEdge(double value);

    void setBorderWidth(double value);

    void setColorIndex(int value);

    void setIndentWidth(double value);
}
