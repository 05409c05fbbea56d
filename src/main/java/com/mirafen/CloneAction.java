package com.mirafen;

/**
 * The fill handle: dragging the square at the bottom right corner of the selected range (the one
 * SheetView draws there) stretches the selection down, up, left or right, and the drop fills the
 * new cells from the range, as Fill Range.
 */
class CloneAction extends report.ViewState implements SheetState {
    /**
     * The range the drag started from.
     */
    CellArea source = new CellArea();

    /**
     * The range the drop fills, the source included.
     */
    CellArea target = new CellArea();

    /**
     * Scratch point for the cell under the pointer.
     */
    GridPoint point = new GridPoint();

    CloneAction(CellEditor cellEditor) {
        // The meaning of 9 and true comes from ViewState.
        super(cellEditor, (short) 9, true);
    }

    /**
     * True when one range and no object is selected, nothing is being edited and the pointer is
     * on the fill handle.
     */
    public final boolean canSelect() {
        SheetView sheet = (SheetView) getComponent();
        Selection selection = sheet.getSelection();
        if (((CellEditor) controller).isEditing() || selection.getRangeCount() != 1 || selection.getObjectCount() != 0) {
            return false;
        }
        CellArea range = selection.getRange(0);
        app.format.Margins rect = new app.format.Margins();
        // Without an on-screen rectangle for the range there is no handle to hit.
        if (!sheet.getLayout().computeRangeRect(range.getFirstRow(), range.getFirstCol(), range.getLastRow(), range.getLastCol(), rect, true, true)) {
            return false;
        }
        // The hit zone runs from 1 pixel before to 4 past the range's bottom right corner, a 6 by
        // 6 pixel square.
        if (getX() < rect.right - 1 || getX() > rect.right + 4 || getY() < rect.bottom - 1 || getY() > rect.bottom + 4) {
            return false;
        }
        // source and target are set only when the drag is taken, so a missed press keeps the last
        // drag's ranges.
        source.copy(range);
        target.copy(range);
        return true;
    }

    /**
     * Stretches the selection from the source to the cell under the pointer, along the rows or
     * the columns, whichever the pointer has moved further along.
     */
    public final boolean canFocus() {
        SheetView sheet = (SheetView) getComponent();
        sheet.getLayout().setRangeSize(getX(), getY(), point, deferred, initial);
        int row = point.getRow();
        int col = point.getColumn();
        // down is how far the pointer row lies outside source: example, rows 3 to 5 with the
        // pointer on row 8 give 3, and row 1 gives -2. Inside the range it is 0.
        int down = row > source.getLastRow() ? row - source.getLastRow() : row < source.getFirstRow() ? row - source.getFirstRow() : 0;
        int right = col > source.getLastCol() ? col - source.getLastCol() : col < source.getFirstCol() ? col - source.getFirstCol() : 0;
        // target restarts from source on every move, so only one axis is ever stretched.
        target.copy(source);
        // On a tie the rows are stretched.
        if (Math.abs(down) >= Math.abs(right)) {
            target.setRows(Math.min(row, source.getFirstRow()), Math.max(row, source.getLastRow()));
        } else {
            target.setColumns(Math.min(col, source.getFirstCol()), Math.max(col, source.getLastCol()));
        }
        // The anchor stays at source's top left cell.
        sheet.setSelectionBounds(target.getFirstRow(), target.getFirstCol(), target.getLastRow(), target.getLastCol(),
                source.getFirstRow(), source.getFirstCol(), false);
        sheet.markLayoutDirty();
        return true;
    }

    /**
     * Fills the stretched range from the source, with its Fill Range undo step when the host
     * listens.
     */
    public final boolean canDestroy() {
        CellEditor editor = (CellEditor) controller;
        // A drop back on the source fills nothing and adds no undo step.
        if (!target.sameAs(source)) {
            try {
                // The step is made before the cells change and is added only after the fill
                // succeeds; on a CellException it is dropped and the error is shown.
                UndoableCellEdit step = editor.isUndoEnabled() ? new UndoableCellEdit(editor, target, null, 67108881) : null;
                GridCell actions = editor.getActions();
                actions.setRect(target, (short) 7);
                actions.copy(target, source, (short) 0, false, (short) 7);
                if (step != null) {
                    editor.addListenerCommand(step);
                }
            } catch (CellException e) {
                editor.owner.showError(e);
            }
            // Repaints whether or not the fill failed.
            editor.repaintEdit();
        }
        return true;
    }
}
