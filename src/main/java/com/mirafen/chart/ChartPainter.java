package com.mirafen.chart;

import app.format.Canvas;

/**
 * Draws its assigned function through the renderer; setFunction must be called before paint.
 */
public class ChartPainter extends HitArea
{
  FunctionDef function;

  ChartPainter(ChartGroupBase oGroup)
  {
    super(oGroup.context);
  }

  public final void paint(Canvas oDC)
  {
    renderer.drawFunction(oDC, function.getTarget(), function.getMode(), function.getKind());
  }

  final Formattable getFormattable()
  {
    return function;
  }

  final void setFunction(FunctionDef oFunction)
  {
    function = oFunction;
  }
}
