/*
 * Holds the cell context and text buffer behind a chart value, and reaches its chart and legend
 * layer through the paint cache's owner. getValue gives 0.0 when there is no context or the
 * context has no value. dispose disables the inherited state, clears the format wrapper and
 * flushes the buffer. It then drops the context and marks the model dirty. Duplicating or copying
 * state always throws UnsupportedOperationException.
 */
package com.mirafen.chart;

import com.mirafen.util.CellContext;
import com.mirafen.util.CharBuffer;
import com.mirafen.util.Copyable;
import com.mirafen.util.ObjectBase;
import com.mirafen.util.FormulaWriter;
import com.mirafen.util.Scope;
import com.mirafen.util.TransientNode;

public class ChartModel extends ObjectBase
  implements ChartMetrics2
{
  private PaintCache paintCache;
  private CellContext context;
  private CharBuffer buffer;
  private boolean dirty;
  ChartFormatWrapper2 wrapper;

  ChartModel(PaintCache oCache)
  {
    paintCache = oCache;

    buffer = new CharBuffer();

    wrapper = new ChartFormatWrapper2(this);
  }

  public final TransientNode duplicate(Scope s)
  {
    throw new UnsupportedOperationException();
  }

  public final void copyState(Copyable o, Scope s)
  {
    throw new UnsupportedOperationException();
  }

  public final int getKind()
  {
    return 15;
  }

  public final int getMode()
  {
    return 0;
  }

  public final double getValue()
  {
    return (context != null) && (context.hasValue()) ? context.getNumber() : 0.0D;
  }

  public final boolean isDirty()
  {
    return dirty;
  }

  final ChartCore getOwnerChart()
  {
    return paintCache.getOwner();
  }

  final LegendLayer getChartState()
  {
    return getOwnerChart().legendLayer;
  }

  final FormulaWriter writeTo(FormulaWriter oWriter)
  {
    oWriter.append(buffer);

    return oWriter;
  }

  final void dispose()
  {
    state.setEnabled(false);

    wrapper.clear();

    buffer.flush2();

    context = null;

    dirty = true;
  }

  final void release()
  {
  }
}
