/*
 * Holds the drawing state of one shape: its renderer and owning slot, an anchor rectangle, several
 * margin sets, nine point slots and previous and next links that chain states into a doubly linked
 * list.
 */
package app.render;

import app.format.Margins;
import app.format.Point2;
import app.format.RectDouble;

public class ShapeState implements Resettable {

	private CellContent renderer;
	private Slot owner;
	private RectDouble anchor = new RectDouble();
	private Margins bounds = new Margins(), fill = new Margins(), line = new Margins(), shadow = new Margins();
	private Point2[] points = new Point2[9];
	private Point2 textBox = new Point2();
	private boolean visible = true;
	private ShapeState previous, next;
	private double[] coords = new double[8];
	private boolean[] flags = new boolean[2];
	public Margins offset = new Margins();
	public ShapeState() {
		// Slots 1 to 8 each get a Point2; slot 0 is left null.
		for (int i = 1; i < 9; i++)
			points[i] = new Point2();
	}
	public final CellContent getRenderer() {
		return renderer;
	}
	public final void setPrevious(ShapeState shape) {
		previous = shape;
	}
	public final ShapeState getNext() {
		return next;
	}
	public final void setNext(ShapeState shape) {
		next = shape;
	}
	/**
	 * Always false here; subclasses may override it, since it is not final.
	 */
	public boolean isDirty() {
		return false;
	}

	public final void flush() {
		// owner must be set, since the line margins are applied to its canvas.
		owner.canvas.apply(line);
	}

	public void markVisible() {
		visible = true;
	}
}
