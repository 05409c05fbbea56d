/*
 * A view state, registered with mode 9, that creates a drawing object at the pointer and drags it
 * into shape on a CellEditor. applyChanges records the start point and creates an object of the
 * editor's current type when none is in progress. canFocus passes pointer motion to dragMove as
 * offsets from that start, and canDestroy passes the offset to mouseDown. endDrag finishes the
 * drag: it reports the object, adds an undo command and returns the editor to mode 0.
 * movingObject, startPoint and lastPoint are shared by all these steps. movingObject is non-null
 * exactly while a drag is in progress.
 */
package com.mirafen;

import app.format.Canvas;
import app.format.Point2;
import report.Command;
import report.ViewState;

class ObjectDragTool2 extends ViewState {

    ObjectDragTool2(CellEditor td) {
        super(td, (short) 9, true);
    }

    /**
     * Abandons the drag. movingObject is cleared first, the object gets afterPaint and paint, and
     * it is taken out of the sheet's list if present. Unlike endDrag, it sends no notification,
     * adds no undo command and makes no mode change.
     */
    final void discardObject() {
        GRObject mo = movingObject;
        if (mo != null) {
            movingObject = null;
            CellEditor td = (CellEditor) getController();
            mo.afterPaint(td);
            mo.paint(td);
            AxisMetrics cd = td.getCellDataContext();
            if (cd.objects.findObject(mo) != null) {
                mo.drawn = false;
                cd.objects.remove(mo);
            }
        }
    }

    final void drawObject(CellEditor td, Canvas context) {
        if (movingObject != null)
            movingObject.paintWith(td, context);
    }

    /**
     * Always confirms the current drag, so afterPaint runs, before allowing the edit.
     */
    public final boolean canEdit() {
        confirmDrag();
        return true;
    }

    /**
     * Both points are reset to the pointer. If createObject throws CellException, the error is
     * shown and movingObject stays null, so the placement step is skipped. An object already in
     * progress is reused rather than recreated. When beginPlacement returns true, the drag ends at
     * once without afterPaint.
     */
    public final boolean applyChanges() {
        SheetView df = (SheetView) getComponent();
        CellEditor td = (CellEditor) df.getController();
        startPoint.set(getX(), getY());
        lastPoint.set(getX(), getY());
        Workbook book = (Workbook) getComponent().getMessageQueue();
        if (movingObject == null) {
            try {
                movingObject = df.getSheet().createObject(td.getObjectType(),
                        (double) getX(), (double) getY(), (double) getX(), (double) getY());
            } catch (CellException ex) {
                df.showError(ex);
            }
        }
        if (movingObject != null) {
            movingObject.drawn = true;
            if (movingObject.beginPlacement(td, getX(), getY()))
                endDrag(false);
        }
        return true;
    }

    private final void confirmDrag() {
        endDrag(true);
    }

    /**
     * confirm only decides whether afterPaint runs. Notification and undo happen only for an
     * object found in the sheet's list. The undo code 33554457 is 0x2000019: its low bits 0x19
     * give "Create Object" in UndoableCellEdit, and bit 33554432 makes that command save the
     * current sheet. An undo failure is shown but does not stop the mode reset.
     */
    private final void endDrag(boolean confirm) {
        GRObject mo = movingObject;
        if (mo != null) {
            movingObject = null;
            CellEditor td = (CellEditor) getController();
            AxisMetrics cd = td.getCellDataContext();
            if (confirm)
                mo.afterPaint(td);
            if (cd.objects.findObject(mo) != null) {
                mo.drawn = false;
                mo.update(true);
                // The drawn object is made: the editor's listeners hear of it.
                td.notifyObjectAdded(mo);
                if (td.isUndoEnabled()) {
                    try {
                        td.addListenerCommand((Command) new UndoableCellEdit(td,
                                33554457, mo));
                    } catch (Exception ex) {
                        getComponent().showError(ex);
                    }
                }
            }
            td.setMode((short) 0);
        }
    }

    /**
     * The pointer must lie strictly past endBeforeFirst and at most at endOffset on both axes. For
     * example, x equal to colAxis.endBeforeFirst is rejected.
     */
    public final boolean canSelect() {
        SheetView df = (SheetView) getComponent();
        CellEditor td = (CellEditor) controller;
        return td.canCreate(td.getObjectType()) && getX() > df.getLayout().colAxis.endBeforeFirst &&
                getX() <= df.getLayout().colAxis.endOffset && getY() > df.getLayout().rowAxis.endBeforeFirst &&
                getY() <= df.getLayout().rowAxis.endOffset;
    }

    final boolean isDragging() {
        return movingObject != null;
    }

    /**
     * dragMove runs only when the pointer has moved since the last call. Offsets are measured from
     * the start point: a start of (10,10) and a pointer at (25,14) give dragMove(15,4).
     */
    public final boolean canFocus() {
        if (movingObject != null &&
                (lastPoint.x != getX() || lastPoint.y != getY())) {
            movingObject.dragMove((CellEditor) getController(), getX() -
                    startPoint.x, getY()
                    - startPoint.y);
            lastPoint.set(getX(), getY());
        }
        return true;
    }

    /**
     * On a layout shift, only lastPoint and the object move, not startPoint. The next pointer
     * check then sees a change and recomputes the offset from the unchanged start.
     */
    public final void onLayout(int dx, int dy) {
        if (movingObject != null) {
            lastPoint.x += dx;
            lastPoint.y += dy;
            movingObject.offsetBy(dx, dy);
        }
    }

    /**
     * A frozen state forces the offset to (0,0). If mouseDown returns true, the drag ends without
     * afterPaint.
     */
    public final boolean canDestroy() {
        if (movingObject != null) {
            int dx = getX() - startPoint.x;
            int dy = getY() - startPoint.y;
            if (isFrozen())
                dx = dy = 0;
            if (movingObject.mouseDown((CellEditor) getController(), dx,
                    dy))
                endDrag(false);
        }
        return true;
    }

    /**
     * True only for an in-progress object of type 9, the same number this state passes to its
     * superclass.
     */
    public final boolean canUndo() {
        return movingObject != null && movingObject.getType() == 9;
    }

    GRObject movingObject;
    Point2 startPoint = new Point2();
    Point2 lastPoint = new Point2();
}
