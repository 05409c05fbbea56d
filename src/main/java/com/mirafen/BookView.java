package com.mirafen;

/**
 * A view on a workbook, told by the model and by its settings to bring itself up to date.
 */
interface BookView
{
	/**
	 * Marks what changed (flags: 2 the book's view state, 8 the sheet's view settings, ...) to be
	 * brought up to date when the view next validates.
	 */
	void scrollTo(int flags, int changes);
}
