package com.mirafen.chart;

import com.mirafen.util.ItemState;

/**
 * The sort state handed to the comparisons of series and points: by series index instead of the
 * position in the plot area, and by size (the third value) for the points.
 */
public class DisplayFlags extends ItemState
{
  boolean byIndex;
  boolean bySize;

  /**
   * True while series are compared by series index instead of their position in the plot area.
   */
  public final boolean isSet()
  {
    return byIndex;
  }

  public final boolean sortBySize()
  {
    return bySize;
  }

  /** Back to the plain order: by position, points by their minimum value. */
  final void update()
  {
    byIndex = false;
    bySize = false;
    reset();
  }
}
