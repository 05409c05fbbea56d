package app.format;

import com.mirafen.Workbook;

/**
 * Formatting properties an owner exposes; indexOf and apply take the workbook the value belongs
 * to.
 */
public interface FormatOwner {

    void setColor(int color);

    double getWidth();

    int getFill();

    double getHeight();

    int getStyle();

    int indexOf(Workbook workbook);

    int getAlign();

    double getMargin();

    double getPadding();

    double getScale();

    int getDepth();

    double getSpacing();

    boolean isLocked();

    void apply(Workbook workbook, int value);

    void setWidth(double width);

    void setFill(int fill);

    void setHeight(double height);

    void setVisible(boolean visible);

    void setStyle(int style);

    void setAlign(int align);

    void setMargin(double margin);

    void setPadding(double padding);

    void setScale(double scale);

    void setDepth(int depth);

    void setSpacing(double spacing);
}
