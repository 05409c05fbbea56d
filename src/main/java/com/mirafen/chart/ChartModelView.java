/*
 * Describes the host a chart is placed in: it gives access to the chart core, data source and
 * formatting state, resolves styles and cell records, and registers CellContent listeners, where
 * render and data listeners have both add and remove calls and layout listeners only an add.
 */
package com.mirafen.chart;

public interface ChartModelView extends com.mirafen.util.Handle2 {
    ChartCore getChart();

    ChartDataSource getDataSource();

    app.format.Style getStyle();

    com.mirafen.util.CellRecord getCellRecord();

    app.render.WorkbookState getWorkbookState();

    com.mirafen.util.ThreadContext getContext();

    app.format.Palette getPalette();

    Toggleable getToggleable();

    void removeRenderListener(app.render.CellContent cr);

    boolean isLinked();

    boolean isResizable();

    app.format.Style resolveStyle(final app.format.Style cs);

    com.mirafen.util.CellRecord resolveRecord(final com.mirafen.util.CellRecord cr);

    void update();

    void addRenderListener(app.render.CellContent cr);

    void addLayoutListener(app.render.CellContent cr);

    void addDataListener(app.render.CellContent cr);

    void removeDataListener(app.render.CellContent cr);



}
