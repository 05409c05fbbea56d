package com.mirafen;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

/**
 * The mouse handler of a cell component: the mouse events of a window it is added to go on to
 * the component's input handling, and from there to its controller.
 */
public class MouseHandler implements MouseListener, MouseMotionListener {

	private final CellComponent component;

	public MouseHandler(CellComponent component) {
		this.component = component;
	}

	/**
	 * Every method, entered, exited and moved included, passes the event on unchanged, so
	 * handleInput has to tell the kinds apart from the event itself.
	 */
	public final void mouseClicked(MouseEvent event) {
		component.handleInput(event);
	}

	public final void mousePressed(MouseEvent event) {
		component.handleInput(event);
	}

	public final void mouseReleased(MouseEvent event) {
		component.handleInput(event);
	}

	public final void mouseEntered(MouseEvent event) {
		component.handleInput(event);
	}

	public final void mouseExited(MouseEvent event) {
		component.handleInput(event);
	}

	public final void mouseDragged(MouseEvent event) {
		component.handleInput(event);
	}

	public final void mouseMoved(MouseEvent event) {
		component.handleInput(event);
	}
}
