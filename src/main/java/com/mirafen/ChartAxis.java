package com.mirafen;

/**
 * Static helpers for the sheet's range objects: a row or column index as a coordinate of the
 * spatial index that holds them (AxisMetrics.objectIndex, see app.format.RectDouble).
 */
final class ChartAxis {
	private ChartAxis() {
	}

	/**
	 * Widening to long leaves the value unchanged.
	 */
	static long toColumn(int col) {
		return col;
	}

	static long toRow(int row) {
		return row;
	}

	/**
	 * Unlinks a chain of range objects built through setNext; a null chain is left alone.
	 */
	static void releaseChain(CellRangeView chain) {
		// A null chain is legal here and means nothing to release.
		if (chain != null) {
			chain.dispose();
		}
	}
}
