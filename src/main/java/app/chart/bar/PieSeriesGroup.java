/*
 * Lays out one pie series. layoutSeries measures the projected pie and then builds each data
 * point's ArcShape, starting where the previous slice ended. It inserts visible faces into the
 * plot's depth-sorted segment list and positions each label with its anchor line. The shared
 * LabelLayout carries the working bounds, plus the projected center and spans that layoutLabelSize
 * stores for layoutSlice, so these must be measured before any slice is built. drawContext is set
 * only while layoutSeries runs, which lets invalidate re-place labels during that pass. Picking
 * maps face segments back to their data items.
 */
package app.chart.bar;

import app.format.Canvas;
import app.format.CellRegion;
import app.format.PointList;
import app.format.Rectangle2;
import com.mirafen.chart.RenderState;
import com.mirafen.chart.ChartCanvas;
import com.mirafen.chart.ChartElement4;
import com.mirafen.chart.ChartItem;
import com.mirafen.chart.ChartModel2;
import com.mirafen.chart.DrawingObject;
import com.mirafen.chart.FitResult;
import com.mirafen.chart.LabelGeometry;
import com.mirafen.chart.LabelLayout;
import com.mirafen.chart.SelectionHandle;
import com.mirafen.chart.ValueTriple;
import com.mirafen.util.ObjectList;
import drawing.ArcShape;
import drawing.ExtremumShape;
import drawing.Face;
import drawing.Painter;
import drawing.Pickable;
import drawing.Shape;
import drawing.Vector3;
import math.MathUtil;

class PieSeriesGroup extends SeriesContainer
{
   /**
    * Holds the working layout bounds. leftCount/rightCount store the projected pie center, and
    * topCount/bottomCount store the projected horizontal and vertical spans that layoutSlice
    * halves.
    */
   LabelLayout layout = new LabelLayout(this);
   /**
    * Projected screen height between the two pie heights, written by measureLabelHeight.
    */
   int labelHeight;
   /**
    * Non-null only during layoutSeries; invalidate does nothing otherwise.
    */
   private Painter drawContext;
   
   /**
    * Creates a new series group.
    */
   PieSeriesGroup(ChartCanvas canvas)
   {
      super(canvas);
   }
   
   public final void drawChildren(Rectangle2 bounds)
   {
      super.drawChildren(bounds);
      
      // Grows the bounds by each slice's left and right polygon bounds, padded by the owner's pad
      // on every side.
      for (int i = getItemCount(); --i >= 0; )
      {
         // Add the padded bounds of both slice polygons.
         Rectangle2 sliceBounds = getSeriesPoint(i).getLeftPolygon(true).getBounds();
         sliceBounds.inflate(this.owner.pad, this.owner.pad);
         bounds.union(sliceBounds);
         // Shrinks the rectangle back by the same pad, so it ends with the extent it had before
         // the union.
         sliceBounds.inflate(-this.owner.pad, -this.owner.pad);

         sliceBounds = getSeriesPoint(i).getRightPolygon(true).getBounds();
         sliceBounds.inflate(this.owner.pad, this.owner.pad);
         bounds.union(sliceBounds);
         sliceBounds.inflate(-this.owner.pad, -this.owner.pad);
      }
   }
   
   public final boolean acceptsModel(ChartModel2 model)
   {
      return model.getChartType() == 6;
   }
   
   /**
    * Factory method which creates a new data item.
    * @return The item just created.
    */
   public final DrawingObject createItem(ChartItem dataItem)
   {
      return new PieSlice(owner, dataItem);
   }
   
   public final PointList getLabelAt(int index)
   {
      return getShape(index).getRightPolygon(true);
   }
   
   /**
    * Returns the layout object for its items.
    * @return The layout.
    */
   public final LabelLayout getParentBox()
   {
      return layout;
   }

   /**
    * Stores the specified model and enables the layout scale.
    * @param model The new model to set.
    */
   public final void attachModel(ChartModel2 model)
   {
      super.attachModel(model);
      // Turning the scale on makes isVisible report true for this group.
      layout.setScale(true);
   }
   
   public final boolean isVisible()
   {
      return layout.hasScale();
   }
   
