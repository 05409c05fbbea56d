package com.mirafen;

/**
 * Sets the height of a row by dragging its boundary.
 */
class RowHeightAction extends report.ViewState {
    int row;

    int startRow;

    int baseOffset;

    int index;

    /**
     * Builds a row sizing state for the editor.
     */
    RowHeightAction(CellEditor cellEditor) {
        super(cellEditor, (short) 10, false);
    }

    /**
     * Reapplies the row layout to the sized rows.
     */
    public final boolean canEdit() {
        SheetView sheet = (SheetView) this.getComponent();
        try {
            // the sized row alone, or every full range of the selection
            if (isRowUnmerged()) {
                // An index of -1 stands for all rows, so there is no single row to lay out here.
                if (this.index >= 0) {
                    // 32767 is the highest column index, so the row layout is applied across the
                    // whole row.
                    sheet.getSheet().autoFitRows(
                            this.index, 0, this.index, 32767, true);
                }
            } else {
                Selection sel = sheet.getSelection();
                for (int i = 0; i < sel.getRangeCount(); i++) {
                    // Full ranges store the rows in their left and right fields, as the top and
                    // bottom variables show.
                    if (sel.getRange(i).isWholeRows()) {
                      int top=sel.getRange(i).getLeftCell();
                      int bottom=sel.getRange(i).getRightCell();
                      sheet.getSheet().autoFitRows(
                              top, 0, bottom, 32767, true);
                    }
                }
            }
        } catch (CellException e) {
            (this.getComponent()).showError(e);
        }

        return true;
    }

    /**
     * Invoke action.
     */
    public final boolean applyChanges() {
        this.sendRowHeight();
        return true;
    }

    /**
     * Determine if height mode applies: the pointer must lie within four
     * pixels of a row boundary.
     */
    public final boolean canSelect() {
        SheetView sheet = (SheetView) this.getComponent();
        CellGridView size = sheet.getLayout();
        sheet.getSelection();
        CellEditor editor = (CellEditor) this.controller;

        if (editor.isEditing())
            return false;

        // A pointer outside the column area never starts sizing.
        if (this.getX() < 0 || this.getX() > size.colAxis.endBeforeFirst)
            return false;

        // get the vertical axis
        AxisLayout axis = size.rowAxis;

        // scan vertical axis for the current position
        for (int i = -1; i < axis.segmentTotal; i++) {
            // Entry -1 checks the boundary at the axis maximum, which gives index -1, meaning all
            // rows.
            if (i == -1) {
                this.index = -1;
                this.row = this.startRow = axis.endBeforeFirst + 1;
                this.baseOffset = axis.endBeforeFirst + 1 - axis.startOffset;
            } else {
                this.index = axis.segments[i].firstCol;
                this.row = this.startRow = axis.segments[i].lastRow + 1;
                this.baseOffset = axis.segments[i].lastRow + 1 - axis.segments[i].firstRow;
            }

            // check y position
            int gap = this.getY() - this.row;
            // A pointer within four pixels either side of a boundary starts sizing.
            if (gap >= -4 && gap <= 4) {
                // below the boundary, step past the hidden rows that follow
                while (gap > 0 && this.index < axis.limit
                        && this.index >= axis.minIndex
                        && !axis.visible(this.index + 1)) {
                    ++this.index;
                    this.baseOffset = 0;
                }

                return true;
            }
        }

        return false;
    }

    /**
     * Draws the sizing line at the current row position while the view is
     * active.
     */
    public final void sendRowHeight() {
        if (this.getComponent().getSheet2().isDragging()) {
            app.format.Canvas adapter = this.getComponent().getGraphics();
            // Drawing the line twice in the same place erases it, so canFocus calls this before
            // and after it moves the row.
            adapter.invertRect(0, this.row, 32000, 1);
            this.getComponent().release(adapter);
        }
    }

    /**
     * Checks that no full range of the selection contains the sized row.
     */
    private final boolean isRowUnmerged() {
        SheetView sheet = (SheetView) this.getComponent();

        Selection mid = sheet.getSelection();

        for (int i = 0; i < mid.getRangeCount(); i++) {
            if (mid.getRange(i).isWholeRows()) {
                 int top=mid.getRange(i).getLeftCell();
                 int bottom=mid.getRange(i).getRightCell();
                if (top > this.index || bottom < this.index)
                    continue;

                return false;
            }
        }
        return true;

    }

    /**
     * Tracks the pointer, redrawing the sizing line when it moves.
     */
    public final boolean canFocus() {

        // Size row except for frozen panes
        if (!this.isFrozen()) {
            if (this.getY() != this.row) {
                this.sendRowHeight();
                // The new row position is drawn only after the old line has been erased.
                this.row = this.getY();
                this.sendRowHeight();
                if (!this.getComponent().getSheet2().isDragging()) {
                    // If the view has stopped being active, the drag ends at once.
                    this.canDestroy();
                }
            }
        }

        return true;
    }

    /**
     * Sets the new height. The dragged pixels are unscaled into twips.
     */
    public final boolean canDestroy() {
        this.sendRowHeight();
        SheetView sv = (SheetView) this.getComponent();
        int z = sv.getLayout().rowLayout.dpi;

        // compute the new size, limiting if necessary
        int px = ((this.baseOffset + (this.row - this.startRow)) * 1440 + z / 2)
                / z;
        // The height is kept between 0 and 28800 twips.
        if (px > 28800)
            px = 28800;

        if (px < 0)
            px = 0;

        // update the info, and return success
        CellEditor ce = (CellEditor) this.controller;
        Selection selRects = ce.owner.getSelection();
        GridCell cell = ce.getActions();
        if (this.index != -1) {
            // true unless a full range of the selection holds the row
            boolean flag = true;
            // Same test as isRowUnmerged: if a full selected range holds the row, every full range
            // gets the new height.
            for (int i = 0; i < selRects.getRangeCount(); i++) {
                if (selRects.getRange(i).isWholeRows()) {
                  int top=selRects.getRange(i).getLeftCell();
                  int bottom=selRects.getRange(i).getRightCell();
                    if (top > this.index || bottom < this.index)
                        continue;
                    flag = false;
                    break;
                }
            }
            try {
                // record an undo command if needed
                if (ce.isUndoEnabled()) {
                    // Opens an undo command for the resize before any heights are changed.
                    ce.addListenerCommand(new UndoableCellEdit(ce, 83886082));
                }
                if (flag) {
                    cell.setRowHeight(this.index, this.index, px, false, false);
                } else {
                    for (int i = 0; i < selRects.getRangeCount(); i++) {
                        if (selRects.getRange(i).isWholeRows()) {
                          int top=selRects.getRange(i).getLeftCell();
                          int bottom=selRects.getRange(i).getRightCell();
                          cell.setRowHeight(top, bottom, px, false, false);
                        }
                    }
                }
            } catch (CellException e) {
                (this.getComponent()).showError(e);
            }
        }
        // row setting is for all rows
        else
            cell.setDefaultRowHeight(px, false);
        return true;
    }

}
