package app.chart.bar;

import app.format.CellRegion;
import com.mirafen.chart.ChartCanvas;
import com.mirafen.chart.ChartItem;
import com.mirafen.chart.ChartModel2;
import com.mirafen.chart.FitResult;
import com.mirafen.chart.SelectionHandle;
import com.mirafen.chart.ValueTriple;
import drawing.Appearance;
import drawing.Cap;
import drawing.GroupShape;
import drawing.Painter;
import drawing.Shape;
import drawing.Vector3;

/**
 * Series plot drawn as a single polyline through its data points.
 */
class BarChartPlot extends ChartElementBase
{
   BarChartPlot(ChartCanvas canvas)
   {
      super(canvas);
   }
   
   /**
    * Returns true if the specified model can be plot with this series.
    * @param model The model.
    * @return True, if the model is accepted.
    */
   public final boolean acceptsModel(ChartModel2 model)
   {
      // Only models of chart type 1 are drawn as this polyline.
      return model.getChartType() == 1;
   }

   /**
    * Draws the series.
    * @param canvas The painter.
    */
   public final void layoutSeries(Painter canvas)
   {
      BarChartRenderer renderer = getRenderer();
      BarSeriesBase base = getPrimary();
      BarSeriesBase process = getSecondary();
      FitResult data = getDataRange();
      PolygonHull poly = renderer.getCache();
      // The shared cache is resized to one vertex per item and overwritten on every draw.
      poly.resize(childCount(), false);
      Vector3 barPos = poly.getOrigin();
      
      // One bar position serves every label as its two candidate depths.
      computeBarPosition(barPos);
      
      boolean inMid = false;
      
      for (int index = 0; index < childCount(); ++index)
      {
         ValueTriple trip = data.getPoint(index);
         
         // Get the 2D coordinates of the point.
         float v1 = base.toPixelsFlipped(trip.getX(), false);
         float v2 = process.toPixelsFlipped(trip.getY(), false);
         
         poly.setPoint(index, v1, v2);
         
         // Place the label.
         boolean prev = placeElement(canvas, barPos, v1, v2, index);
         
         // Keeps true once any label is placed, so later hidden labels cannot reset it.
         inMid = inMid || prev;
      }

      poly.computeBounds(false);
      
      GroupShape group = getGroup2();
      group.drawPolyline(canvas, poly.getVertices(), poly.getBounds());
      group.prepare(canvas, (short)0);
      
      // The group must be in the renderer before labels take a depth just in front of it.
      renderer.insertSegmentSorted(group);
      
      applyDepthOffset(group, inMid);
   }

   /**
    * Draws the selection marks of all points but the last.
    * @param handle The region to draw into.
    */
   public final void onChange(CellRegion handle)
   {
      // Stops before index 0, because onChangeAt marks the point at index - 1.
      for (int i = getItemCount(); --i > 0; )
         onChangeAt(handle, i);
   }

   /**
    * Draws the selection marks of the point before the given index.
    * @param handle The region to draw into.
    * @param index The series index.
    */
   public final void onChangeAt(CellRegion handle, int index)
   {
      if (index > 0)
         SelectionHandle.drawAllPoints(handle, getPoint(index - 1).getFlaggedPolygon());
   }
   
   /**
    * Hit tests the points of this plot.
    * @param cursor The selection handle.
    * @param cookie The selection cookie.
    */
   final void markIntersections(SelectionHandle cursor, int cookie)
   {
      for (int index = 0, count = getPointCount2(); index < count; ++index)
      {
         Cap point = getPoint(index);
         
         if (point.hitTest(cursor.owner, cursor.anchorX))
         {
            ChartItem value = findChildItem(index);
            dispatchToGroup(cursor, value);
         }
      }
   }
   
   final Shape createShape()
   {
      return new GroupShape();
   }
   
   final int getPointCount()
   {
      return 1;
   }
   
   final int getTotalCount()
   {
      return getPointCount2();
   }
   
   final Appearance appearanceAt(int index)
   {
      return getPoint(index).getAppearance();
   }
   
   final void syncItems()
   {
      super.syncItems();
      // The group holds one child fewer than the items, one per segment between points.
      getGroup2().setChildCount(childCount() - 1);
   }
   
   final ChartItem getChildItem(int index)
   {
      // Item 0 is skipped, so point i matches item i + 1.
      return getChildAt(index + 1);
   }
   
   final ChartItem findChildItem(int index)
   {
      return getChildAt(index + 1);
   }
   
   private GroupShape getGroup2()
   {
      return (GroupShape)getShape(0);
   }
   
   private Cap getPoint(int index)
   {
      return (Cap)getGroup2().getChild(index);
   }

   private int getPointCount2()
   {
      return getGroup2().getChildCount();
   }
}