   /**
    * Draws the shape.
    * @param canvas The painter to draw into.
    */
   public final void layoutSeries(Painter canvas)
   {
      PieChartPlot plot = getPlot();

      ChartElement4 structure = getTheme();
      FitResult fit = getDataRange();
      RenderState format = getAxisFormat();
      
      Canvas g = canvas.getCanvas();

      Vector3 right = getMinCorner();
      Vector3 left = getMaxCorner();
      
      // Kept so invalidate can re-run label configuration with the same painter while this method
      // is active.
      drawContext = canvas;
      
      layout.paintLabels(g);
      
      format.applyLayout(layout, g);
      
      // This is the same rectangle object as layout.bounds, which layoutSlice shrinks and shifts
      // for each slice. That is why the loop saves and restores it.
      Rectangle2 layoutBounds = layout.bounds;

      plot.layoutBounds(canvas, layoutBounds);
         
      double total = layout.scale;
      
      double offsetAngle = getStartAngle();

      int hole = structure.getGap();
      // Integer division yields 3. This value is passed down as the zeroBase argument of buildArc.
      int offsetX = 360 / 120;
      
      // Stores the projected center and spans in the layout, before any slice reads them.
      layoutLabelSize(canvas, right.x, left.x, right.y, left.y, right.z, left.z);
      
      int hasAll = 0;
     
      ObjectList invalids = this.owner.newList();
      invalids.resize(0, false);
      
      // 1 only when the first slice has fill type 11. An empty series gives 0.
      hasAll = getItemCount() <= 0 ? 0 : getSlice(0).getFillType() == 11 ? 1 : 0;
      
      int zeroBase = 0;
      
      // zeroBase becomes the largest value type among the points only in these cases; otherwise it
      // stays 0 and is ignored when choosing the hole size.
      if (hasAll == 1 || getAxisFormat().isActive() == false || getTheme().getRegion().isVisible() == false)
      {
         for (int i = 0; i < getItemCount(); i++)
         {  
            int rel = getValue(i).getType();
            
            zeroBase = Math.max(zeroBase, rel);
         }
      }
      
      for (int i = 0; i < getItemCount(); i++)
      {  
         // The slice's arc is its y value's share of 360 degrees. For example, y = 25 of a total
         // of 100 gives 90 degrees, and offsetAngle advances by that amount after the slice.
         ValueTriple trip = fit.getPoint(i);

         // Get the arc size of the slice.
         double arc = 360 * (trip.getY() / total);
         ArcShape shape = getSeriesPoint(i);
         
         // Save the layout bounds; laying out the slice changes them.
         int savedX = layoutBounds.x;
         int savedY = layoutBounds.y;
         int savedWidth = layoutBounds.width;
         int savedHeight = layoutBounds.height;
         
         float zeroShift = 1f;
         
         int rel = getValue(i).getType();
         
         // The hole becomes layoutSlice's outerHeight and the point's value type its innerHeight.
         // The constant 3 and zeroBase fill its last two parameters.
         layoutSliceSimple(canvas, shape, offsetAngle, arc, hole, rel, zeroShift, offsetX, zeroBase);
         
         Face face = shape.getRightFace();
         
         // Slices whose right face is hidden are collected. Their segments are inserted only after
         // every visible-face slice.
         if (face.isVisible() == false)
         {
            invalids.addItem(shape);
         }
         else
         {
            addExtrema(shape, plot, canvas);
         }
         
         PieSlice dataLabel = getSlice(i);
         
         if (dataLabel.isVisible())
         {
            double offsetAngleMid = offsetAngle + arc / 2;
            
            // Projected horizontal (true) and vertical (false) spans of the pie at the max-corner
            // height, passed to the label as its outer size and height.
            int min = measureLabelSpan(canvas, right.x, left.x, right.y, right.z, left.z, true);
            int max = measureLabelSpan(canvas, right.x, left.x, right.y, right.z, left.z, false);

            // Layout the label and position the anchor line.
            dataLabel.configure(canvas, shape, offsetAngleMid, right.x, left.x, right.y, left.y, right.z, left.z, min, max);
            
            if (dataLabel.hasBounds())
            {
               Pickable dataLabelLabel = (Pickable)dataLabel.getPeer();
               plot.insertSegmentSorted(dataLabelLabel);
            }
            
            plot.insertSegmentSorted(dataLabel);

            // With fill type 11 on the first slice, neighbors are linked through the checked
            // variant. Otherwise the flag is false only for fill type 9 with no value type and no
            // hole.
            if (hasAll == 1)
               layout.linkNeighborsChecked(dataLabel, i, false, false);
            else
               layout.linkNeighbors(dataLabel, i, (dataLabel.getFillType() != 9 || rel > 0 || hole > 0));
         }

         // Move the offset angle to the next slice.
         offsetAngle += arc;
         
         // Restore the saved bounds.
         layoutBounds.setBounds(savedX, savedY, savedWidth, savedHeight);
      }

      // Adds the deferred hidden-face slices after all others.
      for (int i = 0; i < invalids.getSize(); ++i)
      {
         Object item1 = invalids.get2(i);
         addExtrema((ArcShape)item1, plot, canvas);
      }
      
      // Gives the pending list back to the canvas pool before the hole is laid out.
      this.owner.releaseList();
      
      // Use the largest series size when no hole size is defined.
      int effectiveHole = zeroBase != 0 && hole == 0 ? zeroBase : hole;
      
      // Example: hole 0 with zeroBase 50 and topCount 200 gives top = 50 * 200 / 2 / 150 = 33,
      // shrinking each side by 33 before re-measuring.
      if (effectiveHole > 0)
      {
         int top = effectiveHole * layout.topCount / 2 / (effectiveHole + 100);
         int bottom = effectiveHole * layout.bottomCount / 2 / (effectiveHole + 100);
         
         layoutBounds.inflate(-top, -bottom);
        
         plot.layoutBounds(canvas, layoutBounds);
        
         // A real hole re-measures only the center and height. A hole taken from zeroBase
         // re-measures the spans too.
         if (effectiveHole == hole)
         {
            centerLayout(canvas, right.x, left.x, left.y, right.z, left.z);
            measureLabelHeight(canvas, right.y, left.y);
         }
         else
         {
            layoutLabelSize(canvas, right.x, left.x, right.y, left.y, right.z, left.z);
         }
        
         layoutBounds.inflate(top, bottom);
      }
      
      // Bounds were inflated back above, so the plot is laid out at the full size once more.
      plot.layoutBounds(canvas, layoutBounds);
      
      alignLabelY(canvas, plot, format, right.x, left.x, right.y, left.y, right.z, left.z);
      
      // Labels are confined to the axis format bounds only in the fill-type-11 case.
      if (hasAll == 1) 
      {
         Rectangle2 axisBounds = getAxisFormat().getBounds();
         layout.layoutLabelsWithin(axisBounds, g);
      }
      else
      {
         layout.layoutLabels();
      }
      
      drawContext = null;
   }
   
