/*
 * An integer rectangle stored by its four edges, with right and bottom exclusive in the point
 * tests. Besides geometry (containment, clipping, offset, inflate), ArrowStyle.computeBounds
 * stores per-side overhangs in it, and Rectangle2.inset reads it as amounts to trim.
 */
package app.format;

import com.mirafen.util.BaseValue;

public class Margins extends BaseValue {
  
  public int top;
  public int bottom;
  public int left;
  public int right;
  
  public Margins() {
  }

  public Margins(Margins  rc) {
    this.left   = rc.left;
    this.top    = rc.top;
    this.right  = rc.right;
    this.bottom = rc.bottom;
  }

  public Margins(int left, int top, int right, int bottom) {
    this.left   = left;
    this.top    = top;
    this.right  = right;
    this.bottom = bottom;
  }

  
  /**
   * Half-open test: a point on the right or bottom edge is outside.
   */
  public final boolean containsPoint(int x, int y) {
    return (x >= left && x < right &&
            y >= top  && y < bottom);
  }
  
  /**
   * Unlike containsPoint, r and b may equal right and bottom.
   */
  public final boolean encloses(int l, int t, int r, int b) {
    return (l >= left && r <= right &&
            t >= top  && b <= bottom);
  }
  
  public final boolean containsMargins(Margins  mr) {
    return (mr.left >= left && mr.right  <= right &&
            mr.top  >= top  && mr.bottom <= bottom);
  }

  public final void copy(Margins  mr) {
    this.left   = mr.left;
    this.top    = mr.top;
    this.right  = mr.right;
    this.bottom = mr.bottom;  
  }
  
  /**
   * Casts truncate toward zero, so -0.5 becomes 0 and 2.9 becomes 2.
   */
  public final void copy(RectDouble rd) {
    this.left   = (int)rd.left;
    this.top    = (int)rd.top;
    this.right  = (int)rd.right;
    this.bottom = (int)rd.bottom;  
  }
  
  public final int height() {
    return (bottom - top);
  }  
  
  public final int width() {
    return (right - left);
  }
  
  public final void inflate(int dx, int dy) {
    left   -= dx;
    right  += dx;
    top    -= dy;
    bottom += dy;
  }
  
  /**
   * Clips to the given edges; when they don't overlap, left and top collapse onto right and
   * bottom, e.g. (0,0,10,10) with (20,0,30,10) becomes left = right = 10 and returns false.
   */
  public final boolean intersect(int l, int t, int r, int b) {
    if (l > left) {
      left  = l;
    }
    if (r < right) {
      right = r;
    }
    if (t > top) {
      top    = t;
    }
    if (b < bottom) {
      bottom = b;
    }
    if (left > right) {
      left = right;
    }
    if (top > bottom) {
      top = bottom;
    }    
    return (left < right && top < bottom);
  }
  
  public final boolean intersectWith(Margins mr) {
    return intersect(mr.left, mr.top, mr.right, mr.bottom);
  }

  public final boolean setIntersection(Margins m1, Margins m2) {
    copy(m1);
    return intersect(m2.left, m2.top, m2.right, m2.bottom);
  }
  
  /**
   * Also true for inverted edges, not just zero-sized ones.
   */
  public boolean isEmpty() {
    return (this.left >= this.right||this.top >= this.bottom);
  }
  
  public final void offset(int dx, int dy) {
    left   += dx;
    right  += dx;
    top    += dy;
    bottom += dy;
  }
  
  public final boolean hitTest(int x, int y) {
    return (x >=left && x < right && y >= top && y < bottom);
  }
  
  public final void set(int l, int t, int r, int b) {
    left   = l;
    top    = t;
    right  = r;
    bottom = b;
  }
  
  /**
   * Converts from origin and size to edges, so right and bottom end up exclusive.
   */
  public final void setFromRect(Rectangle2 rc) {
    left   = rc.x;
    top    = rc.y;
    right  = left + rc.width;
    bottom = top + rc.height;
  }
  
  public final String toString() {
     return " left:"+left+"right:"+ right+"top:"+top+"bottom:"+bottom;
  }

  /**
   * Whether this and mr share some area; neither is changed.
   */
  public final boolean intersects(Margins mr) {
    return left < mr.right && mr.left < right && top < mr.bottom && mr.top < bottom;
  }
}
