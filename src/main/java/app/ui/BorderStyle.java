package app.ui;

import java.awt.BasicStroke;

/**
 * Stroke and x/y offset used to draw a border for its owning label.
 */
public class BorderStyle {
	
	public BasicStroke stroke;
	public int offsetY;
	public int offsetX;
	private final BaseLabel owner;
	
	public BorderStyle(BaseLabel owner) {
		this.owner = owner;
	}
	
}
