package formula2;

import com.mirafen.AxisMetrics;
import com.mirafen.CellRef2;
import com.mirafen.CellRowRange;

/**
 * Walks the stored cells of a block of one sheet, row by row: first and next step to the next
 * cell that is not empty, which then stands in cell, at row and col.
 */
final class RangeMap
{
	AxisMetrics sheet;
	int firstRow, firstCol, lastRow, lastCol;
	int row, col;
	CellRef2 cell;

	final void init(AxisMetrics sheet, int firstRow, int firstCol, int lastRow, int lastCol)
	{
		this.sheet = sheet;
		this.firstRow = firstRow;
		this.firstCol = firstCol;
		this.lastRow = lastRow;
		this.lastCol = lastCol;
	}

	final boolean first()
	{
		row = firstRow;
		// col starts one before firstCol because next increments it before reading.
		col = firstCol - 1;
		return next();
	}

	final boolean next()
	{
		// A null sheet yields no cells, and rows past its stored size are never read.
		int last = sheet == null ? -1 : Math.min(lastRow, sheet.size - 1);
		for (; row <= last; row++, col = firstCol - 1) {
			CellRowRange cells = sheet.rows[row];
			if (cells == null)
				continue;
			// Columns past the row's stored size are never read.
			int end = Math.min(lastCol, cells.size - 1);
			while (++col <= end)
				if ((cell = cells.cells[col]) != null)
					return true;
		}
		// cell is null whenever next returns false.
		cell = null;
		return false;
	}
}
