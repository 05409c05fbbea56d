package com.mirafen;

import java.util.EventListener;

/**
 * Added to a View with addCancelEditListener; hears that an edit ended without writing the cell.
 */
public interface CancelEditListener extends EventListener
{
	/**
	 * Called with the edit's event when it ends without a write to the cell.
	 */
	void cancelEdit(EditEvent e);
}
