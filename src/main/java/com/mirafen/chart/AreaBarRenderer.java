/*
 * Turns a series' points into one closed band polygon held in barData.xs and barData.ys, and draws
 * each item at the centre of its segment. Segments are chained, so each one starts at the previous
 * one's right edge.
 */
package com.mirafen.chart;

import app.format.Canvas;

class AreaBarRenderer extends ColumnRenderer{

  AreaBarRenderer(ChartCanvas fb){super(fb);}

  public final boolean acceptsModel(ChartModel2 family){
    return family.getChartType() == 3;
  }  
 
  // The columns' hook (ColumnRenderer.render): bands across the categories, up to the values.
  public final void render(Canvas dc){
    AxisLayout2 values = getCategoryAxis();
    AxisLayout2 keys = getValueAxis();
    FitResult results = getDataRange();
    int index = 0;
    
    // Each point adds two vertices to each edge, so the polygon has 4 × childCount slots. With 2
    // children, count is 4 and max starts at 7: point 0 fills slots 0,1 and 7,6, and point 1 fills
    // 2,3 and 5,4.
    int count = childCount() * 2;
    
    int max = count * 2 - 1;
    
    int r1, r0, last = 0;
    
    boolean smooth = model.isSmoothed();

    // fills the outline from both ends: the upper edge forward, the lower edge backward.
    for (int ii = 0; ii < count; ii += 2, max -= 2, index++) {
      ValueTriple point = results.getPoint(index);
      double pos = point.getX();
      if(!smooth){
        r0 = (index != 0) ? last : values.valueToEdge(pos);
        r1 = values.valueToEdge(pos + 1.0);
      }else{
        r0 = (index != 0) ? last : values.valueToEdge(0.0);
        r1 = values.valueToPosition(pos, false);
      }
      // Integer midpoint of the segment: edges 10 and 31 give 2050/100 = 20.
      int rMid = (r0+ r1) *  50/100;
      
      int c0 = keys.valueToPosition(point.getY(), false);
      int c1 = keys.valueToPosition(point.getZ(), false);
      int cMid = (c0+ c1) *  50/100;
      
      barData.xs[ii] = r0; 
      barData.xs[max] = r0;
      barData.xs[ii + 1] = r1;
      barData.xs[max - 1] = r1;
      barData.ys[ii] = c0; 
      barData.ys[ii + 1] = c0;
      barData.ys[max] = c1;
      barData.ys[max - 1] = c1;
      getItemAt(index).drawAt(dc, rMid, cMid);
      last = r1;
    }
  }
  
  final short getBarKind(){return 4;}
}
