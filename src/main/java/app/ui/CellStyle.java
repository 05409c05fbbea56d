package app.ui;

import java.awt.Color;
import java.awt.Paint;

/**
 * Colours, paint, line style, alignment, indent and rotation for one cell drawn by its owning canvas.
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
	private final PdfPageRenderer owner;
	
	public CellStyle(PdfPageRenderer owner) {
		this.owner = owner;
	}
}
