/*
 * Paints exactly as its hit area does and exposes the function given to setFunction as its format,
 * null until it is set.
 */
package com.mirafen.chart;

import app.format.Canvas;

public class ChartPainter extends HitArea
{
  ChartMetrics2 function;

  ChartPainter(ChartGroupBase oGroup)
  {
    super(oGroup.context);
  }

  public final void paint(Canvas oDC)
  {
    super.paint(oDC);
  }

  final Formattable getFormat()
  {
    return function;
  }

  final void setFunction(ChartMetrics2 oFunction)
  {
    function = oFunction;
  }
}
