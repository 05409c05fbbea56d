package com.mirafen;

import java.util.EventListener;

/**
 * Added to a View with addStartEditListener; asked before an edit of a cell starts, it can cancel
 * the edit.
 */
public interface StartEditListener extends EventListener
{
	/**
	 * Cancelling the event keeps the edit from starting, and the listeners after this one are not
	 * asked.
	 */
	void startEdit(EditEvent e);
}
