/*
 * Runs the editing side of a sheet view: it starts in-cell or formula-bar edits, writes or drops
 * their text, inserts and cycles cell references while a formula is typed, applies format
 * painting, clears contents, copies drawing objects, routes keys and characters, and picks the
 * mouse view state. All edits share one lazily made CellEditorState, editState, while activeEdit
 * points to it only between a successful startEdit and a commit that ends. startEdit saves the
 * selection, sheet index and selected-sheet flags, and endEdit puts them back before commitEditor
 * writes the text through the GridCell from getActions. Listeners may stop an edit through
 * afterSet or a write through beforeSet. cancelEdit and one commit path bump editVersion, and
 * callers compare it before and after a call to learn whether that happened.
 */
package com.mirafen;

import java.awt.Component;
import java.awt.Rectangle;
import java.awt.Toolkit;
import app.format.Canvas;
import app.format.Margins;
import report.SheetController;
import report.ViewState;
import com.mirafen.util.BaseValue;
import com.mirafen.util.CharBuffer;
import com.mirafen.util.CharScanner;
import com.mirafen.util.InvalidSheetException;

public class CellEditor extends SheetController implements SheetState {
    /**
     * Count of used slots in listeners2; every notify loop stops here, so slots at or past it are
     * never called.
     */
    private int listenerCount;
    /**
     * Starts with two slots and is doubled by addListener whenever it is full.
     */
    private EditListener[] listeners2 = new EditListener[2];
    /**
     * Scratch buffer that syncEditorText reads the selected cell into, to compare with the formula
     * editor's text.
     */
    CharBuffer textBuffer = new CharBuffer();
    /**
     * Made on first use by getActions and kept; every cell write, clear and format copy goes
     * through it.
     */
    transient GridCell formatPainter;
    final transient SheetView owner;
    transient ViewState noneState;
    /**
     * These view states are built once in the constructor, each bound to this controller;
     * resetState makes one of them currentState according to the pointer.
     */
    transient ViewState rowHeightState;
    transient CloneAction cloneState;
    transient ViewState boundsState;
    transient ViewState toolkitState;
    transient ViewState linkState;
    transient ViewState rangeDragState;
    transient ObjectDragTool2 heightState;
    transient ViewState moveState;
    transient ViewState resizeState;
    transient ViewState enterState;
    transient ViewState fallbackState;
    /**
     * Reused scratch rectangle that reposition computes the cell editor's bounds into.
     */
    transient Margins margins;
    /**
     * Range saved by startFormatPaint; non-null means format paint mode, and stopFormatPaint or
     * endEdit(boolean) set it back to null.
     */
    transient CellArea formatSource;
    /**
     * Anchor saved by captureBounds before a commit; insertRangeReference subtracts it from the
     * new anchor to see how far the selection moved.
     */
    transient GridPoint focusCell;
    /**
     * Set by commit and repaintEdit; refresh clears it after running syncEditorText, so the
     * formula editor is resynced once per request.
     */
    transient boolean boundsDirty;
    /**
     * Returned by getObjectType and set by setMode; commit resets it and columnWidthCode to 0.
     */
    transient short rowHeightCode;
    transient short columnWidthCode;
    /**
     * Made on demand by getEditState and reused for every edit; use getEditState rather than this
     * field where it may still be null.
     */
    transient CellEditorState editState;
    /**
     * Non-null only while an edit runs; endEdit clears it only when commitEditor lets the edit
     * end.
     */
    transient CellEditorState activeEdit;
    /**
     * These three hold the edit flags captureBounds saved before a commit, which
     * insertRangeReference reuses to restart editing.
     */
    transient boolean wasSelecting;
    transient boolean wasTextChanged;
    transient boolean pendingRefresh;
    /**
     * Bumped by cancelEdit and by the version message in commitEditor; handleKey and startEdit
     * compare it before and after a call to notice an edit that ended or was replaced meanwhile.
     */
    transient int editVersion;
    /**
     * Set while startEdit shows its locked-cell message, so a nested startEdit during that dialog
     * does not show it a second time.
     */
    transient boolean busy;
    /**
     * scrollBy carries the pixels not yet turned into whole scroll steps here between calls.
     */
    private int scrollRemainder;
    private int scrollUnit;

    /**
     * Binds every view state to this controller, then commit() marks the bounds dirty so the first
     * refresh syncs the formula editor with the selected cell.
     */
    public CellEditor(SheetView sheetView) {
        super(sheetView);
        this.owner = sheetView;
        this.enterState = new ValidationTool(this);
        this.fallbackState = new HeaderTextCommand(this, false);
        this.cloneState = new CloneAction(this);
        this.boundsState = new BoundsAction(this);
        this.toolkitState = new FunctionBase(this);
        this.linkState = new HyperlinkFollower(this);
        this.rangeDragState = new RangeDragAction(this);
        this.rowHeightState = new RowHeightAction(this);
        this.resizeState = new AutoFitCommand(this);
        this.heightState = new ObjectDragTool2(this);
        this.moveState = new ObjectDragTool(this);
        this.margins = new Margins();
        this.focusCell = new GridPoint();
        commit();
        this.scrollRemainder = 0;
        this.scrollUnit = 0;
    }

    /**
     * Appends the listener, doubling the array when full: with two slots taken, a third listener
     * makes an array of four holding the first two. The same listener may be added twice and is
     * then notified twice.
     */
    public final void addListener(EditListener x) {
        if (listenerCount == listeners2.length) {
            EditListener[] listeners3 = new EditListener[listeners2.length * 2];
            System.arraycopy(listeners2, 0, listeners3, 0, listenerCount);
            listeners2 = listeners3;
        }
        listeners2[listenerCount++] = x;
    }

    /**
     * Passes both flags to the selection's update and then refreshes the view; handleKey calls it
     * after a commit, with true for key 9 and false for key 10, and readOnly_ as the second flag.
     */
    private final void updateState(boolean z, boolean z2) {
        getBookState().selection.update(z, z2);
        owner.refreshSelection();
        owner.markLayoutDirty();
    }

    private final Workbook book() {
        return owner.workbook;
    }

    /**
     * editVersion goes up before endEdit so callers comparing versions see that the edit ended.
     * endEdit(false, false) hands false to commitEditor, which then writes nothing and only calls
     * onCommit before the edit closes.
     */
    public final void cancelEdit() {
        editVersion++;
        endEdit(false, false);
    }

    public final void stopFormatPaint() {
        formatSource = null;
    }

    /**
     * Cycles the '$' marks of the reference at the caret. When the caret sits collapsed at the end
     * of the last inserted reference, that reference is selected first. update() stores the editor
     * text before the chars of the selection are taken from the workbook lock.
     */
    private final void trimToReference() {
        int start = activeEdit.editor.getSelectionStart();
        int end = activeEdit.editor.getSelectionEnd();
        if (start == end && start == activeEdit.refEnd) {
            activeEdit.editor.select(start = activeEdit.refStart, end = activeEdit.refEnd);
        }
        activeEdit.update();
        CharScanner scanner = book().getLock().obtainChars(activeEdit.editText.buffer, start, end);
        int slashPos = scanner.limit;
        
        // Scans back from the last char and stops before pos, so a sheet prefix is skipped:
        // "Sheet1!A1" leaves only "A1" to toggle. A '!' at pos itself is not found.
        while(--slashPos > scanner.pos) {
            if(scanner.chars[slashPos] == '!') {
                scanner.pos = slashPos + 1;
                break;
            }
        }
        toggleReference(scanner);
        // The scanner came from the workbook lock and is returned here after the toggle.
        book().getLock().release(scanner);
    }

