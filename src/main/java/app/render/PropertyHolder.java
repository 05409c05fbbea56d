/*
 * Binds a canvas element to its canvas through the superclass constructor and adds no state of its
 * own.
 */
package app.render;

public class PropertyHolder extends CanvasElement implements Resettable {
	public PropertyHolder(Canvas canvas) {
		super(canvas);
	}
}
