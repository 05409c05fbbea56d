package com.mirafen.chart;

/**
 * Accessors for a chart group's series, axes, plot area, kind, style and display flags.
 */
public interface ChartElement2 extends Formattable
{
    boolean isVisible();

    ChartMetrics2 getSeriesAt(int i);

    int getPointCount();

    int getColumnCount();

    FormatStore getFormat();

    int getRowCount();

    Formattable getFirstAxis();

    MarkerSource getXAxis();

    Formattable getSecondAxis();

    MarkerSource getYAxis();

    ChartMetrics getPlotArea();

    short getKind();

    TitleLayout getOptions();

    short getStyle();

    boolean isStacked();

    boolean isReversed();

    boolean isSmooth();
}
