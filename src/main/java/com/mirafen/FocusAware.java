package com.mirafen;

/**
 * A part of a view that can hold the input focus: a Swing child (CellPanel, ClippedTextField,
 * ImageComponent) or a drawn one (report.ReportComponent). The input adapter (app.ui.Palette)
 * hands it to the controller with every event.
 */
public interface FocusAware
{
	void destroy();

	boolean isFocus();

	/**
	 * The first four values are the bounds and the last four the visible clip.
	 */
	void setBoundsWithClip(int x, int y, int w, int h, int cx, int cy, int cw, int ch);
}
