/*
 * An undoable command that takes a snapshot before a cell or object edit, with the flag bits
 * choosing what is saved, and swaps that snapshot with the live state on undo and redo. The
 * constructor copies the window settings and sheet context and collects affected ranges. copy()
 * then saves the whole workbook, the selected or current sheets, the calculation settings and
 * object states, and registers the command as a change listener on the workbook. recordChange
 * builds a chain of saved cell name tables. undo and redo both run applyChange, which exchanges
 * each saved piece with the live one, so one snapshot serves both directions, and then restores
 * the selection from before or after the edit. execute drops the references and ends the workbook
 * copy's batch.
 */
package com.mirafen;

import formula2.Formula2;
import com.mirafen.util.BaseValue;
import com.mirafen.util.ThreadContext;
import report.Command;

/**
 * flags carries an edit kind in its low twelve bits (flags & 4095, read by getDescription). Higher
 * single bits choose what is saved: 536870912 the whole workbook, 67108864 the selected sheets,
 * 33554432 the current sheet, 4194304 whole-sheet contents, 262144 calculation settings, 2097152
 * selected objects, and others as used in copy(AxisMetrics, AxisMetrics) and addRanges.
 */
public class UndoableCellEdit extends BaseValue implements Command {

    public UndoableCellEdit(CellEditor view, int flags) throws CellException {
        this(view, null, null, flags, null);
    }

    /**
     * applyChange toggles targetObject in the sheet of sheets[0], so flags must include a
     * sheet-saving bit. ObjectDragTool2 passes 33554457, which includes 33554432.
     */
    public UndoableCellEdit(CellEditor view, int flags, GRObject object) throws CellException {
        this(view, flags);
        targetObject = object;
    }

    public UndoableCellEdit(CellEditor view, CellArea range, Selection ranges, int flags) throws CellException {
        this(view, range, ranges, flags, null);
    }

    /**
     * The snapshot is taken before ranges replace the saved selection. addRanges records the old
     * selection's ranges first, and copy() calls addRanges again on the new one, so with the
     * matching flags both selections' ranges end up in affectedRanges. copy() runs last because it
     * reads affectedRanges.
     */
    public UndoableCellEdit(CellEditor view, CellArea range, Selection ranges, int flags, String description)
            throws CellException {
        this.view = view;
        SheetView df = view.getOwner();
        WindowSettings ec = df.getViewState();
        ObjectProperties ci = df.getContext();
        selectionBefore = new WindowSettings(ec.book, null);
        selectionBefore.copy(ec);
        stateBefore = new ObjectProperties(ci.sheet);
        stateBefore.copy(ci);
        this.flags = flags;
        this.description = description;
        if (ranges != null) {
            addRanges(stateBefore.selection);
            stateBefore.selection.copy(ranges);
        }
        if (stateBefore.selection.getObjectCount() != 0)
            df.clearDirtyObjects();
        if (range != null) {
            addRange(range.getRow1(), range.getCol1(), range.getRow2(), range.getCol2());
        }
        copy();
    }

    /**
     * Created on first use. While it is null, the range branch of copy(AxisMetrics, AxisMetrics)
     * copies no cells.
     */
    private void addRange(int r, int c, int r2, int c2) {
        if (affectedRanges == null)
            affectedRanges = new Selection();
        affectedRanges.addRange(r, c, r2, c2);
    }

    /**
     * Both bits may apply. 268435456 adds every range of reg, and 134217728 adds the active cell
     * as a one-cell range: active row 4, column 2 gives (4,2,4,2).
     */
    private void addRanges(Selection reg) {
        if ((flags & 268435456) != 0) {
            for (int i = 0; i < reg.getRangeCount(); i++) {
                CellArea rg = reg.getRange(i);
                addRange(rg.getRow1(), rg.getCol1(), rg.getRow2(), rg.getCol2());
            }
        }
        if ((flags & 134217728) != 0) {
            // current cell
            int r = reg.getActiveRow();
            int c = reg.getActiveCol();
            addRange(r, c, r, c);
        }
    }

    public final void recordChange(NameTableSource hc, Formula2 formula) {
        // Cells on a sheet already saved whole in sheets are skipped, since swapCells restores
        // them. A matching index in another workbook does not count.
        // A sheet saved by ranges only (a move) restores those, so its cells are recorded.
        if (sheets != null && (flags & 4194304) != 0) {
            AxisMetrics cd = hc.getSheet();
            if (cd != null && cd.getWorkbook() == selectionBefore.book) {
                int i = sheets.length;
                while (i-- > 0) {
                    if (cd.getSheetIndex() == sheets[i].getSheetIndex())
                        // already
                        return;
                }
            }
        }
        // New entries go to the front of the chain, so the newest comes first. value holds the
        // cell's name table at record time and is exchanged on every undo or redo.
        CellChange e = new CellChange(this);
        e.source = hc;
        e.value = hc.getNameTable();
        e.next = changes;
        changes = e;
    }

