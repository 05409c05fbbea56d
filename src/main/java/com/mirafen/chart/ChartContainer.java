/*
 * Format holder that ties a ChartFormatBase to a ChartModel3: its format implementation is that
 * model's context, and every format change turns on the model's auto scale. A copy resolves
 * chartRef through the copy scope after the base fields are copied.
 */
package com.mirafen.chart;

import com.mirafen.util.Copyable;
import com.mirafen.util.Scope;
import com.mirafen.util.TransientNode;

public class ChartContainer extends ChartFormatBase
{
  ChartContainer(ChartModel3 var1)
  {
    this.chartRef = var1;
  }

  protected ChartContainer(ChartContainer var1, Scope var2)
  {
    super(var1, var2);
  }

  public final TransientNode createCopy(Scope var1)
  {
    return new ChartContainer(this, var1);
  }

  public final void copyFrom(Copyable var1, Scope var2)
  {
    ChartContainer var3 = (ChartContainer)var1;
    super.copyFrom(var1, var2);
    this.chartRef = (ChartModel3)CopyUtil.copyHandle(var3.chartRef, var2);
  }

  final ChartCore createFormatImpl()
  {
    return this.chartRef.context;
  }

  final void onFormatChanged()
  {
    this.chartRef.setAutoScale(true);
  }

  private ChartModel3 chartRef;
}
