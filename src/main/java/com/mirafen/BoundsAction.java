package com.mirafen;

/**
 * Moves or resizes a selected drawing object with the mouse: a handle under the pointer sets the
 * state's cursor to its direction and the drag moves that handle (a polygon's point, in its edit
 * mode); the body moves the whole object. The drop (finishDrag, as PolyLineShape overrides it)
 * records an Edit Object undo step.
 */
class BoundsAction extends report.ViewState implements SheetState {
    GRObject hitObject;

    int startX;

    int startY;

    UndoableCellEdit step;

    BoundsAction(CellEditor cellEditor) {
        super(cellEditor, (short) 13, false);
    }

    /**
     * True when the pointer is on a handle or the body of a selected object.
     */
    public final boolean canSelect() {
        SheetView sheetView = (SheetView) getComponent();
        CellEditor cellEditor = (CellEditor) controller;
        Selection selection = sheetView.getSelection();
        // Cleared first so a miss leaves no object from an earlier press.
        hitObject = null;
        type = 13;
        // The outer loop stops at the first shape hit; the pointer is made relative to the shape's
        // offset.
        for (ShapeNode node = sheetView.getLayout().shapes; node != null && hitObject == null; node = node.next) {
            GRObject object = node.object;
            for (int i = 0; i < selection.getObjectCount(); i++) {
                if (selection.getObject(i) == object
                        && object.hitTest(cellEditor, node.getWidth(), node.getHeight(), getX() - node.offset.left, getY() - node.offset.top, true, this)) {
                    hitObject = object;
                }
            }
        }
        return hitObject != null;
    }

    public final boolean applyChanges() {
        SheetView sheetView = (SheetView) getComponent();
        CellEditor cellEditor = (CellEditor) controller;
        // Cleared so a press with no hit, or with undo off, records nothing.
        step = null;
        if (hitObject != null) {
            ShapeNode node = sheetView.getLayout().findShape(hitObject);
            if (node != null) {
                try {
                    if (cellEditor.isUndoEnabled()) {
                        step = new UndoableCellEdit(cellEditor, 35651603);
                    }
                } catch (CellException e) {
                    // When the undo step cannot be made the error is shown and the drag still goes
                    // on, only without undo.
                    sheetView.showError(e);
                }
                // The press point; every drag and the drop measure from it.
                startX = getX();
                startY = getY();
                hitObject.beginEdit(cellEditor, node.offset, startX, startY);
            }
        }
        return true;
    }

    public final boolean canFocus() {
        // While frozen the object stays put during the drag.
        if (hitObject != null && !isFrozen()) {
            hitObject.dragMove((CellEditor) controller, getX() - startX, getY() - startY);
        }
        return true;
    }

    /**
     * Drops the object at the pointer; a click that did not move leaves it where it was.
     */
    public final boolean canDestroy() {
        if (hitObject != null) {
            CellEditor cellEditor = (CellEditor) controller;
            int dx = getX() - startX;
            int dy = getY() - startY;
            if (isFrozen()) {
                // Frozen: the drop puts the object back where it started.
                dx = dy = 0;
            }
            hitObject.finishDrag(cellEditor, dx, dy);
            // Only a real move records the step; (dx | dy) != 0 holds when either is nonzero.
            if (step != null && (dx | dy) != 0) {
                cellEditor.addListenerCommand(step);
            }
            // Cleared so the same step is never added twice.
            step = null;
        }
        return true;
    }
}
