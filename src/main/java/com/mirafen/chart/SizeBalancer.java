/*
 * Shrinks a layout target's items until its content fits. Each item is adjusted first, then the
 * target refreshes and the loop repeats while it still overflows. An auto-sized target scales its
 * first step by its fit percentage; every later step subtracts 5, and each result is rounded to a
 * multiple of five and never goes below the minimum. Once the smallest item would fall below the
 * minimum, the target draws as it is and the loop ends.
 */
package com.mirafen.chart;

import app.format.Canvas;
import math.MathUtil;

class SizeBalancer
{
  public final void balance(Canvas oDC, LayoutTarget oState)
  {
    prepareItems(oDC, oState);

    oState.refresh(oDC);

    boolean bApplyMax = oState.isAutoSized();

    // Shrink the items step by step while the content still overflows
    while (oState.hasOverflow(oDC))
    {
      if (!tryBalance(oState, bApplyMax))
      {
        oState.draw(oDC);

        break;
      }

      // The fit percentage applies to the first shrink only, and every later round uses the fixed
      // step.
      bApplyMax = false;

      oState.refresh(oDC);
    }
  }

  private void prepareItems(Canvas oDC, LayoutTarget oState)
  {
    int nCount = oState.getItemCount();

    for (int nIndex = 0; nIndex < nCount; ++nIndex)
      oState.adjustSize(oDC, nIndex);
  }

  private boolean tryBalance(LayoutTarget oState, boolean bApplyMax)
  {
    int nCurrentMin = minSize(oState);

    int nTargetMin = oState.getMinimumSize();

    int nLimitPct = bApplyMax ? oState.getFitPercent() : -1;

    // The smallest item decides: if even it stays at or above the minimum after this step, all
    // items shrink; otherwise nothing changes and the caller stops.
    if (computeTarget(nCurrentMin, nLimitPct) >= nTargetMin)
    {
      int nSize = oState.getItemCount();

      for (int i = 0; i < nSize; ++i)
      {
        int nSpan = computeTarget(oState.getItemSize(i), nLimitPct);

        oState.setItemSize(i, Math.max(nSpan, nTargetMin));
      }

      return true;
    }

    return false;
  }

  private int minSize(LayoutTarget oState)
  {
    int nSize = oState.getItemCount();

    if (nSize > 0)
    {
      // The minimum item size is scanned from the largest int; with no items it is 0.
      int nMin = 2147483647;

      for (int i = 0; i < nSize; ++i)
      {
        nMin = Math.min(nMin, oState.getItemSize(i));
      }
      return nMin;
    }

    return 0;
  }

  private int computeTarget(int nValue, int nLimitPct)
  {
    // A size of 47 becomes 42 with the fixed step, or 37 at 80%, before MathUtil rounds it to a
    // multiple of five.
    int nRaw = (nLimitPct == -1) ? nValue - 5 : nValue * nLimitPct / 100;

    return MathUtil.roundToMultipleOfFive(nRaw);
  }
}
