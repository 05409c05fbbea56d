package com.mirafen;

/**
 * Drags the selected range to move or copy it.
 */
class RangeDragAction extends report.ViewState implements SheetState {
    /**
     * Positional delta from the original position. The cursor and anchor
     * track this value.
     *
     * This value should be used as absolute delta, and not an incremental
     * difference.
     */
    GridPoint delta = new GridPoint();

    /**
     * Scratch point.
     */
    GridPoint scratch = new GridPoint();

    /**
     * Cell under the pointer when the drag started.
     */
    GridPoint targetPoint = new GridPoint();

    /**
     * Original anchor point.
     */
    GridPoint originPoint = new GridPoint();

    /**
     * Start cursor position used as reference.
     */
    GridPoint startPoint = new GridPoint();

    /**
     *      End cursor position used as reference.
     */
    GridPoint endPoint = new GridPoint();

    /**
     * Selection rectangle that is dragged.
     */
    CellArea selectionRect = new CellArea();

    /**
     * Saved selection.
     */
    Selection savedSelection;

    /**
     * True to copy the range rather than move it.
     */
    boolean wasDirty;

    /**
     * Constructs drag mode for the selection range.
     */
    RangeDragAction(CellEditor cellEditor) {
        super(cellEditor, (short) 13, true);
    }

    /**
     * Saves the copy mode and the selection.
     */
    public final boolean applyChanges() {
        this.wasDirty = this.controller.isDirty();

        SheetView sheet = (SheetView) getComponent();
        // The selection is saved when the drag starts, and the undo command later uses it.
        this.savedSelection = new Selection();
        this.savedSelection.copy(sheet.getSelection());
        return true;
    }

    /**
     * Determines if drag mode applies: a single selected range, not being
     * edited, with the pointer on or within four pixels of its frame.
     */
    public final boolean canSelect() {
        SheetView sheet = (SheetView) getComponent();
        Selection selSet = sheet.getSelection();
        CellEditor editor = (CellEditor) this.controller;
        app.format.Margins midRect = new app.format.Margins();
        boolean flag = false;

        if (sheet.getContext().isAllowMoveRange()) {
            if (!editor.isEditing() && selSet.getRangeCount() == 1) {
                this.originPoint.copy(selSet.anchor);
                this.startPoint.set(selSet.getRange(0).getFirstRow(), selSet.getRange(0).getFirstCol());
                this.endPoint.set(selSet.getRange(0).getLastRow(), selSet.getRange(0).getLastCol());
                this.selectionRect.copy(selSet.getRange(0));
                this.delta.set(0, 0);

                // get the screen rectangle of the range
                if (sheet.getLayout().computeRangeRect(this.selectionRect.getLeftCell(),
                        this.selectionRect.getTopCell(), this.selectionRect.getRightCell(),
                        this.selectionRect.getBottomCell(), midRect, true, true)) {
                    // widen the frame toward a nearby pointer
                    if (midRect.left > this.getX() && midRect.left - this.getX() < 4)
                        midRect.left = this.getX();
                    else if (this.getX() > midRect.right - 1
                            && this.getX() - (midRect.right - 1) < 4)
                        midRect.right = this.getX() + 1;

                    if (midRect.top > this.getY() && midRect.top - this.getY() < 4)
                        midRect.top = this.getY();
                    else if (this.getY() > midRect.bottom - 1
                            && this.getY() - (midRect.bottom - 1) < 4)
                        midRect.bottom = this.getY() + 1;

                    // check that the point is inside the rectangle and on
                    // its frame
                    if (midRect.hitTest(this.getX(), this.getY())
                            && (this.getX() == midRect.left
                                    || this.getX() == midRect.right - 1
                                    || this.getY() == midRect.top || this.getY() == midRect
                                    .bottom - 1)) {
                        // record the cell under the pointer
                        this.targetPoint.copy(this.originPoint);
                        sheet.getLayout().setRangeSize(this.getX(), this.getY(),
                                this.targetPoint, false, false);

                        this.scratch.copy(this.targetPoint);
                        this.delta.set(0, 0);

                        flag = true;
                    }
                }
            }
        }

        // return result
        return flag;
    }

