package com.mirafen;

import com.mirafen.util.CharBuffer;

/**
 * The edits a view makes on its book (CellEditor.getActions()). Each one works on the same cells
 * of every selected sheet. The cell edits, clears, hidden rows and columns and protection that only
 * View calls hand their undo step (UndoableCellEdit) to the host's listeners, when it listens, as
 * the editor's own edits do; the editor and its mouse tools make the step around the ones they
 * call, and the default sizes make none. reset, next and current walk the selected
 * sheets, for the format painter and CellFormat.
 */
public class GridCell extends com.mirafen.util.BaseValue {
    /**
     * The editor is fixed; workbook, selection and sheet are read again at each reset.
     */
    final CellEditor editor;
    Workbook workbook;
    Selection selection;
    AxisMetrics sheet;
    private int sheetIndex;
    /** The mode the clears run in, as View, the Delete key and a cut set it (6 or 7). */
    short clearMode = 6;

    GridCell(CellEditor editor) {
        this.editor = editor;
    }

    /**
     * Starts a walk over the selected sheets of the view's book.
     */
    public final void reset() {
        // Each walk reads the editor's book and selection afresh, so a walk always follows the
        // view's current book.
        workbook = editor.getTextState();
        selection = editor.getTableState();
        sheet = null;
        // -1 lets the pre-increment in next start at sheet 0.
        sheetIndex = -1;
    }

    /**
     * Moves to the next selected sheet; false when none is left.
     */
    public final boolean next() {
        WindowSettings settings = editor.evalContext();
        while (++sheetIndex < workbook.getSheetCount()) {
            if (settings.isSelected(sheetIndex)) {
                sheet = workbook.getSheet(sheetIndex);
                return true;
            }
        }
        // After the walk ends current returns null until the next reset and next.
        sheet = null;
        return false;
    }

    public final AxisMetrics current() {
        return sheet;
    }

    /**
     * The undo step of an edit of range (flags as UndoableCellEdit reads them), or null when the
     * host does not listen.
     */
    private UndoableCellEdit begin(int flags, CellArea range) throws CellException {
        // With undo off no step is made, and end then only runs the recalc check.
        return editor.isUndoEnabled() ? new UndoableCellEdit(editor, range, null, flags) : null;
    }

    private void end(UndoableCellEdit step) {
        // The recalc check runs before the step is handed on, and also when there is no step.
        workbook.checkRecalc(false);
        if (step != null) {
            editor.addListenerCommand(step);
        }
    }

    public final void setText(int row, int col, String text) throws CellException {
        // The step is built before any selected sheet changes.
        UndoableCellEdit step = begin(67108864, new CellArea(row, col));
        for (reset(); next();) {
            sheet.setText(row, col, text);
        }
        end(step);
    }

    public final void setNumber(int row, int col, double value) throws CellException {
        UndoableCellEdit step = begin(67108864, new CellArea(row, col));
        for (reset(); next();) {
            sheet.setNumber(row, col, value);
        }
        end(step);
    }

    public final void setLogical(int row, int col, boolean value) throws CellException {
        UndoableCellEdit step = begin(67108864, new CellArea(row, col));
        for (reset(); next();) {
            sheet.setLogical(row, col, value);
        }
        end(step);
    }

    /**
     * Compiles formula (flags as AxisMetrics.setFormula takes them) into the cell; array marks
     * the step as an array formula entry.
     */
    public final void setFormula(int row, int col, boolean array, String formula, int flags) throws CellException {
        // An array entry adds 1 to the step's flags.
        UndoableCellEdit step = begin(array ? 67108865 : 67108864, new CellArea(row, col));
        for (reset(); next();) {
            sheet.setFormula(row, col, formula, flags);
        }
        end(step);
    }

    /**
     * Stores text as typed into the cell on every selected sheet (AxisMetrics.setTextAsValue).
     * The editor makes the undo step around a typed entry.
     */
    public final void setTextAsValue(SheetView view, int row, int col, CharBuffer text) throws CellException {
        // There is no begin or end here, so no step and no recalc check; the caller runs both.
        for (reset(); next();) {
            sheet.setTextAsValue(view, row, col, text);
        }
    }

