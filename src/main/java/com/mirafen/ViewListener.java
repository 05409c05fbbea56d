package com.mirafen;

/**
 * Hears from a SheetView: the book or its sheet changed, an object was added or removed, the
 * content was repainted, the view was shown or laid out again.
 */
public interface ViewListener
{
	void bookChanged();

	void objectAdded(GRObject object);

	void objectRemoved(GRObject object);

	void contentChanged();

	void shown();

	/**
	 * Called after each layout pass of the view.
	 */
	void validated();
}