    /**
     * Tracks the pointer and moves the selection by the dragged delta, kept
     * inside the sheet and the visible first row and column.
     */
    public final boolean canFocus() {
        SheetView sheet = (SheetView) getComponent();

        if (!this.isFrozen()) {
            this.scratch.copy(this.targetPoint);
            sheet.getLayout().setRangeSize(this.getX(), this.getY(), this.scratch,
                    this.deferred, this.initial);

            // compute the vertical and horizontal deltas
            this.delta.setDifference(this.scratch, this.targetPoint);

            // keep the top left corner after the first row and column
            GridPoint midPoint = new GridPoint();
            midPoint.addOffset(this.selectionRect.getLeftCell(), this.selectionRect.getTopCell(),
                    this.delta);

            int firstRow = sheet.getLayout().rowAxis.minIndex;
            int firstCol = sheet.getLayout().colAxis.minIndex;

            // The left and top edges cannot go before the first visible column and row; delta is
            // pushed back but never becomes positive.
            if (midPoint.getColumn() < firstCol) {
                this.delta.column += firstCol - midPoint.getColumn();
                if (this.delta.column > 0)
                    this.delta.column = 0;
            }

            if (midPoint.getRow() < firstRow) {
                this.delta.row += firstRow - midPoint.getRow();
                if (this.delta.row > 0)
                    this.delta.row = 0;
            }

            // keep the bottom right corner inside the sheet
            midPoint
                    .addOffset(this.selectionRect.getRightCell(), this.selectionRect.getBottomCell(),
                            this.delta);
            // The right and bottom edges are kept at or below column 32767 and row 1073741823.
            if (midPoint.getColumn() > 32767) {
                this.delta.column -= midPoint.getColumn() - 32767;
            }
            if (midPoint.getRow() > 1073741823) {
                this.delta.row -= midPoint.getRow() - 1073741823;
            }
            // move the selection by the delta
            sheet.getSelection().select(this.startPoint.getRow() + this.delta.getRow(),
                    this.startPoint.getColumn() + this.delta.getColumn(), this.endPoint.getRow()
                            + this.delta.getRow(), this.endPoint.getColumn() + this.delta.getColumn(),
                    this.originPoint.getRow() + this.delta.getRow(), this.originPoint.getColumn()
                            + this.delta.getColumn());

            // mark the view for full update
            sheet.markLayoutDirty();
        }

        return true;
    }

    /**
     * Drops the range: copies or moves it to the dragged position, recording
     * an undo command when needed.
     */
    public final boolean canDestroy() {
        CellEditor editor = (CellEditor) this.controller;
        SheetView sheet = editor.owner;
        Selection selSet = sheet.getSelection();

        // A drop with zero delta changes nothing and does not record an undo command.
        if (this.delta.getRow() != 0 || this.delta.getColumn() != 0) {
            // parts of the target range left outside the source
            CellArea target = selSet.getRange(0);
            RegionList spans = target.subtract(this.selectionRect.getFirstRow(), this.selectionRect.getFirstCol(),
                    this.selectionRect.getLastRow(), this.selectionRect.getLastCol());

            // get the cell reference
            GridCell cellRef = editor.getActions();
            try {
                // Both the target and source rectangles are set on the cell reference before
                // anything changes.
                cellRef.setRect(this.selectionRect, (short) 7);
                cellRef.setRect(target, (short) 7);
                UndoableCellEdit comd = null;

                // create a command object
                if (editor.isUndoEnabled()) {
                    // wasDirty selects copy mode; each mode uses a different undo command code.
                    if (this.wasDirty) {
                        comd = new UndoableCellEdit(editor, target, this.savedSelection,
                                67108868);
                    } else {
                        // a move also saves the sheet's validations and conditional formats (131072)
                        comd = new UndoableCellEdit(editor, this.selectionRect,
                                this.savedSelection, 335675397);
                    }

                    editor.addListenerCommand(comd);

                }

                // Each part of the target range not covered by the source is cleared here before
                // the copy or move is applied.
                for (int n = 0; n < spans.getSize(); n++) {
                    cellRef.clearRange(spans.get(n), spans.get(n).isWholeRows(),
                            (short) 0, (short) 3, false);
                }

                // apply a range copy or move, respectively
                if (this.wasDirty) {
                    cellRef.copy(target, this.selectionRect,
                            (short) 0, false, (short) 7);
                } else {
                    cellRef.moveRange(this.selectionRect.getLeftCell(),
                            this.selectionRect.getTopCell(),
                            this.selectionRect.getRightCell(),
                            this.selectionRect.getBottomCell(), this.delta.getRow(),
                            this.delta.getColumn(), false, false, comd);
                }
            } catch (CellException e) {
                sheet.showError(e);
            }

            // repaint the workarea
            editor.repaintEdit();
        }

        return true;
    }

}
