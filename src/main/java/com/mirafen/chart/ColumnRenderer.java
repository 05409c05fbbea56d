/*
 * Draws a series of chart type 2 as an outlined band held in barData. For each point, render
 * stores the value end in the first half of the arrays and the base end, in reverse order, in the
 * second half, and draws the point's item at the midpoint of the two. attachModel must size
 * barData to childCount times getBarKind before render fills it. prepare outlines the band with
 * the model's border, and handleEvent selects the renderer when the handle's point falls inside
 * it.
 */
package com.mirafen.chart;

import app.format.CellRegion;
import app.format.Canvas;
import app.format.PointList;

class ColumnRenderer extends AbstractSeriesGroup
{
  ColumnRenderer(ChartCanvas var1)
  {
    super(var1);
    this.barData = new PointList();
  }

  public final boolean isVisible()
  {
    // At least three points are needed, so a single child, which gives two points, is not visible.
    return this.barData.count > 2;
  }

  public boolean acceptsModel(ChartModel2 var1)
  {
    return var1.getChartType() == 2;
  }

  public final void prepare(Canvas var1)
  {
    var1.setPen(this.model.getFormatData().getBorder());
    this.drawModelItem(var1, this.model);
    ChartCanvas.drawBounds(var1, this.barData);
  }

  public final void attachModel(ChartModel2 var1)
  {
    super.attachModel(var1);
    // The arrays are reallocated only when the needed count changes; for example, 4 children need
    // 8 points.
    int var2 = this.childCount() * this.getBarKind();

    if (this.barData.count != var2)
    {
      this.barData.xs = new int[var2];
      this.barData.ys = new int[var2];
      this.barData.count = var2;
    }
  }

  public void render(Canvas var1)
  {
    AxisLayout2 var2 = this.getCategoryAxis();
    AxisLayout2 var3 = this.getValueAxis();
    FitResult var4 = this.getDataRange();
    int var5 = this.childCount();
    // Points are stored from both ends: the first value forward, the second backward
    int var6 = var5 * 2 - 1;

    for (int var7 = 0; var7 < var5; ++var7)
    {
      ValueTriple var8 = var4.getPoint(var7);
      // The series cache holds the category position in x, the value in y and its base in z.
      int var9 = var2.valueToPosition(var8.getX(), false);
      int var10 = var3.valueToPosition(var8.getY(), false);
      int var11 = var3.valueToPosition(var8.getZ(), false);
      // var12 is the mean of the value and base positions, (var10 + var11) * 50 / 100; positions
      // 40 and 100 give 70.
      int var12 = (var10 + var11) * (50 + 0) / (1 * 2 * 50);
      this.barData.xs[var7] = var9;
      this.barData.xs[var6] = var9;
      this.barData.ys[var7] = var10;
      this.barData.ys[var6] = var11;
      this.getItemAt(var7).drawAt(var1, var9, var12);
      // With 3 children, indexes 0, 1 and 2 receive the value ends and indexes 5, 4 and 3 the
      // matching base ends.
      --var6;
    }
  }

  final void handleEvent(SelectionHandle var1)
  {
    if (this.barData.containsPoint(var1.owner, var1.anchorX))
    {
      var1.setTarget(this);
    }
  }

  short getBarKind()
  {
    return 2;
  }

  public void onChange(CellRegion var1)
  {
    SelectionHandle.drawAllPoints(var1, this.barData);
  }

  /**
   * Nothing is drawn for a single point.
   */
  public final void onChangeAt(CellRegion var1, int var2)
  {
  }

  PointList barData;
}
