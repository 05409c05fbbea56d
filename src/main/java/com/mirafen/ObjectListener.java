package com.mirafen;

import java.util.EventListener;

/**
 * Added to a View with addObjectListener; hears that a drawing object was added to or removed from
 * the sheet.
 */
public interface ObjectListener extends EventListener
{
	/**
	 * e.getObject() is the object added; a removal goes to objectRemoved instead.
	 */
	void objectAdded(ObjectEvent e);

	void objectRemoved(ObjectEvent e);
}
