/*
 * An integer rectangle stored as origin plus size, with hit tests, union, clipping and gap
 * measurement. It also trims by a Margins taken as per-side amounts, and has a static helper that
 * fits a point to an aspect ratio.
 */
package app.format;

import com.mirafen.util.BaseValue;

public class Rectangle2 extends BaseValue {
    public int height;
    public int width;
    public int x;
    public int y;

    public Rectangle2() {
    	this.setBounds(0, 0, 0, 0);
    }   

    public Rectangle2(int z1, int z2, int z3, int z4) {
    	this.setBounds(z1, z2, z3, z4);
    }   


    /**
     * Half-open on right and bottom, tested by subtracting the origin.
     */
    public final boolean containsPoint(int z1, int z2) {
        return ((z1 >= this.x)
        		&& ((z1 - this.x) < this.width)
        		&& (z2 >= this.y)
        		&& ((z2 - this.y) < this.height));
    }      

    public final boolean sameBounds(Rectangle2 rsh) {
    	return this.x == rsh.x && this.y == rsh.y && this.width == rsh.width && this.height == rsh.height;
    }

    /**
     * Grows each side by dx or dy, so the size grows by twice that.
     */
    public final void inflate(int dx, int dy) {
    	this.x -= dx;
    	this.y -= dy;
    	this.width += dx * 2;
    	this.height += dy * 2;
    }

    public final void setBounds(int x, int y, int width, int height) {
    	this.x = x;
    	this.y = y;
    	this.width = width;
    	this.height = height;
    }

    public void setLocation(int x, int y) {
    	this.x = x;
    	this.y = y;
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }   

    public String toString() { 
        return (getClass().getName() + "[" + "x=" + this.x + ",y=" + this.y+ ",width=" + this.width + ",height=" + this.height + "]");
    }    

    public void translate(int dx, int dy) {
        this.x += dx;
        this.y += dy;
    }

    public boolean hitTest(int x, int y) {
        return ((x >= this.x)
        		&& ((x - this.x) < this.width)
        		&& (y >= this.y)
        		&& ((y - this.y) < this.height));
    } 
    
    
   
	// shrinks the point to the largest size with the ratio n:n2 and returns the scale in percent
	public static final int fitPointToRatio(final Point2 point, final int n, final int n2) {
	// Example: point (200,100) with ratio 4:3 gives fitX 133 and fitY 150; x has room, so scale is
	// 133/4 = 33.25, y becomes 100, the point becomes (133,100) and 3325 is returned.
	int x = point.x;
	int y = point.y;

	if (x == n && y == n2) {
	    return 100;
	}
	double ratio = (double) n / n2;
	int fitX = (int)(y * ratio + .5);
	// If rounding put the fitted size exactly one past the current size, it is brought back to the
	// current size.
	if (fitX - 1 == x) {
	    fitX--;
	}
	int fitY = (int)(x / ratio + .5);
	if (fitY - 1 == y) {
	    fitY--;
	}
	int dx = x - fitX;
	int dy = y - fitY;
	double scale;
	// Keeps the axis that fits and derives the other from it; if that derived size would exceed
	// the current one, it is clamped and the scale is recomputed from it.
	if (dx >= 0 && (dy < 0 || dx <= dy)) {
	    scale = (double) fitX / n;
	    fitY = (int)(scale * n2 + .5);
	    if (fitY > y) {
		fitY = y;
		scale = (double) fitY / n2;
	    }
	}
	else {
	    scale = (double) fitY / n2;
	    fitX = (int)(scale * n + .5);
	    if (fitX > x) {
		fitX = x;
		scale = (double) fitX / n;
	    }
	}
	point.x = fitX;
	point.y = fitY;
	return (int)(scale * 100.0 + .5);
    }
    
    
    public final int right() {
    	return (x + width);
    }

    public final int bottom() {
    	return (y + height);
    }
    
    public final int centerX() {
    	return halfWidth() + x;
    }
    
    public final int centerY() {
    	return halfHeight() + y;
    }
    
    public final int halfWidth() {
    	return width / 2;
    }
    
    public final int halfHeight() {
    	return height / 2;
    }
    
    public final void trimLeft(int left) {
    	x  += left;
    	width -= left;
    }
    
    public final void trimTop(int top) {
    	y   += top;
    	height -= top;
    }
   
    /**
     * Smallest rectangle covering both, computed through edges so the size is right - left.
     */
    public final void union(Rectangle2 rq) {
    	final int l = Math.min(x, rq.x);
    	final int r =   Math.max(x + width,  rq.x + rq.width);
    	final int t = Math.min(y, rq.y);
    	final int b =  Math.max(y + height, rq.y + rq.height);
    	x    = l;
    	y    = t;
    	width  = r-l;
    	height = b-t;
    }
    
    public final void setFrom(Rectangle2 rs) {
    	this.setBounds(rs.x, rs.y, rs.width, rs.height);
    }
    
    public final void copy(Rectangle2 proto) {
    	setFrom(proto);
    }
    
    /**
     * Becomes the overlap; when the rectangles are disjoint width or height turns zero or negative
     * and false is returned.
     */
    public final boolean intersect(Rectangle2 rs) {
        final int x2 = Math.max(x, rs.x);
        final int width2 = Math.min(this.right(), rs.right()); 
        final int y2 = Math.max(y, rs.y);
        final int height = Math.min(this.bottom(), rs.bottom());
        this.setBounds(x2, y2, width2-x2, height - y2);
        return ((this.width > 0) && (this.height > 0));
    }
    
    public final boolean intersects(Rectangle2 rs) {
    	return overlaps(rs.x, rs.y, rs.width, rs.height);
    }
    
    /**
     * Strict comparisons, so rectangles that only share an edge do not overlap.
     */
    public final boolean overlaps(int x, int y, int width, int height) {
    	return ((x + width) > this.x) && ((y + height) > this.y) && (x < right())
    		&& (y < bottom());
    }
    
    /**
     * Margins values are amounts trimmed from each side here, not coordinates: left and top move
     * the origin, and all four shrink the size.
     */
    public final void inset(final Margins margins) {
    	trimLeft(margins.left);
    	trimTop(margins.top);
    	width -= margins.right;
    	height -= margins.bottom;
    }
    
    public final int horizontalGap(final Rectangle2  rsc) {
	  // Returns the positive gap between the two, or -1 when they overlap on this axis or touch,
	  // so 0 is never returned.
	  if (rsc.x > right()) {
	  	return rsc.x - right();
	  }
	  if (x > rsc.right()) {
	  	return x - rsc.right();
	  }
	  return -1;
    }
    
    public final int verticalGap(final Rectangle2 rectModel) {
	  if (rectModel.y > bottom()) {
	  	return rectModel.y - bottom();
	  }
	  if (y > rectModel.bottom()) {
	  	return y - rectModel.bottom();
	  }
	  return -1;
    }
    
    public final void setFromMargins(final Margins margins) {
	// Converts the edges back to origin and size; an inverted Margins gives a negative size.
	setBounds(margins.left, margins.top, margins.width(), margins.height());
    }

    public final int getWidth() {
	return width;
    }

    public final int getHeight() {
	return height;
    }
}
