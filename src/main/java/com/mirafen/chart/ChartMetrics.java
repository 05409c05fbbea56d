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

  public abstract boolean isStacked();

  public abstract double getValue();

  public abstract int getCount();

  public abstract int getIndex(int nPosition);

  public abstract int getDepth();

  public abstract int getSpan();

  public abstract TickLabelList getTickLabels();

  /**
   * bReverse chooses the direction of the conversion.
   */
  public abstract double scaleValue(double dValue, boolean bReverse);

  public abstract int getSizeFor(boolean bVertical);

  public abstract int getPosition(int nIndex, boolean bVertical);

  public abstract short getKind();

  public abstract CellContext getCell(int nRow, int nCol);

  public abstract int getMode();

  public abstract boolean isReversed();

  public abstract boolean hasData();

  /**
   * May throw CodeException while the check runs.
   */
  public abstract boolean isSupported()
    throws CodeException;

  public abstract boolean isLocked();

  public abstract boolean isHidden();

  public abstract void setMode(int nMode);

  public abstract void setAutoScale(boolean bAuto)
    throws CodeException;

  public abstract void setReversed(boolean bReversed)
    throws CodeException;

  public abstract void setVisible(boolean bVisible)
    throws CodeException;

  /**
   * Sets the range from dMin to dMax and may throw CodeException.
   */
  public abstract void setRange(double dMin, double dMax)
    throws CodeException;

  public abstract void refresh();

  public abstract void reset();

  public abstract FormulaWriter formatCell(int nRow, int nCol, FormulaWriter oWriter);
}
