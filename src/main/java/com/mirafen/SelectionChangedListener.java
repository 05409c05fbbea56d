package com.mirafen;

import java.util.EventListener;
import java.util.EventObject;

/**
 * Added to a View with addSelectionChangedListener; hears that the selection changed.
 */
public interface SelectionChangedListener extends EventListener
{
	/**
	 * Called once the selection has changed; the event carries only its source.
	 */
	void selectionChanged(EventObject e);
}