    /**
     * Stores text as typed into every cell of the block on every selected sheet, with an undo
     * step.
     */
    public final void setTextAsValueRange(SheetView view, int row1, int col1, int row2, int col2, CharBuffer text)
            throws CellException {
        UndoableCellEdit step = begin(67108864, new CellArea(row1, col1, row2, col2));
        for (reset(); next();) {
            for (int row = row1; row <= row2; row++) {
                for (int col = col1; col <= col2; col++) {
                    sheet.setTextAsValue(view, row, col, text);
                }
            }
        }
        end(step);
    }

    /**
     * Enters a typed formula (text, "=" first) as one array formula over the block on every
     * selected sheet: it is compiled once with its array head, placed over the block, and every
     * cell of the block holds it. The editor makes the undo step.
     */
    public final void enterArrayFormula(SheetView view, int row1, int col1, int row2, int col2, CharBuffer text)
            throws CellException {
        // text must hold at least one character; the first one is dropped whatever it is.
        String entry = text.toString();
        CalcEngine calc = editor.getTextState().getCalc();
        for (reset(); next();) {
            // The formula is compiled again for each selected sheet, against that sheet, with its
            // head at row1, col1.
            formula2.Formula2 formula = calc.compileText(entry.substring(1), workbook, sheet, row1, col1, 4, 0);
            formula.setLocation(calc, row1, col1, row2, col2);
            for (int row = row1; row <= row2; row++) {
                for (int col = col1; col <= col2; col++) {
                    // Every cell of the block gets its own formula cell holding the one compiled
                    // formula.
                    sheet.setCell(row, col, calc.newFormulaCell(sheet, row, col, formula));
                }
            }
        }
        // A recalc check runs but no step is made here.
        workbook.checkRecalc(false);
    }

    /**
     * Sets the mode the next clears run in; what they take away is their own what.
     */
    public final void setClearMode(short mode) {
        clearMode = mode;
    }

    /**
     * View's clear of a block: as clearCells, with its own undo step.
     */
    public final void clearRange(int row1, int col1, int row2, int col2, boolean all, short code, short what, boolean undo)
            throws CellException {
        // The step is made before the locked-cell check in clearCells, so a refused clear still
        // hands on its step.
        UndoableCellEdit step = begin(67108870, new CellArea(row1, col1, row2, col2));
        clearCells(row1, col1, row2, col2, all, code, what, undo);
        end(step);
    }

    /**
     * View's clear of a selected range: as clearCells, with its own undo step.
     */
    public final void clearCells(CellArea range, boolean all, short code, short what, boolean undo) throws CellException {
        // This goes through the int clearRange and so gets its own step.
        clearRange(range.getFirstRow(), range.getFirstCol(), range.getLastRow(), range.getLastCol(), all, code, what, undo);
    }

    /**
     * The editor's and the tools' clear of a range; they make the undo step around it.
     */
    public final void clearRange(CellArea range, boolean all, short code, short what, boolean undo) throws CellException {
        // This goes straight to the int clearCells and makes no step.
        clearCells(range.getFirstRow(), range.getFirstCol(), range.getLastRow(), range.getLastCol(), all, code, what, undo);
    }

    /**
     * Refuses (error 29) a clear of ranges when a locked cell of a protected sheet is in any of
     * their blocks, before any block is cleared.
     */
    public final void checkClear(Selection ranges) throws CellException {
        for (int i = 0; i < ranges.getRangeCount(); i++) {
            CellArea range = ranges.getRange(i);
            // Every range is checked before the first is cleared; nothing is changed here.
            checkLocked(range.getFirstRow(), range.getFirstCol(), range.getLastRow(), range.getLastCol());
        }
    }

