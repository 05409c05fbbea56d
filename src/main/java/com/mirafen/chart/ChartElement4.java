/*
 * Declares a chart element that gives indexed access to its headers, items, footers, axes, series
 * and points, per group index or over the whole list. It also exposes the element's format,
 * region, layout flags and data view. The setters change dirty state, rotation, offset, format,
 * series count and whether labels, markers and lines show. getGroupCount bounds the group-index
 * lookups, and getItemCount and getSeriesListSize give the sizes for the other indexed lookups.
 */
package com.mirafen.chart;


public interface ChartElement4 {

    void delete();

    boolean isDirty();

    boolean isLayoutValid();

    app.format.Rectangle2 getGroupBounds(int index);

    FormatHolder getFormatHolder();

    short getChartType();

    int getRotation();

    FormatHolder getFooters();

    ChartFormat getChartFormat();

    Formattable getFormattable();

    ChartRegion getRegion();

    double getOffsetX();

    double getOffsetY();

    com.mirafen.util.ObjectList getAllSeriesPoints(boolean all);

    ChartDataView2 getDataView();

    int getItemCount();

    short getSeriesType();

    ChartModel2 getAxisByIndex(int index);

    LayoutFlags getLayoutFlags();

    FormatHolder getSeriesSource();

    ChartElement2 getHeader(int index);

    ChartElement2 getItem(int index);

    int getSeriesListSize();

    ChartElement2 getFooter(int index);

    boolean hasValues();

    boolean isNotPie();

    void setDirty(boolean first, boolean second);

    void setRotation(int index);

    void setFormat(ChartFormat format);

    void setLabelsVisible(boolean enabled);

    void setOffset(double first, double second);

    void setMarkersVisible(boolean visible);

    void setLinesVisible(boolean reversed);

    void setSeriesCount(int index, boolean indexed);

    int getGroupCount();

    ChartSeries2 getSeriesAxis(int groupIndex);

    AxisLayout getAxisLayout(int groupIndex);

    NullLabelLayout getSeriesFormatAt(int groupIndex);

    SheetModel getSeriesByType(short context, int groupIndex);

    com.mirafen.util.ObjectList getSeriesList();

    Series getSeriesPoint(int index);

    ChartElement5 getFirstElement();

    ChartGroup getFirstSeriesGroup();

    int getTotalPointCount();

    boolean usesExtension();

    /**
     * How far the pie's slices are pulled out, in percent of the radius (0..1000).
     */
    int getGap();
}
