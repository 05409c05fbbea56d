/*
 * Gives palette-provider code access to the chart core.
 */
package com.mirafen.chart;

import app.format.PaletteProvider;

public abstract interface ChartContainer2 extends PaletteProvider
{
  public abstract ChartCore getChart();
}