    /**
     * Refuses (error 29) when the block holds a locked cell of a protected sheet, on every
     * selected sheet.
     */
    private void checkLocked(int row1, int col1, int row2, int col2) throws CellException {
        for (reset(); next();) {
            // The block is cut to the sheet's last row and column before the check.
            sheet.apply(row1, col1, Math.min(row2, sheet.getLastRow()), Math.min(col2, sheet.getLastCol()), (short) 7);
        }
    }

    /**
     * Clears the block on every selected sheet. Bit 2 of what takes the values away, bit 1 the
     * formats (back to the default style). The caller makes the undo step around it.
     */
    public final void clearCells(int row1, int col1, int row2, int col2, boolean all, short code, short what, boolean undo)
            throws CellException {
        // what 3 removes the cells entirely, 2 empties the value and keeps the style, 1 keeps the
        // value and resets the style; 0 changes nothing.
        boolean formats = (what & 1) != 0;
        boolean values = (what & 2) != 0;
        // a locked cell of a protected sheet refuses the clear (error 29) before anything goes
        checkLocked(row1, col1, row2, col2);
        for (reset(); next();) {
            int lastRow = Math.min(row2, sheet.getLastRow());
            for (int row = row1; row <= lastRow; row++) {
                CellRowRange stored = sheet.rows[row];
                // A row that was never stored gives -1 and skips the loop; columns past its stored
                // size hold no cells.
                int lastCol = stored == null ? -1 : Math.min(col2, stored.size - 1);
                for (int col = col1; col <= lastCol; col++) {
                    CellRef2 cell = sheet.cellAt(row, col);
                    if (cell == null) {
                        continue;
                    }
                    if (formats && values) {
                        sheet.setCell(row, col, null);
                    } else if (values) {
                        // Only the low 12 bits of the style are kept; the 0x1000 bit, which
                        // copyCell takes as a formula mark, is dropped with the formula.
                        int style = cell.styleIndex & 0xFFF;
                        cell = sheet.valueCell(row, col);
                        cell.setEmpty();
                        cell.setStyle(style);
                        sheet.setCell(row, col, cell);
                    } else if (formats) {
                        cell.setStyle(15);
                        sheet.setCell(row, col, cell);
                    }
                }
            }
        }
    }

    /**
     * Copies source to target on every selected sheet, the source repeated across a larger
     * target (as Fill Range does); how chooses what goes: 1 and 2 the values and formulas, 4 the
     * formats. A formula keeps its references relative to its cell. The callers make the undo
     * step.
     */
    public final void copy(CellArea target, CellArea source, short code, boolean transpose, short how) throws CellException {
        int height = source.height();
        // The source is cut at the last column: starting at MAX_COL - 1, a width of 5 becomes 2.
        int width = Math.min(source.width(), CellArea.MAX_COL + 1 - source.getFirstCol());
        int lastRow = Math.min(target.getLastRow(), CellArea.MAX_ROW);
        int lastCol = Math.min(target.getLastCol(), CellArea.MAX_COL);
        boolean contents = (how & 3) != 0;
        boolean formats = (how & 4) != 0;
        for (reset(); next();) {
            // The source cells are read first, so a target that overlaps them is copied right;
            // rows past the sheet's last one hold none.
            int used = Math.max(0, Math.min(height, sheet.size - source.getFirstRow()));
            CellRef2[] cells = new CellRef2[used * width];
            for (int r = 0; r < used; r++) {
                for (int c = 0; c < width; c++) {
                    cells[r * width + c] = sheet.cellAt(source.getFirstRow() + r, source.getFirstCol() + c);
                }
            }
            for (int row = target.getFirstRow(); row <= lastRow; row++) {
                // The source repeats across the target: a 2-row source fills target rows 0..4 from
                // its rows 0, 1, 0, 1, 0, and a smaller target takes only its top-left part.
                int r = (row - target.getFirstRow()) % height;
                for (int col = target.getFirstCol(); col <= lastCol; col++) {
                    // A source row past the sheet gives null, which clears the target cell when
                    // contents are copied.
                    CellRef2 from = r < used ? cells[r * width + (col - target.getFirstCol()) % width] : null;
                    copyCell(from, row, col, contents, formats);
                }
            }
        }
        workbook.checkRecalc(false);
    }

