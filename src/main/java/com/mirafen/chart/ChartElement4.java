package com.mirafen.chart;

import com.mirafen.util.ItemList;

/**
 * Read and update view of a chart element: format holders, layout, child elements and visibility.
 */
public interface ChartElement4 {

    void delete();

    boolean isVisible();

    boolean isEnabled();

    app.format.Rectangle2 getRect(int index);

    FormatHolder getFormatHolder();

    short getKind();

    int getCount();

    FormatHolder getBorder();

    ChartFormat getChartFormat();

    Formattable getFormattable();

    ChartRegion getRegion();

    double getScale();

    double getOffsetValue();

    ItemList getItems(boolean all);

    ChartDataView2 getDataView();

    int getItemCount();

    short getStyleId();

    ChartModel2 getModelAt(int index);

    LayoutFlags getLayoutFlags();

    FormatHolder getHolder();

    ChartElement2 getElementAt(int index);

    ChartElement2 findElement(int index);

    int getSize();

    ChartElement2 getElement(int index);

    boolean isHorizontal();

    boolean isLast();

    void update(boolean first, boolean second);

    void setIndex(int index);

    void setChartFormat(ChartFormat format);

    void setEnabled(boolean enabled);

    void setOffset(double first, double second);

    void setVisible(boolean visible);

    void setReversed(boolean reversed);

    void setIndexed(int index, boolean indexed);
}
