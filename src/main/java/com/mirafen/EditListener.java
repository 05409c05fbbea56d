package com.mirafen;

import com.mirafen.util.CharBuffer;

/**
 * Hears from a CellEditor. afterSet is asked before an edit starts and beforeSet before the edited
 * text is written; either vetoes by returning true. onCommit tells that an edit ended with nothing
 * to write.
 */
public interface EditListener
{
	/**
	 * Called instead of beforeSet when there is no text to write.
	 */
	void onCommit();

	/**
	 * Returning true keeps the edited text from being written.
	 */
	boolean beforeSet(CharBuffer text, boolean isFormula);

	boolean afterSet(CharBuffer text, boolean isFormula);

	void objectAdded(GRObject object);

	void objectRemoved(GRObject object);
}
