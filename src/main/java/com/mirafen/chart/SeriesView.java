package com.mirafen.chart;

/**
 * Provides access to the properties of a series point.
 */
public interface SeriesView {
    boolean isVisible();

    int getOrderIndex();

    int getPointCount();

    int getLevel();

    FormatHolder getData();

    PointStateSet getPlotInfo();

    void setLevel(int x);

    int getFontId();

    int getType();

    int getAxisId();

    PatternFormat getPatterns();

    ValueTriple getFormat();

    double getValue();

    double getMaxValue();

    boolean isSmoothed();

    boolean isStacked();

    boolean isDefault();

    /**
     * Whether the point has no value of its own (its cells are empty or not numbers).
     */
    boolean isEmpty();
}