    private void copyCell(CellRef2 from, int row, int col, boolean contents, boolean formats) {
        CellRef2 old = sheet.cellAt(row, col);
        // Formats take the source's style, otherwise the target keeps its own; a missing cell
        // counts as style 15.
        int style = formats ? (from == null ? 15 : from.styleIndex & 0xFFF) : (old == null ? 15 : old.styleIndex & 0xFFF);
        CellRef2 cell;
        if (!contents) {
            // A format-only copy onto a missing cell with style 15 stores nothing.
            if (old == null && style == 15) {
                return;
            }
            cell = old != null ? old : sheet.valueCell(row, col);
        } else if (from == null) {
            // An empty source removes the target cell unless a style other than 15 must stay.
            if (style == 15) {
                sheet.setCell(row, col, null);
                return;
            }
            cell = sheet.valueCell(row, col);
            cell.setEmpty();
        } else if ((from.styleIndex & 0x1000) != 0) {
            // A formula source gets a new formula cell at the target's row and column, built from
            // the source's context.
            cell = workbook.getCalc().newFormulaCell(sheet, row, col, from.getContext());
            cell.assign(from);
        } else {
            cell = sheet.valueCell(row, col);
            cell.assign(from);
        }
        // The style is set after assign, so the style chosen above is the one stored.
        cell.setStyle(style);
        sheet.setCell(row, col, cell);
    }

    /**
     * Moves the block rows by rowOffset and columns by colOffset on every selected sheet: what
     * the block lands on is cleared, the cells go to the new place and the old place is left empty
     * where the new one does not cover it. Then the calc engine rewrites the references: the moved
     * formulas keep pointing at the cells they read, and references into the block follow it; the
     * sheet's validations and conditional formats in the block move with it. undo is the step the
     * caller made.
     */
    public final void moveRange(int row1, int col1, int row2, int col2, int rowOffset, int colOffset, boolean rows,
            boolean cols, UndoableCellEdit undo) throws CellException {
        CellArea target = new CellArea(row1 + rowOffset, col1 + colOffset, row2 + rowOffset, col2 + colOffset);
        // Target cells outside the block are cleared of values and formats first, which also runs
        // the locked-cell check; cells inside the block are taken care of by the move.
        RegionList covered = target.subtract(row1, col1, row2, col2);
        for (int i = 0; i < covered.getSize(); i++) {
            clearCells(covered.get(i).getFirstRow(), covered.get(i).getFirstCol(), covered.get(i).getLastRow(),
                    covered.get(i).getLastCol(), false, (short) 0, (short) 3, false);
        }
        CalcEngine calc = editor.getTextState().getCalc();
        for (reset(); next();) {
            // Only the rows are cut to the sheet; moveCells cuts each row's columns to what it
            // stores.
            moveCells(row1, col1, Math.min(row2, sheet.getLastRow()), col2, rowOffset, colOffset);
            int index = sheet.getSheetIndex();
            calc.shiftRows(workbook, index, row1, col1, index, row2, col2, workbook, index, row1 + rowOffset,
                    col1 + colOffset, index, row2 + rowOffset, col2 + colOffset, 0, undo);
            // top and left equal the block's corner, so only format areas wholly inside the block
            // move.
            moveRules(row1, col1, row1, col1, row2, col2, rowOffset, colOffset, 0);
        }
        workbook.checkRecalc(false);
    }

    /**
     * Inserts the block on every selected sheet (how as View takes it: 1 moves the cells right,
     * 2 down, 3 inserts whole rows, 4 whole columns). undo is the caller's step; with none, one
     * is made when the host listens.
     */
    public final void insertRange(int row1, int col1, int row2, int col2, short how, UndoableCellEdit undo)
            throws CellException {
        shift(row1, col1, row2, col2, how, false, undo);
    }

    /**
     * Deletes the block on every selected sheet, the cells after it moving into its place (how as
     * for insertRange: 1 left, 2 up, 3 whole rows, 4 whole columns).
     */
    public final void deleteRange(int row1, int col1, int row2, int col2, short how, UndoableCellEdit undo)
            throws CellException {
        shift(row1, col1, row2, col2, how, true, undo);
    }

