/*
 * Declares one interface for reading and changing a chart's formatting: whole-chart, plot, axis,
 * gridline, series, data point, data label, legend and title formats, plus chart type, legend
 * position, visibility switches, gap width and stacking. Axes are addressed by an axis type code
 * with an index, series by index, and data points by series index with point index. Calls that
 * address an axis format, gridline format, series or point, and a few setters such as chart type,
 * legend position and gap width, declare StyleUnits. Axis visibility, gridline switches, axis
 * scale and delete declare CodeException instead.
 */
package com.mirafen.chart;

import com.mirafen.util.CodeException;
import com.mirafen.util.StyleUnits;

public interface ChartFormatSheet {
    void delete() throws CodeException;

    /**
     * The (axisType, axisIndex) pair here is the same key taken by the gridline, visibility and
     * scale methods below.
     */
    ChartFormat getAxisFormat(short axisType, int axisIndex) throws StyleUnits;

    ChartFormat getChartFormat();

    ChartFormat getPlotFormat();

    short getChartType();

    ChartFormat getSeriesFormat(int series) throws StyleUnits;

    /**
     * A point is named by its series index and then its position within that series.
     */
    ChartFormat getDataPointFormat(int series, int point) throws StyleUnits;

    int getSeriesStyle(int series) throws StyleUnits;

    int getDataPointStyle(int series, int point) throws StyleUnits;

    ChartFormat getLegendFormat();

    short getLegendPosition();

    ChartFormat getGridlineFormat(short axisType, int axisIndex) throws StyleUnits;

    ChartFormat getTitleFormat();

    int getSeriesCount();

    ChartFormat getDataLabelFormat(int series) throws StyleUnits;

    short getSeriesChartType(int series) throws StyleUnits;

    boolean isAxisVisible(short axisType, int axisIndex) throws CodeException;

    boolean isLegendVisible();

    void setLegendVisible(boolean visible);

    void setAxisFormat(short axisType, int axisIndex, ChartFormat format) throws StyleUnits;

    void setAxisVisible(short axisType, int axisIndex, boolean visible) throws CodeException;

    void setMajorGridlines(short axisType, int axisIndex, boolean visible) throws CodeException;

    void setMinorGridlines(short axisType, int axisIndex, boolean visible) throws CodeException;

    /**
     * Sets both ends of the axis scale in one call, from min to max.
     */
    void setAxisScale(short axisType, int axisIndex, double min, double max) throws CodeException;

    void selectSeries(int series) throws StyleUnits;

    void setChartFormat(ChartFormat format);

    void setPlotFormat(ChartFormat format);

    void setChartType(short type) throws StyleUnits;

    void setSeriesFormat(int series, ChartFormat format) throws StyleUnits;

    void setDataPointFormat(int series, int point, ChartFormat format) throws StyleUnits;

    void setDataPointStyle(int series, int point, int style) throws StyleUnits;

    void setTitleFormat(ChartFormat format);

    void setLegendPosition(short position) throws StyleUnits;

    void setVaryColors(boolean vary);

    void setGridlineFormat(short axisType, int axisIndex, ChartFormat format) throws StyleUnits;

    void setLegendFormat(ChartFormat format);

    void setPlotVisible(boolean visible);

    void setTitleVisible(boolean visible);

    void setDataLabelFormat(int series, ChartFormat format) throws StyleUnits;

    void setSeriesChartType(int series, short type) throws StyleUnits;

    void setSeriesStyle(int series, int style) throws StyleUnits;

    void setGapWidth(int width) throws StyleUnits;

    void setStacked(boolean stacked);
}
