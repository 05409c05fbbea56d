/*
 * Draws point-style markers for models whose chart type is 12. For each child i the i-th value
 * triple supplies an x value and, in its y, the index of the series it belongs to; that series
 * turns x into a screen point, which is saved in barData and used as the anchor for drawing child
 * i rotated about the series' bounds corner at the series' scale.
 */
package com.mirafen.chart;

import app.format.Canvas;
import app.format.Point2;

class PointRenderer extends ColumnRenderer {
   PointRenderer(ChartCanvas canvas) {
      super(canvas);
   }

   public final boolean acceptsModel(ChartModel2 model) {
      return model.getChartType() == 12;
   }

   public final void render(Canvas canvas) {
      // One borrowed point is reused for every child and released after the loop.
      Point2 where = this.owner.acquirePoint();
      SeriesList group = this.getSeriesGroup();
      FitResult values = this.getDataRange();

      for(int i = 0; i < this.childCount(); ++i) {
         ValueTriple entry = values.getPoint(i);
         // The triple's y is truncated to an int and used as a series index, not as a plotted
         // value.
         SeriesLayer series = group.getSeries((int) entry.getY());
         series.computePoint(where, entry.getX(), false);
         int anchor_x = where.x;
         int anchor_y = where.y;
         this.barData.xs[i] = anchor_x;
         this.barData.ys[i] = anchor_y;
         this.getItemAt(i).drawRotated(canvas, series.bounds.x1, series.bounds.y1, anchor_x, anchor_y, series.scale);
      }

      this.owner.releasePoint();
   }

   final short getBarKind() {
      return 1;
   }

   private final AxisGroup getOwnerChart() {
      return (AxisGroup) this.getLayoutHost();
   }

   private final SeriesList getSeriesGroup() {
      return this.getOwnerChart().getChildFor(this.model);
   }
}
