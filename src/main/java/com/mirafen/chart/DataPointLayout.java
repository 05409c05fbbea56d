/*
 * Lays out and draws the data points of models of type 11 only. render walks the children in order
 * and takes each one's triple from the data range. It asks the series chosen by X to place Y into
 * a Point2 borrowed from the owner, then draws and paints the item at that position. Finally it
 * returns the point.
 */
package com.mirafen.chart;

import app.format.Canvas;
import app.format.Point2;
import app.format.Rectangle2;

class DataPointLayout extends ChartLayout
{
   DataPointLayout(ChartCanvas chartCanvas)
   {
      super(chartCanvas);
   }

   public final boolean acceptsModel(ChartModel2 chartModel)
   {
      return chartModel.getType() == 11;
   }

   /**
    * The one borrowed point is reused for every child, so each x and y is read out before the next
    * computePoint overwrites them.
    */
   public final void render(Canvas canvas)
   {
      Point2 point = owner.acquirePoint();
      SeriesList seriesList = getSeriesList();
      FitResult values = this.getDataRange();
      for (int i = 0; i < this.countChildren(); i++)
      {
         ValueTriple triple = values.getPoint(i);
         // The X of each triple holds the category (the spoke), and Y the value along it.
         SeriesLayer series = seriesList.getSeries((int)triple.getX());
         series.computePoint(point, triple.getY(), false);

         int x = point.x;
         int y = point.y;
         getItemAt(i).drawInCell(canvas, x, y, 0);
         paintItem(canvas, i, x, y);
      }
      // Hands back the point borrowed by acquirePoint.
      owner.releasePoint();
   }

   private final SeriesList getSeriesList()
   {
      return getLayoutOwner().getChildFor(model);
   }

   private final AxisGroup getLayoutOwner()
   {
      return (AxisGroup)getLayoutHost();
   }

   /**
    * With requireVisible off, the rectangle of the last child is returned whatever its state.
    */
   final Rectangle2 getBounds(boolean requireVisible)
   {
      if (requireVisible)
      {
         // No bounds while the last layout is hidden.
         int last = this.model.getPointCount() - 1;
         if (!getValue(last).isStacked())
         {
            return null;
         }
      }
      return getRect(countChildren() - 1);
   }
}
