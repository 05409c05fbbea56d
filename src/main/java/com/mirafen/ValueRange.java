package com.mirafen;

/**
 * Walks the cells that a sheet holds in a block, row by row: first and next move to the next one,
 * false when none is left, and leave it in cell.
 */
class ValueRange extends com.mirafen.util.BaseValue {
    final AxisMetrics sheet;
    final CellArea range;
    CellRef2 cell;
    int row;
    int col;

    ValueRange(AxisMetrics sheet, CellArea range) {
        this.sheet = sheet;
        this.range = range;
    }

    final boolean first() {
        row = range.getFirstRow();
        // One column before the first, since next increments col before reading.
        col = range.getFirstCol() - 1;
        return next();
    }

    final boolean next() {
        // Rows past the sheet's last row are never walked.
        int lastRow = Math.min(range.getLastRow(), sheet.size - 1);
        while (row <= lastRow) {
            CellRowRange cells = sheet.rows[row];
            // A missing row gives lastCol -1, so the inner loop ends before cells is read.
            int lastCol = cells == null ? -1 : Math.min(range.getLastCol(), cells.size - 1);
            while (++col <= lastCol) {
                if ((cell = cells.cells[col]) != null) {
                    return true;
                }
            }
            row++;
            // Each new row starts again one column before the block's first.
            col = range.getFirstCol() - 1;
        }
        // cell is null after the walk ends.
        cell = null;
        return false;
    }
}