    /**
     * Copies from cd into cd2. With 4194304 the whole sheet is copied through a prepared CellSpan,
     * and the method returns before the other bits are checked. Otherwise each affected range is
     * copied to the same place with mode 7, and each remaining bit adds its part.
     */
    private void copy(AxisMetrics cd, AxisMetrics cd2) throws CellException {
        if ((flags & 4194304) != 0) {
            CellSpan it = new CellSpan(cd2, cd);
            it.prepare();
            cd2.copy(cd, it);
            return;
        } else if (affectedRanges != null)
            for (int i = 0; i < affectedRanges.getRangeCount(); i++) {
                CellArea rg = affectedRanges.getRange(i);
                // we have to copy this specific ranges
                cd2.copyRange(rg.getRow1(), rg.getCol1(), rg.getRow2(), rg.getCol2(), cd, rg.getRow1(), rg.getCol1(),
                        rg.getRow2(), rg.getCol2(), (short) 7);
            }

        if ((flags & 16777216) != 0)
            // column widths before this cell edit
            cd2.copyColumns(cd);
        if ((flags & 8388608) != 0)
            // row heights before this cell edit
            cd2.copyRows(cd);
        if ((flags & 1048576) != 0)
            cd2.copySettings(cd);
        if ((flags & 131072) != 0)
            // the validations and conditional formats, which a moved block takes along
            cd2.copyRules(cd, new CellSpan(cd2, cd));
        if ((flags & 524288) != 0)
            cd2.copy(cd, Workbook.sharedPool);
    }

    /**
     * Removes the listener and drops every snapshot reference. The workbook copy's buffers are
     * flushed, and its batch is ended under its lock. The finally block clears the copy and
     * unlocks even if endBatch throws.
     */
    public final void execute() {
        selectionBefore.book.removeChangeListener(this);
        view = null;
        selectionAfter = null;
        selectionBefore = null;
        stateAfter = null;
        stateBefore = null;
        sheets = null;
        if (workbookCopy != null) {
            workbookCopy.flushBuffers();
            ThreadContext pe = workbookCopy.getLock();
            try {
                workbookCopy.endBatch();
            } finally {
                workbookCopy = null;
                pe.unlock();
            }
        }
    }

    /**
     * The text is worked out once and cached, and an explicit description takes precedence. For
     * example, 33554457 & 4095 is 0x19, which gives "Create Object". Kinds without a case keep
     * "Edit".
     */
    public final String getDescription() {
        if (description == null) {
            String undoType = "Edit";
            switch (flags & 4095) {
                case 0:
                    undoType = "Entry";
                    break;

                case 0x1: // Array Formula Entry
                    undoType = "Array Formula Entry";
                    break;

                case 0x2: // Row Height
                    undoType = "Row Height";
                    break;

                case 0x3: // Column Width
                    undoType = "Column Width";
                    break;

                case 0x4: // Copy Range
                    undoType = "Copy Range";
                    break;

                case 0x5: // Move Range
                    undoType = "Move Range";
                    break;

                case 0x6: // Clear Range
                    undoType = "Clear Range";
                    break;

                case 0x7: // Format Cells
                    undoType = "Format Cells";
                    break;

                case 0x0A: // fill down
                    undoType = "Fill Down";
                    break;
                case 0x0B: // fillright
                    undoType = "Fill Rightl";
                    break;
                case 0x11: // fillRange
                    undoType = "Fill Range";
                    break;

                case 0x13: // Edit Object
                    undoType = "Edit Object";
                    break;

                case 0x19: // Create Object
                    undoType = "Create Object";
                    break;

                case 0x1A: // Delete Object
                    undoType = "Delete Object";
                    break;
            }
            description = undoType;
        }
        return description;
    }

