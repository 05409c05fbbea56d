/*
 * Declares queries only, with no setters: display and lock state, counts and sizes, indexed access
 * to entries and visible items, a kind and order, and the line, fill, border, text and label
 * styles of a chart data view.
 */
package com.mirafen.chart;

public interface ChartDataView2 {

    boolean canDisplay();

    boolean isLocked();

    int getSharedIndex();

    int getOpacity();

    int getMarkerCount();

    int getLabelCount();

    int getOffset();

    int getSize();

    int getBound();

    ChartModel2 getVisibleItem(int index);

    int getThickness();

    ChartModel2 getEntry(int index);

    int countVisible();

    Formattable getStyleLine();

    int getItemCount();

    FormatHolder getStyleFill();

    Formattable getStyleText();

    Formattable getLabelData();

    FormatHolder getStyleBorder();

    short getKind();

    int getOrder();

    boolean isEmphasized();

    boolean isActive();

    boolean isHighlighted();

    boolean isEmpty9();

    boolean isStacked();

    boolean isLabelVisible();

    int getWeight();
}
