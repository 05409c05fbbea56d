package com.mirafen.chart;

/**
 * Source of a fitted line and its settings.
 *
 */
public interface TrendLineSource extends ChartLink {

    /**
     * Read-only view of a fitted line: type, points, order, period and display flags.
     */
    int getType();

    FitResult getFitResult();

    int getOrder();

    int getPeriod();

    boolean isShowEquation();

    boolean isShowRSquared();

}