    /**
     * The cells from the block (insert) or after it (delete) to the sheet's end move aside; then
     * the calc engine rewrites every reference into them (a reference into deleted cells becomes
     * invalid) and RangeShifter moves the sheet's ranges with them. The engine and RangeShifter
     * take rows 1073741823 and columns 32767 as the end of the sheet.
     */
    private void shift(int row1, int col1, int row2, int col2, short how, boolean delete, UndoableCellEdit undo)
            throws CellException {
        // down covers how 2 (cells down or up) and 3 (whole rows); how 1 and 4 move along columns.
        boolean down = how == 2 || how == 3;
        if (how == 3) {
            // A whole-row or whole-column change widens the block to the full sheet in the other
            // direction.
            col1 = 0;
            col2 = 32767;
        } else if (how == 4) {
            row1 = 0;
            row2 = 1073741823;
        }
        int rows = down ? row2 - row1 + 1 : 0;
        int cols = down ? 0 : col2 - col1 + 1;
        // Inserting rows 5..7 (how 3) moves rows from 5 on by +3; deleting them moves rows from 8
        // on by -3.
        int fromRow = delete && down ? row2 + 1 : row1;
        int fromCol = delete && !down ? col2 + 1 : col1;
        int lastRow = down ? 1073741823 : row2;
        int lastCol = down ? col2 : 32767;
        int dr = delete ? -rows : rows;
        int dc = delete ? -cols : cols;
        // A step is made only when the caller passed none.
        UndoableCellEdit step = undo == null ? begin(71303192, null) : null;
        CalcEngine calc = editor.getTextState().getCalc();
        if (delete) {
            // The deleted block is cleared first on every selected sheet, so a locked cell of a
            // protected sheet refuses the delete before anything moves; inserts run no such check.
            clearCells(row1, col1, Math.min(row2, CellArea.MAX_ROW), Math.min(col2, CellArea.MAX_COL), false, (short) 0,
                    (short) 3, false);
        }
        for (reset(); next();) {
            moveCells(fromRow, fromCol, Math.min(lastRow, sheet.getLastRow()), lastCol, dr, dc);
            // merged areas in the deleted block go; those in the moved cells move with them
            if (delete)
                sheet.unmerge(new CellArea(row1, col1, Math.min(row2, CellArea.MAX_ROW), Math.min(col2, CellArea.MAX_COL)));
            // A merged area is moved only when it lies wholly in the moved cells; one only partly
            // inside stays where it is.
            for (int i = 0; i < sheet.merges.size; i++) {
                CellArea m = (CellArea) sheet.merges.items[i];
                if (m.getFirstRow() >= fromRow && m.getFirstCol() >= fromCol && m.getLastRow() <= lastRow && m.getLastCol() <= lastCol)
                    m.set(m.getFirstRow() + dr, m.getFirstCol() + dc, m.getLastRow() + dr, m.getLastCol() + dc);
            }
            // Row heights and hidden flags shift only for whole rows, column widths only for whole
            // columns; opened entries are 0.
            if (how == 3) {
                sheet.rowHeights = (int[]) shiftEntries(sheet.rowHeights, row1, dr);
                sheet.hiddenRows = (boolean[]) shiftEntries(sheet.hiddenRows, row1, dr);
            } else if (how == 4) {
                sheet.colWidths = (int[]) shiftEntries(sheet.colWidths, col1, dc);
                sheet.hiddenCols = (boolean[]) shiftEntries(sheet.hiddenCols, col1, dc);
            }
            int index = sheet.getSheetIndex();
            calc.shiftRows(workbook, index, fromRow, fromCol, index, lastRow, lastCol, workbook, index, fromRow + dr,
                    fromCol + dc, index, lastRow + dr, lastCol + dc, 1, undo != null ? undo : step);
            // For rows the format areas from row 0 qualify, so an area that starts before the
            // change can grow or shrink with it.
            moveRules(down ? 0 : fromRow, down ? fromCol : 0, fromRow, fromCol, lastRow, lastCol, dr, dc,
                    how == 3 ? 0x10 : how == 4 ? 0x20 : 0);
        }
        workbook.checkRecalc(false);
        // The step is handed on only after the cells, merges, references and rules have all moved.
        end(step);
    }

