package app.ui;

import java.awt.BasicStroke;

/**
 * Stroke and x/y offset used to draw a border for its owning canvas.
 */
public class BorderStyle {
	
	public BasicStroke stroke;
	public int offsetY;
	public int offsetX;
	private final PdfPageRenderer owner;
	
	public BorderStyle(PdfPageRenderer owner) {
		this.owner = owner;
	}
	
}
