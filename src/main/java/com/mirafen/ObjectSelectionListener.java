/*
 * Callbacks for adding and removing graphic objects and named selections, and for clearing the
 * selection.
 */
package com.mirafen;

public interface ObjectSelectionListener extends SheetState
{
	boolean removeSelection(com.mirafen.util.CharBuffer name, boolean flag);
	void removeObjectItem(GRObject object);
	void addObject(GRObject object);
	boolean addSelection(com.mirafen.util.CharBuffer name, boolean flag);
	void clearSelection();
}
