package com.mirafen.chart;

import com.mirafen.chart.Render.Renderable;

/**
 * Renderable that can return the chart it belongs to.
 */
public abstract interface ChartContainer2 extends Renderable
{
  public abstract ChartCore getChart();
}
