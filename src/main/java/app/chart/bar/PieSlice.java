package app.chart.bar;

import app.format.LineShape;
import app.format.Rectangle2;
import com.mirafen.chart.ChartCanvas;
import com.mirafen.chart.ChartItem;
import com.mirafen.chart.ChartRegion;
import com.mirafen.chart.LabelGeometry;
import com.mirafen.chart.ConnectorLayout;
import drawing.ArcShape;
import drawing.Painter;
import drawing.Vector3;

/**
 * A data label for a pie slice, including the anchor line from the slice to the label.
 */
public class PieSlice extends BarDataLabel
{
   private ConnectorLayout labelHelper = new ConnectorLayout(this);
   
   private int m_outerSize;
   private int m_height;
   private int startX2;
   private int startY2;
   int endX;
   int endY;
   float radius;

   public PieSlice(ChartCanvas canvas, ChartItem pieSeries)
   {
      super(canvas, pieSeries);
   }
   
   /**
    * Returns true if the label shape includes a data label.
    * @return Value indicating whether the label supports a data label.
    */
   public final boolean supportsLabel()
   {
      return true;
   }
   
   /**
    * Returns the label angle.
    * @return The angle in degrees, the middle of the slice.
    */
   public final double getAngle()
   {
      return labelHelper.angle;
   }
   
   /**
    * Returns the x coordinate of the anchor line end.
    * @return The x coordinate.
    */
   public final int getPadding()
   {
      return endX;
   }
   
   /**
    * Returns the y coordinate of the anchor line end.
    * @return The y coordinate.
    */
   public final int getHeightOffset()
   {
      return endY;
   }
   
   /**
    * Returns the lowest possible depth.
    * @return The object depth.
    */
   public final float getDepth()
   {
      // Negative infinity sorts this label behind every other item, even one at -Float.MAX_VALUE.
      return Float.NEGATIVE_INFINITY;
   }

   public final void clampPoint(int px, int py)
   {
      super.clampPoint(px, py);
      
      // The helper is laid out from the anchor start using half the stored outer size and height.
      labelHelper.routeSegment(px, py, startX2, startY2, getHalfOuterSize(), getHalfHeight());
   }
   
   public final void applyMove(ChartRegion handle)
   {
      labelHelper.rotateLabel(handle, startX2, startY2, m_height);
   }

   public final void computeMove(ChartRegion handle)
   {
      labelHelper.updateAngle(handle, startX2, startY2, m_height);
   }   
   
   /**
    * Places the label next to the anchor start along the label angle.
    * @param oldBounds The old bounds.
    * @param appendAnchor False, to move the label left by its width.
    */
   public final void onBoundsChanged(Rectangle2 oldBounds, boolean appendAnchor)
   {
      // Pushes the label past the half size by a fifteenth of the outer size, e.g. an outer size
      // of 150 adds 10.
      int x1 = getHalfOuterSize() + m_outerSize / 15;
      int y1 = getHalfHeight() + m_outerSize / 15;
      
      this.x = (int)(startX2 + LabelGeometry.projectX(x1, labelHelper.angle));
      // Moves the label up by half its height so it centers vertically on the computed point.
      this.y = (int)(startY2 + LabelGeometry.projectY(y1, labelHelper.angle)) - halfHeight();
      
      // Lets the label extend to the left of the computed point.
      if (!appendAnchor)
         this.x -= width;
   }

   /**
    * Lays out the label from the anchor line end.
    * @param isSelected True, if the label is selected.
    */
   public final void onSelectionChanged(boolean isSelected)
   {
      labelHelper.drawConnector(endX, endY, isSelected);
   }
   
   /**
    * Lays out the label within the given vertical range.
    * @param isSelected True, if the label is selected.
    * @param topY The top coordinate.
    * @param bottomY The bottom coordinate.
    * @param shape The line shape.
    */
   public final void onLayoutChanged(boolean isSelected, int topY, int bottomY, LineShape shape)
   {
      labelHelper.routeConnector(endX, endY, isSelected, topY, bottomY, ((PieSeriesGroup)layer.group).layout, shape);
   }
   
