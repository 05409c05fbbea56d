/*
 * BasicStroke subclass used as a key by cap, join, miter limit, dash count and line width. equals
 * compares exactly those five fields, and hashCode returns the hash recomputed in setParams, so
 * equal keys always hash alike. Values passed to the BasicStroke constructors are separate and
 * take no part in equality; copyFrom copies the five fields through setParams.
 */
package app.sheet;

import java.awt.BasicStroke;

class StrokeStyle extends BasicStroke {

	private int hash;
	
	private int cap;
	
	private int join;
	
	private int miterLimit;
	
	private int dashCount;
	
	private float lineWidth;
	
	private final StyleCache key;
	
	public final void setParams(int cap,int join,int miterLimit,int dashCount,float lineWidth) {
	 this.cap = cap;
	 this.join = join;
	 this.miterLimit = miterLimit;
	 this.dashCount = dashCount;
	 this.lineWidth = lineWidth;
	 // Example: cap 1, join 2, miterLimit 10, dashCount 0 and width 1.0 give 23 ^ 4 ^ 4 ^ 10 = 29.
	 hash =  (cap + join + miterLimit+dashCount + ( (int)(10.0f * lineWidth) ) ) ^ (cap << 2) ^ (join << 1) ^ (int)(10 * lineWidth); 
	}

	public final void copyFrom(StrokeStyle style) {
		setParams(style.cap,style.join,style.miterLimit,style.dashCount,style.lineWidth);
	}
	
	public final int hashCode() {
		return hash;
	}
	
	public final boolean equals(Object value) {
		if (value instanceof StrokeStyle) {
 			StrokeStyle nw = (StrokeStyle)value;
			return ( nw.cap == this.cap && nw.join == this.join && nw.miterLimit == this.miterLimit && nw.dashCount == this.dashCount && nw.lineWidth == this.lineWidth );
		}
		return false;
	}

	public StrokeStyle(StyleCache key) {
		super();
		this.key = key;
	}

	public StrokeStyle(StyleCache key,float width, int cap, int join, float miterlimit, float[] dash, float dash_phase) {
		super(width, cap, join, miterlimit, dash, dash_phase);
		this.key = key;
	}
	
}
