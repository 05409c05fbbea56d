/*
 * Abstract base for a chart element that reaches its canvas, metrics and drawing area through a
 * ChartGroupBase context. Subclasses supply spacing, painting, attribute application and sizing,
 * and render chooses between painting the element alone and having the whole context repaint.
 */
package com.mirafen.chart;

import app.format.Canvas;
import app.format.Rect;
import app.format.Rectangle2;

// 图表元素基类，通过 ChartGroupBase 访问画布、度量和绘制区域。
public abstract class ChartElement
{

  ChartGroupBase context;

  ChartElement(ChartGroupBase context)
  {
    this.context = context;
  }

  abstract int getSpacing(int position);

  abstract void paint(Canvas canvas);

  abstract void apply(TextBlock attributes);

  abstract void computeSize(Rectangle2 rect, int x, int y);

  // 上下文带有 hasSlots 时返回 0，否则返回 x 的一半。
  final int halve(int x)
  {
    return context.hasSlots ? 0 : (x/2);
  }

  // 度量为最新时直接绘制，否则先重置度量再由上下文整体绘制；最后重新计算图层尺寸。
  final void render(Canvas canvas)
  {
    ChartMetrics metrics = this.getLayoutInfo();
    if ( metrics.isReversed() )
    {
      paint(canvas);
    }
    else
    {
      metrics.reset();
      this.paintDirect(canvas);
    }

    context.updateLayers();
  }

  // 获取上下文的 ChartCanvas。
  final ChartCanvas getCanvas()
  {
    // The context's own context field is the ChartCanvas that the group belongs to.
    return this.context.context;
  }

  // 获取上下文画布的 ChartElementGroup。
  final ChartElementGroup getLayoutInfo2()
  {
    return this.context.context.getTextFormat();
  }

  // 获取上下文的 ChartMetrics。
  final ChartMetrics getLayoutInfo()
  {
    return this.context.metrics;
  }

  // 获取上下文的绘制区域。
  final Rect getDrawState()
  {
    return this.context.bounds;
  }

  // 准备系列后由上下文整体绘制。
  final void paintDirect(Canvas canvas)
  {
    // Series are prepared before the refresh that paints them.
    this.context.prepareSeries();
    this.context.refresh(canvas, true);
  }
}
