package com.mirafen;

import java.util.EventListener;
import java.util.EventObject;

/**
 * Added to a View with addViewChangedListener; hears that the view was laid out again.
 */
public interface ViewChangedListener extends EventListener
{
	/**
	 * Called after every layout pass, before any selection changed listener hears.
	 */
	void viewChanged(EventObject e);
}