   public final void invalidate()
   {
      Vector3 right = getMinCorner();
      Vector3 left = getMaxCorner();
      
      // Outside layoutSeries there is no painter to project with, so nothing is reconfigured.
      if (drawContext == null)
         return;
      int min = measureLabelSpan(drawContext, right.x, left.x, right.y, right.z, left.z, true);
      int max = measureLabelSpan(drawContext, right.x, left.x, right.y, right.z, left.z, false);
      
      for (int i = 0; i < getItemCount(); ++i)
      {
         PieSlice dataLabel = getSlice(i);
         ArcShape shape = getSeriesPoint(i);
         
         if (dataLabel.isVisible())
         {
            dataLabel.configure(drawContext, shape, dataLabel.getAngle(), right.x, left.x, right.y, left.y, right.z, left.z, min, max);
         }
      }
   }
   
   final boolean pickSeriesItem(SelectionHandle handle, Pickable segment2)
   {
      int shapeCount = getItemCount();
      
      // A face segment is matched to its slice by comparing its owner with each slice shape.
      // Anything else falls through to the base element pick.
      if (segment2 instanceof ExtremumShape)
      {
         for (int i = 0; i < shapeCount; i++)
         {
            ExtremumShape segment1 = (ExtremumShape)segment2;
            
            if (getShape(i) == segment1.getOwner())
            {
               ChartItem subHandle = findChildItem(i);
               dispatchToGroup(handle, subHandle);
               return true;
            }
         }
      }
      
      return pickElement(handle, segment2);
   }
   
   final Shape createShape()
   {
      return new ArcShape();
   }
   
   public final void onChange(CellRegion handle)
   {
      for (int i = getItemCount(); --i >= 0; )
      {
         PointList shape = getLabelAt(i);
         SelectionHandle.drawMidPoint(handle, shape);
      }
   }

   public final void onChangeAt(CellRegion handle, int selectedIndex)
   {
      PointList shape = getLabelAt(selectedIndex);
      SelectionHandle.drawOutline(handle, shape);
   }
   
   private final PieChartPlot getPlot()
   {
      return (PieChartPlot)getLayoutHost();
   }
   
   private final RenderState getAxisFormat()
   {
      return getPlot().axisFormat;
   }
   
   private final PieSlice getSlice(int index)
   {
      return (PieSlice)getElement(index);
   }
   
   private final ArcShape getSeriesPoint(int index)
   {
      return (ArcShape)getShape(index);
   }
   
