/*
 * Paints series as arc segments of a shared frame. render derives one bar width from the frame,
 * gap and size settings. computeSector uses that width to offset each series by its index and
 * trace its arc. prepare strokes each sector's outline, and the onChange methods draw selection
 * handles.
 */
package com.mirafen.chart;

import app.format.Canvas;
import app.format.CellRegion;
import app.format.PointList;
import app.format.Rectangle2;
import math.MathUtil;

class BarSeriesPainter extends BarPlot{

  private int barWidth;

  BarSeriesPainter(ChartCanvas fb) {super(fb);}
    
  public final boolean acceptsModel(ChartModel2 family){
    return family.getChartType() == 7;
  }

  public final void prepare(Canvas p){

    for (int ii = 0; ii < childCount(); ii++) {
      SeriesView series = getValue(ii);
      series.getData();
      p.setStroke(series.getData().getAxis().getPattern());
      drawValue(p, series);
      ChartCanvas.drawBounds(p, (PointList)getSector(ii));
    }
  }

  public final void render(Canvas c){
    ChartElement4 visual = getTheme();
    ChartDataView2 constants = getSeriesCollection();
    RenderState scale = getSpec();
    scale.applyLayout(formatter, c);
    Rectangle2 pos = formatter.bounds;

    int gap = visual.getGap();
    // Removes the gap's share of the half width: a half width of 100 with gap 50 gives 100 −
    // 5000/150 = 67.
    int fullSize = pos.halfWidth() - gap*pos.halfWidth()/(gap+100);
    
    // Then removes the size percentage and splits the rest among the visible series: size 20
    // leaves 67 − 13 = 54, and 3 series get 18 each. Zero visible series throws
    // ArithmeticException.
    fullSize -=  fullSize*constants.getSize()/100;
    barWidth= fullSize/constants.countVisible();
  
    layoutBars(c, true);
    
  }
  
  final void drawSector(Canvas dc, RotatedLabel bar, ScaledBounds client, double phase){
     bar.drawAt(dc, client);
  }
  
  final void computeSector(ScaledBounds bounds, int highlight, int startAngle, int endAngle){ 
    // The offset counts the series after this one: with 3 visible and width 18, index 0 gives 54 −
    // 18 = 36 and index 2 gives 0.
    computeSector(bounds, highlight, startAngle, getSeriesCollection().countVisible() * barWidth - (indexOfSelf()+1)* barWidth, 0, isLast(),false);

    int cx, cy, r1, step;
    Rectangle2 frame = bounds.origin;
    int half = frame.halfWidth();
    cx = frame.centerX() ; // base midpoint x
    cy = frame.centerY() ; //base midpoint y

    double startRad = bounds.width; 
    double sweep = bounds.height;

    // Step in degrees, kept within 3..12 and smaller for larger frames: a half width of 50 gives
    // 7, and 100 or more gives 3.
    step = Math.max(3, Math.min(12, 12 - half/10) );

    r1 = frame.halfWidth() - barWidth; 
    
    // walk the arc from its end back to its start.
    for(int offset = 0;; offset += step){
      double rad = startRad + sweep - offset;
      // Clamped so the final point lands exactly on the start angle; the loop returns right after
      // adding it.
      double rad1 = Math.max(rad, startRad);
      bounds.addPoint(
          (int) (cx+ r1*  MathUtil.cosDegrees( rad1)+ 0.5),
          (int) (cy+ r1*MathUtil.sinDegrees( rad1)+ 0.5));
      if(!(rad > startRad)) return;  
    }  

  }
  


  public final void onChange(CellRegion pg){
    for(int ii= childCount(); ii-->0;)
      SelectionHandle.drawQuarterPoint(pg, getSector(ii));
  }
  
  public final void onChangeAt(CellRegion pg, int index){
    ScaledBounds bounds = getSector(index);
    SelectionHandle.drawPoint(pg, bounds.xs[0], bounds.ys[0]);
    SelectionHandle.drawPoint(pg, bounds.xs[bounds.count-1], bounds.ys[bounds.count-1]);
    SelectionHandle.drawPoint(pg, bounds.xs[bounds.count/2], bounds.ys[bounds.count/2]);
    SelectionHandle.drawPoint(pg, bounds.xs[bounds.count/2-1], bounds.ys[bounds.count/2-1]);
    SelectionHandle.drawQuarterPoint(pg, bounds);
  }
  
}
