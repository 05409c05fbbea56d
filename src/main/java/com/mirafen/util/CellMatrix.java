package com.mirafen.util;

/**
 * Matrix of cell instances.
 */
public class CellMatrix extends BaseValue {
	/**
	 * Cell contexts; null until first resized.
	 */
	public CellContext[][] cells;
	/**
	 * Vertical size.
	 */
	int rowCount;
	/**
	 * Horizontal size.
	 */
	int columnCount;

	/**
	 * Copies cell matrix with sufficient size to match passed matrix.
	 * @param matrix Source matrix to copy.
	 */
	public final void copy(CellMatrix matrix) {
		// Cells are assigned in place, so existing CellContext objects are kept rather than
		// replaced.
		int vertical = matrix.rowCount;
		int horizontal = matrix.columnCount;

		resize(vertical, horizontal);

		for (int n = 0; n < vertical; ++n) {
			CellContext[] source = matrix.getRow(n);
			CellContext[] target = getRow(n);

			for (int m = 0; m < horizontal; ++m)
				target[m].assign(source[m]);
		}
	}

	/**
	 * Checks whether passed matrix contains equal values.
	 * @param matrix Matrix to check.
	 */
	public final boolean contentEquals(CellMatrix matrix) {
		// Compares logical sizes; the arrays may be larger after a shrinking resize.
		if (!((rowCount == matrix.rowCount) &&
				(columnCount == matrix.columnCount)
			))
		{
			return false;
		}

		for (int n = rowCount; --n >= 0;) {
			for (int m = columnCount; --m >= 0;) {
				if (!getCell(n, m).sameAs(matrix.getCell(n, m)))
					return false;
			}
		}

		return true;
	}

	/**
	 * Drops all cells; the matrix is empty until resized again.
	 */
	public final void clear() {
		cells = null;
		rowCount = 0;
		columnCount = 0;
	}

	public final int getColumnCount() {
		return this.columnCount;
	}

	/**
	 * Fetches row array.
	 * @param index Row to fetch.
	 */
	public final CellContext[] getRow(int index) {
		return cells[index];
	}

	public final int getRowCount() {
		return this.rowCount;
	}

	/**
	 * Fetches cell at passed indices.
	 */
	public final CellContext getCell(int row, int column) {
		return cells[row][column];
	}

	/**
	 * Adjusts size of matrix; rows and columns are allocated as needed.
	 * @param vertical Vertical size.
	 * @param horizontal Horizontal size.
	 */
	public final void resize(int vertical, int horizontal) {
		// Arrays never shrink. rowCount and columnCount hold the logical size, and cells beyond it
		// keep their objects.
		CellContext[][] previous = this.cells;

		if ((previous == null ? 0 : previous.length) < vertical) {
			CellContext[][] next =
					new CellContext[vertical][];

			int n = 0;

			if (previous != null) {
				System.arraycopy(
								previous,
								0,
								next,
								0,
								previous.length
								);

				// Existing rows narrower than the new width are widened. They keep their cell
				// objects and get new ones for the added slots.
				for (;n < previous.length; ++n) {
										// add cells to current
										// row if existing
										// horizontal size is
										// less
					CellContext[] source = previous[n];

					int m = source.length;

					if (m > horizontal)
						continue;

					CellContext[] target = new CellContext[horizontal];

					next[n] = target;

					System.arraycopy(
								source,
								0,
								target,
								0,
								m
								);

					for (; m < horizontal; ++m) {
						target[m] = new CellContext();
					}
				}
			}

			// New rows are fully populated, so no slot within the size is null.
			for (;n < vertical; ++n) {
				// new row

				CellContext[] target = next[n] = 
					new CellContext[horizontal];

				for (int m = 0; m < horizontal; ++m) {
					target[m] = new CellContext();
				}
			}

			this.cells = next;
		} else {
			// Only rows within the new height are widened; rows beyond it stay as they are.
			for (int n = 0; n < vertical; ++n) {
				// add cells to current row if existing
				// horizontal size is less

				CellContext[] source = previous[n];

				int m = source.length;

				if (m >= horizontal)
					continue;

				CellContext[] target = 
					new CellContext[horizontal];

				this.cells[n] = target;

				System.arraycopy(
							source,
							0,
							target,
							0,
							m
							);

				for (; m < horizontal; ++m) {
					target[m] = new CellContext();
				}
			}
		}

		this.rowCount = vertical;
		this.columnCount = horizontal;
	}
}
