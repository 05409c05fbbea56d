package com.mirafen.chart;

import com.mirafen.util.BaseValue;

/**
 * Base of the layout that a chart keeps for each plot area (PlotAreaLayout): a value that the
 * owner's lists hold and that compares by the rules of its subclass.
 */
abstract class ChartLayoutBase extends BaseValue
{
}