    /**
     * Writes the reference between the scanner's position and limit again with its '$' marks
     * moved on one step (A1, $A$1, A$1, $A1, then A1 again; both ends of A1:B2 alike) and
     * selects it in the editor, as the last inserted reference.
     */
    private final void toggleReference(CharScanner scanner) {
        char[] chars = scanner.chars;
        StringBuffer text = new StringBuffer();
        // Stays -1 until the first part has been read, so the step chosen from that part is used
        // for every later part.
        int state = -1;
        // Each pass reads one part, an optional '$', letters, an optional '$', digits, and then
        // copies the char after it, such as ':', unchanged.
        for (int p = scanner.pos; p < scanner.limit;) {
            boolean colAbsolute = chars[p] == '$';
            if (colAbsolute) {
                p++;
            }
            int colStart = p;
            while (p < scanner.limit && Character.isLetter(chars[p])) {
                p++;
            }
            String column = new String(chars, colStart, p - colStart);
            boolean rowAbsolute = p < scanner.limit && chars[p] == '$';
            if (rowAbsolute) {
                p++;
            }
            int rowStart = p;
            while (p < scanner.limit && Character.isDigit(chars[p])) {
                p++;
            }
            String row = new String(chars, rowStart, p - rowStart);
            // The first part decides the step for all: bit 2 marks the column, bit 1 the row.
            if (state < 0) {
                int now = (colAbsolute ? 2 : 0) | (rowAbsolute ? 1 : 0);
                // The mapping gives A1 to $A$1, $A$1 to A$1, A$1 to $A1 and $A1 to A1. For
                // "$A$1:B2" the first part has now 3, so state is 1 and the text becomes
                // "A$1:B$2".
                state = now == 0 ? 3 : now == 3 ? 1 : now == 1 ? 2 : 0;
            }
            // A part with no letters gets no column '$', and one with no digits gets no row '$',
            // whatever the state.
            if (column.length() != 0 && (state & 2) != 0) {
                text.append('$');
            }
            text.append(column);
            if (row.length() != 0 && (state & 1) != 0) {
                text.append('$');
            }
            text.append(row);
            // Copying the separator also moves p past any char that is neither a letter, a digit
            // nor '$', so every pass advances.
            if (p < scanner.limit) {
                text.append(chars[p++]);
            }
        }
        activeEdit.editor.select(scanner.pos, scanner.limit);
        activeEdit.editor.replaceSelection(text.toString());
        // The new text may be longer or shorter than the old one, so refStart and refEnd are set
        // from its length; the next toggle or commitEdit finds the reference by this span.
        activeEdit.refStart = scanner.pos;
        activeEdit.refEnd = scanner.pos + text.length();
        activeEdit.editor.select(activeEdit.refStart, activeEdit.refEnd);
    }

    /**
     * Runs syncEditorText at most once per commit or repaintEdit call, as it clears boundsDirty
     * afterwards.
     */
    final void refresh() {
        if (boundsDirty) {
            syncEditorText();
            boundsDirty = false;
        }
    }

    /**
     * Writes the edited text. shiftDown takes endEdit's first argument: when false nothing is
     * written. ctrlDown takes endEdit's second argument and asks for an array formula. Returns
     * true when the edit may end (nothing changed, text written, or the version message shown) and
     * false to keep editing after a refusal, a listener veto or a CellException.
     */
    private final boolean commitEditor(boolean shiftDown, boolean ctrlDown) {
        try {
            boolean fieldChanged = false;
            EditControl editor = getEditState().editor;
            int row = owner.getSelectedRow();
            int col = owner.getSelectedCol();
            // No editor is attached but this edit runs: the formula editor is used if it had focus
            // last and still exists, otherwise the cell editor.
            if (editor == null && activeEdit == editState) {
                editor = editState.formulaFocused && editState.formulaEditor != null ? editState.formulaEditor : editState.cellEditor;
            }
            // Without any editor there is nothing to compare or write, so the commit is handled
            // like a cancel.
            if (editor == null) {
                shiftDown = false;
            }
            if (editor != null && shiftDown) {
                // The stored cell text is read into editText for the comparison; when it differs
                // from the editor, or ctrlDown differs from isEmptyAt for the cell, update() puts
                // the editor's text into editText, replacing what was read.
                getCellDataContext().readCell(row, col, false, editState.editText);
                if (!editState.editText.equalsString(editor.getText()) || ctrlDown != getCellDataContext().isEmptyAt(row, col)) {
                    fieldChanged = true;
                    activeEdit.update();
                    if (activeEdit.isFormulaEdit()) {
                        // Formula text while formulas are not allowed: beep, give the editor back
                        // and return false, so the edit stays open for correction.
                        if (!getBookState().isAllowFormulas()) {
                            Toolkit.getDefaultToolkit().beep();
                            editState.selecting = false;
                            setEditControl(editor);
                            return false;
                        }
                    } else {
                        // The array form is kept only for formula text; plain text always goes
                        // through setTextAsValue.
                        ctrlDown = false;
                    }
                }
            }
            // The editor is detached before any write; setEditControl(null) also stores which
            // editor had focus and its text.
            setEditControl(null);
            // The text "getVersion()" with isDirty() and isReadOnly() both true shows
            // Workbook.getVersion() instead of writing; editVersion goes up so handleKey does not
            // move the selection afterwards.
            if (editState.editText.equalsString("getVersion()") && isDirty() && isReadOnly()) {
                editVersion++;
                owner.showMessage(Workbook.getVersion(), null, (short) 1);
                notifyListeners();
                return true;
            }
            // Unchanged text only calls each listener's onCommit; no undo step is made.
            if (!fieldChanged) {
                notifyListeners();
                return true;
            }
            try {
                UndoableCellEdit c = null;
                // The undo step is made before the write and handed to the host only after the
                // write returns without an exception.
                if (isUndoEnabled()) {
                    c = new UndoableCellEdit(this, ctrlDown ? 335544321 : 201326592);
                }
                boolean vetoed = notifyText(editState.editText);
                // A listener may end the edit from inside beforeSet; activeEdit is then null and
                // nothing is written.
                if (activeEdit == null) {
                    return false;
                }
                if (!vetoed) {
                    GridCell lastApply = getActions();
                    // Empty text clears the single cell at the edit position rather than storing
                    // an empty string.
                    if (editState.editText.size() != 0) {
                        if (ctrlDown) {
                            // The array formula covers the first selected range, from its first to
                            // its last row and column.
                            CellArea refRange = owner.getSelection().getRange(0);
                            lastApply.enterArrayFormula(owner, refRange.getFirstRow(), refRange.getFirstCol(), refRange.getLastRow(), refRange.getLastCol(), editState.editText);
                        } else {
                            lastApply.setTextAsValue(owner, row, col, editState.editText);
                        }
                    } else {
                        lastApply.clearCells(row, col, row, col, false, (short) 3, (short) 2, false);
                    }
                    if (c != null) {
                        addListenerCommand(c);
                    }
                    return true;
                }
                // A listener vetoed the write: the editor is attached again and the edit
                // continues.
                setEditControl(editor);
                return false;
            } catch (CellException e) {
                // Error 42 is not shown; for every CellException the editor gets focus back so the
                // text can be corrected.
                if (e.getError() != 42) {
                    owner.showError(e);
                }
                editState.selecting = false;
                setEditControl(editor);
                editor.requestFocus();
                return false;
            }
        } catch (OutOfMemoryError e2) {
            // Running out of memory is reported as CellException code 3 and the edit stays open.
            owner.showError(new CellException((short) 3));
            return false;
        }
    }

    /**
     * Only used after a navigation key ended an edit (pendingRefresh). When the anchor moved by
     * exactly one row or one column from the saved focus cell, the workbook's name lists look for a
     * run of names (Mon, Tue, ...) ending at that cell and, if one is found, editing restarts with
     * the next name, using the flags saved before the commit.
     */
    private final void insertRangeReference() throws CellException {
        if (pendingRefresh) {
            GridPoint selPoint = new GridPoint(getBookState().selection.anchor);
            selPoint.subtract(focusCell);
            // Only a move of one step down or one step right qualifies: focus (4,2) to anchor
            // (5,2) gives (1,0). Moving up gives -1 and is ignored.
            if ((selPoint.getRow() == 1 && selPoint.getColumn() == 0) || (selPoint.getColumn() == 1 && selPoint.getRow() == 0)) {
                DelimitedList sharedSheets[] = new DelimitedList[1];
                int sheetRange[] = new int[1];
                // The last two arguments pass the focus row and 0 after a move down, or 0 and the
                // focus column after a move right.
                if (book().getFormulaParser().matchSequence(getCellDataContext(), focusCell.getRow(), focusCell.getColumn(), sharedSheets, sheetRange, null, selPoint.getRow() == 0 ? 0 : focusCell.getRow(), selPoint.getColumn() == 0 ? 0 : focusCell.getColumn())) {
                    try {
                        String sharedName = sharedSheets[0].getItem(sheetRange[0]);
                        startEdit(false, wasTextChanged, wasSelecting, 0, sharedName);
                    } catch (CellException e) {
                    }
                }
            }
        }
    }

