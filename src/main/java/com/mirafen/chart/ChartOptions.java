package com.mirafen.chart;

import com.mirafen.util.ObjectList;

/**
 * The order in which a pie's rounded percentages are corrected (ChartDataCache): refresh sorts the
 * chart's point list by size, the largest rounded share first, so that the slices a point changes
 * least in proportion take the correction.
 */
final class ChartOptions
{
	private ChartCore model;

	private DisplayFlags sizeOrder;

	ChartOptions(ChartCore model)
	{
		this.model = model;
		sizeOrder = new DisplayFlags();
		sizeOrder.bySize = true;
	}

	/**
	 * Sorts the points that ChartDataCache put in the chart's list, after their shares were
	 * written; equal shares keep the order of their series index.
	 */
	final void refresh()
	{
		ObjectList points = model.getBackgroundColors();
		// Starts at 1: a list of zero or one point is left as it is.
		for (int i = 1, n = points.getSize(); i < n; i++)
		{
			ChartSeries point = (ChartSeries)points.get2(i);
			int j = i;
			// The strict < 0 stops at an equal share, so this insertion sort is stable and equal
			// shares keep their order.
			while (j > 0 && point.compareWith((ChartSeries)points.get2(j - 1), sizeOrder) < 0)
			{
				points.set(j, points.get2(j - 1));
				j--;
			}
			points.set(j, point);
		}
	}
}
