/*
 * Axis options built on ChartBarOptions that add the visible, level and noMultiLevel settings.
 * copy, assignFrom and refresh each handle these three fields together, on top of the superclass
 * state.
 */
package com.mirafen.chart;

import com.mirafen.util.Copyable;
import com.mirafen.util.Scope;
import com.mirafen.util.TransientNode;

public class AxisOptions extends ChartBarOptions
{
  AxisOptions(SheetModel var1)
  {
    super(var1);
  }

  protected AxisOptions(AxisOptions var1, Scope var2)
  {
    super(var1, var2);
  }

  public TransientNode copyWith(Scope var1)
  {
    return new AxisOptions(this, var1);
  }

  public void copy(Copyable var1, Scope var2)
  {
    AxisOptions var3 = (AxisOptions)var1;
    this.visible = var3.visible;
    this.level = var3.level;
    this.noMultiLevel = var3.noMultiLevel;
    super.copy(var1, var2);
  }

  public boolean isVisible()
  {
    // Calculated options are never visible; otherwise a cleared visible flag still shows while the
    // owner has content.
    if (this.isCalculated())
    {
      return false;
    }
    else
    {
      return this.visible || !this.getOwner().isEmpty();
    }
  }

  public int getLevel()
  {
    // The reported level comes from the sheet's data maximum, rounded, and not from the stored
    // level field.
    return ChartCore.roundToInt(this.sheet.getDataMaximum(true));
  }

  public double getWidth()
  {
    double var2 = this.ratio;
    // The width is the ratio minus one, with the ratio capped at getMode() + 1. For example, with
    // mode 2 and ratio 5 the cap is 3 and the result is 2.0, and an empty option always uses the
    // cap.
    int var4 = this.getMode() + 1;

    if (this.empty || this.ratio > var4)
    {
      var2 = var4;
    }

    return var2 - 1.0D;
  }

  public short getKind()
  {
    return 0;
  }

  final int getOffset()
  {
    return 1;
  }

  double getMinValue()
  {
    // A visible axis starts at 0.5 rather than 0.
    return this.isVisible() ? 0.5D : 0.0D;
  }

  public void refresh()
  {
    super.refresh();
    this.visible = true;
    this.level = 100;
  }

  public final void assignFrom(AxisOptions var1)
  {
    super.assignFrom(var1);
    this.visible = var1.visible;
    this.level = var1.level;
    this.noMultiLevel = var1.noMultiLevel;
  }

  public boolean visible;
  public short level;

  /**
   * The category labels stay on one level, however many rows the categories have.
   */
  public boolean noMultiLevel;
}
