/*
 * Read-only view of a chart element: visibility, an indexed set of lines with their count, a start
 * and end position, its format, primary and secondary labels and marker sources, metrics, kind,
 * title layout, style and orientation flags.
 */
package com.mirafen.chart;

public interface ChartElement2 extends Formattable
{
    boolean isVisible();

    ChartMetrics2 getLine(int i);

    int getLineCount();

    int getStart();

    FormatStore getFormat();

    int getEnd();

    Formattable getPrimaryLabels();

    MarkerSource getPrimaryInfo();

    Formattable getSecondaryLabels();

    MarkerSource getSecondaryInfo();

    ChartMetrics getMetrics();

    short getKind();

    TitleLayout getTitleLayout();

    short getStyle();

    boolean isVertical();

    boolean isSharedEnabled();

    boolean isRotated();

    boolean isReversed();
}
