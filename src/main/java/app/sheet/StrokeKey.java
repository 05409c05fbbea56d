/*
 * BasicStroke subclass used as a key by style and width. equals compares only those two fields,
 * and hashCode returns the hash recomputed in setParams. The dimensions passed to the BasicStroke
 * constructors take no part in equality.
 */
package app.sheet;

import java.awt.BasicStroke;

class StrokeKey extends BasicStroke {

	private int hash;
	
	private int style;
	
	private float width;
	
	private final StyleCache key;
	
	public final void setParams(int style,float width) {
		this.style = style;
		this.width = width;
		// Example: style 2 and width 1.5 give (2+15) ^ (2<<1) ^ 15, that is 17 ^ 4 ^ 15 = 26.
		hash = (style + (int)(width * 10.0f)) ^ (style << 1) ^ (int)(width * 10.0f);
	}

	public final void copyFrom(StrokeKey other) {
		setParams(other.style,other.width);
	}
	
	public final int hashCode() {
		return hash;
	}
	
	public final boolean equals(Object value) {
		if (value instanceof StrokeKey) {
 			StrokeKey key = (StrokeKey)value;
			return ( key.style == this.style && key.width == this.width );
		}
		return false;
	}

	public StrokeKey(StyleCache key) {
		super();
		this.key = key;
	}

	public StrokeKey(StyleCache key,float width, int cap, int join, float miterlimit, float[] dash, float dash_phase) {
		super(width, cap, join, miterlimit, dash, dash_phase);
		this.key = key;
	}
	
}
