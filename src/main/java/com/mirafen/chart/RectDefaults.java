package com.mirafen.chart;

/**
 * Fill format of a chart element; extends the fill's PatternProperties keys with its own.
 *
 */
public interface RectDefaults extends app.format.PatternProperties {

    /** Shared default instance. */
    app.format.Point2 defaultRect = new app.format.Point2();

    /** Key of the fill's reversed flag (FillSettings.isInverted). */
    app.format.OperandCombiner REVERSED = new app.format.OperandCombiner();

}
