/*
 * A rectangle that adds visible and fixed flags, an optional offset point and an absolute-size
 * flag. A new region has zero bounds, no offset, and is both visible and fixed. copy carries the
 * flags across and duplicates the offset through CopyUtil in the given scope. setOffset creates
 * the point on first use, and isShown needs both flags set.
 */
package com.mirafen.chart;

import app.format.Point2;
import app.format.Rectangle2;
import com.mirafen.util.Copyable;
import com.mirafen.util.Scope;
import com.mirafen.util.TransientNode;

public class ChartRegion extends Rectangle2
{
  private boolean visible;
  private boolean fixed;
  private Point2 offset;

  public ChartRegion()
  {
    reset(false);
  }

  protected ChartRegion(ChartRegion oRegion, Scope aScope)
  {
  }

  public final TransientNode copyWith(Scope s)
  {
    return new ChartRegion(this, s);
  }

  public final void copy(Copyable aModel, Scope s)
  {
    ChartRegion oRegion = (ChartRegion)aModel;

    visible = oRegion.visible;
    fixed = oRegion.fixed;
    absoluteSize = oRegion.absoluteSize;

    // The offset is copied through CopyUtil with the scope rather than shared with the source
    // region.
    offset = ((Point2)CopyUtil.copyOf(oRegion.offset, s));

    super.copy(aModel, s);
  }

  public final boolean isVisible()
  {
    return visible;
  }

  public final boolean isFixed()
  {
    return fixed;
  }

  public final void setVisible(boolean bValue)
  {
    visible = bValue;
  }

  public final void setFixed(boolean bValue)
  {
    fixed = bValue;
  }

  public final void hide(int x, int y)
  {
    visible = false;
  }

  public final void unfix(int x, int y)
  {
    fixed = false;
  }

  public final Point2 getOffset()
  {
    return offset;
  }

  public final void reset(boolean bOffset)
  {
    // Resetting with bOffset keeps an offset point at (0, 0), so hasOffset stays true; otherwise
    // the offset becomes null.
    if (bOffset)
    {
      setOffset(0, 0);
    }
    else
    {
      offset = null;
    }

    setBounds(0, 0, 0, 0);

    visible = (fixed = true);
  }

  public final void assign(ChartRegion oRegion)
  {
    // Assigning copies every field with a null scope.
    copy(oRegion, null);
  }

  public final boolean hasOffset()
  {
    return offset != null;
  }

  public final void setOffset(int x, int y)
  {
    if (offset == null)
    {
      offset = new Point2();
    }
    offset.set(x, y);
  }

  public final String toString()
  {
    return super.toString();
  }

  final boolean isShown()
  {
    return (visible) && (fixed);
  }

  final void setFlags(boolean bValue)
  {
    visible = (fixed = bValue);
  }

  /**
   * The width and height are absolute (in points), not the automatic size.
   */
  public boolean absoluteSize;

  public final void setAbsoluteSize(boolean bValue)
  {
    absoluteSize = bValue;
  }
}
