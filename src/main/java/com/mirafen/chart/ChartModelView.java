package com.mirafen.chart;

/**
 * View onto a chart model's core, data source, styles and workbook state, with listener
 * registration.
 */
public interface ChartModelView extends com.mirafen.util.Handle2 {
    ChartCore getCore();

    ChartDataSource getDataSource();

    app.format.Style getStyle();

    com.mirafen.util.CellRecord getCellRecord();

    app.render.WorkbookState getWorkbook();

    com.mirafen.util.ThreadContext getThreadContext();

    app.format.Palette getPalette();

    Toggleable getToggle();

    void addListener(app.render.CellContent cr);

    boolean isAttached();

    boolean isReadOnly();

    /**
     * Maps a given style or record to the one the view uses.
     */
    app.format.Style resolveStyle(final app.format.Style cs);

    com.mirafen.util.CellRecord resolveRecord(final com.mirafen.util.CellRecord cr);

    void refresh();

    void addRenderListener(app.render.CellContent cr);

    void addLayoutListener(app.render.CellContent cr);

    void addDataListener(app.render.CellContent cr);

    void removeListener(app.render.CellContent cr);



}