    /**
     * Only while the object drag state is current does its object get drawn over the canvas.
     */
    final void paint(Canvas canvas) {
        if (currentState == heightState) {
            heightState.drawObject(this, canvas);
        }
    }

    /**
     * Copies one shape into cellContext. With setId true the copy's rectangle is worked out again
     * from the view's layout; otherwise its rectangle is moved by deltaX and deltaY. Either way it
     * gets the next object id of the target, is appended and refreshed.
     */
    private GRObject copyObject(AxisMetrics cellContext, GRObject shape, CellGridView cellSpace, boolean setId, int deltaX, int deltaY, CellSpan spanMap) {
        GRObject newShape = shape.createCopy(cellContext, spanMap);
        Margins newRect = new Margins();
        CellBounds posRect = newShape.m_pos;
        if (setId) {
            cellSpace.computeShapeRectFor(posRect, newRect);
            posRect.setFromRect(newRect);
        } else {
            posRect.writeTo(newRect);
            newRect.offset(deltaX, deltaY);
            cellSpace.setShapeBoundsRect(posRect, newRect);
        }
        newShape.objectId = cellContext.objects.nextId();
        cellContext.objects.append(newShape);
        cellContext.updateObjects();
        cellContext.refreshObject(newShape, false, false);
        return newShape;
    }

    /**
     * Copies the selected objects into the given sheet, then shifts the objects of that sheet
     * by the smallest left and top position of the copies.
     *
     * @param cellContext the target sheet
     */
    public final void copyObjectTo(AxisMetrics cellContext) {
        SheetView sheetView = owner;
        Selection oldShapes = sheetView.getSelection();
        boolean minFound = false;
        int minLeft = 0;
        int minTop = 0;

        AxisMetrics oldSheet = getCellDataContext();
        CellSpan spanMap = new CellSpan(cellContext, oldSheet);

        // At least one object must be selected: the do-while copies the first object before any
        // null check.
        GRObject shape = oldShapes.firstObject();

        do {
            GRObject newShape = copyObject(cellContext, shape, sheetView.getLayout(), true, 0, 0, spanMap);
            int shapeTop = (int) newShape.m_pos.getTop();
            int shapeLeft = (int) newShape.m_pos.getLeft();

            // The first copy sets both minimums; later copies only lower them, each on its own.
            if (!minFound) {
                minLeft = shapeLeft;
                minTop = shapeTop;
                minFound = true;
            } else {
                if (shapeLeft < minLeft) {
                    minLeft = shapeLeft;
                }
                if (shapeTop < minTop) {
                    minTop = shapeTop;
                }
            }
        } while ((shape = oldShapes.nextObject()) != null);

        // Every object in the target is moved, including objects that were there before. Copies at
        // left 120, top 40 and left 80, top 90 give minimums 80 and 40, and end at (40,0) and
        // (0,50).
        ObjectCursor cursor = new ObjectCursor(cellContext.objects);
        cursor.first();
        do {
            cursor.current.m_pos.offset(-minLeft, -minTop);
        } while (cursor.next());
    }

    /**
     * Creates the in-cell editor once, only when in-cell editing is allowed, and adds it to the
     * view. Any Throwable is dropped, leaving the edit to use the formula editor if there is one.
     */
    private final void loadEditor() {
        if (!getBookState().isAllowInCellEditing()) {
            return;
        }
        if (getEditState().cellEditor != null) {
            return;
        }
        try {
            EditControl editControl = editState.cellEditor = getSheet().createTextEditor();
            editControl.setCreateEtchedBorder(false);
            owner.setValue(editControl, true);
        } catch (Throwable th) {
        }
    }

    /**
     * Removes the cell editor from the view; if it had focus, focus goes back to the sheet view so
     * keys keep reaching this controller.
     */
    private final void unloadEditor() {
        if (editState != null) {
            EditControl editor = editState.cellEditor;
            if (editor != null) {
                boolean refreshElseRepaint = editor.isFocus();
                owner.setOption(editor, true);
                editState.cellEditor = null;
                if (refreshElseRepaint) {
                    owner.requestFocus();
                }
            }
        }
    }

    private final void refreshHighlight(boolean z) {
    }

    /**
     * Applies the range saved by startFormatPaint to the single selected range, after first clearing
     * the saved range so a failure does not apply it again. Overlapping source and target are
     * refused with code 23.
     */
    public final void endEdit(boolean confirm) throws CellException {
        if (formatSource != null) {
            CellArea copySource = formatSource;
            formatSource = null;
            // Error 14 when the target is not exactly one range; formatSource is already null, so
            // format paint mode ends anyway.
            if (getBookState().selection.getRangeCount() != 1) {
                throw new CellException((short) 14);
            }
            CellArea copyTarget = new CellArea(getBookState().selection.getRange(0));
            if (new CellArea().setIntersection(copyTarget, copySource)) {
                showMessage("Unable to copy formats in overlapping ranges.");
                throw new CellException((short) 23);
            }
            GridCell lastApply = getActions();
            // The number of target cells over all selected sheets: two sheets and a 10 by 20
            // target give 400.
            int totalCells = evalContext().getSelectionCount() * copyTarget.height() * copyTarget.width();
            int cellCount = 0;
            int styleId = 0;
            lastApply.reset();
            while (lastApply.next()) {
                // Protected entries first get apply(..., 5) over the target range before the
                // source is examined.
                if (lastApply.current().isProtected()) {
                    lastApply.current().apply(copyTarget.getFirstRow(), copyTarget.getFirstCol(), copyTarget.getLastRow(), copyTarget.getLastCol(), (short) 5);
                }
                ValueRange iterator = new ValueRange(lastApply.current(), copySource);
                if (iterator.first()) {
                    do {
                        // Only the low 12 bits of the style are compared; bit 4096 is tested
                        // separately in startEdit.
                        int currentStyleId = iterator.cell.styleIndex & 4095;
                        if (cellCount == 0) {
                            styleId = currentStyleId;
                        }
                        cellCount++;
                    } while (iterator.next());
                }
            }
            // The prompt is possible only for 100 or more target cells with confirm set. The cells
            // already present in the target are counted, and only more than 100 new ones ask: 400
            // cells with 250 present give 150 new, and a reply of 2 cancels.
            if (totalCells >= 100 && confirm) {
                int originalCells = 0;
                lastApply.reset();
                while (lastApply.next()) {
                    ValueRange iterator2 = new ValueRange(lastApply.current(), copyTarget);
                    if (iterator2.first()) {
                        do {
                            originalCells++;
                        } while (iterator2.next());
                    }
                }
                int newCells = totalCells - originalCells;
                if (newCells > 100 && owner.showMessage(new StringBuffer().append("Copying formats will create ").append(newCells).append(" new cells.").toString(), "Format Painter", (short) 3) == 2) {
                    // Cancelling returns before the copy; format paint mode is already over
                    // because formatSource was cleared first.
                    return;
                }
            }
            UndoableCellEdit scCommand = null;
            if (isUndoEnabled()) {
                scCommand = new UndoableCellEdit(this, 335544327);
            }
            lastApply.copy(copyTarget, copySource, (short) 0, false, (short) 4);
            if (scCommand != null) {
                addListenerCommand(scCommand);
            }
        }
    }

