/*
 * Declares what a chart item provides: its target, points, type code, a visit over a cell region,
 * display state and deletion.
 */
package com.mirafen.chart;

import app.format.CellRegion;

public interface ChartItem2 {
    public Object getTarget();

    public void fillPoints(int[] points);

    public short getType();

    public void visit(CellRegion region);

    public boolean isDisplayed();

    public void delete();
}
