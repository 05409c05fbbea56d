package app.chart.bar;

import app.format.PointList;
import com.mirafen.chart.ChartCanvas;
import com.mirafen.chart.ChartDataView2;
import com.mirafen.chart.LayoutFlags;
import drawing.Face;
import drawing.Painter;
import drawing.Shape;
import drawing.Vector3;

/**
 * Shared base for series plots that place data labels around their points.
 */
abstract class ChartElementBase extends SeriesContainer
{
   /**
    * Wraps the canvas through the container base; the plot owner and series index are set there.
    */
   ChartElementBase(ChartCanvas canvas)
   {
      super(canvas);
   }
   
   /**
    * Returns the bar renderer.
    * @return The bar renderer.
    */
   final BarChartRenderer getRenderer()
   {
      // The owner plot must be a BarChartRenderer, or this cast throws ClassCastException.
      return (BarChartRenderer)getLayoutHost();
   }
   
   /**
    * Returns the primary bar chart series.
    * @return The primary series.
    */
   final BarSeriesBase getPrimary()
   {
      // Looks up the renderer's primary peer for this element's model.
      return getRenderer().getPrimaryPeer(model);
   }
   
   /**
    * Returns the secondary bar chart series.
    * @return The secondary series.
    */
   final BarSeriesBase getSecondary()
   {
      return getRenderer().getSecondaryPeerFor(model);
   }

   /**
    * Returns the tertiary bar chart series.
    * @return The tertiary series.
    */
   private final BarSeriesBase getTertiary()
   {
      return getRenderer().getTertiaryPeerFor(model);
   }
   
   /**
    * Computes the bar position.
    * @param barPos Receives the end (x) and the start (y) of the bar.
    */
   final void computeBarPosition(Vector3 barPos)
   {
      // The bar span and its gap come from the tertiary series and the plot area offset.
      LayoutFlags layout = getPlotArea();
      ChartDataView2 data = getSeriesCollection();
      BarChartRenderer renderer = getRenderer();
      BarSeriesBase process = getTertiary();
      
      // Clustered or stacked, the bar spans the full series span from zero; otherwise
      // it uses the width of this series' offset.
      boolean fullSpan = renderer.autoScale || data.isStacked();
      
      int currentY = fullSpan ? 0 : model.getVisibleCount();
      float availW = fullSpan ? process.getCoordSpan() : process.toPixels(currentY);
      float refX = process.computeEndPoint(currentY);
      
      // Shrink the bar by the configured gap and center it in the available width.
      float spaceW = 1 + layout.getOffset() / 100f;
      float siteW = availW / spaceW;
      float offsetX = (availW - siteW) / 2;
      
      // A reversed series grows the other way, so the end moves past the gap and the full bar
      // width.
      if (process.reversed)
      {
         refX += offsetX;
         refX += siteW;
      }
      else
      {
         refX -= offsetX;
      }
      
      float barX = refX - siteW;
      
      // Callers read x as the bar end and y as the bar start, so the order of assignment must
      // match.
      barPos.x = refX;
      barPos.y = barX;
   }

   /**
    * Returns the left polygon of the shape if the series count is below the minimum,
    * or its right polygon if the series count is above the maximum, provided that
    * the matching face is visible.
    * @param shape The bar shape.
    * @param minSeriesCount The minimum series count.
    * @param minLayers The maximum series count.
    * @return The polygon, or null.
    */
   final PointList getOverflowPolygon(Shape shape, int minSeriesCount, int minLayers)
   {
      // Stays null when the series count is within range or the matching face is hidden.
      PointList barPoly = null;
      
      int seriesCount = getSeriesCount();
      
      if (seriesCount < minSeriesCount)
      {
         Face leftFace = shape.getLeftFace();
         
         if (leftFace.isVisible())
            barPoly = shape.getLeftPolygon(true);
      }
      else if (seriesCount > minLayers)
      {
         Face rightFace = shape.getRightFace();
         if (rightFace.isVisible())
            barPoly = shape.getRightPolygon(true);
      }
      
      return barPoly;
   }
   
   /**
    * Returns the side face.
    * @param shape The shape.
    * @return The shape's side face.
    */
   final Face getSideFace(Shape shape)
   {
      Face face = null;
      
      // View quadrants 2, 3 and 4 choose a face; any other value, including 0 and 1, falls back to the
      // bottom face.
      switch (quadrant(false))
      {
      case 2:
         face = shape.getTopFace();
         break;
         
      case 3:
         face = shape.getFirstSideFace();
         break;
         
      case 4:
         face = shape.getLastSideFace();
         break;

      default:
         face = shape.getBottomFace();
      }      
      
      return face;
   }
   
   /**
    * Returns the side polygon.
    * @param shape The shape.
    * @return The shape's side polygon.
    */
   final PointList getSidePolygon(Shape shape)
   {
      PointList polygon = null;
      
      // Must map positions to the same sides as getSideFace so the face and its polygon agree.
      switch (quadrant(false))
      {
      case 2:
         polygon = shape.getTopPolygon(true);
         break;
         
      case 3:
         polygon = shape.getFirstSidePolygon(true);
         break;
         
      case 4:
         polygon = shape.getLastSidePolygon(true);
         break;

      default:
         polygon = shape.getBottomPolygon(true);
      }      
      
      return polygon;
   }
   
   /**
    * Places a data label at a data point.
    * @param canvas The canvas.
    * @param shapeBox Holds the two candidate positions in x and y.
    * @param x The point x position.
    * @param y The point y position.
    * @param index The label index.
    * @return True, if the label is visible. False otherwise.
    */
   final boolean placeElement(Painter canvas, Vector3 shapeBox, float x, float y, int index)
   {
      boolean inFront = false;
      
      BarDataLabel label = getElement(index);
      
      if (label.isVisible())
      {
         // Without a fixed layout the label always uses the first candidate depth.
         float v = shapeBox.x;
         
         if (isFixedLayout())
         {
            float z1 = shapeBox.x;
            float z2 = shapeBox.y;
            v = z1;
            
            // Pick the candidate with the smaller depth.
            float h1 = canvas.depthAt(x, y, z1);
            float h2 = canvas.depthAt(x, y, z2);
            
            // On equal depths the second candidate wins.
            if (h1 >= h2)
               v = z2;
         }
         
         label.placeLabel(canvas, x, y, v);
         
         // True whenever the label is visible, whichever depth was picked.
         inFront = true;
      }
      
      return inFront;
   }
   
   /**
    * Puts the visible labels just in front of the shape and adds them to the renderer.
    * @param shape The shape.
    * @param inMid True if any label was placed, false otherwise.
    */
   final void applyDepthOffset(Shape shape, boolean inMid)
   {
      if (inMid)
      {
         // Just below the shape depth so each label sorts in front of the shape it belongs to.
         float currentDepth = shape.getDepth() - 1e-7f;
         
         BarChartRenderer renderer = getRenderer();
          
         // Does nothing unless a label was placed, so hidden labels are never added to the
         // renderer.
         for (int i = 0; i < getItemCount(); i++)
         {
            BarDataLabel label = getElement(i);
            if (label.isVisible())
            {
               label.setValueRaw(currentDepth);
               renderer.insertSegmentSorted(label);
            }
         }
      }
   }
}
