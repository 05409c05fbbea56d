/*
 * Carries one cell change from a View to listeners: the action that caused it, a destination range
 * and, for some actions, a source range, each given as a sheet index plus two corner cells. The
 * static factories fix the action and pass -1 for every source field when the action has no
 * source. Only the canceled flag can change after construction, through setCanceled.
 */
package com.mirafen;

public class CellModifyEvent extends ModifiedEvent {

    /**
     * Tells listeners which operation made the change. It also tells them whether the source
     * fields hold a real range or -1.
     */
    public enum ModifyAction {
        CTRL_V,
        CTRL_X_CTRL_V,
        KEYEVENT_DELETE,
        FILL_HANDLE,
        DRAG_AND_DROP,
        CTRL_DRAG_AND_DROP,
        UNDO,
        REDO,
        RECALC,
        OTHER,
    }

    private ModifyAction modifyAction;
    /**
     * The destination range is given as a sheet index and two corners. The default of -1 means the
     * value is unset.
     */
    private int dstSheet = -1;
    private int dstRow1 = -1;
    private int dstCol1 = -1;
    private int dstRow2 = -1;
    private int dstCol2 = -1;
    /**
     * The source range of a move or copy. CTRL_V, KEYEVENT_DELETE, UNDO and REDO events keep all
     * five source fields at -1.
     */
    private int srcSheet = -1;
    private int srcRow1 = -1;
    private int srcCol1 = -1;
    private int srcRow2 = -1;
    private int srcCol2 = -1;

    /**
     * Starts false, and only setCanceled changes it.
     */
    private boolean canceled = false;

    /**
     * Stores all eleven coordinates exactly as given, with no range check and no swap. For
     * example, dstRow1=5 and dstRow2=2 stay in that order. RECALC and CTRL_DRAG_AND_DROP have no
     * factory here, so events for them must use this constructor.
     */
    public CellModifyEvent(View source, ModifyAction modifyAction,
        int dstSheet, int dstRow1, int dstCol1, int dstRow2, int dstCol2,
        int srcSheet, int srcRow1, int srcCol1, int srcRow2, int srcCol2) {

        super(source);
        this.modifyAction = modifyAction;

        this.dstSheet = dstSheet;
        this.dstRow1 = dstRow1;
        this.dstCol1 = dstCol1;
        this.dstRow2 = dstRow2;
        this.dstCol2 = dstCol2;

        this.srcSheet = srcSheet;
        this.srcRow1 = srcRow1;
        this.srcCol1 = srcCol1;
        this.srcRow2 = srcRow2;
        this.srcCol2 = srcCol2;
    }

    /**
     * A paste carries no source range. getSrcSheet() through getSrcCol2() all return -1.
     */
    public static CellModifyEvent createCTRLVModifiedEvent(View source,
        int dstSheet, int dstRow1, int dstCol1,
        int dstRow2, int dstCol2) {
        return new CellModifyEvent(source,
            ModifyAction.CTRL_V,
            dstSheet, dstRow1, dstCol1, dstRow2, dstCol2,
            -1, -1, -1, -1, -1);
    }

    /**
     * A cut-then-paste keeps both the source range and the destination range.
     */
    public static CellModifyEvent createCTRLXCTRLVModifiedEvent(
        View source,
        int dstSheet, int dstRow1, int dstCol1, int dstRow2, int dstCol2,
        int srcSheet, int srcRow1, int srcCol1, int srcRow2, int srcCol2) {
        return new CellModifyEvent(source,
            ModifyAction.CTRL_X_CTRL_V,
            dstSheet, dstRow1, dstCol1, dstRow2, dstCol2,
            srcSheet, srcRow1, srcCol1, srcRow2, srcCol2);
    }