   /**
    * When the axis format is enabled and active, the plot's y becomes the projected bottom and its
    * height the absolute projected distance to the top.
    */
   private final void alignLabelY(Painter canvas, AbstractPlotGroup plot, RenderState axisFormat, float leftX, float rightX, float top, float bottom, float near, float far)
   {
      if (axisFormat.isEnabled() && axisFormat.isActive())
      {
         int bottomY = (int)canvas.project(0, bottom, near).y;
         int topY = (int)canvas.project(0, top, far).y;
         
         plot.y = bottomY;
         plot.height =  Math.abs(bottomY - topY);
      }
   }
   
   /**
    * Shrinks and offsets layout.bounds for one slice, builds the arc in it, and may refit it.
    * outerHeight is the hole, innerHeight the point's value type, and zeroBase2 the series-wide
    * fallback.
    */
   private final void layoutSlice(Painter canvas, ArcShape shape, double offsetAngle, double arc, int outerHeight, int innerHeight, int padding, boolean is3D, boolean projected, float zeroShift, int zeroBase, int zeroBase2)
   {
      boolean movePie = false;
      boolean inflate = false;
      int zeroHeight = 0;
      int zeroHeight2 = 0;
      Rectangle2 projectedBounds = layout.bounds;
      PieChartPlot plot = getPlot();
      
      Vector3 right = getMinCorner();
      Vector3 left = getMaxCorner();
     
      // Half the projected spans, used as the base distances for both shrinking and shifting.
      int wSpace2 = layout.topCount / 2;
      int hSpace2 = layout.bottomCount / 2;

      if (outerHeight > 0 || innerHeight > 0 || zeroBase2 > 0)
      {
         int zeroSize = outerHeight;
         
         zeroHeight = layout.leftCount;
         zeroHeight2 = layout.rightCount;

         // Shifting applies when the value type is non-negative and differs from the hole. With a
         // hole of 1000 it applies only when the value type is smaller.
         movePie = innerHeight > -1 && innerHeight != zeroSize;
         if (outerHeight == 1000 && innerHeight > -1)
            movePie = innerHeight < outerHeight;
         
         // Compute the available dimensions for the layout of the slices.
         int gap2 = outerHeight;
         // Example: hole 50 and wSpace2 150 give 50 * 150 / 150 = 50 pixels trimmed from each
         // side.
         int wSpace = gap2 * wSpace2 / (gap2 + 100);
         int hSpace = gap2 * hSpace2 / (gap2 + 100);
         
         if (movePie == false || outerHeight != 0)
            projectedBounds.inflate(-wSpace, -hSpace);

         // With no hole but a fallback size, the bounds shrink by the fallback instead. Because
         // zeroSize is 0 here, is3D then keeps only movePie.
         if (zeroBase2 != 0 && outerHeight == 0)
         {
            int offsetY2 = zeroBase2;
            
            wSpace = offsetY2 * wSpace2 / (offsetY2 + 100);
            hSpace = offsetY2 * hSpace2 / (offsetY2 + 100);
            
            projectedBounds.inflate(-wSpace, -hSpace);

            is3D = is3D && (movePie || zeroSize > 0);
         }

         // Move the slice out along its middle angle.
         if (is3D) 
         {
            if (movePie)
            {
               if (zeroBase2 == 0)
               {
                  // Without a fallback, the shift is a plain percentage. For example, wSpace2 100
                  // and value type 25 give 2 * 100 * 25 / 100 = 50.
                  wSpace = 2 * wSpace2 * innerHeight / 100;
                  hSpace = 2 * hSpace2 * innerHeight / 100;
               }
               else
               {
                  wSpace = innerHeight * wSpace2 / (innerHeight + 100);
                  hSpace = innerHeight * hSpace2 / (innerHeight + 100);
               }
            }

            double shiftAngle = offsetAngle + arc / 2;
            double cos = MathUtil.cosDegrees(shiftAngle);
            double sin = MathUtil.sinDegrees(shiftAngle);
            // Offsets the bounds along the slice's middle angle, using the previous wSpace/hSpace
            // when movePie is false. At 0 degrees this is a purely horizontal move.
            projectedBounds.translate((int)(wSpace * cos + 0.5), (int)(hSpace * sin + 0.5));              
         } 
      }

      projectedBounds.inflate(-padding, -padding);

      plot.layoutBounds(canvas, projectedBounds);

      shape.buildArc(canvas, right.x, left.x, right.y, left.y, right.z, left.z, offsetAngle, arc, zeroShift, zeroBase);
      
      // For a shifted slice, the fitter receives the slope from the bounds center to the stored
      // pie center. If it adjusts the bounds, the arc is built again inside them.
      if (movePie)
      {
         int offsetY = (zeroHeight2 - projectedBounds.centerY());
         int offsetX = (zeroHeight - projectedBounds.centerX());
         // This is a double division, so a zero x difference gives an infinite or NaN ratio rather
         // than an exception.
         double angle1 = (double)offsetY / offsetX;
         
         PointList path = shape.getRightPolygon(true);
         Rectangle2 bounds = path.getBounds();
         
         if (this.owner.fitSector(angle1, bounds, projectedBounds))
         {
            plot.layoutBounds(canvas, projectedBounds);
            
            shape.buildArc(canvas, right.x, left.x, right.y, left.y, right.z, left.z, offsetAngle, arc, zeroShift, zeroBase);
         }
      }
   }
   
