package com.mirafen;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

/**
 * The key handler of a cell component: the key events of a window it is added to go on to the
 * component, and from there to its controller.
 */
public class StyleCache implements KeyListener {

	/**
	 * Each key event goes on unchanged and in the order it came.
	 */
	private final CellComponent component;

	public StyleCache(CellComponent component) {
		this.component = component;
	}

	public final void keyPressed(KeyEvent event) {
		component.keyPressed(event);
	}

	public final void keyReleased(KeyEvent event) {
		component.keyReleased(event);
	}

	public final void keyTyped(KeyEvent event) {
		component.keyTyped(event);
	}
}