    /**
     * During a formula edit, writes the current selection into the text as a reference and returns
     * true. Otherwise it ends the edit but keeps the selection the user moved to, returning false
     * in both cases. An edit whose updating flag is set is left alone, so the sheet change made
     * inside endEdit does not insert a reference.
     */
    final boolean commitEdit() {
        if (activeEdit != null && !activeEdit.updating) {
            if (activeEdit.isFormulaEdit()) {
                String text = getBookState().selection.toText(256).toString();
                int insertedLength = text.length();
                int savedStart = activeEdit.editor.getSelectionStart();
                int savedEnd = activeEdit.editor.getSelectionEnd();
                // A caret or selection before position 1 is moved to start at 1, so a reference
                // never goes before the first character.
                if (savedStart < 1) {
                    if (savedEnd < 1) {
                        savedEnd = 1;
                    }
                    activeEdit.editor.select(savedStart = 1, savedEnd);
                }
                // A collapsed caret at the end of the last reference selects that reference, so
                // moving the selection again replaces it instead of adding another.
                if (savedStart == savedEnd && savedStart == activeEdit.refEnd) {
                    activeEdit.editor.select(activeEdit.refStart, activeEdit.refEnd);
                }
                String otherSheetName = null;
                // A reference into another workbook is prefixed with its name in brackets; the 2
                // counts the brackets.
                if (activeEdit.getSheet().getWorkbook() != book()) {
                    otherSheetName = book().getName();
                    insertedLength += otherSheetName.length() + 2;
                    activeEdit.editor.replaceSelection(new StringBuffer().append("[").append(otherSheetName).append("]").toString());
                }
                // A sheet prefix is added when the workbook differs, the current sheet differs
                // from the edited one, or the selected sheets changed since startEdit. Each name
                // length has 1 added, for the '!' after the front name and the ':' before the back
                // name, as in "Jan:Mar!".
                if (otherSheetName != null || getCellDataContext().index != getEditState().sheetIndex || !BaseValue.booleansEqual(evalContext().selected, editState.savedValue)) {
                    int sheets[] = new int[2];
                    try {
                        getSelectedSheets(sheets);
                        String front = book().getSheet(sheets[0]).getName();
                        insertedLength += front.length() + 1;
                        activeEdit.editor.replaceSelection(front);
                        if (sheets[1] != sheets[0]) {
                            String back = book().getSheet(sheets[1]).getName();
                            insertedLength += back.length() + 1;
                            activeEdit.editor.replaceSelection(new StringBuffer().append(":").append(back).toString());
                        }
                        activeEdit.editor.replaceSelection("!");
                    } catch (CellException e) {
                    }
                }
                activeEdit.editor.replaceSelection(text);
                activeEdit.update();
                int restoredEnd = activeEdit.editor.getSelectionEnd();
                // The span covers all inserted text: with text "B3" after "Data!" insertedLength
                // is 7, so a caret ending at 12 gives refStart 5 and refEnd 12.
                activeEdit.refStart = restoredEnd - insertedLength;
                activeEdit.refEnd = restoredEnd;
                return true;
            }
            // The selection is copied before endEdit, because endEdit restores the anchor
            // from when editing began.
            Selection saveSelection = new Selection();
            saveSelection.copy(getBookState().selection);
            if (endEdit(true, false)) {
                // The copy replaces the selection only when the edit really ended; if commitEditor
                // refused, the restored anchor stays.
                getBookState().selection = saveSelection;
            }
        }
        return false;
    }

    /**
     * what 0 asks first: with cell ranges it asks about cells and calls itself with 3 on reply 4;
     * with only objects it asks about objects and goes on with 3 on reply 4. Any other reply
     * returns without clearing.
     */
    public final void clearContents(short what, short type) throws CellException {
        if (what == 0) {
            if (getBookState().selection.getRangeCount() != 0) {
                if (owner.showMessage("Are you sure you want to clear the selected cell(s)?", "Clear", (short) 12) == 4) {
                    clearContents((short) 3, type);
                }
                return;
            } else if (getBookState().selection.firstSelectedObject() == null || owner.showMessage("Are you sure you want to clear the selected object(s)?", "Clear", (short) 12) != 4) {
                return;
            } else {
                what = 3;
            }
        }
        // Only values 0 to 3 pass; any bit above the low two, as in 4 or -1, gives error 2.
        if ((what & -4) != 0) {
            throw new CellException((short) 2);
        }
        getActions().setClearMode(type);
        getActions().checkClear(getBookState().selection);
        GRObject shape;
        if (what == 3) {
            // The loop runs until firstSelectedObject returns null, removing each object it
            // returns from the sheet.
            while ((shape = getBookState().selection.firstSelectedObject()) != null) {
                getCellDataContext().removeObject(shape);
            }
        }
        // Each selected range is cleared with the same what value after the clear mode and
        // checkClear have been set for the whole selection.
        for (int a = 0; a < getBookState().selection.getRangeCount(); a++) {
            getActions().clearRange(getBookState().selection.getRange(a), false, (short) 0, what, true);
        }
    }

    /**
     * Returns true when no edit remains after the call. z is passed to commitEditor as the write
     * flag and shiftDown as the array-formula flag.
     */
    public final boolean endEdit(boolean z, boolean shiftDown) {
        if (activeEdit != null) {
            owner.markLayoutDirty();
            if (activeEdit == getEditState()) {
                if (getCellDataContext() != null) {
                    // While a formula is typed the user may switch sheets or sheet selection to
                    // point at references; both are put back before the commit. updating is set
                    // during setSheet so commitEdit ignores the selection change it causes.
                    boolean dirty = (getCellDataContext().getSheetIndex() != editState.sheetIndex);
                    if (!dirty && !BaseValue.booleansEqual(evalContext().selected, editState.savedValue)) {
                        dirty = true;
                    }
                    if (dirty) {
                        evalContext().selected = BaseValue.copyBooleans(editState.savedValue);
                        editState.updating = true;
                        owner.setSheet(book().getSheet(editState.sheetIndex));
                        editState.updating = false;
                    }
                }
                // The anchor saved by startEdit comes back, so the text is written to the cell
                // where editing began.
                getBookState().selection.copy(editState.anchor);
                // When commitEditor returns false, activeEdit stays set and the user keeps
                // editing.
                if (commitEditor(z, shiftDown)) {
                    activeEdit = null;
                    editState.inProgress = false;
                    editState.editor = null;
                    unloadEditor();
                    owner.requestFocus();
                    repaintEdit();
                }
            } else {
                // An active edit that is not editState only loses its attached editor.
                setEditControl(null);
            }
        }
        return activeEdit == null;
    }

    /**
     * An editor that gains focus becomes the active editor only while editing; otherwise focus
     * goes back to the sheet view. A pane that belongs to a shape also gives that shape the focus.
     */
    public final void onFocus(FocusAware pane) {
        if (pane instanceof EditControl) {
            if (isEditing()) {
                setEditControl((EditControl) pane);
            } else {
                owner.requestFocus();
            }
        } else {
            focusChanged();
        }
        if (owner != null) {
            CellGridView cellSpace = owner.getLayout();
            if (cellSpace != null) {
                ShapeNode shapePos = cellSpace.findShapeByRef(pane);
                if (shapePos != null && shapePos.object != null) {
                    owner.setShapeFocus(shapePos.object);
                }
            }
        }
    }

    /**
     * Clears the shape focus when the pane losing focus belongs to a shape in the current layout.
     */
    public final void onBlur(FocusAware target) {
        if (owner != null) {
            CellGridView cellSpace = owner.getLayout();
            if (cellSpace != null) {
                ShapeNode shapePos = cellSpace.findShapeByRef(target);
                if (shapePos != null && shapePos.object != null) {
                    owner.clearShapeFocus(shapePos.object);
                }
            }
        }
    }

    /**
     * A click on an object that is not selected: it becomes the selected object, or joins the
     * selected objects while Shift is down.
     */
    final void selectObject(GRObject object) {
        if (getSheet().isShiftDown()) {
            owner.getSelection().addObject(object);
        } else {
            owner.getSelection().select(object);
        }
        // the view builds its selection region again, with the object's handles
        owner.markLayoutDirty();
    }

    /**
     * Made once and then reused, so all actions share one GridCell.
     */
    public final GridCell getActions() {
        return (formatPainter != null) ? formatPainter : (formatPainter = new GridCell(this));
    }

