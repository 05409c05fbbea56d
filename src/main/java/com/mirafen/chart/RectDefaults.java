package com.mirafen.chart;

/**
 * Fill format of a chart element; extends the Formattable interface.
 *
 */
public interface RectDefaults extends com.mirafen.chart.Formattable {

    /** Shared default instance. */
    app.format.Point2 defaultRect = new app.format.Point2();

}
