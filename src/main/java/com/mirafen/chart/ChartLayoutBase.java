package com.mirafen.chart;

import app.format.Rectangle2;

/**
 * Base of the layout that a chart keeps for each plot area (PlotAreaLayout): the plot area's
 * rectangle, which its axes read (x, right(), y, bottom()) and its owner sets, and a value that the
 * owner's lists hold and that compares by the rules of its subclass.
 */
abstract class ChartLayoutBase extends Rectangle2
{
}
