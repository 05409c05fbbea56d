/*
 * A mutable point with public integer x and y and helpers to set, copy and test it.
 */
package app.format;

import com.mirafen.util.BaseValue;

public class Point2 extends BaseValue
{
  public int x;
  public int y;

  public Point2()
  {
  }

  /**
   * Delegates to set so both constructors fill the fields the same way.
   */
  public Point2(int paramInt1, int paramInt2)
  {
    set(paramInt1, paramInt2);
  }

  /**
   * Builds a new Point2 from x and y instead of calling the inherited clone.
   */
  public final Object clone()
  {
    return new Point2(x, y);
  }

  public final void copyFrom(Point2 other)
  {
    x = other.x;
    y = other.y;
  }

  public final void set(int paramInt1, int paramInt2)
  {
    x = paramInt1;
    y = paramInt2;
  }

  public final boolean isOrigin()
  {
    return (x == 0) && (y == 0);
  }
}
