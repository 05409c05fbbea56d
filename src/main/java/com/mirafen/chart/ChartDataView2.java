package com.mirafen.chart;

/**
 * Read-only view of chart data: index range, levels, models, formats and state flags.
 */
public interface ChartDataView2 {

    boolean isVisible();

    boolean isLocked();

    int getStartIndex();

    int getEndIndex();

    int getSpan();

    int getPadding();

    int getOffset();

    int getCount();

    int getDepth();

    ChartModel2 getModelAt(int index);

    int getLevel();

    ChartModel2 getModelFor(int index);

    int getMaxLevel();

    Formattable getFormattable();

    int getMinLevel();

    FormatHolder getFormatHolder();

    Formattable getFormattableAlt();

    Formattable getBorderFormattable();

    FormatHolder getTextHolder();

    short getFlagId();

    int getTotal();

    boolean isReady();

    boolean isActive();

    boolean isSelected();

    boolean isEmpty();

    boolean isLast();
}
