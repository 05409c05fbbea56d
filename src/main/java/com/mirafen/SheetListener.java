package com.mirafen;

/**
 * Hears from a workbook how its sheets and their objects change: a change begins and ends, a sheet
 * or an object changed, was updated, deleted or attached, a name was set.
 */
public interface SheetListener
{
	void onStart();

	void onEnd();

	void onObjectChanged(GRObject item, boolean beginChange, boolean endChange);

	void onSheetChanged(AxisMetrics sheet, boolean beginChange, boolean endChange);

	void onObjectUpdated(GRObject item);

	void onObjectDeleted(GRObject item);

	void objectAttached(GRObject item);

	void onNameSet(String name);
}
