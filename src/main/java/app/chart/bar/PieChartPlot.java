package app.chart.bar;

import app.format.Canvas;
import com.mirafen.chart.RenderState;
import com.mirafen.chart.ChartCanvas;
import com.mirafen.chart.LayoutFlags;
import com.mirafen.chart.SelectionHandle;
import com.mirafen.chart.SeriesGroup;
import drawing.PointPair;
import drawing.Painter;
import drawing.TransformBuilder;

/**
 * Plot for pie charts.
 */
public class PieChartPlot extends AbstractPlotGroup
{
   RenderState axisFormat;

   public PieChartPlot(ChartCanvas canvas)
   {
      super(canvas);
      axisFormat = new RenderState(this);
   }
   
   /**
    * Returns true for label type 6 if an axis is present.
    */
   public final boolean isSupported(short label)
   {
      // Both conditions are needed; no other label type is supported.
      return (label == 6 && getModel().usesExtension());
   }
   
   /**
    * Factory method which creates a new series group.
    * @param seriesType The series type.
    */
   public final SeriesGroup createItem(short seriesType)
   {
      // Every series type makes a pie group; the type is not used.
      return new PieSeriesGroup(canvas);
   }

   /**
    * Updates the plot state.
    */
   public final void update()
   {
      super.update();
      
      hasOverlay = false;
      
      int mode = getPlotArea().getCount();
      getSeriesState().configure(0, mode, false, dirty, false);

      // A start above 60 flattens the pie to 0.6 of its height, otherwise 0.35.
      float scale = mode > 60 ? 0.6f : 0.35f;
      getRenderState().setBounds(0, 0, 1, scale, 1);
      
      // Reset after each update; needsUpdate reports whether it asks for another pass.
      axisFormat.reset();
   }
   
   /**
    * Returns true if the axis format requests another update.
    */
   public final boolean needsUpdate()
   {
      return axisFormat.isDirty();
   }
   
   /**
    * Renders the axis format.
    * @param canvas The canvas.
    */
   public final void paintItems(Canvas canvas)
   {
      axisFormat.markPainted();
   }

   /**
    * Draws the slices.
    * @param canvas The painter.
    */
   final void paintSegments(Painter canvas, SelectionHandle handle)
   {
      renderSegments(canvas, handle);
   }

   /**
    * Draws the plot.
    */
   final void layoutSegments(Painter canvas)
   {
      // The extent must be set before the rotation stack is rebuilt and the axis format is laid
      // out.
      applyTransform(canvas);
      
      prepareTransform();
      
      axisFormat.markDrawn();
      
      layoutAllSeries(canvas);
   }
   
   /**
    * Prepares the transform for layout purposes.
    */
   private void prepareTransform()
   {
      TransformBuilder renderState = getSeriesState();
      
      // Clears every pushed transform so rotations do not pile up across draws.
      renderState.popAll();
      renderState.applyRotation();
      renderState.pushRotation();
   }
      
   /**
    * Sets the extent of the plot box and finishes the transform.
    * @param canvas The painter.
    */
   private void applyTransform(Painter canvas)
   {
      LayoutFlags layoutFlags = getPlotArea();
      
      float v1 = 0.5f;
      // The pie thickness scales with the end percent, e.g. 100 gives 0.065 of the unit width.
      float v2 = 0.065f * (layoutFlags.getStart() / 100f);
      
      PointPair axis = getAxisRight();
      axis.setStart(-v1, -v2, -v1);
      axis.setEnd(v1, v2, v1);
      
      layoutStyles(canvas);
   }  
}
