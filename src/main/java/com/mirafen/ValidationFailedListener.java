package com.mirafen;

import java.util.EventListener;
import java.util.EventObject;

/**
 * Added to a View with addValidationFailedListener; hears that an entry failed the cell's data
 * validation.
 */
public interface ValidationFailedListener extends EventListener
{
	/**
	 * Heard before a stop rule refuses the entry; the event names only the View.
	 */
	void validationFailed(EventObject e);
}
