/*
 * Computes the bounds of a series legend box. One side is 18 percent of the scaled canvas point.
 * The other is the series size minus twice the measured text size, but never less than the canvas
 * limit. The series orientation decides which side is which.
 */
package app.chart.bar;

import app.format.Canvas;
import app.format.LongRange;
import app.format.Point2;
import com.mirafen.chart.ChartGroupBase;
import com.mirafen.chart.ChartRegion;
import com.mirafen.chart.OperandCombiner;

public class PieLegendLayout extends OperandCombiner
{
   public PieLegendLayout(ChartGroupBase handle)
   {
      super(handle);
   }
   
   public final boolean isVisible()
   {
      return false;
   }

   public final void layoutBounds(Canvas canvas, LongRange range)
   {
      int min;
      int out;
      
      Point2 outer = this.canvas.acquirePoint();
      Point2 text = this.canvas.acquirePoint();
      
      this.canvas.scalePoint(outer);
      measureSize(canvas, text);
      
      if (series.horizontal)
      {
         // Integer arithmetic: a scaled outer width of 500 gives 18 * 500 / 100 = 90.
         min = 18 * outer.x / 100;
         out = Math.max(getSeriesSize() - text.y * 2, this.canvas.verticalLimit);
      }
      else
      {
         min = Math.max(getSeriesSize() - text.x * 2, this.canvas.horizontalLimit);
         out = 18 * outer.y / 100;
      }
      
      // Hands both pooled points back to the canvas before the range is written, since the calls
      // above acquired exactly two.
      this.canvas.releasePoints(2);
      
      range.width = min;
      range.height = out;
   }
   
   public final int measureExtent(Canvas canvas)
   {
      return getModel().getInset(canvas);
   }
   
   public final void moveBy2(ChartRegion region)
   {
      moveBy(region);
   }

   public final void adjustTo(ChartRegion region)
   {
      keepInBounds(region);
   }

   private BarSeriesBase getModel()
   {
      return (BarSeriesBase)series;
   }
}
