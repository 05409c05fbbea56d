package com.mirafen.chart;

import com.mirafen.util.CellContext;
import com.mirafen.util.CodeException;
import com.mirafen.util.FormulaWriter;
import com.mirafen.util.TickLabelList;

/**
 * Read and write access to an axis-like chart measure. Setters may throw CodeException.
 */
public abstract interface ChartMetrics
{
  public abstract boolean isVisible();

  public abstract boolean isMultiple();

  public abstract double getWidth();

  public abstract int getItemCount();

  public abstract int getSeriesCount();

  public abstract int getPosition(int nPosition);

  public abstract int getLevel();

  public abstract int getSize();

  public abstract TickLabelList getBorder();

  /**
   * bReverse chooses the direction of the conversion.
   */
  public abstract double measure(double dValue, boolean bReverse);

  public abstract int getDepth(boolean bVertical);

  public abstract int getIndexOf(int nIndex, boolean bVertical);

  public abstract short getKind();

  public abstract CellContext getCell(int nRow, int nCol);

  public abstract int getMode();

  public abstract boolean isReversed();

  public abstract boolean isSelected();

  /**
   * May throw CodeException while the check runs.
   */
  public abstract boolean isSupported()
    throws CodeException;

  public abstract boolean isLocked();

  public abstract boolean isEmpty6();


  public abstract void setFlagged(boolean bAuto)
    throws CodeException;

  public abstract void setEnabled(boolean bReversed)
    throws CodeException;

  public abstract void setReady(boolean bVisible)
    throws CodeException;

  /**
   * Sets the range from dMin to dMax and may throw CodeException.
   */
  public abstract void setRange(double dMin, double dMax)
    throws CodeException;

  public abstract void refresh();

  public abstract void reset();

  public abstract FormulaWriter formatCell(int nRow, int nCol, FormulaWriter oWriter);

  /**
   * The spacing of the ticks or labels to lay out next: 1 starts from the finest spacing, and a
   * renderer raises it until the labels fit.
   */
  public abstract void setSlotCount(int nCount);

  /**
   * Lays the ticks and labels out again for the spacing set last.
   */
  public abstract void compute();

  /**
   * Whether the scale has any labels to lay out.
   */
  public abstract boolean isSelf();

  /**
   * Whether the axis shows its tick labels.
   */
  public abstract boolean hasLabels();
}
