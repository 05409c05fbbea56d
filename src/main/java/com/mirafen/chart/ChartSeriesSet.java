/*
 * Declares a series set's operations: counting and fetching series, reading its type, axis, style
 * and range, toggling visibility, refreshing and deleting.
 */
package com.mirafen.chart;

import app.format.Rectangle2;

public interface ChartSeriesSet extends FormatStore {

    void delete();

    int getCount();

    short getType();

    Rectangle2 getRange();

    short getAxisId();

    ChartNode getSeries(int index);

    short getStyle();

    boolean isVisible();

    boolean isSmooth();

    boolean isVisibleFlag();

    void setVisible(boolean visible);

    void setPositionType(short index);

    void refresh();

    void setSize(int type, int count);
}
