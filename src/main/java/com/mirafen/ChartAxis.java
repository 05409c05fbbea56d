package com.mirafen;

/**
 * Static helpers for the sheet's range objects: a row or column index as a coordinate of the
 * spatial index that holds them (AxisMetrics.objectIndex, see app.format.RectDouble).
 */
final class ChartAxis {
	private ChartAxis() {
	}

	static long toColumn(int col) {
		return col;
	}

	static long toRow(int row) {
		return row;
	}
}
