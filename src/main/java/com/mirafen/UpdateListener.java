package com.mirafen;

import java.util.EventListener;
import java.util.EventObject;

/**
 * Added to a View with addUpdateListener; hears that the view's content was repainted.
 */
public interface UpdateListener extends EventListener
{
	/**
	 * Called from ViewEventBridge.contentChanged after each repaint, with the View as source.
	 */
	void update(EventObject e);
}