    private void copy() throws CellException {
        // save current sheet for undo/redo
        savedCurrent = Workbook.templateSheet;
        Workbook fs = selectionBefore.book;
        AxisMetrics cd = stateBefore.sheet;
        Selection reg = stateBefore.selection;
        // Must come before any sheet is saved, because copy(AxisMetrics, AxisMetrics) reads
        // affectedRanges.
        addRanges(stateBefore.selection);
        if ((flags & 536870912) != 0) {
            // must save the whole workbook
            workbookCopy = new Workbook(fs.getLock(), true);
            workbookCopy.beginBatch();
            // If copying fails, the batch is ended and workbookCopy is cleared before the
            // exception propagates. With this bit set, the sheet, calculation and object bits
            // below are not checked.
            boolean done = false;
            try {
                workbookCopy.copy(fs);
                done = true;
            } finally {
                if (!done) {
                    workbookCopy.endBatch();
                    workbookCopy = null;
                }
            }
        } else {
            // Selected sheets take precedence over 33554432. The array is sized by the selection
            // count and filled in sheet order, and each copy keeps its sheet's index for
            // applyChange.
            if ((flags & 67108864) != 0) {
                // save the sheets
                sheets = new AxisMetrics[selectionBefore.getSelectionCount()];
                int index = 0;
                for (int i = 0; i < fs.getSheetCount(); i++)
                    if (selectionBefore.isSelected(i)) {
                        AxisMetrics cda = sheets[index++] = new AxisMetrics(fs, i, true);
                        cda.clear();
                        copy(fs.getSheet(i), cda);
                    }
            } else if ((flags & 33554432) != 0) {
                sheets = new AxisMetrics[1];
                sheets[0] = new AxisMetrics(fs, cd.getSheetIndex(), true);
                copy(cd, sheets[0]);
            }

            // Each field is paired with a workbook field as written here. applyChange swaps the
            // same pairs.
            if ((flags & 262144) != 0) {
                iterate = fs.autoCalc;
                precision = fs.formulaView;
                saveExternal = fs.fullCalc;
                expandedRefs = fs.gridVisible;
                fullCalc = fs.preserveOnSave;
                calcMode = fs.iterationCount;
                zoom = fs.tolerance;
            }
            if ((flags & 2097152) != 0) {
                for (int i = 0; i < reg.getObjectCount(); i++) {
                    recordObject(reg.getObject(i));
                }
            }
        }
        // Reached only when no copy threw, so a failed constructor leaves no listener behind.
        fs.addChangeListener(this);
    }

    public final void redo() throws CellException {
        applyChange(true);
    }

    /**
     * The duplicate is made through the shared pool. If duplication throws, the failure is
     * swallowed and saved stays null. The entry is pushed on the front of the chain.
     */
    public final void recordObject(BaseValue obj) {
        ObjectChange e = new ObjectChange(this);
        e.target = obj;
        try {
            e.saved = (BaseValue) obj.duplicate2(Workbook.sharedPool);
        } catch (Throwable t) {
        }
        e.next = objectChain;
        objectChain = e;
    }

    /**
     * Releases the saved sheets, marks every stored name table stale, and releases the views of
     * saved graphic objects and of targetObject.
     */
    public final void releaseReferences() {
        if (sheets != null)
            for (int i = 0; i < sheets.length; i++) {
                sheets[i].release();
            }
        for (CellChange e = changes; e != null; e = e.next) {
            e.value.markStale();
        }
        for (ObjectChange e = objectChain; e != null; e = e.next) {
            if (e.saved instanceof GRObject)
                ((GRObject) e.saved).releaseView();
        }
        if (targetObject != null)
            targetObject.releaseView();
    }

    /**
     * A three-way exchange through a blank temporary sheet. Because each step is copy(AxisMetrics,
     * AxisMetrics), only the parts that flags selects are exchanged.
     */
    private void swapCells(AxisMetrics cd, AxisMetrics cd2) throws CellException {
        AxisMetrics temp = new AxisMetrics(selectionBefore.book, 0, true);
        temp.clear();
        // swap the contents of the two sheets
        copy(cd, temp);
        copy(cd2, cd);
        copy(temp, cd2);
    }

