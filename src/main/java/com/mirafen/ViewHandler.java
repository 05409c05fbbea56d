/*
 * View callbacks for selecting and removing objects, selecting cells and ranges, formatting a
 * cell's text into a result buffer, setting status text and clip bounds, controlling redraws, and
 * reaching the object store and print settings.
 */
package com.mirafen;

public interface ViewHandler extends SheetState
{
	void removeObject(GRObject object);
	void selectObject(GRObject object, boolean selected, boolean redraw);
	short formatCell(AxisMetrics sheet, int row, int col, short format, com.mirafen.util.CharBuffer text,
			com.mirafen.util.CharBuffer result);
	void selectRange(AxisMetrics sheet, boolean selected, boolean redraw);
	void selectCell(int row, int col);
	void setStatus(String s);
	void setClipBounds(int x, int y, int w, int h, int cx, int cy, int cw,
			int ch);
	void refresh();
	void setSuppressRedraw(boolean suppress);
	app.ui.TextHost getObjectStore();
	app.format.Palette getPrintSettings();
}
