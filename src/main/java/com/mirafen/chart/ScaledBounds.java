package com.mirafen.chart;

import app.format.PointList;
import app.format.Rectangle2;
import com.mirafen.util.Copyable;
import com.mirafen.util.Scope;
import com.mirafen.util.TransientNode;

public class ScaledBounds extends PointList
{
  double width;
  double height;
  Rectangle2 origin;

  public ScaledBounds()
  {
    origin = new Rectangle2();
  }

  /**
   * Returns an empty instance; the fields are filled by copy.
   */
  public final TransientNode copyWith(Scope s)
  {
    return new ScaledBounds();
  }

  /**
   * Copies the point list first, then the scaled size and the origin rectangle.
   */
  public final void copy(Copyable o, Scope s)
  {
    super.copy(o, s);

    ScaledBounds oScaledPoints = (ScaledBounds)o;

    width = oScaledPoints.width;
    height = oScaledPoints.height;

    origin.copy(oScaledPoints.origin, s);
  }

  /**
   * A slice of a bar (bar of pie): the rectangle is both its outline and its origin.
   */
  final void setBounds(Rectangle2 rect)
  {
    setRectangle(rect);
    origin.setBounds(rect.x, rect.y, rect.width, rect.height);
  }
}
