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

   /**
    * Only models of type 11 are handled.
    */
   public final boolean acceptsModel(ChartModel2 chartModel)
   {
      return chartModel.getType() == 11;
   }

   public final void render(Canvas canvas)
   {
      Point2 point = points.acquire();
      SeriesList seriesList = getSeriesList();
      ValueList values = this.getValues();
      for (int i = 0; i < this.getCount(); i++)
      {
         ValueTriple triple = values.get(i);
         // The Y of each triple holds the series index, and X the position along that series.
         SeriesInfo series = seriesList.getSeries((int)triple.getY());
         series.locate(point, triple.getX(), false);

         int x = point.x;
         int y = point.y;
         placeLabel(canvas, i, x, y);
         getPointPainter(i).paint(canvas, series.marker.shape, series.marker.size, x, y, series.color);
      }
      points.release();
   }

   private final SeriesList getSeriesList()
   {
      return getLayoutOwner().getSeriesList(layouts);
   }

   private final SeriesSource getLayoutOwner()
   {
      return (SeriesSource)getOwner();
   }

   /**
    * Throws if there are no layouts when visibility is required; otherwise the bounds are those of
    * the last point.
    */
   final Rectangle2 getBounds(boolean requireVisible)
   {
      if (requireVisible)
      {
         // No bounds while the last layout is hidden.
         int last = layouts.size() - 1;
         if (!layouts.get(last).isVisible())
         {
            return null;
         }
      }
      return getLayoutBounds(getCount() - 1);
   }
}