   /**
    * Places the label again from the stored anchor line.
    * @param target The target bounds.
    */
   public final void onBoundsUpdated(Rectangle2 target)
   {
      // Uses the angle stored by the last configure call.
      double angle = labelHelper.angle; 

      LabelGeometry.positionRotatedLabel(this, startX2, startY2, endX, endY, radius, angle, getHalfHeight(), getHalfOuterSize());
      
      if (!isLocked())
      {
         labelHelper.placeLabel(getFillType(), startX2, startY2, endX, endY);
         
         applyUnlocked();
      }
      else
      {
         applyLocked();
      }
      
      // Runs whether or not the label was hidden.
      clampPoint(endX, endY);
   }
   
   /**
    * Positions the label and its anchor line for a slice.
    * @param canvas The painter.
    * @param shape The pie slice shape.
    */
   final void configure(Painter canvas, ArcShape shape, double offsetAngle, float left, float right, float bottom, float top, float near, float far, int offset1, int offset2)
   {
      if (isVisible())
      {
         // Stored for the half sizes that later moves and bounds updates use.
         this.m_outerSize = offset1;
         this.m_height = offset2;
         
         // The outer radius of the pie chart.
         this.radius = Math.abs(right - left) / 2;
         
         float middleX = (left + right) / 2;
         float centerZ = (near + far) / 2;
         
         Vector3 point = null;
         float heightPos;
         
         // Lower half slices anchor at the top plane, the others at the bottom.
         boolean lowerHalf = LabelGeometry.isBottomHalfAngle(offsetAngle);
         heightPos = lowerHalf ? top : bottom;
         
         // Project the start of the anchor line.
         point = canvas.project(middleX, heightPos, centerZ);
         this.startX2 = (int)point.x;
         this.startY2 = (int)point.y;

         // Project the end of the anchor line on the pie edge.
         float worldX = (float)(middleX + LabelGeometry.projectX(radius, offsetAngle));
         float worldZ = (float)(centerZ + LabelGeometry.projectY(radius, offsetAngle));
         point = canvas.project(worldX, heightPos, worldZ);
         this.endX = (int)point.x;
         this.endY = (int)point.y;
         
         LabelGeometry.positionRotatedLabel(this, startX2, startY2, endX, endY, radius, offsetAngle, getHalfHeight(), getHalfOuterSize());
         
         this.startX = centerX();
         this.startY = centerY();
         
         if (!isLocked())
         {
            short position = getFillType();
            // Upper half labels with shape 2 or 3 are anchored again at the top plane; all others
            // keep the first projection.
            if (lowerHalf || (position != 2 && position != 3))
            {
               labelHelper.placeLabel(position, startX2, startY2, endX, endY);
            }
            else
            {
               // Project the anchor line again at the top height.
               heightPos = top;
               
               point = canvas.project(middleX, heightPos, centerZ);
               this.startX2 = (int)point.x;
               this.startY2 = (int)point.y;

               point = canvas.project(worldX, heightPos, worldZ);
               this.endX = (int)point.x;
               this.endY = (int)point.y;
               
               labelHelper.placeLabel(position, startX2, startY2, endX, endY);
            }     
            
            applyUnlocked();
         }
         else
         {
            applyLocked();
         }
         
         // Clamps to the anchor line end, which may have been projected again above.
         clampPoint(endX, endY);
         
         // The angle is stored last; getAngle returns it for the later invalidate pass.
         labelHelper.angle = offsetAngle;
      }
   }
   
   private int getHalfOuterSize()
   {
      return m_outerSize / 2;
   }
   
   private int getHalfHeight()
   {
      return m_height / 2;
   }
}
