package com.mirafen;

import com.mirafen.util.CharBuffer;

/**
 * The drawing side of a workbook's view: its colours and text measure, the style shown for a cell,
 * the part of the sheet to show, and when to hold, resume and redo the painting.
 */
public interface GraphicsListener
{
	app.format.Palette getHelper();

	app.ui.TextHost getSelectionModel();

	short getStyleValue(AxisMetrics sheet, int columnIndex, int index, short valueIndex, CharBuffer carBuffer1, CharBuffer carBuffer2);

	void scrollTo(int row, int column);

	void setViewport(int viewWidth, int viewHeight, int sliceVals, int sliceLimits, int fontHeight, int attrColor, int textColor, int layout);

	void setFlag(boolean beginAddGlue);

	void onRefresh();

	void onPause();

	void onResume();
}