    /**
     * Moves the sheet's validations and conditional formats with their cells, once the engine has
     * rewritten their formulas, when the cells in rows fromRow..lastRow and columns
     * fromCol..lastCol have moved by dr rows and dc columns: RangeShifter (with options) moves the
     * validations, and the format areas in rows top..lastRow and columns left..lastCol go where
     * moved takes them, losing the deleted cells, as new CellArea objects (an undo step's copy of
     * the sheet shares the old ones); a format area clear of the moved cells loses the cells they
     * land on, as RangeShifter drops such a validation; a format left with no area goes.
     */
    private void moveRules(int top, int left, int fromRow, int fromCol, int lastRow, int lastCol, int dr, int dc,
            int options) throws CellException {
        try {
            RangeShifter shifter = new RangeShifter(sheet, fromRow, fromCol, lastRow, lastCol, dr, dc, false, false,
                    false, false, options);
            shifter.apply();
            shifter.clearLists();
        } catch (com.mirafen.util.CodeException e) {
            throw new CellException(e.getCode());
        }
        // The old lists are kept and the sheet's lists emptied; each format that still has an area
        // is stored again through setConditionalFormats.
        CellArea[][] ranges = sheet.conditionRanges;
        ConditionFormatImpl[][] rules = sheet.conditionRules;
        sheet.conditionRanges = new CellArea[0][];
        sheet.conditionRules = new ConditionFormatImpl[0][];
        for (int i = 0; i < ranges.length; i++) {
            RegionList kept = new RegionList();
            for (int k = 0; k < ranges[i].length; k++) {
                CellArea c = new CellArea(ranges[i][k]);
                if (c.getFirstRow() >= top && c.getLastRow() <= lastRow && c.getFirstCol() >= left
                        && c.getLastCol() <= lastCol) {
                    c.setRows(moved(c.getFirstRow(), fromRow, dr, 0), moved(c.getLastRow(), fromRow, dr, 1));
                    c.setColumns(moved(c.getFirstCol(), fromCol, dc, 0), moved(c.getLastCol(), fromCol, dc, 1));
                } else if (!c.intersects(fromRow, fromCol, lastRow, lastCol)) {
                    kept.addAll(c.subtract(fromRow + dr, fromCol + dc, lastRow + dr, lastCol + dc));
                    continue;
                }
                // An area whose cells were all deleted ends up empty and is dropped.
                if (!c.isEmpty())
                    kept.add(c);
            }
            if (kept.size() > 0)
                sheet.setConditionalFormats(rules[i], (CellArea[]) kept.toArray(new CellArea[kept.size()]));
        }
    }

    /**
     * Where the first (end 0) or last (end 1) row or column index of an area goes when the cells
     * from from on move by count: one before them stays, one in deleted cells goes to their
     * edge.
     */
    private static int moved(int index, int from, int count, int end) {
        // Deleting rows 5..7 (from 8, count -3): a last row of 6 becomes min(6, 4) = 4 and a row
        // of 9 becomes 6; a first row of 2 stays 2.
        return index >= from ? index + count : Math.min(index, from + count - end);
    }

