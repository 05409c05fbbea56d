/*
 * Gives empty implementations of the sheet, graphics and edit listener callbacks, so a subclass
 * need only override those it uses. Every void callback does nothing, the two getters return null,
 * beforeSet and afterSet return the isFormula flag they receive, and getStyleValue returns
 * valueIndex unchanged.
 */
package com.mirafen;

import com.mirafen.util.BaseValue;
import com.mirafen.util.CharBuffer;

public class DefaultSheetListener  extends BaseValue implements SheetListener,GraphicsListener,EditListener{

@Override
public void onStart() {
	
}

@Override
public app.format.Palette getHelper() {
	return null;
}

@Override
public app.ui.TextHost getSelectionModel() {
	return null;
}

@Override
public boolean beforeSet(CharBuffer buf, boolean isFormula) {
	return isFormula;
}

@Override
public void setFlag(boolean beginAddGlue) {
	
}

@Override
public void onObjectChanged(GRObject item, boolean beginChange,
		boolean endChange) {
	
}

@Override
public void onSheetChanged(AxisMetrics sheet, boolean beginChange,
		boolean endChange) {
	
}

@Override
public void onEnd() {
	
}

@Override
public void scrollTo(int row, int column) {
	// Passes row and column as the first two setViewport arguments, with fixed values for the
	// rest, so a subclass that overrides only setViewport also gets scroll requests; here both are
	// empty.
	setViewport(row,column,32768,1073741824,32768,-2,-2,-2);	
}

@Override
public void setViewport(int viewWidth, int viewHeight, int sliceVals,
		int sliceLimits, int fontHeight, int attrColor, int textColor,
		int layout) {
}

@Override
public void objectAdded(GRObject item) {
	
}

@Override
public void objectRemoved(GRObject item) {
}

@Override
public void onObjectUpdated(GRObject item) {
	
}

@Override
public void onObjectDeleted(GRObject item) {
	
}

@Override
public void objectAttached(GRObject item) {
	
}

@Override
public void onRefresh() {
	
}

@Override
public void onNameSet(String name) {
	
}

@Override
public boolean afterSet(CharBuffer text, boolean isFormula) {
	return isFormula;
}

@Override
public void onPause() {
	
}

@Override
public short getStyleValue(AxisMetrics sheet, int columnIndex, int index,
		short valueIndex ,CharBuffer carBuffer1,CharBuffer carBuffer2) {
	return valueIndex;
}

@Override
public void onResume() {
	
}

@Override
public void onCommit() {
	
}


}
