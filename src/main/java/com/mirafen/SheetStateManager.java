/*
 * An object factory and callback set that ties a sheet's drawing to one AxisMetrics sheet. It
 * converts anchored shapes between cell anchors and positions through the sheet's column and row
 * axes. It also keeps the sheet's id counter lastId, the objectsById table and the objectIndex up
 * to date as contents attach, detach, update, remove and move. Edits are guarded by the sheet's
 * permission 1. Instances come only through the private constructor, by way of newDrawing or
 * forSheet. Several of the callbacks return a fixed value or do nothing.
 */
package com.mirafen;

import app.render.CellContent;
import app.render.CellStorage;
import app.render.ObjectFactory;
import app.render.PaintOptions;
import app.render.Token;
import app.render.WorkbookState;
import app.format.ChildItem;
import app.format.LongPoint;
import app.format.RectDouble;
import app.sheet.AnchoredBounds;
import app.sheet.AnchoredShape;
import app.sheet.Annotation;
import app.sheet.CellData;
import app.sheet.Sheet;
import com.mirafen.util.OperationException;
import com.mirafen.util.BaseValue;
import com.mirafen.util.Copyable;
import com.mirafen.util.Handle;
import com.mirafen.util.Scope;
import com.mirafen.util.LoadContext;
import com.mirafen.util.TransientNode;

class SheetStateManager extends BaseValue implements ObjectFactory {
    /**
     * This method and the next three answer fixed values: false, null, nothing, null.
     */
    public final boolean allowsEdit(Scope scope) {
        return false;
    }

    public final Handle createLayoutState(Scope scope) {
        return null;
    }

    public final void applyLayoutState(Handle st, Scope scope) {
    }

    public final TransientNode copyWith(Scope scope) {
        return null;
    }

    public final void copy(Copyable source, Scope scope) {
        super.copy(source, scope);
        // The source must itself be a SheetStateManager. lastId is copied along with the index, so
        // ids handed out later by onAttach stay above every copied id.
        AxisMetrics cd1 = ((SheetStateManager) source).getSheet();
        sheet.objectIndex.copyFrom((Copyable) cd1.objectIndex, scope);
        sheet.lastId = cd1.lastId;
    }

    /**
     * Without permission 1, commit always throws DENIED, while register throws only for content
     * whose cell data is locked. With the permission, both return normally.
     */
    public final void commit() throws OperationException {
        if (!sheet.isAllowed(1)) {
            throw new OperationException(OperationException.DENIED);
        }
    }

    public final void register(CellContent me) throws OperationException {
        if (!sheet.isAllowed(1)) {
            if (me.cellData.locked)
                throw new OperationException(OperationException.DENIED);
        }
    }

    public final PaintOptions createNode(WorkbookState sheet, int index, LoadContext settings) {
        return new Sheet(this, sheet, index, settings);
    }

    /**
     * A null obj gets a new shape built from context. Otherwise the given shape is overwritten
     * from context, and the same instance is returned. context must be an AnchoredBounds and obj
     * an AnchoredShape.
     */
    public final CellStorage bindHandle(CellStorage obj, Token context) {
        if (obj == null)
            return new AnchoredShape((AnchoredBounds) context, sheet);
        ((AnchoredShape) obj).copy((AnchoredBounds) context, sheet);
        return obj;
    }

    /**
     * The reverse of bindHandle: the shape's anchor is wrapped as a new AnchoredBounds.
     */
    public final Token getHandle(CellStorage obj) {
        return new AnchoredBounds((AnchoredShape) obj, sheet);
    }

    /**
     * Column positions use the first and last column with topFrac and bottomFrac. Row positions
     * use the first and last row with leftFrac and rightFrac. The fractions are paired this way in
     * the code.
     */
    public final void getCellBounds(CellStorage ts, RectDouble r) {
        AnchoredShape an = (AnchoredShape) ts;
        r.left = sheet.columnAxis.getPosition(an.getFirstColumn(), an.topFrac);
        r.right = sheet.columnAxis.getPosition(an.getLastColumn(), an.bottomFrac);
        r.top = sheet.rowAxis.getPosition(an.getFirstRow(), an.leftFrac);
        r.bottom = sheet.rowAxis.getPosition(an.getLastRow(), an.rightFrac);
    }

    /**
     * The same four positions as getCellBounds, each multiplied by 635. For example, a position of
     * 2 gives 1270.
     */
    public final void getCellBoundsTwips(CellStorage ts, RectDouble r) {
        AnchoredShape an = (AnchoredShape) ts;
        r.left = sheet.columnAxis.getPosition(an.getFirstColumn(), an.topFrac) * 635L;
        r.right = sheet.columnAxis.getPosition(an.getLastColumn(), an.bottomFrac) * 635L;
        r.top = sheet.rowAxis.getPosition(an.getFirstRow(), an.leftFrac) * 635L;
        r.bottom = sheet.rowAxis.getPosition(an.getLastRow(), an.rightFrac) * 635L;
    }

