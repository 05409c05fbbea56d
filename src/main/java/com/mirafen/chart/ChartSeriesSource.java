package com.mirafen.chart;

/**
 * Source of fitted series data, addressed by index.
 */
public abstract interface ChartSeriesSource extends Formattable
{
  public abstract int getPointCount();

  public abstract int getFirstIndex();

  public abstract int getLastIndex();

  public abstract int getGroupCount();

  public abstract FitResult getResult(int nIndex);

  public abstract boolean isEmpty();

  /**
   * True for a curved fit, whose path is sampled in several steps per segment.
   */
  public abstract boolean isSmooth();
}
