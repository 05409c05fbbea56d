package com.mirafen;

import java.util.EventListener;

/**
 * Added to a View with addModifiedListener; hears each change to its cells.
 */
public interface ModifiedListener extends EventListener
{
	/**
	 * Called for each change; e.getSource() is the View whose cells changed.
	 */
	void modified(ModifiedEvent e);
}
