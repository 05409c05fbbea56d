package app.ui;

import java.awt.Color;
import java.awt.Paint;

/**
 * Colours, paint, line style, alignment, indent and rotation for one cell of its owning label.
 */
public class CellStyle {
	
	public Color foreground;
	public Paint background;
	public Color border;
	public int lineStyle;
	public int alignH;
	public int alignV;
	public int indent;
	public int rotation;
	private final BaseLabel owner;
	
	public CellStyle(BaseLabel owner) {
		this.owner = owner;
	}
}