    public final Workbook getTextState() {
        return owner.getWorkbook();
    }

    public final WindowSettings evalContext() {
        return owner.getViewState();
    }

    public final EditControl getEditControl() {
        return activeEdit.editor;
    }

    private final EditControl heightEditor() {
        return getEditState().formulaEditor;
    }

    final CellEditorState getEditState() {
        if (editState == null) {
            editState = new CellEditorState(this);
        }
        return editState;
    }

    /**
     * Copies the cell editor's bounds into margins as left, top, right and bottom and returns
     * true; with no cell editor margins is left unchanged and false is returned.
     */
    final boolean getEditorBounds(Margins margins) {
        Rectangle bounds;
        boolean adjusted = false;
        if (!(editState == null || editState.cellEditor == null)) {
            bounds = editState.cellEditor.getBounds();
            margins.set(bounds.x, bounds.y, bounds.x + bounds.width, bounds.y + bounds.height);
            adjusted = true;
        }
        return adjusted;
    }

    public final short getObjectType() {
        return rowHeightCode;
    }

    public final short getColumnWidthCode() {
        return columnWidthCode;
    }

    public final SheetView getOwner() {
        return owner;
    }

    public final Selection getTableState() {
        return getBookState().selection;
    }

    public final AxisMetrics getCellContext() {
        return owner.getSheet();
    }

    public final ObjectProperties getBookState() {
        return owner.getContext();
    }

    /**
     * Writes the first and last index of the selected sheets. The run must be contiguous: {1,2}
     * gives [1,2], while {0,2} or no selected sheet throws error 35.
     */
    public final void getSelectedSheets(int[] sheets) throws CellException {
        int i = 0;
        int sheetCount = book().getSheetCount();
        WindowSettings context = evalContext();
        while (!context.isSelected(i)) {
            i++;
            if (i == sheetCount) {
                throw new CellException((short) 35);
            }
        }
        int end = i;
        while (end + 1 < sheetCount && context.isSelected(end + 1)) {
            end++;
        }
        for (int m = end + 1; m < sheetCount; m++) {
            if (context.isSelected(m)) {
                throw new CellException((short) 35);
            }
        }
        sheets[0] = i;
        sheets[1] = end;
    }

    /**
     * Marks the bounds dirty and resets both codes, so the next refresh resyncs the formula
     * editor.
     */
    public final void commit() {
        boundsDirty = true;
        rowHeightCode = 0;
        columnWidthCode = 0;
    }

    /**
     * Marks the bounds dirty and asks the view for a layout.
     */
    public final void repaintEdit() {
        boundsDirty = true;
        owner.scheduleLayout();
    }

    /**
     * True for commands 1 through 9, 101 and 102.
     */
    final boolean canCreate(short command) {
        return (command >= (short) 1 && command <= (short) 9) || command == (short) 5 || command == (short) 102 || command == (short) 101;
    }

    /**
     * True when any selected sheet is protected and the cell at the current row and column is
     * locked there; startEdit then refuses to start with error code 29.
     */
    private final boolean isEditReferencing() {
        int row = owner.getSelectedRow();
        int col = owner.getSelectedCol();
        for (int m = 0; m < book().getSheetCount(); m++) {
            if (evalContext().isSelected(m)) {
                AxisMetrics cellDataContext = book().getSheet(m);
                if (cellDataContext.isProtected() && book().formatOf(cellDataContext.cellAt(row, col)).locked) {
                    return true;
                }
            }
        }
        return false;
    }

    public final boolean isEditing() {
        return activeEdit != null && activeEdit.isEditing();
    }

    public final boolean isFormatPaintMode() {
        return formatSource != null;
    }

