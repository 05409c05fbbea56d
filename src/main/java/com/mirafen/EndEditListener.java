package com.mirafen;

import java.util.EventListener;

/**
 * Added to a View with addEndEditListener; asked before the edited text is written to the cell, it
 * can cancel the write.
 */
public interface EndEditListener extends EventListener
{
	/**
	 * Calling e.cancel() here keeps the edited text out of the cell.
	 */
	void endEdit(EditEvent e);
}
