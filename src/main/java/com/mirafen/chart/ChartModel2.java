package com.mirafen.chart;

import com.mirafen.util.ObjectList;
import com.mirafen.util.StyleUnits;

/**
 * A view of one chart group's data, format and layout flags.
 */
public interface ChartModel2 {
    boolean isType(short type);

    double getTotal(boolean all);

    int getIndex();

    FormatHolder getFormatHolder();

    PointStateSet getPointStates();

    int getSeriesCount();

    SeriesView getSeriesView(int index);

    int getFirstIndex();

    ChartFormat getFormat() throws StyleUnits;

    int getLastIndex();

    int getPointCount();

    ChartDataView2 getDataView();

    int getGroupIndex();

    short getChartType();

    ObjectList getObjects(boolean create);

    ObjectList getDataLabels();

    FitResult getFitResult();

    FitResult computeFitResult(boolean update);

    int getStyleIndex();

    ChartSeriesSource getSource(int index);

    int getRowCount();

    int getColumnCount();

    boolean isStacked();

    boolean isHorizontal();

    void setFormat(ChartFormat format);

    void setChartType(short type);

    void setGroupIndex(int index) throws StyleUnits;
}