    /**
     * True when any selected sheet is protected, whatever its cells.
     */
    public final boolean hasFormulaCell() {
        for (int m = 0; m < book().getSheetCount(); m++) {
            if (evalContext().isSelected(m) && book().getSheet(m).isProtected()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns false for keys it leaves to the caller, and for every key while busy. selActive
     * means at least one cell range is selected; dirtyFlag_ and readOnly_ hold only with such a
     * range, and splitMode_ needs both. readOnly_ moves the cursor instead of the anchor.
     */
    public final boolean handleKey(FocusAware l_, int key) {
        CellGridView cellSpace = owner.getLayout();
        boolean handled = !isBusy();
        if (handled) {
            boolean selActive = getBookState().selection.getRangeCount() > 0;
            boolean editing = getBookState().isAllowSelections();
            boolean dirtyFlag = isDirty();
            boolean dirtyFlag_ = selActive && dirtyFlag;
            boolean readOnly_ = selActive && isReadOnly();
            boolean splitMode_ = readOnly_ & dirtyFlag_;
            AxisMetrics cellContext = getCellDataContext();
            try {
                keys: switch (key) {
                    case 9: {
                        // If editVersion changed inside endEdit, the edit was restarted or
                        // refreshed, so the selection is not moved on.
                        int oldEditVersion = editVersion;
                        if (!splitMode_) {
                            // captureBounds must run before endEdit, because
                            // insertRangeReference later uses the anchor and edit flags saved from
                            // before the commit.
                            captureBounds();
                        }
                        // Without tabs allowed the key is not handled, but insertRangeReference
                        // still runs on the flags captured above.
                        if (getBookState().isAllowTabs()) {
                            if (endEdit(true, splitMode_) && !splitMode_ && selActive && editing && editVersion == oldEditVersion) {
                                updateState(true, readOnly_);
                            }
                        } else {
                            handled = false;
                        }
                        if (!splitMode_) {
                            insertRangeReference();
                        }
                        break;
                    }
                    // Like key 9, but it always commits, whether tabs are allowed or not.
                    case 10: {
                        int oldEditVersion2 = editVersion;
                        if (!splitMode_) {
                            captureBounds();
                        }
                        if (endEdit(true, splitMode_) && !splitMode_ && selActive && editing && editVersion == oldEditVersion2) {
                            updateState(false, readOnly_);
                        }
                        if (!splitMode_) {
                            insertRangeReference();
                        }
                        break;
                    }
                    // Leaves format paint mode and cancels any edit without bumping editVersion.
                    case 27:
                        stopFormatPaint();
                        if (activeEdit != null) {
                            endEdit(false, false);
                        }
                        break;
                    // These keys are taken as handled without doing anything.
                    case 113:
                    case 117:
                    case 118:
                    case 119:
                    case 123:
                        break;
                    case 114:
                        if (evalContext().hasRowHeight()) {
                            refreshHighlight(!isDirty());
                        }
                        break;
                    // Cycles the '$' marks of the reference at the caret, only during a formula
                    // edit.
                    case 115:
                        if (activeEdit != null && activeEdit.isFormulaEdit()) {
                            trimToReference();
                        }
                        break;
                    // Commits first and recalculates only when the edit ended.
                    case 120:
                        if (endEdit(true, false)) {
                            book().recalc();
                            repaintEdit();
                        }
                        break;
                    case 127:
                        // Deletes only when not editing, when deleting is allowed and when exactly
                        // one of cell ranges or objects is selected; the undo code depends on
                        // which.
                        if (activeEdit == null && getBookState().isAllowDelete() && (selActive ^ (getTableState().firstSelectedObject() != null))) {
                            if (selActive) {
                                owner.refreshSelection();
                            }
                            UndoableCellEdit scCommand = null;
                            if (isUndoEnabled()) {
                                scCommand = new UndoableCellEdit(this, selActive ? 335544326 : 35651610);
                            }
                            clearContents((short) 3, (short) 7);
                            if (scCommand != null) {
                                addListenerCommand(scCommand);
                            }
                            break;
                        }
                        handled = false;
                        break;
                    default: {
                        // Navigation works on the cursor when readOnly_, otherwise on the anchor.
                        GridPoint point = new GridPoint(readOnly_ ? getBookState().selection.cursor : getBookState().selection.anchor);
                        if (!editing) {
                            handled = false;
                            break;
                        }
                        // During an edit, navigation keys move the selection only in selecting
                        // mode, which lets the arrows point at a reference; otherwise they belong
                        // to the editor.
                        if (activeEdit != null && !activeEdit.selecting) {
                            handled = false;
                            break;
                        }
                        switch (key) {
                            case 33:
                            case 34: {
                                // With dirtyFlag_ the page keys work along columns, otherwise
                                // along rows; 33 scrolls with direction 3 and 34 with direction 4.
                                AxisLayout axis = dirtyFlag_ ? cellSpace.colAxis : cellSpace.rowAxis;
                                boolean down = key == 33;
                                int oldCell = axis.getCurrentIndex();
                                adjustScroll(!dirtyFlag_, down ? 3 : 4, 0, true);
                                int newCell = axis.getCurrentIndex();
                                // When the page move did not change the index, the selection jumps
                                // to the current or last shown index of the axis instead.
                                if (oldCell == newCell) {
                                    newCell = down ? axis.getCurrentIndex() : axis.getLastShownIndex();
                                }
                                if (dirtyFlag_) {
                                    selectCell(point.getRow(), newCell, readOnly_, false);
                                    break keys;
                                }
                                selectCell(newCell, point.getColumn(), readOnly_, false);
                                break keys;
                            }
                            case 35: {
                                // With dirtyFlag the key goes to the last used row and column of
                                // the sheet; values below 0 are raised to 0, so an empty sheet
                                // gives cell (0,0).
                                if (dirtyFlag) {
                                    CellArea dataRange = new CellArea();
                                    dataRange.set(0, 0, Math.max(cellContext.getLastRow(), 0), Math.max(cellContext.getLastCol(), 0));
                                    selectCell(dataRange.getLastRow(), dataRange.getLastCol(), readOnly_, false);
                                    break;
                                }
                                int rowIndex = point.getRow();
                                // Rows at or past size have no row record, so End goes to
                                // column 0 for them; otherwise it goes to the last used column of
                                // the row.
                                CellRowRange row = rowIndex >= cellContext.size ? null : cellContext.rows[rowIndex];
                                // A row record of size 5 sends the selection to column 4.
                                int newCol = row == null ? 0 : row.size - 1;
                                selectCell(point.getRow(), newCol, readOnly_, false);
                                break;
                            }
                            case 36:
                                // Very large negative steps are given, and selectCell lets
                                // findNearestVisible clamp them to the first visible row and
                                // column.
                                moveSelection(dirtyFlag ? -1073741823 : 0, -32767, readOnly_);
                                break keys;
                            case 37:
                                if (!getBookState().isAllowArrows()) {
                                    handled = false;
                                    break keys;
                                }
                                if (dirtyFlag_) {
                                    // With dirtyFlag_ the sheet's moveCursor moves the point in
                                    // the given direction code and the selection is set to where
                                    // it lands.
                                    cellContext.moveCursor((short) 0, point);
                                    selectCell(point.getRow(), point.getColumn(), readOnly_, false);
                                    break keys;
                                }
                                moveSelection(0, -1, readOnly_);
                                break keys;
                            case 38:
                                if (!getBookState().isAllowArrows()) {
                                    handled = false;
                                    break keys;
                                }
                                if (dirtyFlag_) {
                                    cellContext.moveCursor((short) 2, point);
                                    selectCell(point.getRow(), point.getColumn(), readOnly_, false);
                                    break keys;
                                }
                                moveSelection(-1, 0, readOnly_);
                                break keys;
                            case 39:
                                if (!getBookState().isAllowArrows()) {
                                    handled = false;
                                    break keys;
                                }
                                if (dirtyFlag_) {
                                    cellContext.moveCursor((short) 1, point);
                                    selectCell(point.getRow(), point.getColumn(), readOnly_, false);
                                    break keys;
                                }
                                moveSelection(0, 1, readOnly_);
                                break keys;
                            case 40:
                                if (!getBookState().isAllowArrows()) {
                                    handled = false;
                                    break keys;
                                }
                                if (dirtyFlag_) {
                                    cellContext.moveCursor((short) 3, point);
                                    selectCell(point.getRow(), point.getColumn(), readOnly_, false);
                                    break keys;
                                }
                                moveSelection(1, 0, readOnly_);
                                break keys;
                            default:
                                break;
                        }
                        // Keys in this branch that match no case are reported as not handled.
                        handled = false;
                        break;
                    }
                }
            } catch (CellException e) {
                // A CellException is shown to the user; handled keeps the value it had when the
                // exception was thrown.
                owner.showError(e);
            }
        }
        return handled;
    }

    /**
     * Starts an edit on backspace or a non-control char when not editing, if isDirty() equals
     * isBusy() or the char is neither a digit nor a letter. Backspace starts with empty text.
     * Returns true whenever that test held, even if startEdit failed.
     */
    public final boolean handleChar(FocusAware l, char ch) {
        if (!isEditing() && (isDirty() == isBusy() || !Character.isISOControl(ch) && (ch < '0' || ch > '9') && !Character.isLetter(ch))
                && (ch == '\b' || !Character.isISOControl(ch))) {
            String text = ch != '\b' ? new Character(ch).toString() : "";
            // selecting is true here, so the navigation keys keep moving the selection during this
            // edit, and the caret goes after the typed char.
            if (startEdit(true, false, true, ch, text) && getEditState().editor != null) {
                editState.editor.setCaretPosition(text.length());
            }
            return true;
        }
        return false;
    }

    /**
     * A click on an editor control while not editing starts an edit with the cell's stored text;
     * every click is reported as handled.
     */
    public final boolean handleClick(FocusAware pane, int x, int y) {
        if (!isEditing()) {
            if (pane instanceof EditControl) {
                startEdit(false, false, false, 0, null);
            }
        }
        return true;
    }

    /**
     * Moves the cursor (z true) or the anchor to the cell, with each axis resolving the target
     * from the current point. For the anchor, a merged cell is selected as its whole merged range
     * with the anchor on its top-left cell.
     */
    final void selectCell(int row, int col, boolean z, boolean errorFeedback) {
        GridPoint point = z ? getBookState().selection.cursor : getBookState().selection.anchor;
        int newRow = getCellSpace().rowAxis.findNearestVisible(point.getRow(), row);
        int newCol = getCellSpace().colAxis.findNearestVisible(point.getColumn(), col);
        if (z) {
            setSelectionPoint(newRow, newCol, errorFeedback);
        } else {
            if (owner.isMerged(newRow, newCol)) {
                CellArea selRange = owner.getCellRange(newRow, newCol);
                owner.setSelectionBounds(selRange.getFirstRow(), selRange.getFirstCol(), selRange.getLastRow(), selRange.getLastCol(), selRange.getFirstRow(), selRange.getFirstCol(), errorFeedback);
            } else {
                owner.setSelectionBounds(newRow, newCol, newRow, newCol, newRow, newCol, errorFeedback);
            }
        }
    }

    /**
     * Moves the anchor, or the cursor when extending, by the given row and column deltas,
     * stepping out of a merged range from its edge.
     * 
     * @param toRight the row delta
     * @param toBottom the column delta
     * @param z whether the cursor is moved rather than the anchor
     */
    private final void moveSelection(int toRight, int toBottom, boolean z) throws CellException {
        captureBounds();
        GridPoint pos = z ? getBookState().selection.cursor : getBookState().selection.anchor;
        // Inside a merged range the step starts from its edge: with rows 2 to 4 merged and the
        // anchor on row 2, a move down starts from row 4 and lands on row 5.
        if (owner.isPointInSheet(pos)) {
            CellArea testRange = owner.getRangeAt(pos);
            if (toRight == 1 && toBottom == 0) {
                pos = new GridPoint(testRange.getLastRow(), testRange.getFirstCol());
            } else {
                if (toRight == 0 && toBottom == 1) {
                    pos = new GridPoint(testRange.getFirstRow(), testRange.getLastCol());
                }
            }
            if (toRight == -1 && toBottom == 0) {
                pos = new GridPoint(testRange.getFirstRow(), testRange.getFirstCol());
            } else {
                if (toRight == 0 && toBottom == -1) {
                    pos = new GridPoint(testRange.getFirstRow(), testRange.getFirstCol());
                }
            }
        }

        selectCell(pos.getRow() + toRight, pos.getColumn() + toBottom, z, false);
        // captureBounds saved the old anchor, so a one-step move here can restart editing with the
        // next name of a sequence.
        insertRangeReference();
    }

    /**
     * Does nothing when row and column are unchanged. Otherwise the active cell is set and, unless
     * the third argument is true, the view scrolls using the new value on each axis that changed
     * and the anchor's value on the other.
     */
    final void setSelectionPoint(int row, int col, boolean refreshElseRepaint) {
        Selection selection = getBookState().selection;
        boolean rowDirty = selection.getActiveRow() != row;
        boolean colDirty = selection.getActiveCol() != col;
        if (rowDirty | colDirty) {
            selection.setCell(row, col);
            if (!refreshElseRepaint) {
                owner.scrollToCell(rowDirty ? row : selection.anchor.getRow(), colDirty ? col : selection.anchor.getColumn());
            }
            owner.markLayoutDirty();
        }
    }

    final void reposition() {
        // Places the cell editor over the anchor's cell, or over its whole range when the anchor
        // sits in one. The repositioning flag stops a nested call from starting again.
        if (!(editState == null || editState.cellEditor == null || repositioning)) {
            EditControl control = editState.cellEditor;
            GridPoint position = editState.anchor.anchor;
            try {
                repositioning = true;
                int visible;
                if (owner.isPointInSheet(position)) {
                    CellArea range = owner.getRangeAt(position);
                    if (getCellDataContext().getSheetIndex() == editState.sheetIndex) {
                        visible = owner.computeRect(range.getFirstRow(), range.getFirstCol(), range.getLastRow(), range.getLastCol(), margins);
                    } else {
                        visible = 0;
                    }
                } else {
                    if (getCellDataContext().getSheetIndex() == editState.sheetIndex) {
                        visible = owner.computeRect(position.getRow(), position.getColumn(), position.getRow(), position.getColumn(), margins);
                    } else {
                        visible = 0;
                    }
                }
                // A result other than 1 from computeRect, or another sheet showing, moves the
                // editor off screen at (-1000,-1000) with zero size.
                if (visible != 1) {
                    margins.set(-1000, -1000, 0, 0);
                } else {
                    // The rectangle grows by inflate(2, 2) and is never lower than the editor's
                    // preferred height, with bottom moved down to top plus that height.
                    margins.inflate(2, 2);
                    int minHeight = control.getPreferredSize().height;
                    if (margins.height() < minHeight) {
                        margins.bottom = margins.top + minHeight;
                    }
                }
                control.setBounds(margins.left, margins.top, margins.width(), margins.height());
                owner.markLayoutDirty();
            } catch (CellException e) {
            } finally {
                repositioning = false;
            }
        }
    }

    /** Set while reposition runs: the layout it marks dirty asks for the cursor's place again. */
    private boolean repositioning;

    private final void notifyListeners() {
        for (int a = 0; a < listenerCount; a++) {
            listeners2[a].onCommit();
        }
    }

    /**
     * Stops at the first listener whose beforeSet returns true, so later listeners are not asked;
     * true means the write is vetoed.
     */
    private final boolean notifyText(CharBuffer text) {
        for (int a = 0; a < listenerCount; a++) {
            if (listeners2[a].beforeSet(text, false)) {
                return true;
            }
        }
        return false;
    }

    final void notifyObjectAdded(GRObject shape) {
        for (int a = 0; a < listenerCount; a++) {
            listeners2[a].objectAdded(shape);
        }
    }

    final void notifyObjectRemoved(GRObject shape) {
        for (int a = 0; a < listenerCount; a++) {
            listeners2[a].objectRemoved(shape);
        }
    }

    /**
     * Stops at the first listener whose afterSet returns true; startEdit then refuses to start.
     */
    private final boolean notifyEdit(CharBuffer text) {
        for (int a = 0; a < listenerCount; a++) {
            if (listeners2[a].afterSet(text, false)) {
                return true;
            }
        }
        return false;
    }

    final CellGridView getCellSpace() {
        return owner.getLayout();
    }

    /**
     * Picks the mouse-driven view state for the current pointer position. The order of the checks
     * is the priority: the first action whose canSelect() answers true wins, and the default state is
     * filled in last from resize, move and key navigation.
     */
    public final ViewState resetState() {
        super.resetState();

        int pointerX = getSheet().getMouseX();
        int pointerY = getSheet().getMouseY();

        // The state is chosen only when the view is displayable or in sheet mode 1, and the
        // pointer is inside the grid; otherwise the state set by super.resetState stays.
        if ((owner.isDisplayable() || owner.getViewState().sheetMode == 1)
                && getCellSpace().bounds.containsPoint(pointerX, pointerY)) {
            SheetView sheetView = (SheetView) book().books.getActiveView();
            CellEditor sheetEditor = sheetView != null ? (CellEditor) sheetView.getController() : null;

            if (getBookState().isAllowSelections()) {
                // While another view's editor has a formula edit open, this view offers only
                // enterState, so a click here can point at a reference for that formula.
                if (sheetEditor == null || sheetEditor == this || sheetEditor.activeEdit == null || !sheetEditor.activeEdit.isFormulaEdit()) {
                    if (!getCellDataContext().isProtected() && !isEditing()) {
                        if (getBookState().isAllowFillRange() && cloneState.canSelect()) {
                            currentState = cloneState;
                        } else if (getBookState().isAllowResize() && boundsState.canSelect()) {
                            currentState = boundsState;
                        } else if (getBookState().isAllowResize() && rowHeightState.canSelect()) {
                            currentState = rowHeightState;
                        } else if (heightState.canSelect()) {
                            currentState = heightState;
                        } else if (getTableState().getObjectCount() == 0 && resizeState.canSelect()) {
                            currentState = resizeState;
                        } else if (moveState.canSelect()) {
                            currentState = moveState;
                        } else if (toolkitState.canSelect()) {
                            currentState = toolkitState;
                        } else if (linkState.canSelect()) {
                            currentState = linkState;
                        } else if (rangeDragState.canSelect()) {
                            currentState = rangeDragState;
                        } else if (enterState.canSelect()) {
                            currentState = enterState;
                        }
                    } else if (resizeState.canSelect()) {
                        currentState = resizeState;
                    } else if (moveState.canSelect()) {
                        currentState = moveState;
                    } else if (enterState.canSelect()) {
                        currentState = enterState;
                    }
                } else if (sheetEditor != null && sheetView.isDisplayable() && sheetEditor.activeEdit == sheetEditor.getEditState() && sheetEditor.activeEdit.isFormulaEdit() && enterState.canSelect()) {
                    currentState = enterState;
                }
            }

            if (currentState == defaultState) {
                if (resizeState.canSelect()) {
                    currentState = resizeState;
                } else if (moveState.canSelect()) {
                    currentState = moveState;
                } else if (fallbackState.canSelect()) {
                    currentState = fallbackState;
                }
            }
        }
        return currentState;
    }

    /**
     * Compacts the array in place, keeping the order of the others and dropping every copy of the
     * listener.
     */
    public final void removeListener(EditListener x) {
        int found = 0;
        for (int a = 0; a < listenerCount; a++) {
            if (listeners2[a] != x) {
                listeners2[found++] = listeners2[a];
            }
        }
        this.listenerCount = found;
    }

    private final void captureBounds() {
        wasSelecting = getEditState().selecting;
        wasTextChanged = getEditState().formulaFocused;
        // pendingRefresh holds only when auto fill is allowed and an edit is running, so
        // insertRangeReference acts only after commits of real edits.
        pendingRefresh = getBookState().isAllowAutoFill() && isEditing();
        focusCell.copy(getBookState().selection.anchor);
    }

    private final void adjustScroll(boolean rowBased, int direction, int delta, boolean pageScroll) {
        owner.adjustScrollPosition(rowBased, direction, delta, pageScroll);
    }

    /**
     * Adds the pixels to the remainder and turns whole units into scroll steps; with scrollUnit
     * fixed at 1, -3 gives 3 steps in direction 1 and +2 gives 2 steps in direction 2, leaving 0.
     * The negative branch counts on the flipped sign and flips it back.
     */
    public final void scrollBy(int pixels) {
        int steps = 0;
        scrollRemainder += pixels;
        scrollUnit = 1;
        if (scrollRemainder <= -scrollUnit) {
            scrollRemainder = -scrollRemainder;
            while (scrollRemainder >= scrollUnit) {
                scrollRemainder -= scrollUnit;
                steps++;
            }
            scrollRemainder = -scrollRemainder;
            owner.adjustScrollPosition(true, 1, steps, true);
        } else if (scrollRemainder >= scrollUnit) {
            while (scrollRemainder >= scrollUnit) {
                scrollRemainder -= scrollUnit;
                steps++;
            }
            owner.adjustScrollPosition(true, 2, steps, true);
        }
    }

    /**
     * Switching editors first stores the text of the previous editor and whether it was the
     * formula editor, so startEdit and commitEditor can choose it again.
     */
    public final void setEditControl(EditControl activeEditor) {
        if (getEditState().editor != activeEditor) {
            if (editState.editor != null) {
                editState.formulaFocused = editState.editor == editState.formulaEditor;
                editState.update();
            }
            editState.editor = activeEditor;
            if (activeEditor != null) {
                // The new editor gets the stored text back and, when the view has focus, the
                // keyboard focus.
                editState.restoreEditorText(activeEditor);
                focusChanged();
            }
        }
    }

    /**
     * Swaps the formula editor: sheet listeners come off the old editor when none replaces it, or
     * go onto the new one. Any edit is ended first with nothing written.
     */
    final void setHeightControl(EditControl activeEditor) {
        EditControl oldEditor = heightEditor();
        if (oldEditor != activeEditor) {
            if (activeEditor == null) {
                getSheet().detachListeners((Component) oldEditor);
            } else {
                getSheet().attachListeners((Component) activeEditor);
            }
            endEdit(false, false);
            editState.formulaEditor = activeEditor;
        }
    }

    /**
     * A change of code throws away an object being dragged, so the drag does not finish under the
     * new code.
     */
    public final void setMode(short height) {
        if (rowHeightCode != height) {
            rowHeightCode = height;
            if (currentState == heightState && heightState.isDragging()) {
                heightState.discardObject();
            }
            owner.scheduleLayout();
        }
    }

    /**
     * Stores the code and asks the view to build its layout again.
     */
    public final void setPolyEditMode(short width) {
        columnWidthCode = width;
        owner.markLayoutDirty();
    }

    final AxisMetrics getCellDataContext() {
        return owner.getSheet();
    }

    private final void showMessage(String message) {
        owner.showText(message);
    }

    /**
     * Returns true when an edit runs after the call, including one that was already running.
     * Refuses with message 29 on a locked cell of a protected selected sheet.
     */
    public final boolean startEdit(boolean startEmpty, boolean selectAll, boolean selecting, int keyCode, String initialText) {
        if (activeEdit == null) {
            if (isEditReferencing()) {
                if (!busy) {
                    busy = true;
                    owner.showMessageId((short) 29);
                    busy = false;
                }
                return false;
            }
            EditControl activeEditor = null;
            getEditState().selecting = selecting;
            // An edit needs a formula editor or in-cell editing; otherwise it beeps.
            if (editState.formulaEditor != null || getBookState().isAllowInCellEditing()) {
                owner.refreshSelectionNow();
                editState.editText.reset();
                // Given text wins; otherwise the cell's stored text is loaded unless startEmpty is
                // set.
                if (initialText != null) {
                    editState.editText.set(initialText);
                } else if (startEmpty == false) {
                    getCellDataContext().readCell(owner.getSelectedRow(), owner.getSelectedCol(), false, editState.editText);
                }
                CellRef2 cell = getCellDataContext().cellAt(owner.getSelectedRow(), owner.getSelectedCol());
                // With formulas not allowed, a cell with style bit 4096 set, or keyCode 61, gives
                // no editor and a beep.
                if (getBookState().isAllowFormulas() || ((cell == null || (cell.styleIndex & 4096) == 0) && keyCode != 61)) {
                    int oldEditVersion = editVersion;
                    // A listener veto, or a version change made during the callback, cancels the
                    // start without a beep.
                    if (notifyEdit(editState.editText) || oldEditVersion != editVersion) {
                        return false;
                    }
                    loadEditor();
                    activeEditor = editState.formulaEditor;
                    // The formula editor is preferred, unless selectAll is set and a cell editor
                    // exists.
                    if (activeEditor == null || (selectAll && editState.cellEditor != null)) {
                        activeEditor = editState.cellEditor;
                    }
                }
            }
            if (activeEditor != null) {
                // Selection, selected-sheet flags and sheet index are saved for endEdit to restore
                // before writing.
                editState.anchor.copy(getBookState().selection);
                editState.savedValue = BaseValue.copyBooleans(evalContext().selected);
                editState.sheetIndex = getCellDataContext().getSheetIndex();
                activeEdit = editState;
                editState.inProgress = true;
                editState.caretStart = editState.editEnd = editState.editText.size();
                // Given text without startEmpty starts the caret at 0 with the end at its length:
                // the name "Tue" gives 0 to 3.
                if (!(startEmpty || initialText == null)) {
                    editState.caretStart = 0;
                }
                // -1 means no reference has been inserted yet, so a caret at position -1 can never
                // match it.
                editState.refStart = -1;
                reposition();
                setEditControl(activeEditor);
                activeEditor.requestFocus();
            } else {
                Toolkit.getDefaultToolkit().beep();
            }
            owner.markLayoutDirty();
        }
        return activeEdit != null;
    }

    /**
     * Saves a copy of the single selected range as the format source; error 14 when zero or more
     * ranges are selected.
     */
    public final void startFormatPaint() throws CellException {
        if (getBookState().selection.getRangeCount() != 1) {
            throw new CellException((short) 14);
        }
        formatSource = new CellArea(getBookState().selection.getRange(0));
    }

    public final void onEditorChanged(EditControl editor) {
    }

    /**
     * When no edit runs, keeps the formula editor showing the selected cell's stored text,
     * replacing its content only when the text differs.
     */
    private final void syncEditorText() {
        if (editState != null && editState.formulaEditor != null && activeEdit == null) {
            getCellDataContext().readCell(owner.getSelectedRow(), owner.getSelectedCol(), true, textBuffer);
            editState.formulaEditor.getText();
            if (!textBuffer.equalsString(editState.formulaEditor.getText())) {
                editState.formulaEditor.setContent(textBuffer.toString());
            }
        }
    }

    /**
     * Gives focus to the active editor only when the view is displayable, has focus and an editor
     * is attached.
     */
    final void focusChanged() {
        if (owner.isDisplayable() && owner.isFocus() && activeEdit != null && activeEdit.editor != null) {
            activeEdit.editor.requestFocus();
        }
    }

    /**
     * True when the host listens for undo steps (report.Controller's ChangeListeners); an edit
     * makes its UndoableCellEdit only then.
     */
    public final boolean isUndoEnabled() {
        return !listeners.isEmpty();
    }

    /**
     * Hands an edit's undo step to the host's listeners.
     */
    public final void addListenerCommand(report.Command command) {
        fireCommand(command);
    }

    /**
     * Moves the selected sheets to the tab they were dragged to, as View.moveSheet does.
     */
    public final void moveSheetsTo(int index) {
        if (index >= 0) {
            try {
                book().moveSheet(index, evalContext());
            } catch (com.mirafen.util.OperationException e) {
                owner.showError(e);
            }
        }
    }

    /**
     * An invalid sheet index is ignored and the selection stays as it was.
     */
    public final void selectSheetIndex(int sheetIndex) {
        try {
            book().selectSheet(sheetIndex, evalContext());
        } catch (InvalidSheetException e) {
        }
    }

    /**
     * A press on an object that is not selected was released on it (GRObject.endDrag): the click
     * selects the object, as selectObject does.
     */
    final void commitObject(GRObject object) {
        selectObject(object);
    }
}