    /**
     * Only the cleared range is recorded, and the source fields are -1.
     */
    public static CellModifyEvent createKeyeventDeleteModifiedEvent(
        View source,
        int dstSheet, int dstRow1, int dstCol1, int dstRow2, int dstCol2) {
        return new CellModifyEvent(source,
            ModifyAction.KEYEVENT_DELETE,
            dstSheet, dstRow1, dstCol1, dstRow2, dstCol2,
            -1, -1, -1, -1, -1);
    }

    /**
     * Both ranges are stored as passed.
     */
    public static CellModifyEvent createFillHandleModifiedEvent(View source,
        int dstSheet, int dstRow1, int dstCol1, int dstRow2, int dstCol2,
        int srcSheet, int srcRow1, int srcCol1, int srcRow2, int srcCol2) {
        return new CellModifyEvent(source,
            ModifyAction.FILL_HANDLE,
            dstSheet, dstRow1, dstCol1, dstRow2, dstCol2,
            srcSheet, srcRow1, srcCol1, srcRow2, srcCol2);
    }

    public static CellModifyEvent createDragAndDropModifiedEvent(View source,
        int dstSheet, int dstRow1, int dstCol1, int dstRow2, int dstCol2,
        int srcSheet, int srcRow1, int srcCol1, int srcRow2, int srcCol2) {
        return new CellModifyEvent(source,
            ModifyAction.DRAG_AND_DROP,
            dstSheet, dstRow1, dstCol1, dstRow2, dstCol2,
            srcSheet, srcRow1, srcCol1, srcRow2, srcCol2);
    }

    /**
     * The destination is the range the undo restored. There is no source, so the source fields are
     * -1.
     */
    public static CellModifyEvent createUndoModifiedEvent(View source,
        int dstSheet, int dstRow1, int dstCol1, int dstRow2, int dstCol2) {
        return new CellModifyEvent(source,
            ModifyAction.UNDO,
            dstSheet, dstRow1, dstCol1, dstRow2, dstCol2,
            -1, -1, -1, -1, -1);
    }

    /**
     * Same shape as the undo event: a destination range, with -1 for every source field.
     */
    public static CellModifyEvent createRedoModifiedEvent(View source,
        int dstSheet, int dstRow1, int dstCol1, int dstRow2, int dstCol2) {
        return new CellModifyEvent(source,
            ModifyAction.REDO,
            dstSheet, dstRow1, dstCol1, dstRow2, dstCol2,
            -1, -1, -1, -1, -1);
    }

    public static CellModifyEvent createOtherModifiedEvent(View source,
        int dstSheet, int dstRow1, int dstCol1, int dstRow2, int dstCol2,
        int srcSheet, int srcRow1, int srcCol1, int srcRow2, int srcCol2) {
        return new CellModifyEvent(source,
            ModifyAction.OTHER,
            dstSheet, dstRow1, dstCol1, dstRow2, dstCol2,
            srcSheet, srcRow1, srcCol1, srcRow2, srcCol2);
    }

    /**
     * Returns the action fixed at construction; it is never null when a factory built the event.
     */
    public ModifyAction getModificationAction() {
        return modifyAction;
    }

    public int getDstSheet() {
        return dstSheet;
    }

    public int getDstRow1() {
        return dstRow1;
    }

    public int getDstCol1() {
        return dstCol1;
    }

    public int getDstRow2() {
        return dstRow2;
    }

    public int getDstCol2() {
        return dstCol2;
    }

    public int getSrcSheet() {
        return srcSheet;
    }

    public int getSrcRow1() {
        return srcRow1;
    }

    public int getSrcCol1() {
        return srcCol1;
    }

    public int getSrcRow2() {
        return srcRow2;
    }

    public int getSrcCol2() {
        return srcCol2;
    }

    public boolean isCanceled() {
        return canceled;
    }

    /**
     * Mark the modification as canceled or not.
     *
     * @param canceled whether to cancel.
     */
    public void setCanceled(boolean canceled) {
        // Passing false clears an earlier cancel, so the last call made decides the stored value.
        this.canceled = canceled;
    }
}
