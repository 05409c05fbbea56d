package app.chart.bar;

import app.format.Canvas;
import app.format.LineShape;
import com.mirafen.chart.HitArea;
import com.mirafen.util.Copyable;
import com.mirafen.util.Scope;
import com.mirafen.util.TransientNode;
import drawing.Painter;
import drawing.Pickable;

public class EmptyChartItem extends LineShape implements Pickable
{
   /**
    * The label whose owner's context supplies the layer to paint.
    */
   private BarDataLabel slice;
   
   EmptyChartItem(BarDataLabel slice)
   {
      this.slice = slice;
   }
   
   public final TransientNode createNode(Scope scope)
   {
      // Items of this type are never copied or turned into nodes.
      throw new UnsupportedOperationException();
   }
   
   public final void copy(Copyable source, Scope scope)
   {
      throw new UnsupportedOperationException();
   }
   
   public final void paint(Painter canvas)
   {
      Canvas g = canvas.getCanvas();
      
      HitArea layer = slice.getOwnerChart().handler;
      
      // The layer's format is applied before the line's points are drawn.
      layer.paint(g);
      
      g.drawPolyline(xs, ys, count);
   }

   public final void paintOverlay(Painter canvas)
   {
   }

   public final boolean hitTest(int x, int y)
   {
      return isNear(x, y);
   }

   /**
    * Returns a very low depth so that this item sorts behind the other items.
    * @return The object depth.
    */
   public final float getDepth()
   {
      // Equals -Float.MAX_VALUE, so this item sorts behind every finite depth.
      return -3.402823E38F;
   }
}
