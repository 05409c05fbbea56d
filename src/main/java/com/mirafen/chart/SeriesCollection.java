/*
 * Groups series plots of types 6, 7 and 10, creates the matching item for each type, and drives
 * their rendering. A RenderState helper tracks whether a redraw is due: update clears it,
 * drawItems marks it drawn and redraws only while it reports dirty, and paintItems marks it
 * painted. In chart type 10, event dispatch also hit-tests or draws every plot's layout entries.
 */
package com.mirafen.chart;

import app.format.Canvas;

class SeriesCollection extends ChartElementGroup
{
   RenderState helper;

   SeriesCollection(ChartCanvas chartCanvas)
   {
      super(chartCanvas);
      helper = new RenderState(this);
   }

   public final boolean isSupported(short type)
   {
      // Any other type is refused even when enabled, and createItem returns null for those.
      return (type == 6 || type == 7 || type == 10) && isEnabled();
   }

   public final SeriesGroup createItem(short type)
   {
      switch (type)
      {
         case 0x6:
            return new BarPlot(this.canvas);
         case 0x7:
            return new BarSeriesPainter(this.canvas);
         case 0xa:
            return new ChartPlot(this.canvas);
         default:
            return null;
      }
   }

   /**
    * Layout runs only with a canvas, but the four passes below run in this order with or without
    * one.
    */
   public final void renderItems(Canvas canvas, SelectionHandle selection)
   {
      if (canvas != null)
      {
         layoutItems(canvas);
      }
      prepareAll(canvas, selection);
      dispatchOverlay(canvas, selection);
      renderHandler(canvas, selection);
      dispatchEvent(canvas, selection);
   }

   public final void update()
   {
      super.update();
      helper.reset();
   }

   public final boolean needsUpdate()
   {
      return helper.isDirty();
   }

   public final void drawItems(Canvas canvas)
   {
      helper.markDrawn();
      if (needsUpdate())
      {
         renderAll(canvas);
      }
   }

   public final void paintItems(Canvas canvas)
   {
      helper.markPainted();
   }

   /**
    * A null canvas means hit testing: an idle selection is processed directly, and otherwise each
    * visible layout tests it. With a canvas, every entry of every layout is drawn, visible or not.
    * Each item is cast to ChartPlot, so in chart type 10 every item must be one.
    */
   final void dispatchEvent(Canvas canvas, SelectionHandle selection)
   {
      super.dispatchEvent(canvas, selection);
      if (isLineType())
      {
         if (canvas == null)
         {
            if (selection.isIdle())
            {
               processRecord(selection);
            }
            else
            {
               for (int i = 0, count = size2(); i < count; i++)
               {
                  ChartPlotLayout layout = ((ChartPlot)getItem(i)).getSeriesGroup();
                  if (layout.isVisible())
                  {
                     layout.hitTestAll(selection);
                  }
               }
            }
         }
         else
         {
            for (int i = 0, count = size2(); i < count; i++)
            {
               ChartPlotLayout layout = ((ChartPlot)getItem(i)).getSeriesGroup();
               int entries = layout.childCount();
               for (int j = 0; j < entries; j++)
               {
                  layout.getItemAt(j).draw(canvas);
               }
            }
         }
      }
   }

   private boolean isLineType()
   {
      return getWorkbook().getChartType() == (short)10;
   }
}
