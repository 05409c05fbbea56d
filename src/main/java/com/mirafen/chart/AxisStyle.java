/*
 * Holds one style's gap sizes, three scale values and four flags. It belongs to an owning
 * ChartModel3, and its predicate methods check that owner's context, a ChartCore. reset sets the
 * defaults, copy moves every public setting across but keeps this object's owner, and adjustGaps
 * rewrites the two gap fields from a delta. The getters read fields with different names (getStart
 * returns scaleX, getEnd returns gapStart), so check the mapping before changing either side.
 */
package com.mirafen.chart;

public class AxisStyle implements LayoutFlags
{
  public int gapStart;
  public int gapEnd;
  public int gapSize;
  public int scaleX;
  public int scaleY;
  public int scaleZ;
  public boolean hidden;
  public boolean filled;
  public boolean visible;
  public boolean locked;
  private ChartModel3 model;

  AxisStyle(ChartModel3 owner)
  {
    this.model = owner;
  }

  /**
   * Leaves model untouched, so the copied style still asks its own owner's context.
   */
  public final void copy(AxisStyle other)
  {
    this.gapStart = other.gapStart;
    this.gapEnd = other.gapEnd;
    this.gapSize = other.gapSize;
    this.scaleX = other.scaleX;
    this.scaleY = other.scaleY;
    this.scaleZ = other.scaleZ;
    this.hidden = other.hidden;
    this.filled = other.filled;
    this.visible = other.visible;
    this.locked = other.locked;
  }

  public final boolean isFirst()
  {
    return (this.visible) && (!this.hidden) && (getModel().isStandard());
  }

  public final boolean isLast()
  {
    return (this.filled) && (getModel().needsLabelRefresh());
  }

  public final boolean isHorizontal()
  {
    return (this.hidden) && (getModel().isPlainLine());
  }

  public final boolean isReversed()
  {
    // True only when the core's style settings are enabled and the style is not both hidden and on
    // a plain-line chart.
    return (getModel().styleSettings.isEnabled()) && (!isHorizontal());
  }

  public final int getIndex()
  {
    return this.scaleY;
  }

  public final int getOffset()
  {
    return this.gapSize;
  }

  public final int getCount()
  {
    return this.gapEnd;
  }

  public final int getStart()
  {
    return this.scaleX;
  }

  public final int getEnd()
  {
    return this.gapStart;
  }

  public final int getSpan()
  {
    return this.scaleZ;
  }

  private final ChartCore getModel()
  {
    return this.model.context;
  }

  final void reset()
  {
    this.gapStart = 20;
    this.gapEnd = 15;
    this.gapSize = 30;
    this.scaleX = 100;
    this.scaleY = 100;
    this.scaleZ = 100;
    this.hidden = false;
    this.filled = false;
    this.visible = true;
    this.locked = false;
  }

  final void adjustGaps(short kind, short delta, boolean flag)
  {
    // gapEnd goes through CopyUtil.clampAngle, and gapStart goes through CopyUtil.normalizeAngle,
    // which also receives the hidden flag.
    this.gapEnd = CopyUtil.clampAngle(this.gapEnd, delta);
    this.gapStart = CopyUtil.normalizeAngle(this.gapStart, delta, this.hidden);
  }
}
