package com.mirafen;

import java.awt.Point;
import java.util.EventListener;

/**
 * Listener that a host program registers with View.addUIListener: it is asked to show its popup
 * menu at a point of the view when the right mouse button is clicked there.
 */
public interface ContextMenu extends EventListener
{
	/**
	 * point is where the right button was clicked in the view.
	 */
	void showPopupMenu(Point point);
}