    /**
     * Moves the sheet's cells in rows fromRow..lastRow and columns fromCol..lastCol by dr rows and
     * dc columns, from the far end so that none is overwritten before it moves; cells moved past
     * the sheet's end are dropped.
     */
    private void moveCells(int fromRow, int fromCol, int lastRow, int lastCol, int dr, int dc) {
        for (int i = fromRow; i <= lastRow; i++) {
            // With dr > 0 rows run from the last one back; moving rows 5..7 down 3 moves row 7
            // first.
            int row = dr > 0 ? lastRow - (i - fromRow) : i;
            CellRowRange stored = sheet.rows[row];
            int end = stored == null ? -1 : Math.min(lastCol, stored.size - 1);
            for (int j = fromCol; j <= end; j++) {
                // Columns are reversed in the same way when dc > 0.
                int col = dc > 0 ? end - (j - fromCol) : j;
                CellRef2 cell = sheet.cellAt(row, col);
                if (cell != null) {
                    sheet.setCell(row, col, null);
                    // A cell that would land past the sheet's end is removed from its old place
                    // and not stored anywhere.
                    if (row + dr <= CellArea.MAX_ROW && col + dc <= CellArea.MAX_COL) {
                        sheet.setCell(row + dr, col + dc, cell);
                    }
                }
            }
        }
    }

    /**
     * A row or column table with the entries from index on moved by count: a positive count opens
     * default (0) entries, a negative one drops entries.
     */
    private static Object shiftEntries(Object entries, int index, int count) {
        int length = java.lang.reflect.Array.getLength(entries);
        // A table shorter than index holds nothing to move and is returned as it is.
        if (index >= length) {
            return entries;
        }
        // The new length is never below index: length 10, index 4, count -3 gives 7 with entries
        // 7..9 moved to 4..6; count 2 gives 12 with 4 and 5 opened.
        Object shifted = java.lang.reflect.Array.newInstance(entries.getClass().getComponentType(), Math.max(length + count, index));
        System.arraycopy(entries, 0, shifted, 0, index);
        if (count > 0) {
            System.arraycopy(entries, index, shifted, index + count, length - index);
        } else if (index - count < length) {
            System.arraycopy(entries, index - count, shifted, index, length - index + count);
        }
        return shifted;
    }

    /**
     * Fills each selected range down from its first row (Fill Down).
     */
    public final void copyDown() throws CellException {
        fill(67108874, true);
    }

    /**
     * Fills each selected range right from its first column (Fill Right).
     */
    public final void copyRight() throws CellException {
        fill(67108875, false);
    }

    private void fill(int flags, boolean down) throws CellException {
        Selection ranges = editor.getTableState();
        // One step covers all the selected ranges.
        UndoableCellEdit step = begin(flags | 268435456, null);
        for (int i = 0; i < ranges.getRangeCount(); i++) {
            CellArea range = ranges.getRange(i);
            // The source is the range's first row (down) or first column (right), repeated over
            // the whole range by copy with how 7.
            CellArea source = new CellArea(range.getFirstRow(), range.getFirstCol(), down ? range.getFirstRow() : range.getLastRow(),
                    down ? range.getLastCol() : range.getFirstCol());
            copy(range, source, (short) 0, false, (short) 7);
        }
        end(step);
    }

    /**
     * Refuses (CellException 29) a change of range on a protected selected sheet where a cell of
     * it is locked; what names the change, as AxisMetrics.apply takes it.
     */
    public final void setRect(CellArea range, short what) throws CellException {
        for (reset(); next();) {
            sheet.apply(range.getFirstRow(), range.getFirstCol(), range.getLastRow(), range.getLastCol(), what);
        }
    }

    /**
     * Column widths given in twips: a book in twips units keeps them as given, otherwise they
     * become 1/256 of a character (AxisMetrics.twipsToCharWidth).
     */
    public final void setColWidthTwips(int col1, int col2, int width, boolean mergable) throws CellException {
        if (!editor.getTextState().isTwipsUnits()) {
            width = editor.getCellDataContext().twipsToCharWidth(width);
        }
        setColWidth(col1, col2, width, mergable);
    }

    /**
     * Column widths in 1/256 of a character. The tool that sizes by mouse makes the undo step
     * around it.
     */
    public final void setColWidth(int col1, int col2, int width, boolean mergable) throws CellException {
        for (reset(); next();) {
            for (int col = col1; col <= col2; col++) {
                sheet.setColumnWidth(col, width);
            }
        }
    }