   /**
    * Always uses zero padding and sets is3D and projected to true.
    */
   private final void layoutSliceSimple(Painter canvas, ArcShape shape, double offsetAngle, double arc, int offsetY, int offsetY2, float zeroShift, int zeroBase, int zeroBase2)
   {
      layoutSlice(canvas, shape, offsetAngle, arc, offsetY, offsetY2, 0, true, true, zeroShift, zeroBase, zeroBase2);
   }
   
   /**
    * Each visible face segment computes its value with its face index before being added to the
    * plot's sorted list.
    */
   private void addExtrema(ArcShape shape, AbstractPlotGroup plot, Painter canvas)
   {
      for (int j = 0; j < shape.getFaceCount(); ++j)
      {
         ExtremumShape seg = shape.getSegment(j);
         
         if (seg.isVisible())
         {
            seg.computeValue(canvas, j);
            plot.insertSegmentSorted(seg);
         }
      }
   }
   
   /**
    * Projects two opposite points of the circle at the given height and returns their screen
    * distance. 0 and 180 degrees give the x span; -90 and 90 give the y span.
    */
   private int measureLabelSpan(Painter canvas, float leftX, float rightX, float top, float bottom, float near, boolean isWidth)
   {
      int labelSpan = 0;
      
      float rad = Math.abs(rightX - leftX) / 2;

      Vector3 p1 = null;
      Vector3 p2 = null;
      float offsetX = (leftX + rightX) / 2;
      float offsetZ = (bottom + near) / 2;
      
      if (isWidth)
      {
         // Project the points at 0 and 180 degrees.
         p1 = canvas.project((float)(offsetX + LabelGeometry.projectX(rad, 0)), top, (float)(offsetZ + LabelGeometry.projectY(rad, 0)));
         
         p2 = canvas.project((float)(offsetX + LabelGeometry.projectX(rad, 180)), top, (float)(offsetZ + LabelGeometry.projectY(rad, 180)));

         labelSpan = Math.abs((int)p1.x - (int)p2.x); 
      }
      else
      {
         // Project the points at -90 and 90 degrees.
         p1 = canvas.project((float)(offsetX + LabelGeometry.projectX(rad, -90)), top, (float)(offsetZ + LabelGeometry.projectY(rad, -90)));
         
         p2 = canvas.project((float)(offsetX + LabelGeometry.projectX(rad, 90)), top, (float)(offsetZ + LabelGeometry.projectY(rad, 90)));
         
         labelSpan = Math.abs((int)p1.y - (int)p2.y);
      }
      
      return labelSpan;
   }
   
   /**
    * Stores the projected pie center in leftCount (x) and rightCount (y) for layoutSlice.
    */
   private void centerLayout(Painter canvas, float leftX, float rightX, float top, float bottom, float near)
   {
      Vector3 center = canvas.project((leftX + rightX) / 2, top, (bottom + near) / 2);
      layout.leftCount = (int)center.x;
      layout.rightCount = (int)center.y;
   }
   
   private void measureLabelHeight(Painter canvas, float top, float bottom)
   {
      Vector3 v1 = canvas.project(0, bottom, 0);
      Vector3 v2 = canvas.project(0, top, 0);
      
      labelHeight =  Math.abs((int)v1.y - (int)v2.y);
   }
   
   /**
    * Shifts its height and depth arguments by one when calling centerLayout and measureLabelSpan.
    * The center and spans are therefore taken at the bottom argument's height.
    */
   private void layoutLabelSize(Painter canvas, float leftX, float rightX, float top, float bottom, float near, float far)
   {
      centerLayout(canvas, leftX, rightX, bottom, near, far);
      measureLabelHeight(canvas, top, bottom);
      layout.topCount = measureLabelSpan(canvas, leftX, rightX, bottom, near, far, true);
      layout.bottomCount = measureLabelSpan(canvas, leftX, rightX, bottom, near, far, false);
   }
}
