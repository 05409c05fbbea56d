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
   * The series the source belongs to, as its model numbers it (ChartModel2.getFont): the first of
   * the two hit points a selection of the drawn line reports.
   */
  public abstract int getCount();

  /** The place of the source among its series' trend lines: the second hit point. */
  public abstract int getIndex();

  /**
   * True for a curved fit, whose path is sampled in several steps per segment.
   */
  public abstract boolean isSmooth();
}