    /**
     * The default column width in 1/256 of a character; like the default row height it makes no
     * undo step.
     */
    public final void setDefaultColWidth(int width) {
        for (reset(); next();) {
            sheet.setDefaultColumnWidth(width);
        }
    }

    /**
     * Row heights in twips. The tool that sizes by mouse makes the undo step around it.
     */
    public final void setRowHeight(int row1, int row2, int height, boolean mergable, boolean automatic) throws CellException {
        for (reset(); next();) {
            for (int row = row1; row <= row2; row++) {
                sheet.setRowHeight(row, height);
            }
        }
    }

    /**
     * The default row height in twips (-1 keeps it) and whether it follows the contents.
     */
    public final void setDefaultRowHeight(int height, boolean automatic) {
        for (reset(); next();) {
            // A negative height leaves the height unchanged, but the automatic flag is always set.
            if (height >= 0) {
                sheet.defaultRowHeight = height;
            }
            sheet.defaultRowHeightAutomatic = automatic;
        }
    }

    /**
     * The text a column header shows in place of its letter; null shows the letter again.
     */
    public final void setColText(int col, String text) throws CellException {
        UndoableCellEdit step = begin(67633152, null);
        for (reset(); next();) {
            sheet.setColText(col, text);
        }
        end(step);
    }

    /**
     * The text a row header shows in place of its number; null shows the number again.
     */
    public final void setRowText(int row, String text) throws CellException {
        UndoableCellEdit step = begin(67633152, null);
        for (reset(); next();) {
            sheet.setRowText(row, text);
        }
        end(step);
    }

    /**
     * The text of the corner where the headers meet.
     */
    public final void setTopLeftText(String text) throws CellException {
        UndoableCellEdit step = begin(67633152, null);
        for (reset(); next();) {
            sheet.setTopLeftText(text);
        }
        end(step);
    }

    public final void setColHidden(int col1, int col2, boolean hidden) throws CellException {
        UndoableCellEdit step = begin(83886083, null);
        for (reset(); next();) {
            for (int col = col1; col <= col2; col++) {
                sheet.setColHidden(col, hidden);
            }
        }
        end(step);
    }

    public final void setRowHidden(int row1, int row2, boolean hidden) throws CellException {
        UndoableCellEdit step = begin(75497474, null);
        for (reset(); next();) {
            for (int row = row1; row <= row2; row++) {
                sheet.setRowHidden(row, hidden);
            }
        }
        end(step);
    }

    /**
     * Protects or unprotects the selected sheets; View.setEnableProtection throws nothing, so
     * this makes no undo step.
     */
    public final void setProtection(boolean on) {
        for (reset(); next();) {
            sheet.setProtected(on);
        }
    }

    /**
     * Brings the selected objects to the front: the end of their sheet's drawing order, which is
     * painted last.
     */
    public final void bringToFront() {
        Selection objects = editor.getTableState();
        // Objects go to the tail in selection order, so the last selected ends up in front.
        for (int i = 0; i < objects.getObjectCount(); i++) {
            GRObject object = objects.getObject(i);
            object.owner.objects.moveToTail(object);
            object.owner.refreshObject(object, true, false);
        }
    }

    /**
     * Sends the selected objects to the back: the start of their sheet's drawing order, the first
     * selected first.
     */
    public final void sendToBack() {
        Selection objects = editor.getTableState();
        // Walking the selection backwards leaves the first selected object at the head.
        for (int i = objects.getObjectCount(); i-- > 0;) {
            GRObject object = objects.getObject(i);
            object.owner.objects.moveToHead(object);
            object.owner.refreshObject(object, true, false);
        }
    }

    /**
     * The column header's height in twips and the row header's width in 1/256 of a character, on
     * the selected sheets; -1 sizes it by default again.
     */
    public final void setHeaderHeight(int height) throws CellException {
        for (reset(); next();) {
            sheet.headerHeight = height;
            sheet.resetLayout();
        }
    }

    public final void setHeaderWidth(int width) throws CellException {
        for (reset(); next();) {
            sheet.headerWidth = width;
            sheet.resetLayout();
        }
    }
}
