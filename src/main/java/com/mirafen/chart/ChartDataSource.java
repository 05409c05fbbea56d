/*
 * Interface for a chart's source of cell values: clearing, filling a list by flag, fetching values
 * by range, slice, column or whole, and reporting sizes and visibility per index.
 */
package com.mirafen.chart;

import com.mirafen.util.CellContext;
import com.mirafen.util.ObjectList;
import com.mirafen.util.TransientNode;

public interface ChartDataSource extends TransientNode
{
	public void clearAll();

	public ObjectList fillRange(short flagToUse, int flagValue,
			ObjectList result);

	public CellContext getValues(short start, int end);

	public CellContext getSlice(int i, int min, int max);

	public int getCountAt(int direction);

	public int getSize();

	public CellContext getColumn(int direction);
	
	public CellContext getAllValues();

	boolean isVisibleAt(int index);
	
}
