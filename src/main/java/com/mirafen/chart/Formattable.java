/*
 * Contract for chart objects that hold a chart format and border style, can be enabled, and can be
 * deleted.
 */
package com.mirafen.chart;

public interface Formattable
{

  void delete();

  ChartFormat getChartFormat();

  BorderStyle getFormatSet();

  void setChartFormat(ChartFormat format);

  boolean isEnabled();

  void setEnabled(boolean enabled);
}
