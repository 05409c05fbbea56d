/*
 * An axis layout model for one ChartGroup that extends SheetModel with two settings, fixed and
 * span, and reads its data extent from that group. Copying uses the scope-based constructor
 * followed by copyFrom, which takes fixed and span before the superclass copies the rest.
 * resetLayout restores fixed to true and span to 1.
 */
package com.mirafen.chart;

import com.mirafen.util.Copyable;
import com.mirafen.util.Scope;
import com.mirafen.util.TransientNode;

public class AxisLayout extends SheetModel
{
  AxisLayout(ChartGroup var1)
  {
    super(var1);
  }

  protected AxisLayout(AxisLayout var1, Scope var2)
  {
    super(var1, var2);
  }

  public final TransientNode createCopy(Scope var1)
  {
    return new AxisLayout(this, var1);
  }

  public final void copyFrom(Copyable var1, Scope var2)
  {
    AxisLayout var3 = (AxisLayout)var1;
    this.fixed = var3.fixed;
    this.span = var3.span;
    super.copyFrom(var1, var2);
  }

  public final void ensureStyle()
  {
    // A new AxisScale2 context is built only when none exists or the current one fails
    // isStyleCompatible, so repeated calls keep a compatible context.
    if (this.context == null || !this.isStyleCompatible())
    {
      this.context = new AxisScale2(this);
    }
  }

  public final boolean isActive()
  {
    return !this.isHidden() && this.getChartCore().isMirrored();
  }

  public final int getStep()
  {
    return this.group.getIndex();
  }

  public final int getSpan()
  {
    return this.span;
  }

  public final short getKind()
  {
    return 1;
  }

  public final double getDataMaximum(boolean var1)
  {
    // Maximum and minimum both come from the group's computeBound; the first argument picks the
    // minimum when true.
    return this.group.computeBound(false, var1);
  }

  public final double getDataMinimum(boolean var1)
  {
    return this.group.computeBound(true, var1);
  }

  public final boolean isFixed()
  {
    return this.fixed;
  }

  public final boolean isHidden()
  {
    return !this.group.isVisible();
  }

  public final boolean isEnabled()
  {
    // The group at index 1 is enabled only while it has items; for every other index only the
    // superclass check counts.
    return super.isEnabled() && (this.getStep() != 1 || !this.group.isEmpty5());
  }

  final void resetLayout()
  {
    super.resetLayout();
    this.fixed = true;
    this.span = 1;
  }

  public boolean fixed;
  public int span;
}