    /**
     * Runs under the view's lock, released in finally. The restore happens only while the view
     * still shows the snapshot's workbook; otherwise only templateSheet is swapped. selectionAfter
     * is captured when it is null, which happens on the first undo and again after every redo
     * clears it.
     */
    private void applyChange(boolean redo) throws CellException {
        SheetView df = view.getOwner();
        df.lock();
        try {
            Workbook fs = selectionBefore.book;
            if (fs == df.getWorkbook()) {
                WindowSettings ec = df.getViewState();
                ObjectProperties ci = df.getContext();
                if (selectionAfter == null) {
                    // save the current state
                    selectionAfter = new WindowSettings(fs, null);
                    selectionAfter.copy(ec);
                    stateAfter = new ObjectProperties(df.getSheet());
                    stateAfter.copy(ci);
                }

                // The live workbook and the saved copy are exchanged through a scratch workbook
                // with three copies: live to scratch, saved to live, scratch to saved.
                if (workbookCopy != null) {
                    Workbook scratch = new Workbook(fs.getLock(), true);
                    scratch.beginBatch();
                    try {
                        scratch.copy(fs);
                        fs.copy(workbookCopy);
                        workbookCopy.copy(scratch);
                    } finally {
                        scratch.endBatch();
                    }
                }
                // Precision goes through setPrecisionAsDisplayed rather than a direct field write.
                // The old values are stored back so the next call swaps them again.
                if ((flags & 262144) != 0) {
                    // swap calcaution mode
                    boolean iterate0 = fs.autoCalc;
                    boolean precision0 = fs.formulaView;
                    boolean saveExternal0 = fs.fullCalc;
                    boolean expandedRefs0 = fs.gridVisible;
                    boolean fullCalc0 = fs.preserveOnSave;
                    int calcMode0 = fs.iterationCount;
                    double zoom0 = fs.tolerance;

                    fs.autoCalc = iterate;
                    fs.setPrecisionAsDisplayed(precision);
                    fs.fullCalc = saveExternal;
                    fs.gridVisible = expandedRefs;
                    fs.preserveOnSave = fullCalc;
                    fs.iterationCount = calcMode;
                    fs.tolerance = zoom;

                    iterate = iterate0;
                    precision = precision0;
                    saveExternal = saveExternal0;
                    expandedRefs = expandedRefs0;
                    fullCalc = fullCalc0;
                    calcMode = calcMode0;
                    zoom = zoom0;
                }

                if (sheets != null)
                    for (int i = 0; i < sheets.length; i++) {
                        swapCells(sheets[i], fs.getSheet(sheets[i].getSheetIndex()));
                    }

                {
                // An IndirectSource is resolved to the cell now at its row and column.
                // replaceNameTable returns the table it replaces, which is kept for the next swap.
                // notifyChanged fires only when at least one change exists.
                CellChange e = changes;
                if (e != null) {
                    do {
                        NameTableSource hc = e.source;
                        if (hc instanceof IndirectSource) {
                            IndirectSource im = (IndirectSource) hc;
                            hc = (NameTableSource) im.table.cellAt(im.getRow(), im.getColumn());
                        }
                        e.value = hc.replaceNameTable(e.value);
                    } while ((e = e.next) != null);
                    fs.notifyChanged();
                }
                }
                // Recalculation runs only after a sheet swap.
                if (sheets != null) {
                    // The swapped-in cells join the calculation chain again and are worked out,
                    // as View.CopySheetFromBook's are.
                    fs.getCalc().clearRow(fs);
                    fs.checkRecalc(false);
                }

                // The object's current state is duplicated before the saved one is copied in, so
                // each call exchanges the two.
                for (ObjectChange e = objectChain; e != null; e = e.next) {
                    BaseValue mz1 = e.saved;
                    e.saved = (BaseValue) e.target.duplicate2(Workbook.sharedPool);
                    e.target.copy(mz1, Workbook.sharedPool);
                }

                // Finds targetObject by id in the first saved sheet's live list. If it is present,
                // it is removed (undoing a creation); if it is absent, it is appended back.
                if (targetObject != null) {
                    ObjectList list = fs.getSheet(sheets[0].getSheetIndex()).objects;
                    GRObject obj = list.findById(targetObject.getID());
                    if (obj != null)
                        list.remove(obj);
                    else
                        list.append(targetObject);
                }

                // set and maybe swap state
                ec = df.getViewState();
                ci = df.getContext();
                // Undo restores the state from before the edit. Redo restores the state from after
                // it and clears that state, so the next undo captures a fresh one.
                if (!redo) {
                    ec.copy(selectionBefore);
                    ci.copy(stateBefore);
                } else {
                    ec.copy(selectionAfter);
                    ci.copy(stateAfter);
                    selectionAfter = null;
                    stateAfter = null;
                }
                df.setSheet(fs.getSheet(ec.activeSheet));
                // refresh view
                df.refreshIfDirty();
                df.relayout();
            }
            // The sheet saved at construction and Workbook.templateSheet are exchanged on every
            // call.
            AxisMetrics cd = savedCurrent;
            savedCurrent = Workbook.templateSheet;
            Workbook.templateSheet = cd;
        } finally {
            df.unlock();
        }
    }

    public final void undo() throws CellException {
        applyChange(false);
    }

    private CellEditor view;
    private WindowSettings selectionBefore;
    private WindowSettings selectionAfter;
    private ObjectProperties stateBefore;
    private ObjectProperties stateAfter;
    private int flags;
    private String description;
    private boolean iterate;
    private boolean precision;
    private boolean saveExternal;
    private boolean expandedRefs;
    private boolean fullCalc;
    private int calcMode;
    private double zoom;
    private Selection affectedRanges;
    private GRObject targetObject;
    CellChange changes;
    ObjectChange objectChain;
    private Workbook workbookCopy;
    /**
     * Saved sheet copies, indexed to match their live sheets through getSheetIndex.
     */
    private AxisMetrics[] sheets;
    private AxisMetrics savedCurrent;

}