    /**
     * Works through the sheet's shared tempRect, so that scratch rectangle is overwritten. The
     * width goes to first and the height to second.
     */
    public final void bindFormat(CellStorage ts, LongPoint s) {
        getCellBoundsTwips(ts, sheet.tempRect);
        s.first = sheet.tempRect.getWidth();
        s.second = sheet.tempRect.getHeight();
    }

    /**
     * setAnchor takes the edges in the order top, left, bottom, right.
     */
    public final void setBounds(CellStorage ts, RectDouble r) {
        AnchoredShape an = (AnchoredShape) ts;
        sheet.setAnchor(an, r.top, r.left, r.bottom, r.right);
    }

    /**
     * Keeps the top-left corner and sets the size in getCellBounds units. For example, top 100,
     * left 50, height 20 and width 30 give bottom 120 and right 80.
     */
    public final void setRange(CellStorage ts, long height, long width) {
        getCellBounds(ts, sheet.tempRect);
        sheet.tempRect.bottom = sheet.tempRect.top + height;
        sheet.tempRect.right = sheet.tempRect.left + width;
        setBounds(ts, sheet.tempRect);
    }

    /**
     * Creates the cell data if it is missing and always assigns a fresh id, even over an existing
     * one. If lastId is 7, the content gets id 8 and lastId becomes 8.
     */
    public final void onAttach(CellContent me) {
        CellData cd = me.cellData;
        if (cd == null)
            me.cellData = cd = new CellData(me);
        cd.id = ++sheet.lastId;
    }

    /**
     * Contents owned by another factory are ignored. The table grows to id + 1 so the slot exists
     * before set. lastId is raised to the id so later onAttach ids never repeat it. Only top-level
     * contents go into objectIndex.
     */
    public final void onDetach(CellContent me) {
        if (me.owner.getFactory() != this)
            return;
        CellData cd = me.cellData;
        sheet.objectsById.ensureSize(cd.id + 1);
        sheet.objectsById.set(cd.id, me);
        if (cd.id > sheet.lastId)
            sheet.lastId = cd.id;

        if (me.isTopLevel())
            sheet.objectIndex.insert((ChildItem) cd.getView());
    }

    /**
     * Clears the id's slot but leaves lastId alone, so ids are not reused. Top-level contents also
     * leave objectIndex.
     */
    public final void onUpdate(CellContent me) {
        if (me.owner.getFactory() != this)
            return;
        CellData cd = me.cellData;
        sheet.objectsById.set(cd.id, null);
        if (me.isTopLevel())
            sheet.objectIndex.delete(cd.getView());
    }

    /**
     * onRemove and onMove change only objectIndex, never objectsById. They act only for top-level
     * contents of this factory that have cell data.
     */
    public final void onRemove(CellContent me) {
        if (me.isTopLevel() && me.owner.getFactory() == this) {
            CellData cd = me.cellData;
            if (cd != null)
                sheet.objectIndex.delete(cd.getView());
        }
    }

    public final void onMove(CellContent me) {
        if (me.isTopLevel() && me.owner.getFactory() == this) {
            CellData cd = me.cellData;
            if (cd != null)
                sheet.objectIndex.insert((ChildItem) cd.getView());
        }
    }

    /**
     * Clears the workbook's updatesDisabled flag.
     */
    public final void reset() {
        sheet.getWorkbook().updatesDisabled = false;
    }

    private SheetStateManager(AxisMetrics cd) {
        sheet = cd;
    }

    final AxisMetrics getSheet() {
        return sheet;
    }

    /**
     * Each call makes a new Annotation applied to the sheet's workbook.
     */
    public final Annotation getLock() {
        Annotation od = new Annotation();
        od.applyTo(sheet.getWorkbook());
        return od;
    }

    private final AxisMetrics sheet;

    /**
     * A new drawing for sheet, in the book's drawing group, with the sheet's callbacks.
     */
    static Sheet newDrawing(AxisMetrics sheet, WorkbookState group) {
        return new Sheet(new SheetStateManager(sheet), group);
    }

    /**
     * The object factory of sheet's drawing, for the drawing that a file holds: the reader makes
     * the drawing through createNode.
     */
    static SheetStateManager forSheet(AxisMetrics sheet) {
        return new SheetStateManager(sheet);
    }

    /**
     * A sheet's shapes take the colours of its workbook's palette.
     */
    public final app.format.Palette getDrawOptions() {
        return sheet.getWorkbook().getPalette();
    }
}
