/*
 * Stores a polygon or polyline as parallel x and y arrays plus a count of used entries, growing
 * the arrays by doubling as points are added. getBounds always recomputes the bounding box into
 * one cached Rectangle2. containsPoint uses that box as a quick reject before the exact test in
 * MathUtil.isPointNearPolyline. copyWith and copy support duplication within a Scope.
 */
package app.format;

import com.mirafen.util.BaseValue;
import com.mirafen.util.Copyable;
import com.mirafen.util.Scope;
import com.mirafen.util.TransientNode;
import math.MathUtil;

public class PointList extends BaseValue
{
  /**
   * Number of points in use; the arrays can be longer than this.
   */
  public int count;
  public int[] xs;
  public int[] ys;
  /**
   * Reused by computeBounds on each getBounds call, shifted by translate, and cloned by copy.
   */
  private Rectangle2 bounds;

  public PointList()
  {
    xs = new int[4];
    ys = new int[4];
  }

  /**
   * count starts equal to the capacity, so the list already holds paramInt points at (0, 0).
   */
  public PointList(int paramInt)
  {
    count = paramInt;
    xs = new int[count];
    ys = new int[count];
  }

  /**
   * Builds a list with room for count points but with count 0; the caller's copy call fills it.
   */
  public TransientNode copyWith(Scope scope)
  {
    PointList localPointList = new PointList(count);
    localPointList.count = 0;
    return localPointList;
  }

  /**
   * Reallocates only when the target arrays are too short, so a larger target keeps its capacity.
   * Exactly count entries are copied.
   */
  public void copy(Copyable paramCopyableValue, Scope scope)
  {
    PointList localPointList = (PointList)paramCopyableValue;

    if (xs.length < localPointList.count)
    {
      xs = new int[localPointList.count];
      ys = new int[localPointList.count];
    }

    count = localPointList.count;

    System.arraycopy(localPointList.xs, 0, xs, 0, count);
    System.arraycopy(localPointList.ys, 0, ys, 0, count);

    bounds = (localPointList.bounds != null ? (Rectangle2)localPointList.bounds.cloneFor(scope) : null);
  }

  /**
   * Adds the four corners in the order (x, y), (right, y), (right, bottom), (x, bottom).
   */
  public final void addRectangle(Rectangle2 rectangle)
  {
    addPoint(rectangle.x, rectangle.y);
    addPoint(rectangle.right(), rectangle.y);
    addPoint(rectangle.right(), rectangle.bottom());
    addPoint(rectangle.x, rectangle.bottom());
  }

  /**
   * Doubles the capacity when full, for example 4 to 8. Math.max(1, ...) lets a list made with
   * PointList(0) grow from zero length.
   */
  public final void addPoint(int paramInt1, int paramInt2)
  {
    if (count == xs.length)
    {
      int[] arrayOfInt = new int[Math.max(1, count * 2)];
      System.arraycopy(xs, 0, arrayOfInt, 0, count);
      xs = arrayOfInt;

      arrayOfInt = new int[Math.max(1, count * 2)];
      System.arraycopy(ys, 0, arrayOfInt, 0, count);
      ys = arrayOfInt;
    }

    xs[count] = paramInt1;
    ys[count] = paramInt2;

    count += 1;
  }

  /**
   * The box test is inclusive on all four edges, and the exact test runs only for points inside
   * it.
   */
  public boolean containsPoint(int x, int y)
  {
    boolean bool = false;
    Rectangle2 rect = getBounds();
    if (x >= rect.x && x <= rect.right() && y >= rect.y && y <= rect.bottom())
    {
      bool = MathUtil.isPointNearPolyline(xs, ys, count, x, y, false);
    }
    return bool;
  }

  public final Rectangle2 getBounds()
  {
    return computeBounds();
  }

  /**
   * Resets count but keeps the arrays, so the four corners overwrite the first entries.
   */
  public final void setRectangle(Rectangle2 paramRect)
  {
    count = 0;

    addRectangle(paramRect);
  }

  /**
   * Moves the cached box too, though getBounds recomputes it from the points anyway.
   */
  public final void translate(int paramInt1, int paramInt2)
  {
    for (int i = count; i-- > 0; )
    {
      xs[i] += paramInt1;
      ys[i] += paramInt2;
    }

    if (bounds != null)
      bounds.translate(paramInt1, paramInt2);
  }

  public final String toString()
  {
    return super.toString();
  }

  /**
   * Width and height are max minus min. For example, points (1, 2) and (5, 7) give x 1, y 2, width
   * 4, height 5, and a single point gives a 0 by 0 box.
   */
  private Rectangle2 computeBounds()
  {
    int i = 2147483647;
    int j = 2147483647;
    int k = -2147483648;
    int m = -2147483648;

    for (int i1 = 0; i1 < count; i1++)
    {
      i = Math.min(i, xs[i1]);
      k = Math.max(k, xs[i1]);
      j = Math.min(j, ys[i1]);
      m = Math.max(m, ys[i1]);
    }

    if (bounds == null)
      bounds = new Rectangle2();

    bounds.setBounds(i, j, k - i, m - j);

    return bounds;
  }
}
