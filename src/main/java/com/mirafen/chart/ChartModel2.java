package com.mirafen.chart;

import com.mirafen.util.ObjectList;
import com.mirafen.util.StyleUnits;

/**
 * A view of one chart group's data, format and layout flags.
 */
public interface ChartModel2 {
    boolean isValidFormatId(short type);

    double getExtremeValue(boolean all);

    int getFont();

    FormatHolder getFormatData();

    PointStateSet getPlotInfo();

    int getMaxCount();

    SeriesView getPoint(int index);

    int getPrimaryFontType();

    ChartFormat toChartFormat() throws StyleUnits;

    int getSecondaryFontType();

    int getPointCount();

    ChartDataView2 getLineRef();

    int getGroupIndex();

    short getChartType();

    ObjectList getFilteredItems(boolean create);

    ObjectList getDataLabels();

    FitResult getDefaultValues();

    FitResult getValues(boolean update);

    int getSeriesId();

    ChartSeriesSource getMarkerInfo(int index);

    int getVisibleCount();

    int getMarkerCount();

    boolean isStacked();

    boolean isSmoothed();

    void setFormat(ChartFormat format);

    void setChartType(short type);

    void setFormatIndex(int index) throws StyleUnits;

    int getType();

    int getFontType();

    boolean isCompound();

    int getWidthPercent();

    int getSideCount();

    /**
     * The smallest size of the series' data labels, the floor LabelLayout shrinks them to.
     */
    int getMinPosition();

    /**
     * A flat series draws its bars as one-pixel lines through their centres, outlined with the
     * default pen (BarChartSeries).
     */
    boolean isFlat();
}
