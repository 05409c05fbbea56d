/*
 * Shows one sheet of a workbook as a scrollable, paintable grid. It keeps two levels of window
 * settings: the book's in evalContext and the sheet's in props, each copied lazily from the model
 * and written back by commitBounds. It also keeps a cached grid layout (gridView) that getLayout
 * rebuilds whenever boundsDirty is set. Change notices arrive through setViewport, onSheetChanged
 * and onObjectChanged; these mark state dirty and queue flags and bounds, which validateView later
 * consumes to resync the sheet, hand focus to the editor controller, set the scroll bars and
 * repaint only the selection pixels that changed. Painting and measuring entry points such as
 * paintBorder, computeRect and scrollToCell bracket their work with beginPaint and endUpdate,
 * which count nesting and own any canvas borrowed from getGraphics. Scrolling moves pixels with
 * copyArea and repaints only the strips that the move exposes.
 */
package com.mirafen;

import app.format.Canvas;
import app.format.CellRegion;
import app.format.Margins;
import app.format.ObjectIterator;
import app.format.Palette;
import app.format.Rectangle2;
import app.ui.TextHost;
import com.mirafen.util.BaseValue;
import com.mirafen.util.CharBuffer;
import com.mirafen.util.CharScanner;
import com.mirafen.util.Copyable2;
import formula2.CellRange;
import report.Controller;
import report.ScrollableView;
import report.Scroller;

/**
 * Registers with its workbook as a BookView through addView and removeView; as a Copyable2,
 * copyFrom copies another view's workbook contents into this one.
 */
public class SheetView extends ScrollableView implements BookView, Copyable2 {
    /**
     * Book-level window settings for this view, made by getViewState from the workbook's view
     * settings; setting it to null makes the next access copy them again, and commitBounds writes
     * it back to the book.
     */
    private WindowSettings evalContext;
    /**
     * Sheet currently shown. It is null until setSheet or setBookAndSheet assigns it, and
     * isMerged, clearDirtyObjects, mergeCell and paintSelection dereference it directly, so they
     * need a sheet to be set first.
     */
    private AxisMetrics sheet;
    /**
     * Sheet-level settings (selection, scroll positions, zoom) copied from the sheet's design
     * settings by getContext; resetState sets it to null so the next access copies them afresh.
     */
    private ObjectProperties props;
    /**
     * Cached layout of rows, columns and shapes; its contents are current only while boundsDirty
     * is false, and getLayout re-initialises it otherwise.
     */
    private CellGridView gridView;
    /**
     * Canvas bound by the outermost beginPaint and cleared by the matching endUpdate; applyScroll
     * and paintOnce draw through it while the depth is above zero.
     */
    private Canvas canvas;
    /**
     * True when beginPaint fetched the canvas from getGraphics itself, so the outermost endUpdate
     * must release it; a canvas passed in by the caller is left alone.
     */
    private boolean pendingRelease;
    /**
     * While true, getLayout re-initialises gridView before returning it, and getRowHeight and
     * getColumnWidth read the scroll positions saved in props instead of the grid.
     */
    boolean boundsDirty;
    /**
     * Nesting count of successful beginPaint calls; the painter is bound only at depth 1 and
     * released when endUpdate brings the count back to 0.
     */
    private int updateDepth;
    /**
     * Second view whose settings follow this one in setViewport when both show the same sheet or
     * book and the request carries no change flags.
     */
    public SheetView linkedView;
    /**
     * Viewport flags merged by setViewport between validations; validateView acts on them and then
     * resets them to 0.
     */
    private int pendingFlags;
    /**
     * Change flags merged alongside pendingFlags; validateView tests its 4, 8 and 16 bits.
     */
    private int pendingChanges;
    /**
     * Pending minimums start at large sentinels and pending maximums at -2, so the first request
     * sets each of them; later requests only widen the range.
     */
    private int pendingMinRow;
    private int pendingMinCol;
    private int pendingMinTop;
    private int pendingMaxRow;
    private int pendingMaxCol;
    private int pendingMaxBottom;
    /**
     * Area the grid occupies inside the view, set by syncPanels and pushed below the inline editor
     * when one is shown; applyRect repaints it as a whole.
     */
    private Rectangle2 viewBounds;
    /**
     * Re-entry guard for validateView; while it is set, onScrollBarChanged ignores scroll bar
     * events, so bar values set during validation do not feed back as scroll commands.
     */
    boolean inEvent;
    /**
     * Guards the sheet resync part of setViewport against re-entry from the calls it makes.
     */
    public boolean inUpdate;
    /**
     * Guards the restore of saved shape states in setViewport against re-entry.
     */
    public boolean inRecalc;
    private int listenerCount;
    /**
     * Starts with room for two listeners and doubles when full; only the first listenerCount slots
     * are live.
     */
    private ViewListener[] listeners;
    /**
     * Focus state seen at the previous validateView, compared with isFocus to detect a gain or
     * loss of focus.
     */
    private boolean lastEnabled;
    /**
     * Static, so a single flag is shared by all SheetView instances: only the first onPaintOverlay
     * to reach it posts the workbook task.
     */
    static boolean taskQueued;
    /**
     * Scratch rectangle that paintSelection fills with the active cell's pixel bounds and then
     * shrinks before cutting it out of the selection.
     */
    private Margins focusRect = new Margins();
    /**
     * Scratch rectangle reused by paintSelection for each range, header and shape bounds in turn.
     */
    private Margins tempRect = new Margins();
    /**
     * Shared scratch for clip and repaint rectangles; several methods overwrite it, so its value
     * must not be relied on after another call.
     */
    private transient Margins clipRect;
    /**
     * Set when the selection highlight must be recomputed; validateView then calls paintOnce, and
     * clearLayoutDirty resets it after a repaint.
     */
    transient boolean layoutDirty;
    /**
     * Makes the next validateView notify listeners through contentChanged.
     */
    transient boolean contentDirty;
    /**
     * Set by markDirty and cleared by flushLayoutState once the axes have applied their pending
     * changes.
     */
    transient boolean needsRefresh;
    /**
     * Makes the first successful paint in validateView fire shown and reposition the editor.
     */
    transient boolean firstPaint;
    /**
     * Whether the selection highlight is drawn; updateLayoutFlags sets it from the sheet's style
     * and focus, and updateSelectionRegion leaves the region empty when it is false.
     */
    transient boolean selectionActive;
    /**
     * Row axis limit captured by flushLayoutState and used as the vertical bar's limit.
     */
    transient int lastValue;
    /**
     * Pixel region currently drawn as the selection highlight; paintOnce and applyScroll compare
     * it with a freshly built one and redraw only the difference.
     */
    transient CellRegion paintRegion;
    /**
     * Strip exposed above or below the content when a scroll moves it vertically; applyScroll
     * queues it for repaint.
     */
    transient Margins topStripRect;
    /**
     * Strip exposed left or right of the content when a scroll moves it horizontally.
     */
    transient Margins leftStripRect;
    /**
     * Up to four rectangles that applyScroll repaints after a scroll: two header strips plus two
     * exposed strips when both axes move.
     */
    transient Margins[] stripRects;
    /**
     * Edit bar placed at the top of the view by syncPanels when the view settings show it; null
     * otherwise.
     */
    transient RangeEditorView inlineEditor;
    /**
     * Workbook modCount last reported to listeners; flushEvents compares it with the current
     * count.
     */
    transient int lastModCount;
    protected Workbook workbook;

    /**
     * When workbook2 is null, a new Workbook is made inside the super call, locked for the rest of
     * construction and unlocked in finally; a book passed in is not locked here.
     */
    public SheetView(Workbook workbook2, app.ui.Palette viewClient) {
        // super must run first, so the null case is resolved inline and the created book is
        // fetched back afterwards through getModel.
        super(workbook2 != null ? workbook2 : new Workbook(), viewClient);
        this.gridView = new CellGridView();
        this.boundsDirty = true;
        this.listeners = new ViewListener[2];
        boolean createdDefaultBook = false;
        if (workbook2 == null) {
            Workbook workbook3 = (Workbook) getModel();
            workbook3.lock();
            workbook2 = workbook3;
            createdDefaultBook = true;
        }
        try {
            this.workbook = workbook2;
            initViews();
            this.layoutDirty = true;
            this.firstPaint = true;
            setLocked(true);
            this.evalContext = null;
            // Marks the content dirty and drops any sheet settings before the sheet is chosen.
            resetState();
            // getViewState also picks the active sheet, so it is skipped for a book with no
            // sheets, where there is nothing to pick.
            if (workbook2.getSheetCount() > 0) {
                getViewState();
            }
            // Registers for change notices; destroy and setBookAndSheet remove the registration.
            workbook2.addView((BookView) this);
            this.lastModCount = workbook2.modCount;
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (createdDefaultBook) {
                unlock();
            }
        }
    }

    /**
     * Finds the laid-out shape for the object and lets the object attach to it; a CellException is
     * passed to showError instead of propagating.
     */
    public final void dispatchEvent(GRObject event) {
        try {
            ShapeNode findShape = getLayout().findShape(event);
            if (findShape != null) {
                findShape.object.onAttach(findShape);
            }
        } catch (CellException exception) {
            showError(exception);
        }
    }

    /**
     * Duplicates are not checked: a listener added twice is notified twice, and removeListener
     * then drops both entries.
     */
    public final void addListener(ViewListener listener) {
        if (this.listenerCount == this.listeners.length) {
            ViewListener[] newListeners = new ViewListener[(this.listeners.length * 2)];
            System.arraycopy(this.listeners, 0, newListeners, 0, this.listenerCount);
            this.listeners = newListeners;
        }
        // Post-increment store: the listener goes into the old count slot, e.g. count 2 puts it at
        // index 2 and leaves the count at 3.
        ViewListener[] currentListeners = this.listeners;
        int i = this.listenerCount;
        this.listenerCount = i + 1;
        currentListeners[i] = listener;
    }

    /**
     * Allocates the scratch geometry used by painting; stripRects gets four entries because
     * applyScroll may queue two header strips plus two exposed strips.
     */
    private void initViews() {
        this.clipRect = new Margins();
        this.topStripRect = new Margins();
        this.leftStripRect = new Margins();
        this.viewBounds = new Rectangle2();
        this.stripRects = new Margins[4];
        for (int i = 0; i < 4; i++) {
            this.stripRects[i] = new Margins();
        }
        this.paintRegion = new CellRegion();
    }

    /**
     * Shows the first sheet of the given book without forcing the settings to reset.
     */
    public final void attachBook(Workbook workbook2) {
        setBookAndSheet(workbook2, 0, false);
    }

    /**
     * Looks up a workbook, not a sheet, by name in the current book's list and attaches it; an
     * unknown name throws CellException.
     */
    public final void setSheetByName(String name) throws CellException {
        Workbook workbook2 = getWorkbook().books.findByName(name);
        if (workbook2 == null) {
            throw new CellException((short) 6);
        }
        attachBook(workbook2);
    }

    /**
     * Lays out the axis from index and reports whether count entries fit. A count of 0 runs to the
     * axis's lastIndex and always counts as fitting; e.g. index 5 with count 3 sets the limit to 7
     * and succeeds only if lastShownIndex reaches 7.
     */
    private final boolean ensureAxisVisible(AxisLayout axisLayout, int index, int count) {
        int last;
        if (count == 0) {
            last = axisLayout.lastIndex;
        } else {
            last = (index + count) - 1;
        }
        axisLayout.setLimit(last);
        axisLayout.requestRefresh(index);
        axisLayout.layout();
        return count == 0 || axisLayout.lastShownIndex >= last;
    }

    /**
     * Rebuilds paintRegion from nothing; it stays empty when the highlight is off or the view
     * cannot paint.
     */
    private final void updateSelectionRegion() {
        this.paintRegion.setRect(0, 0, 0, 0);
        if (this.selectionActive && canPaint()) {
            ObjectProperties attributes = getContext();
            Selection selection = attributes.selection;
            // The outline form is used only for a single range; rounded corners also need fill
            // ranges to be allowed and the sheet to be unprotected; the active cell cut-out is
            // always requested.
            paintSelection(selection, this.paintRegion, selection.getRangeCount() == 1, selection.getRangeCount() == 1 && attributes.isAllowFillRange() && !this.sheet.isProtected(), true);
        }
    }

    /**
     * Paints overflowing text pane by pane, one call for the main pane plus one for each frozen
     * pane, up to four in all. The call is skipped while the layout is stale, in which case
     * getLayoutIfVisible schedules a layout instead.
     */
    private final void applyOverlays(boolean enable) {
        if (canPaint()) {
            CellGridView layout = getLayoutIfVisible();
            if (layout != null) {
                layout.paintOverflowText(this, enable, true, true);
                if (layout.rowAxis.frozenCount != 0) {
                    layout.paintOverflowText(this, enable, false, true);
                }
                if (layout.colAxis.frozenCount != 0) {
                    layout.paintOverflowText(this, enable, true, false);
                }
                if (layout.rowAxis.frozenCount != 0 && layout.colAxis.frozenCount != 0) {
                    layout.paintOverflowText(this, enable, false, false);
                }
            }
        }
    }

    /**
     * Scrolls one step while a drag point sits at an edge: at or before the header edge it moves
     * back (command 2); at or past the far edge of the bounds it moves forward (command 1). Each
     * axis is tested only if the scroller moves along it.
     */
    public final void onScroll(Scroller scroller, int x, int y) {
        CellGridView layout = getLayout();
        if (layout != null) {
            if (scroller.scrollsHorizontally()) {
                if (x <= layout.colAxis.endBeforeFirst) {
                    adjustScrollPosition(false, 2, 0, true);
                } else if (x >= layout.bounds.right) {
                    adjustScrollPosition(false, 1, 0, true);
                }
            }
            if (scroller.scrollsVertically()) {
                if (y <= layout.rowAxis.endBeforeFirst) {
                    adjustScrollPosition(true, 2, 0, true);
                } else if (y >= layout.bounds.bottom) {
                    adjustScrollPosition(true, 1, 0, true);
                }
            }
        }
    }

    /**
     * Repaints the selection only when something marked the layout dirty since the last repaint.
     */
    private final void paintIfDirty() {
        if (this.layoutDirty) {
            paintOnce();
        }
    }

    /**
     * Copies only between distinct views on different books. If memory runs out mid-copy, the
     * half-filled book is emptied, compacted and set back to defaults, both settings objects are
     * dropped, and the error is rethrown to the caller.
     */
    public final void copyFrom(SheetView sourceView) {
        if (this != sourceView && this.workbook != null && this.workbook != sourceView.workbook) {
            try {
                this.workbook.copy(sourceView.workbook);
            } catch (OutOfMemoryError ex) {
                this.workbook.clearContents();
                this.workbook.compact();
                this.evalContext = null;
                resetState();
                this.workbook.restoreDefaults();
                throw ex;
            }
        }
    }

    public final Palette createPainter() {
        return getPainter();
    }

    public final TextHost newHost() {
        return getSheet2().newAdapter();
    }

    /**
     * Ends and commits any edit, drops laid-out shapes and selected objects, and unregisters from
     * the book. workbook is set to null even if one of these steps throws, so a second call only
     * runs super.destroy.
     */
    public final void destroy() {
        if (this.workbook != null) {
            try {
                CellEditor editor = (CellEditor) getController();
                if (editor != null) {
                    editor.endEdit(false, false);
                    editor.commit();
                }
                releaseLayout();
                this.workbook.removeView(this);
            } finally {
                this.workbook = null;
            }
        }
        super.destroy();
    }

    /**
     * Paints a block of cells onto any canvas through a throwaway layout, so the on-screen grid is
     * untouched. rowCount and colCount are read and written: a count of 0 means run to the sheet's
     * edge, and otherwise on return each holds how many rows or columns fitted. Starting at
     * scalePercent, the zoom drops one percent at a time until the block fits or 10 is reached.
     */
    public final void drawRange(Canvas canvas2, int sx, int sy, int width, int height, int fromRow, int fromCol, int[] rowCount, int[] colCount, int startRow, int startRowOffset, int startCol, int startColOffset, boolean forPrint, boolean printHeadings, boolean forExport, int scalePercent, boolean centerHorizontally, boolean centerVertically, boolean drawBorder) {
        int nRows = rowCount[0];
        int nCols = colCount[0];
        // A separate layout keeps print and export settings and the shrinking zoom away from
        // gridView.
        CellGridView layout = new CellGridView();
        layout.init(getSheet(), getViewState(), getContext(), this, getSheet2(), forPrint, printHeadings);
        // Shares the on-screen grid's palette, so colours match the screen view.
        layout.layoutMetrics = this.gridView.layoutMetrics;
        layout.suppressText = forExport;
        layout.scale = scalePercent;
        layout.markDirty();
        layout.setPainter(canvas2);
        Margins bounds = layout.bounds;
        // width and height bound both the axis pixel limits and the layout rectangle, so layout
        // and painting stop at the same edge.
        layout.colAxis.pixelLimit = width;
        bounds.right = width;
        Margins bounds2 = layout.bounds;
        layout.rowAxis.pixelLimit = height;
        bounds2.bottom = height;
        // Starts each axis at the given first index and offset within it.
        layout.rowAxis.setSpan(startRow, startRowOffset);
        layout.colAxis.setSpan(startCol, startColOffset);
        // CellArea ends are inclusive: fromRow 3 with 4 rows gives last row 6.
        CellArea block = new CellArea(fromRow, fromCol, (fromRow + nRows) - 1, (fromCol + nCols) - 1);
        // An empty count stretches the block to the sheet's edge in that direction.
        if (nRows == 0) {
            block.setLastRow(0x3fffffff);
        }
        if (nCols == 0) {
            block.setLastCol(Short.MAX_VALUE);
        }
        // Shrink the scale until the requested range fits, but not below 10 percent
        while (true) {
            // Both axes are laid out on every pass, even when the rows already fail, so that each
            // pass measures both at the current zoom.
            boolean allVisible = ensureAxisVisible(layout.rowAxis, fromRow, nRows);
            if (!ensureAxisVisible(layout.colAxis, fromCol, nCols)) {
                allVisible = false;
            }
            if (layout.scale <= 10 || allVisible) {
                break;
            }
            // Zoom shrinks by one percent per pass and updateMetrics remeasures at the new scale;
            // e.g. starting at 100, up to 90 passes can run before the floor of 10 ends the loop.
            layout.scale--;
            layout.updateMetrics();
        }
        layout.refreshPending();
        // Counts are reported back only when both were given; e.g. currentIndex 10 and
        // lastShownIndex 40 give 31 rows.
        if (!(rowCount[0] == 0 || colCount[0] == 0)) {
            rowCount[0] = (layout.rowAxis.lastShownIndex - layout.rowAxis.currentIndex) + 1;
            colCount[0] = (layout.colAxis.lastShownIndex - layout.colAxis.currentIndex) + 1;
        }
        // Extent of the painted cells, from the origin to one past each axis's endOffset.
        Margins contentBounds = new Margins(0, 0, layout.colAxis.endOffset + 1, layout.rowAxis.endOffset + 1);
        int offsetX = sx;
        int offsetY = sy;
        // Centring splits the leftover space; e.g. bounds 800 wide with content 600 wide move the
        // origin 100 pixels right.
        if (centerHorizontally) {
            offsetX += (layout.bounds.right - contentBounds.right) / 2;
        }
        if (centerVertically) {
            offsetY += (layout.bounds.bottom - contentBounds.bottom) / 2;
        }
        // The canvas origin carries the caller's position plus any centring, so the layout paints
        // from (0,0).
        canvas2.setOrigin(offsetX, offsetY);
        layout.paintRegion(layout.bounds.left, layout.bounds.top, layout.bounds.width(), layout.bounds.height());
        // Four bars one unit thick are centred on the content edges, each lengthened by one unit
        // so the corners meet.
        if (drawBorder) {
            int unitWidth = layout.unitWidth;
            int unitHeight = layout.unitHeight;
            canvas2.fillRect(contentBounds.left - (unitWidth / 2), contentBounds.top - (unitHeight / 2), (contentBounds.right - contentBounds.left) + unitWidth, unitHeight);
            canvas2.fillRect(contentBounds.left - (unitWidth / 2), contentBounds.bottom - (unitHeight / 2), (contentBounds.right - contentBounds.left) + unitWidth, unitHeight);
            canvas2.fillRect(contentBounds.left - (unitWidth / 2), contentBounds.top - (unitHeight / 2), unitWidth, (contentBounds.bottom - contentBounds.top) + unitHeight);
            canvas2.fillRect(contentBounds.right - (unitWidth / 2), contentBounds.top - (unitHeight / 2), unitWidth, (contentBounds.bottom - contentBounds.top) + unitHeight);
        }
        layout.releasePainter();
    }

    /**
     * Pairs with each beginPaint that returned true; only the outermost call releases the painter
     * and any canvas that beginPaint fetched itself.
     */
    private void endUpdate() {
        this.updateDepth--;
        if (this.updateDepth == 0) {
            CellGridView layout = getLayout();
            layout.releasePainter();
            if (this.pendingRelease) {
                release(this.canvas);
                this.pendingRelease = false;
            }
            this.canvas = null;
        }
    }

    public final void refreshOverlays(boolean immediate) {
        applyOverlays(true);
    }

    /**
     * Makes the shown sheet selected and active in the book settings and refreshes their sheet
     * count; nothing happens without both a sheet and book settings.
     */
    private void applySheetSettings() {
        if (this.sheet != null && this.evalContext != null) {
            int sheetIndex = this.sheet.getSheetIndex();
            if (!this.evalContext.isSelected(sheetIndex)) {
                this.evalContext.select(sheetIndex);
            }
            this.evalContext.activeSheet = sheetIndex;
            this.evalContext.setSheetCount(this.workbook.getSheetCount());
        }
    }

    /**
     * Picks the sheet to show: the current sheet's index, or the book's active sheet when there is
     * none, clamped to the last sheet; e.g. index 5 in a book of 3 sheets shows sheet 2. That
     * sheet alone is then selected and shown.
     */
    private void syncFromBook() {
        if (this.workbook != null && this.workbook.getSheetCount() > 0) {
            int sheet2 = this.sheet == null ? this.workbook.getViewSettings().activeSheet : this.sheet.getSheetIndex();
            int bookSize = this.workbook.getSheetCount();
            if (sheet2 >= bookSize) {
                sheet2 = bookSize - 1;
            }
            selectSheet(sheet2);
            setBookAndSheet(this.workbook, sheet2, false);
        }
    }

    /**
     * Collapses any number of workbook changes since the last call into one bookChanged
     * notification.
     */
    public final void flushEvents() {
        if (this.lastModCount != this.workbook.modCount) {
            fireChange();
            this.lastModCount = this.workbook.modCount;
        }
    }

    public final int getSelectedCol() {
        return getContext().selection.anchor.getColumn();
    }

    public final int getSelectedRow() {
        return getContext().selection.anchor.getRow();
    }

    public final Workbook getWorkbook() {
        return this.workbook;
    }

    /**
     * Made on first use from the book's settings; making it invalidates the layout and switches to
     * the active sheet named in those settings.
     */
    public final WindowSettings getViewState() {
        if (this.evalContext == null) {
            Workbook book = getWorkbook();
            this.evalContext = new WindowSettings(book, this);
            this.evalContext.copy(book.getViewSettings());
            refreshIfDirty();
            setSheet(book.getSheet(this.evalContext.getActiveSheet()));
        }
        return this.evalContext;
    }

    public final int getLastIndex() {
        if (this.sheet != null) {
            return this.sheet.getSheetIndex();
        }
        return 0;
    }

    private final int getHorizontalScroll() {
        if (getLayout() != null) {
            return getLayout().colAxis.getMinVisible();
        }
        return 0;
    }

    final int getVerticalScroll() {
        if (getLayout() != null) {
            return getLayout().rowAxis.getMinVisible();
        }
        return 0;
    }

    private final int getHorizontalLimit() {
        if (getLayout() != null) {
            return getLayout().colAxis.getLimit();
        }
        return 0;
    }

    private final int getLastValue() {
        return this.lastValue;
    }

    /**
     * Returns the grid's first column while the layout is valid, otherwise the scroll position
     * saved in props.
     */
    public final int getColumnWidth() {
        if (!this.boundsDirty) {
            return this.gridView.colAxis.getCurrentIndex();
        }
        return getContext().scrollLeft;
    }

    private final Scroller getActiveEventSource() {
        Controller viewController = getController();
        if (viewController != null) {
            return viewController.getScroller();
        }
        return null;
    }

    final int getSelectedIndex() {
        return getViewState().getSelectionCount();
    }

    /**
     * Returns null while no sheet is set; otherwise re-initialises the grid once per invalidation
     * and clears the flag.
     */
    public final CellGridView getLayout() {
        if (this.boundsDirty) {
            AxisMetrics workbookSheet = getSheet();
            if (workbookSheet == null) {
                return null;
            }
            this.gridView.init(workbookSheet, getViewState(), getContext(), this, getSheet2(), false, false);
            this.boundsDirty = false;
        }
        return this.gridView;
    }

    /**
     * Returns the layout only when the view shows, can paint and has nothing pending. When the
     * view shows but something is pending, a layout pass is scheduled and null is returned so that
     * callers skip painting for now.
     */
    private final CellGridView getLayoutIfVisible() {
        if (isShowing() && canPaint()) {
            if (!this.boundsDirty && !needsLayoutUpdate()) {
                return getLayout();
            }
            scheduleLayout();
        }
        return null;
    }

    public final Palette getPainter() {
        return this.workbook.getPalette();
    }

    /**
     * Evaluates the text as a reference relative to the selected cell and accepts it only when it
     * resolves to a sheet of this same workbook; anything else throws CellException.
     */
    public final Selection findCell(String name, int type) throws CellException {
        CellRange hyperlink = this.workbook.getCalc().calcFormulaText(name, this.sheet, getSelectedRow(), getSelectedCol(), false, type);
        Selection info = new Selection();
        if (info.selectReference(hyperlink) && info.sheet != null && info.sheet.getWorkbook() == this.workbook) {
            return info;
        }
        throw new CellException((short) 7);
    }

    /**
     * Builds the selection into the given region in pixels. It adds each visible range (as a frame
     * when outlineOnly is set, otherwise as a solid block), then any selected headers, then cuts
     * out the active cell. Shape handles and highlighted references are then toggled in, and
     * finally a frame is drawn around the inline editor.
     */
    private final void paintSelection(Selection info, CellRegion selection, boolean outlineOnly, boolean roundedCorners, boolean extendForFormula) {
        Margins cellRect = this.tempRect;
        int topExtend = 1;
        int bottomExtend = -1;
        int leftExtend = 1;
        int rightExtend = -1;
        CellGridView layout = getLayout();
        AxisLayout rowAxis = layout.rowAxis;
        AxisLayout colAxis = layout.colAxis;
        // Scratch region owned by the workbook's list and shared with other views, so its contents
        // are only valid within this call.
        CellRegion work = this.workbook.books.columns;
        work.flush2();
        boolean hasFocus = false;
        int listIndex = 0;
        // The active cell grows to its whole merged area when it lies in one, so the cut-out later
        // covers the entire merge.
        CellArea block = new CellArea(info.anchor.getRow(), info.anchor.getColumn());
        CellArea editPt = new CellArea(block);
        if (isInSelection(editPt)) {
            CellArea merged = this.sheet.getMergedRange(editPt.getFirstRow(), editPt.getFirstCol());
            if (merged != null) {
                block.copy(merged);
            }
            hasFocus = layout.computeRangeRect(block.getFirstRow(), block.getFirstCol(), block.getLastRow(), block.getLastCol(), this.focusRect, true, true);
        } else {
            hasFocus = layout.computeRangeRect(info.anchor.getRow(), info.anchor.getColumn(), info.anchor.getRow(), info.anchor.getColumn(), this.focusRect, true, true);
        }
        int i = 0;
        // Ranges that do not reach the visible area are skipped because computeRangeRect returns
        // false for them.
        while (i < info.getRangeCount()) {
            CellArea range = info.getRange(i);
            if (layout.computeRangeRect(range.getFirstRow(), range.getFirstCol(), range.getLastRow(), range.getLastCol(), cellRect, true, true)) {
                // Clip for the range: it covers everything up to the pixel limits, but a range
                // that spans less than all columns or all rows is pushed past the header strip so
                // it never paints into the headers.
                Margins selectionRect = new Margins(colAxis.startOffset, rowAxis.startOffset, colAxis.pixelLimit, rowAxis.pixelLimit);
                if (!range.coversAllColumns()) {
                    selectionRect.left = colAxis.endBeforeFirst + 1;
                }
                if (!range.coversAllRows()) {
                    selectionRect.top = rowAxis.endBeforeFirst + 1;
                }
                // When the range contains the active cell, each side where the range reaches
                // further loses its one-pixel shrink. E.g. a range ending exactly at the active
                // cell's right edge keeps rightExtend at -1, so the cut-out stops one pixel short
                // and the frame stays visible there.
                if (cellRect.left <= this.focusRect.left && cellRect.right >= this.focusRect.right && cellRect.top <= this.focusRect.top && cellRect.bottom >= this.focusRect.bottom) {
                    if (cellRect.left < this.focusRect.left) {
                        leftExtend = 0;
                    }
                    if (cellRect.right > this.focusRect.right) {
                        rightExtend = 0;
                    }
                    if (cellRect.top < this.focusRect.top) {
                        topExtend = 0;
                    }
                    if (cellRect.bottom > this.focusRect.bottom) {
                        bottomExtend = 0;
                    }
                }
                // Frame pieces lie up to three pixels outside cellRect, with a band along each
                // side plus the rectangle inset by one pixel; how the pieces combine is up to
                // CellRegion's addRect.
                if (outlineOnly) {
                    // Top and left start three pixels out, but when that would land inside the
                    // header strip they are pulled back to just past it, so the frame does not
                    // cover the headers.
                    int top = cellRect.top - 3;
                    if (top > 0 && top <= rowAxis.endBeforeFirst && rowAxis.endBeforeFirst != 0) {
                        top = rowAxis.endBeforeFirst + 1;
                    }
                    int left = cellRect.left - 3;
                    if (left > 0 && left <= colAxis.endBeforeFirst && colAxis.endBeforeFirst != 0) {
                        left = colAxis.endBeforeFirst + 1;
                    }
                    // With rounded corners the bottom and right bands stop two pixels short,
                    // leaving that corner to the five-pixel square added below; otherwise the
                    // bands run three pixels further and meet.
                    byte endBias = (byte) (roundedCorners ? -2 : 3);
                    work.setRect(left, top, cellRect.right + 3, cellRect.top);
                    work.addRect(left, cellRect.bottom, cellRect.right + endBias, cellRect.bottom + 3);
                    work.addRect(left, top, cellRect.left, cellRect.bottom);
                    work.addRect(cellRect.right, top, cellRect.right + 3, cellRect.bottom + endBias);
                    work.addRect(cellRect.left + 1, cellRect.top + 1, cellRect.right - 1, cellRect.bottom - 1);
                    if (roundedCorners) {
                        work.addRect(cellRect.right - 1, cellRect.bottom - 1, cellRect.right + 4, cellRect.bottom + 4);
                    }
                    // A range whose top edge is at or above the view's top also adds a strip over
                    // the header band above it, and the left edge is handled the same way below.
                    if (cellRect.top <= 0) {
                        work.addRect(left, 0, cellRect.right + 3, rowAxis.endBeforeFirst);
                    }
                    if (cellRect.left <= 0) {
                        work.addRect(0, top, colAxis.endBeforeFirst, cellRect.bottom + 3);
                    }
                } else {
                    work.setFromRect(cellRect);
                }
                // Clipping and union happen per range, so one range's frame never spills into the
                // headers before joining the others.
                work.clip(selectionRect);
                selection.union(work);
            }
            i++;
        }
        // Header selections add the pixel bounds of the matching header or frozen area.
        if (info.isTopLeftHeaderSelected() && layout.getVisibleBounds(cellRect)) {
            selection.addRect(cellRect.left, cellRect.top, cellRect.right, cellRect.bottom);
        }
        if (info.isColHeaderSelected() && layout.getHeaderBounds(cellRect)) {
            selection.addRect(cellRect.left, cellRect.top, cellRect.right, cellRect.bottom);
        }
        if (info.isRowHeaderSelected() && layout.getFrozenBounds(cellRect)) {
            selection.addRect(cellRect.left, cellRect.top, cellRect.right, cellRect.bottom);
        }
        // the active cell is cut out of the ranges; with an object selected in their place it shows none
        hasFocus &= info.getRangeCount() != 0;
        // The focus rectangle is first shrunk by the per-side extends and then toggled out of the
        // region.
        if (hasFocus && extendForFormula) {
            this.focusRect.left += leftExtend;
            this.focusRect.right += rightExtend;
            this.focusRect.top += topExtend;
            this.focusRect.bottom += bottomExtend;
            selection.xor(this.focusRect);
        }
        // Handles for each laid-out shape with bounds are built in the shape's own coordinates,
        // moved to the shape's offset and toggled into the region.
        ShapeNode shape = layout.shapes;
        while (shape != null) {
            if (shape.getBounds(cellRect)) {
                // a selected object shows its handles (GRObject.buildHandles), where the mouse
                // takes them to resize it
                shape.object.buildHandles((CellEditor) getController(), work, shape.getWidth(), shape.getHeight());
                work.offset(shape.offset.left, shape.offset.top);
                selection.xorRegion(work);
            }
            shape = shape.next;
        }
        // Each highlighted reference toggles its shape's bounds and then adds the region that the
        // node builds for itself.
        HighlightNode node = info.firstHighlight;
        while (node != null) {
            ShapeNode nodeShape = layout.findShapeByRef(node.ref);
            if (nodeShape != null) {
                if (nodeShape.getBounds(cellRect)) {
                    selection.xor(cellRect);
                }
                node.addRegion(this, work);
                selection.union(work);
            }
            node = node.next;
        }
        // The editor's area is toggled out and four one-pixel lines frame it from outside.
        if (((CellEditor) getController()).getEditorBounds(cellRect)) {
            selection.xor(cellRect);
            selection.addRect(cellRect.left - 1, cellRect.top - 1, cellRect.right + 1, cellRect.top);
            selection.addRect(cellRect.left - 1, cellRect.top, cellRect.left, cellRect.bottom);
            selection.addRect(cellRect.right, cellRect.top, cellRect.right + 1, cellRect.bottom);
            selection.addRect(cellRect.left - 1, cellRect.bottom, cellRect.right + 1, cellRect.bottom + 1);
        }
    }

    public final Selection getSelection() {
        return getContext().selection;
    }

    public final AxisMetrics getSheet() {
        return this.sheet;
    }

    /**
     * Calls getViewState first so the active sheet is set before its design settings are read; the
     * sheet must not be null at that point.
     */
    public final ObjectProperties getContext() {
        if (this.props == null) {
            getViewState();
            AxisMetrics workbookSheet = getSheet();
            this.props = new ObjectProperties(workbookSheet, this);
            this.props.copy(workbookSheet.getDesignSettings());
        }
        return this.props;
    }

    protected final short getButtonMode() {
        return getViewState().getShowTabs();
    }

    public final int getCount() {
        if (this.workbook == null) {
            return 0;
        }
        return this.workbook.getSheetCount();
    }

    /**
     * Copies the name of the sheet at sheetIndex into the buffer; the index must name an existing
     * sheet.
     */
    public final void fillItemBounds(int sheetIndex, CharBuffer nameOut) {
        nameOut.set(this.workbook.getSheet(sheetIndex).getName());
    }

    public final int getRowHeight() {
        if (!this.boundsDirty) {
            return this.gridView.rowAxis.getCurrentIndex();
        }
        return getContext().scrollTop;
    }

    /**
     * Full invalidation: the selection, both axes, the size, the scroll bars and the grid layout,
     * followed by a repaint of the whole grid rectangle.
     */
    public final void relayout() {
        markLayoutDirty();
        markDirty(true);
        invalidateSize();
        invalidateBars();
        this.gridView.resetLayout();
        applyRect(this.viewBounds);
    }

    /**
     * Repaints only the scrolling part of the grid, right of and below the frozen panes; e.g.
     * frozenEnd 99 and pixelLimit 500 give a width of 400 starting at 100.
     */
    private final void updateLayout() {
        CellGridView layout = getLayoutIfVisible();
        if (layout != null) {
            setRect(layout.colAxis.frozenEnd + 1, layout.rowAxis.frozenEnd + 1, layout.colAxis.pixelLimit - (layout.colAxis.frozenEnd + 1), layout.rowAxis.pixelLimit - (layout.rowAxis.frozenEnd + 1));
        }
    }

    public final void invalidateCursor() {
        if (getController() != null) {
            ((CellEditor) getController()).reposition();
        }
    }

    /**
     * Repaints one object of this sheet, grown by its border padding. A structural change also
     * marks the shapes for layout, and an insert or structural change makes the selection repaint.
     * The repaint is skipped while the object is previewing and being edited by this view's
     * controller, and while the layout is stale.
     */
    public final void onObjectChanged(GRObject obj, boolean structuralChange, boolean isInsert) {
        if (obj.owner == this.sheet) {
            if (isInsert && this.props != null) {
                // A newly inserted object is refreshed in the selection before anything is
                // measured.
                this.props.selection.refreshObject(obj);
            }
            CellGridView layout = getLayoutIfVisible();
            if (layout != null && (!obj.previewing || !obj.isEditedBy((CellEditor) getController()))) {
                if (structuralChange) {
                    layout.markShapesDirty();
                }
                // Non-short-circuit or; both operands are plain booleans.
                if (isInsert | structuralChange) {
                    markLayoutDirty();
                }
                CellBounds anchor = obj.m_pos;
                layout.computeShapeRectFor(anchor, this.clipRect);
                int editPadding = obj.getBorderPadding();
                this.clipRect.inflate(editPadding, editPadding);
                repaintRect(this.clipRect);
            }
        }
    }

    /**
     * Forwards a sheet-wide change to onObjectChanged for each laid-out shape; on insert, the
     * objects are first cleared from the selection.
     */
    public final void onSheetChanged(AxisMetrics notifySheet, boolean structuralChange, boolean isInsert) {
        if (this.sheet == notifySheet) {
            if (isInsert && this.props != null) {
                this.props.selection.clearObjects();
            }
            CellGridView layout = getLayout();
            if (layout != null) {
                if (structuralChange) {
                    layout.markShapesDirty();
                }
                ShapeNode shape = layout.shapes;
                while (shape != null) {
                    onObjectChanged(shape.object, structuralChange, isInsert);
                    shape = shape.next;
                }
                if (isInsert | structuralChange) {
                    markLayoutDirty();
                }
            }
        }
    }

    /**
     * Acts only while the layout is valid. It saves the grid's first row and column into props
     * before setting boundsDirty, and this order matters because getRowHeight and getColumnWidth
     * read the grid only while boundsDirty is false.
     */
    final void refreshIfDirty() {
        if (!this.boundsDirty) {
            if (this.props != null) {
                this.props.scrollTop = getRowHeight();
                this.props.scrollLeft = getColumnWidth();
            }
            this.boundsDirty = true;
            relayout();
        }
    }

    /**
     * Repaints the pixel band of rows top to bottom, widened by three pixels each way and clamped
     * between the frozen rows' end and the pixel limit. With frozen rows, the loop runs a second
     * pass with first set to false. The cursor is repositioned when the selected row falls in the
     * range.
     */
    private final void scrollToRow(int top, int bottom, boolean includeHeader) {
        if (isShowing()) {
            boolean first = true;
            CellGridView layout = getLayoutIfVisible();
            while (layout != null) {
                if (layout.rowAxis.adjustRange(top, bottom, first)) {
                    int areaTop = layout.rowAxis.rangeStart;
                    int areaBottom = layout.rowAxis.rangeEnd;
                    // Three pixels cover the selection frame drawn outside the cells, which
                    // paintSelection places up to three pixels out.
                    areaTop -= 3;
                    if (areaTop < layout.rowAxis.frozenEnd + 1) {
                        areaTop = layout.rowAxis.frozenEnd + 1;
                    }
                    areaBottom += 3;
                    if (areaBottom > layout.rowAxis.pixelLimit) {
                        areaBottom = layout.rowAxis.pixelLimit;
                    }
                    // includeHeader starts the band at x 0 so the row headers repaint too;
                    // otherwise it starts past the frozen columns.
                    int areaLeft = includeHeader ? 0 : layout.colAxis.frozenEnd + 1;
                    setRect(areaLeft, areaTop, (layout.colAxis.endOffset + 2) - areaLeft, areaBottom - areaTop);
                }
                if (!first || layout.rowAxis.frozenCount == 0) {
                    break;
                }
                first = false;
            }
            int currentRow = getSelectedRow();
            if (currentRow >= top && currentRow <= bottom) {
                invalidateCursor();
            }
        }
    }

    /**
     * With fullInvalidate and a valid layout, both axes are flagged for refresh as well; with a
     * stale layout the next getLayout rebuilds them anyway.
     */
    public final void markDirty(boolean fullInvalidate) {
        this.needsRefresh = true;
        if (fullInvalidate && !this.boundsDirty) {
            AxisLayout rowAxis = this.gridView.rowAxis;
            this.gridView.colAxis.needsRefresh = true;
            rowAxis.needsRefresh = true;
        }
        invalidateView();
    }

    /**
     * Also flags the controller so the edit bar text is refreshed, then schedules a selection
     * repaint.
     */
    public final void markLayoutDirty() {
        invalidateCursor();
        // the edit bar shows the text of the cell the selection moved to (CellEditor.refresh)
        if (getController() != null) {
            ((CellEditor) getController()).boundsDirty = true;
        }
        this.layoutDirty = true;
        invalidateView();
    }

    /**
     * Drops the sheet settings so getContext copies them again, and invalidates the layout if it
     * is valid.
     */
    public final void resetState() {
        this.contentDirty = true;
        this.props = null;
        refreshIfDirty();
    }

    /**
     * Without book settings yet, the view counts as ready.
     */
    public final boolean isViewReady() {
        if (this.evalContext != null) {
            return this.evalContext.isReady();
        }
        return true;
    }

    /**
     * Reads the horizontal scroll bar mode: 1 always on, 2 only while focused, and any other value
     * off.
     */
    protected final boolean isLeftButtonEnabled() {
        switch (getContext().getShowHScrollBar()) {
            case 1:
                return true;
            case 2:
                return isFocus();
            default:
                return false;
        }
    }

    /**
     * Same rule as isLeftButtonEnabled, read from the vertical scroll bar mode.
     */
    protected final boolean isRightButtonEnabled() {
        switch (getContext().getShowVScrollBar()) {
            case 1:
                return true;
            case 2:
                return isFocus();
            default:
                return false;
        }
    }

    /**
     * Whether the sheet with this index is selected in the book settings.
     */
    public final boolean isItemEnabled(int row) {
        return getViewState().isSelected(row);
    }

    /**
     * Recomputes the grid area and, when the edit bar is on and the view has room, places the
     * inline editor across the top and takes its height from the grid. E.g. a view 300 high with
     * an editor 24 high leaves 276, and the height is clamped at 0. When the bar is turned off,
     * the editor is detached from the controller and dropped.
     */
    public final void syncPanels() {
        super.syncPanels();
        super.getViewBounds(this.viewBounds);
        CellEditor uiController = (CellEditor) getController();
        WindowSettings evalContext2 = getViewState();
        boolean showInline = uiController != null && this.viewBounds.width > 0 && this.viewBounds.height > 0 && evalContext2.isShowEditBar();
        if (showInline) {
            if (this.inlineEditor == null) {
                this.inlineEditor = new RangeEditorView(uiController);
                setValue(this.inlineEditor, false);
            }
            int editorHeight = this.inlineEditor.getRowHeight();
            this.inlineEditor.setBounds(this.viewBounds.x, this.viewBounds.y, this.viewBounds.width, editorHeight);
            this.viewBounds.y += editorHeight;
            this.viewBounds.height -= editorHeight;
            if (this.viewBounds.height < 0) {
                this.viewBounds.height = 0;
            }
        } else if (this.inlineEditor != null) {
            uiController.setHeightControl((EditControl) null);
            setOption(this.inlineEditor, false);
            this.inlineEditor = null;
        }
        if (getLayout() != null) {
            getLayout().setBounds(this.viewBounds);
        }
    }

    /**
     * Passes the reset sentinels as bounds, so only the flags are merged into the pending state.
     */
    public final void scrollTo(int flags, int changes) {
        setViewport(flags, changes, 32768, 1073741824, 32768, -2, -2, -2);
    }

    /**
     * Applies what must happen at once and queues the rest for validateView. Bit 256 restores the
     * shapes' saved states; the low four bits may reload or resync the sheet; every flag and bound
     * left over is merged into the pending fields.
     */
    public final void setViewport(int viewportFlags, int changeFlags, int minRow, int minCol, int minTop, int maxRow, int maxCol, int maxBottom) {
        // Mirroring applies only to requests without change flags: 8 copies the sheet settings to
        // the linked view and 2 copies the book settings when both views share a book, after which
        // the linked view is told to scroll.
        if (this.linkedView != null && this.sheet == this.linkedView.sheet && changeFlags == 0) {
            if (viewportFlags == 8 && this.sheet == this.linkedView.sheet) {
                this.linkedView.getContext().copy(getContext());
                this.linkedView.scrollTo(viewportFlags, 0);
            } else if (viewportFlags == 2 && getWorkbook() == this.linkedView.getWorkbook()) {
                this.linkedView.getViewState().copy(getViewState());
                this.linkedView.scrollTo(viewportFlags, 0);
            }
        }
        // Each laid-out shape gets back its saved state. Content is marked dirty only when no edit
        // is in progress, and the bit is cleared so it is never queued.
        if ((viewportFlags & 256) != 0) {
            if (!this.inRecalc) {
                this.inRecalc = true;
                if (this.gridView != null) {
                    ShapeNode shape = this.gridView.shapes;
                    while (shape != null) {
                        shape.object.restoreState(shape.savedState);
                        shape = shape.next;
                    }
                }
                markLayoutDirty();
                if (getController() == null || !((CellEditor) getController()).isEditing()) {
                    this.contentDirty = true;
                }
                this.inRecalc = false;
            }
            viewportFlags &= -257;
        }
        if (!this.inUpdate) {
            this.inUpdate = true;
            // Any of the low four bits triggers a resync here; 128 in the change flags first drops
            // the sheet settings.
            if ((viewportFlags & 15) != 0) {
                if ((changeFlags & 128) != 0) {
                    resetState();
                }
                // Needs a book with settings and sheets. Bit 1 reloads the book's active sheet
                // with a forced reset, while bit 4 together with change bit 256 or 512 resyncs
                // from the book. Clearing bits 1 and 4 afterwards keeps validateView from
                // repeating them.
                if (!(this.workbook == null || this.workbook.getViewSettings() == null || this.workbook.getSheetCount() <= 0)) {
                    if ((viewportFlags & 1) != 0) {
                        setBookAndSheet(this.workbook, this.workbook.getViewSettings().activeSheet, true);
                    } else if ((viewportFlags & 4) != 0 && (changeFlags & 768) != 0) {
                        syncFromBook();
                    }
                    viewportFlags &= -6;
                }
                // Change bit 64 also drops the book settings, so they are copied from the book
                // again.
                if ((changeFlags & 64) != 0) {
                    this.evalContext = null;
                    resetState();
                }
                refreshIfDirty();
            }
            invalidateView();
            this.inUpdate = false;
        }
        // the request ends a drawing mode when it is made, so a mode set after it stays
        if (viewportFlags != 0 && getController() != null) {
            ((CellEditor) getController()).commit();
        }
        // Flags are OR-ed in and bounds only widen; e.g. requests with minRow 4 and then 2 leave
        // 2, and maxRow -2 then 7 leaves 7.
        this.pendingFlags |= viewportFlags;
        this.pendingChanges |= changeFlags;
        if (minRow < this.pendingMinRow) {
            this.pendingMinRow = minRow;
        }
        if (minCol < this.pendingMinCol) {
            this.pendingMinCol = minCol;
        }
        if (minTop < this.pendingMinTop) {
            this.pendingMinTop = minTop;
        }
        if (maxRow > this.pendingMaxRow) {
            this.pendingMaxRow = maxRow;
        }
        if (maxCol > this.pendingMaxCol) {
            this.pendingMaxCol = maxCol;
        }
        if (maxBottom > this.pendingMaxBottom) {
            this.pendingMaxBottom = maxBottom;
        }
    }

    /**
     * An unlocked view always counts as needing updates; a locked one asks the column axis, and
     * the two methods below follow the same rule.
     */
    private final boolean needsHorizontalBar() {
        return !isLocked() || this.gridView.colAxis.needsUpdate();
    }

    private final boolean needsLayoutUpdate() {
        return !isLocked() || this.gridView.hasPendingChanges();
    }

    private final boolean needsVerticalBar() {
        return !isLocked() || this.gridView.rowAxis.needsUpdate();
    }

    /**
     * The fire methods walk only the live slots, in the order the listeners were added.
     */
    private final void fireChange() {
        for (int i = 0; i < this.listenerCount; i++) {
            this.listeners[i].bookChanged();
        }
    }

    final void fireObjectAdded(GRObject obj) {
        for (int i = 0; i < this.listenerCount; i++) {
            this.listeners[i].objectAdded(obj);
        }
    }

    final void fireObjectRemoved(GRObject obj) {
        for (int i = 0; i < this.listenerCount; i++) {
            this.listeners[i].objectRemoved(obj);
        }
    }

    private final void fireRepaint() {
        for (int i = 0; i < this.listenerCount; i++) {
            this.listeners[i].contentChanged();
        }
    }

    private final void fireShown() {
        for (int i = 0; i < this.listenerCount; i++) {
            this.listeners[i].shown();
        }
    }

    private final void fireLayout() {
        for (int i = 0; i < this.listenerCount; i++) {
            this.listeners[i].validated();
        }
    }

    /**
     * Converts an anchor given in sheet units to pixels inside a full beginPaint bracket; throws
     * CellException when the view cannot paint, and returns what computeShapeRectFor returns.
     */
    public final int getCellBounds(double left, double top, double right, double bottom, Margins outBounds) throws CellException {
        if (!beginPaint(null, true)) {
            throw new CellException((short) 1);
        }
        try {
            CellBounds anchor = new CellBounds();
            anchor.setRange(left, top, right, bottom);
            return this.gridView.computeShapeRectFor(anchor, outBounds);
        } finally {
            endUpdate();
        }
    }

    /**
     * Same as getCellBounds, except that the result is in twips with right and bottom turned into
     * width and height.
     */
    public final int getCellBoundsMm(double left, double top, double right, double bottom, Margins outBounds) throws CellException {
        if (!beginPaint(null, true)) {
            throw new CellException((short) 1);
        }
        try {
            CellBounds anchor = new CellBounds();
            anchor.setRange(left, top, right, bottom);
            int startIndex = this.gridView.computeShapeRectFor(anchor, outBounds);
            // Pixels to twips: position plus width and height
            outBounds.left = (outBounds.left * 1440) / this.gridView.headerWidth;
            outBounds.right = ((outBounds.right * 1440) / this.gridView.headerWidth) - outBounds.left;
            outBounds.top = (outBounds.top * 1440) / this.gridView.headerHeight;
            outBounds.bottom = ((outBounds.bottom * 1440) / this.gridView.headerHeight) - outBounds.top;
            return startIndex;
        } finally {
            endUpdate();
        }
    }

    public final void objectAttached(GRObject obj) {
    }

    /**
     * Drops the laid-out shapes and any objects held in the selection, since both refer to the
     * sheet being left.
     */
    private final void releaseLayout() {
        this.gridView.clearShapes();
        if (this.props != null) {
            this.props.selection.clearObjects();
        }
    }

    /**
     * Paints the grid inside the clip intersected with the layout bounds. Paint errors are
     * printed, so the canvas state is popped and the superclass still paints its part.
     */
    public final void paintBorder(Canvas canvas2, int clipX, int clipY, int clipWidth, int clipHeight) {
        if (beginPaint(canvas2, true)) {
            CellGridView layout = getLayout();
            try {
                this.clipRect.set(clipX, clipY, clipX + clipWidth, clipY + clipHeight);
                if (this.clipRect.intersectWith(layout.bounds)) {
                    canvas2.pushState();
                    canvas2.clipTo(this.clipRect);
                    try {
                        layout.paintRegion(clipX, clipY, clipWidth, clipHeight);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    } finally {
                        canvas2.popState();
                    }
                }
            } finally {
                endUpdate();
            }
        }
        super.paintRect(canvas2, clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Draws one object's handle layer in place. The canvas is shifted so the object's bounds start
     * at the origin and switched to the sheet's draw mode and the shape's zoom; the three are
     * restored afterwards in reverse order.
     */
    public final void paintHit(Canvas canvas2, GRObject event) {
        if (beginPaint(canvas2, false)) {
            try {
                CellGridView layout = getLayout();
                ShapeNode shape = layout.findShape(event);
                if (shape != null) {
                    int x = shape.originX();
                    int y = shape.originY();
                    Margins originalBounds = shape.object.getBoundsAt(canvas2, x, y);
                    if (originalBounds != null) {
                        canvas2.translate(-originalBounds.left, -originalBounds.top);
                    }
                    int savedPaletteMode = canvas2.getDrawMode();
                    canvas2.setDrawMode(this.props.getDrawMode());
                    // at the view's zoom, as a printed grid draws its shapes (CellGridView.paintRegion)
                    int savedZoom = canvas2.getZoom();
                    canvas2.setZoom(shape.scale);
                    shape.object.layoutHandle(layout, shape, x, y, layout.shapeClip);
                    canvas2.setZoom(savedZoom);
                    canvas2.setDrawMode(savedPaletteMode);
                    if (originalBounds != null) {
                        canvas2.translate(originalBounds.left, originalBounds.top);
                    }
                }
            } finally {
                endUpdate();
            }
        }
    }

    /**
     * Draws the selection region and then the controller's own painting, both clipped to the grid;
     * the clip is restored even if drawing throws.
     */
    public final void onPaintOverlay(Canvas canvas2, int clipX, int clipY, int clipWidth, int clipHeight) {
        if (beginPaint(canvas2, true)) {
            try {
                this.clipRect.set(clipX, clipY, clipX + clipWidth, clipY + clipHeight);
                CellGridView layout = getLayout();
                if (this.clipRect.intersectWith(layout.bounds)) {
                    canvas2.clipTo(this.clipRect);
                    try {
                        canvas2.drawRegion(this.paintRegion, clipX, clipY, clipWidth, clipHeight);
                        ((CellEditor) getController()).paint(canvas2);
                    } finally {
                        canvas2.restoreClip();
                    }
                }
            } finally {
                endUpdate();
            }
        }
        // Hand the workbook to the application executor once per process
        if (!taskQueued) {
            // The flag is set before the call, so a failed submission is swallowed and is never
            // retried.
            taskQueued = true;
            try {
                getBatch().getThreadPool().execute((Runnable) this.workbook);
            } catch (Throwable th) {
            }
        }
    }

    /**
     * Pixel rectangle for an inclusive cell range, measured inside a full beginPaint bracket;
     * throws CellException when the view cannot paint.
     */
    public final int computeRect(int startRow, int startCol, int endRowInclusive, int endColInclusive, Margins outBounds) throws CellException {
        if (!beginPaint(null, true)) {
            throw new CellException((short) 1);
        }
        try {
            return this.gridView.computeVisibleRect(startRow, startCol, endRowInclusive, endColInclusive, outBounds);
        } finally {
            endUpdate();
        }
    }

    /**
     * The layout is fetched before computeRect, so the conversion is skipped when there was no
     * sheet. Unlike getCellBoundsMm, right and bottom stay as edges; e.g. 144 pixels at
     * headerWidth 96 give 2160.
     */
    public final int computeRectMm(int startRow, int startCol, int endRowInclusive, int endColInclusive, Margins outBounds) throws CellException {
        CellGridView layout = getLayout();
        int startIndex = computeRect(startRow, startCol, endRowInclusive, endColInclusive, outBounds);
        if (layout != null) {
            outBounds.left = (outBounds.left * 1440) / layout.headerWidth;
            outBounds.right = (outBounds.right * 1440) / layout.headerWidth;
            outBounds.top = (outBounds.top * 1440) / layout.headerHeight;
            outBounds.bottom = (outBounds.bottom * 1440) / layout.headerHeight;
        }
        return startIndex;
    }

    /**
     * Compacts the array in place while keeping the order of the others, and removes every entry
     * identical to the listener.
     */
    public final void removeListener(ViewListener listener) {
        int nextIndex = 0;
        for (int i = 0; i < this.listenerCount; i++) {
            if (this.listeners[i] != listener) {
                this.listeners[nextIndex++] = this.listeners[i];
            }
        }
        this.listenerCount = nextIndex;
    }

    /**
     * Sets the selected flag on exactly the selection's objects: it is cleared on every object of
     * the sheet first and then set for each selected one. Needs both a sheet and sheet settings.
     */
    final void clearDirtyObjects() {
        ObjectCursor objectCursor = new ObjectCursor(this.sheet.objects);
        if (objectCursor.first()) {
            do {
                objectCursor.current.selected = false;
            } while (objectCursor.next());
        }
        for (GRObject obj = this.props.selection.firstObject(); obj != null; obj = this.props.selection.nextObject()) {
            obj.selected = true;
        }
    }

    /**
     * Writes the view back to the model: window bounds in twips from pixels at screen DPI (e.g. x
     * 96 at 96 DPI gives 1440, with right as left plus width), then scroll positions and sheet
     * settings, then object flags, and last the book settings.
     */
    public final void commitBounds() {
        if (this.evalContext != null) {
            // Bounds are saved only while showing, so a hidden view keeps its previous window
            // bounds.
            if (isShowing()) {
                this.evalContext.left = (this.viewBounds.x * 1440) / BaseValue.screenDpiX;
                this.evalContext.top = (this.viewBounds.y * 1440) / BaseValue.screenDpiY;
                this.evalContext.right = this.evalContext.left + ((this.viewBounds.width * 1440) / BaseValue.screenDpiX);
                this.evalContext.bottom = this.evalContext.top + ((this.viewBounds.height * 1440) / BaseValue.screenDpiY);
            }
            if (this.props != null) {
                this.props.scrollTop = getRowHeight();
                this.props.scrollLeft = getColumnWidth();
                this.sheet.getDesignSettings().copy(this.props);
                clearDirtyObjects();
            }
            this.workbook.getViewSettings().copy(this.evalContext);
        }
    }

    /**
     * Command 1 moves one step forward, making the next index the last shown one while the last
     * shown index is below the limit; 2 moves one step back; 3 makes the index before the first
     * the last shown one; 4 puts the first index just past the last shown one; 5 and 601 jump to
     * nextValue. Unknown commands leave the index alone. The result is clamped to the minimum and
     * scrollLimit, and nothing happens when it equals the current first index (or the last shown
     * index, for moves that set the last shown index).
     */
    final void adjustScrollPosition(boolean vertical, int command, int nextValue, boolean updateScrollbar) {
        AxisLayout axis = vertical ? getLayout().rowAxis : getLayout().colAxis;
        // A pending edit is committed before the axis moves.
        if (getController() != null && ((CellEditor) getController()).isEditing()) {
            commitPendingEdit();
        }
        int firstIndex = axis.getCurrentIndex();
        int adjustedIndex = firstIndex;
        int minIndex = axis.getMinVisible();
        // Example with first 10, last shown 30 and drawnEnd 100: command 1 asks for 31 as the last
        // shown, and command 4 makes 31 the first.
        int maxIndex = axis.drawnEnd;
        int lastShown = axis.getLastShownIndex();
        boolean setsLastShown = false;
        switch (command) {
            case 1:
                if (lastShown >= maxIndex) {
                    adjustedIndex++;
                    break;
                } else {
                    adjustedIndex = lastShown + 1;
                    setsLastShown = true;
                    break;
                }
            case 2:
                adjustedIndex--;
                break;
            case 3:
                adjustedIndex--;
                setsLastShown = true;
                break;
            case 4:
                adjustedIndex = lastShown + 1;
                break;
            case 5:
            case 601:
                adjustedIndex = nextValue;
                break;
        }
        if (adjustedIndex < minIndex) {
            adjustedIndex = minIndex;
        } else if (adjustedIndex > maxIndex) {
            adjustedIndex = maxIndex;
        }
        // Nothing is requested when the clamped target equals the current value; e.g. command 2 at
        // the minimum is clamped back and does nothing.
        if (adjustedIndex != (setsLastShown ? lastShown : firstIndex)) {
            axis.requestedIndex = adjustedIndex;
            if (setsLastShown) {
                // A last-shown request needs a new layout pass, while a first-index request only
                // needs a refresh from the new start.
                axis.needsRelayout = true;
            } else {
                axis.needsRefresh = true;
            }
            if (updateScrollbar) {
                updateViewport();
            }
        }
    }

    /**
     * After an axis request, either moves pixels or repaints. An unlocked view, or axes still
     * needing an update after computeDelta, repaint the whole grid. Otherwise each moved axis
     * supplies its pixel delta and changed span; both moving needs both deltas to scroll, else the
     * whole grid repaints, and a single axis scrolls or repaints just its span.
     */
    private final void updateViewport() {
        if (!canPaint()) {
            return;
        }
        CellGridView layout = this.gridView;
        if (!isLocked()) {
            applyRect(this.viewBounds);
            return;
        }
        // Clip starts as the content area plus four pixels, to include the selection frame, and is
        // clamped to the pixel limits.
        this.clipRect.set(0, 0, layout.colAxis.endOffset + 4, layout.rowAxis.endOffset + 4);
        if (this.clipRect.right > layout.colAxis.pixelLimit) {
            this.clipRect.right = layout.colAxis.pixelLimit;
        }
        if (this.clipRect.bottom > layout.rowAxis.pixelLimit) {
            this.clipRect.bottom = layout.rowAxis.pixelLimit;
        }
        int colDelta = 0;
        int rowDelta = 0;
        boolean haveRows = false;
        boolean needsVScroll = layout.rowAxis.needsUpdate();
        int[] deltaSlot = new int[1];
        int[] rangeSlot = new int[2];
        if (needsVScroll) {
            haveRows = layout.rowAxis.computeDelta(deltaSlot, rangeSlot);
            rowDelta = deltaSlot[0];
            this.clipRect.top = rangeSlot[0];
            this.clipRect.bottom = rangeSlot[1];
        }
        boolean haveCols = false;
        boolean needsHScroll = layout.colAxis.needsUpdate();
        if (needsHScroll) {
            haveCols = layout.colAxis.computeDelta(deltaSlot, rangeSlot);
            colDelta = deltaSlot[0];
            this.clipRect.left = rangeSlot[0];
            this.clipRect.right = rangeSlot[1];
        }
        if (!isLocked() || layout.rowAxis.needsUpdate() || layout.colAxis.needsUpdate()) {
            applyRect(this.viewBounds);
        } else {
            if (needsHScroll || needsVScroll) {
                layout.prepareScroll();
            }
            if (needsVScroll) {
                if (needsHScroll) {
                    if (!haveRows || !haveCols) {
                        applyRect(this.viewBounds);
                    } else {
                        applyScroll(colDelta, rowDelta, this.clipRect);
                    }
                } else if (haveRows) {
                    applyScroll(colDelta, rowDelta, this.clipRect);
                } else {
                    repaintRect(this.clipRect);
                }
            } else if (needsHScroll) {
                if (haveCols) {
                    applyScroll(colDelta, rowDelta, this.clipRect);
                } else {
                    repaintRect(this.clipRect);
                }
            }
            if (needsHScroll || needsVScroll) {
                CellEditor uiController = (CellEditor) getController();
                if (uiController != null) {
                    uiController.reposition();
                }
            }
        }
        // Marks the grid settled once the move has been handled.
        setLayoutFlag(true);
    }

    /**
     * Blits the content by dx and dy, then repaints what the blit cannot supply: the exposed
     * strips, the header strips when both axes move, and the pixels whose selection state changed.
     * Does nothing when both deltas are 0 or the view cannot paint.
     */
    private final void applyScroll(int dx2, int dy2, Margins clipRect2) {
        if ((dx2 | dy2) != 0 && beginPaint(null, false)) {
            try {
                // Edges become exclusive, then they are clamped to the pixel limits and the top to
                // the rows' start offset.
                clipRect2.right++;
                clipRect2.bottom++;
                if (clipRect2.right > this.gridView.colAxis.pixelLimit) {
                    clipRect2.right = this.gridView.colAxis.pixelLimit;
                }
                if (clipRect2.top < this.gridView.rowAxis.startOffset) {
                    clipRect2.top = this.gridView.rowAxis.startOffset;
                }
                if (clipRect2.bottom > this.gridView.rowAxis.pixelLimit) {
                    clipRect2.bottom = this.gridView.rowAxis.pixelLimit;
                }
                paintScrolled(this.canvas, dx2, dy2, clipRect2);
                // The controller's scroller is moved by the same amount, so a drag in progress
                // stays on the same cells.
                Scroller eventSource = getActiveEventSource();
                if (eventSource != null) {
                    eventSource.scrollBy(dx2, dy2);
                }
                int stripCount = 0;
                // When both axes move, the row header column and the column header band are queued
                // first, since neither scrolls as a whole.
                if (dx2 != 0 && dy2 != 0) {
                    this.stripRects[0].set(0, clipRect2.top, this.gridView.colAxis.endBeforeFirst + 1, clipRect2.bottom);
                    this.stripRects[1].set(clipRect2.left, 0, clipRect2.right, this.gridView.rowAxis.endBeforeFirst + 1);
                    stripCount = 2;
                }
                // Old highlight shifted with the pixels and limited to the blit area; the
                // workbook's shared region serves as scratch here.
                CellRegion deferredRegion = this.workbook.books.rows;
                deferredRegion.setFromRect(clipRect2);
                this.paintRegion.offset(dx2, dy2);
                deferredRegion.clipTo(this.paintRegion);
                this.topStripRect.copy(clipRect2);
                this.leftStripRect.copy(clipRect2);
                // A move right exposes a strip on the left as wide as dx; e.g. clip left 50 and dx
                // 20 give a strip from 50 to 70, and the blitted area then starts at 70.
                if (dx2 != 0) {
                    if (dx2 > 0) {
                        this.leftStripRect.right = clipRect2.left + dx2;
                        clipRect2.left += dx2;
                    } else {
                        this.leftStripRect.left = clipRect2.right + dx2;
                        clipRect2.right += dx2;
                    }
                }
                if (dy2 != 0) {
                    if (dy2 > 0) {
                        this.topStripRect.bottom = clipRect2.top + dy2;
                        clipRect2.top += dy2;
                    } else {
                        this.topStripRect.top = clipRect2.bottom + dy2;
                        clipRect2.bottom += dy2;
                    }
                }
                // With both deltas, the left strip is cut at the top strip's edge, so the corner
                // is repainted once.
                if (dx2 != 0) {
                    if (dy2 != 0) {
                        if (dy2 > 0) {
                            this.leftStripRect.top = this.topStripRect.bottom;
                        } else {
                            this.leftStripRect.bottom = this.topStripRect.top;
                        }
                        this.stripRects[stripCount++].copy(this.topStripRect);
                        this.stripRects[stripCount++].copy(this.leftStripRect);
                    } else {
                        this.stripRects[stripCount++].copy(this.leftStripRect);
                    }
                } else if (dy2 != 0) {
                    this.stripRects[stripCount++].copy(this.topStripRect);
                }
                // New highlight XOR the moved old one leaves only the changed pixels, which are
                // drawn inside the blitted area.
                updateSelectionRegion();
                deferredRegion.xorRegion(this.paintRegion);
                this.canvas.drawRegionIn(deferredRegion, clipRect2);
                clearLayoutDirty();
                for (int i = 0; i < stripCount; i++) {
                    repaintRect(this.stripRects[i]);
                }
            } finally {
                endUpdate();
            }
        }
    }

    /**
     * Copies the clipped area by the deltas; the clip keeps the copy from touching pixels outside
     * the area.
     */
    private final void paintScrolled(Canvas canvas2, int dx2, int dy2, Margins invalidRect) {
        canvas2.clipTo(invalidRect);
        canvas2.copyArea(invalidRect.left, invalidRect.top, invalidRect.width(), invalidRect.height(), dx2, dy2);
        canvas2.restoreClip();
    }

    /**
     * Bar events become scroll commands, with the action as the command and the bar value as the
     * target index; they are ignored during validateView.
     */
    public final void onScrollBarChanged(ScrollControl scrollbar, int action) {
        if (!inEvent) {
            int newPosition = scrollbar.getValue();
            if (scrollbar == horizontalBar) {
                adjustScrollPosition(false, action, newPosition, true);
            } else if (scrollbar == verticalBar) {
                adjustScrollPosition(true, action, newPosition, true);
            } else {
                super.onScrollBarChanged(scrollbar, action);
            }
        }
    }

    /**
     * Makes sheetIndex the only selected sheet in the book settings.
     */
    private final void selectSheet(int sheetIndex) {
        WindowSettings evalContext2 = getViewState();
        for (int i = 0; i < this.workbook.getSheetCount(); i++) {
            evalContext2.setSelected(i, i == sheetIndex);
        }
    }

    /**
     * Switching books unregisters from the old one and moves the inline editor to the new one. A
     * missing sheet index falls back to the last sheet. Registration with the new book, the shape
     * release and the settings reset happen only when the sheet itself changes, and settings are
     * rebuilt when the book changed or forceReset is set.
     */
    private final void setBookAndSheet(Workbook workbook2, int activeSheetIndex, boolean forceReset) {
        Workbook oldBook = this.workbook;
        AxisMetrics oldSheet = this.sheet;
        boolean bookChanged = workbook2 != oldBook;
        if (bookChanged) {
            oldBook.removeView(this);
            if (this.inlineEditor != null) {
                this.inlineEditor.attachQueue(workbook2);
            }
        }
        AxisMetrics newSheet = workbook2.getSheet(activeSheetIndex);
        if (newSheet == null) {
            newSheet = workbook2.getSheet(workbook2.getSheetCount() - 1);
        }
        if (newSheet != oldSheet) {
            releaseLayout();
            this.sheet = newSheet;
            if (bookChanged) {
                workbook2.addView((BookView) this);
                this.workbook = workbook2;
            }
            // The grid is pointed at the new book, palette and sheet before resetState invalidates
            // it.
            this.gridView.book = workbook2;
            this.gridView.layoutMetrics = workbook2.getPalette();
            this.gridView.sheet = newSheet;
            resetState();
            if (bookChanged | forceReset) {
                this.evalContext = null;
                resetState();
            }
        }
        // Runs even when nothing changed, keeping the book settings' selection and active sheet in
        // step.
        applySheetSettings();
    }

    /**
     * Switches the shown sheet first, then lets the superclass update its own active sheet.
     */
    public final void setActiveSheet(int sheetIndex) {
        setSheet(this.workbook.getSheet(sheetIndex));
        super.setActiveSheet(sheetIndex);
    }

    /**
     * Stores the column in the sheet settings; a valid layout that starts elsewhere, or a bar that
     * needs updating, gets a refresh request from that column and a full relayout.
     */
    public final void scrollToCol(int width) {
        getContext().scrollLeft = width;
        if (!this.boundsDirty && (this.gridView.colAxis.getCurrentIndex() != width || needsHorizontalBar())) {
            this.gridView.colAxis.needsRelayout = false;
            this.gridView.colAxis.requestRefresh(width);
            relayout();
        }
    }

    private final void setLayoutFlag(boolean enabled) {
        this.gridView.setSettled(enabled);
    }

    /**
     * Selects the range with the given anchor; unless deferred, it scrolls the anchor into view at
     * once.
     */
    final void setSelectionBounds(int startRow, int startCol, int endRow, int endCol, int anchorRow, int anchorCol, boolean deferUpdate) {
        getContext().selection.select(startRow, startCol, endRow, endCol, anchorRow, anchorCol);
        if (!deferUpdate) {
            refreshSelectionNow();
        }
        // the layout pass paints the new selection and tells the selection changed listeners
        markLayoutDirty();
    }

    /**
     * Resolves the reference, switches to its sheet, selects the resolved range there, and
     * schedules a selection repaint.
     */
    public final void setCellValue(String reference, int evaluationMode) throws CellException {
        Selection found = findCell(reference, evaluationMode);
        setSheet(found.sheet);
        getContext().selection.selectRange(found);
        markLayoutDirty();
    }

    /**
     * Before leaving a sheet, commitBounds saves its settings. The sheet is null while resetState
     * runs, and the new one is set only after the reset.
     */
    public final void setSheet(AxisMetrics sheet2) {
        if (this.sheet != sheet2) {
            if (this.sheet != null) {
                commitBounds();
                this.sheet = null;
            }
            resetState();
            this.sheet = sheet2;
        }
        applySheetSettings();
    }

    /**
     * Stores whatever zoom the superclass settled on, which may differ from the requested percent,
     * and notifies listeners.
     */
    public final void setScale(int percent) {
        super.setScale(percent);
        getViewState().scale = getScale();
        fireChange();
    }

    public final void setItemChecked(int flagMask, boolean enabled) {
        getViewState().setSelected(flagMask, enabled);
    }

    public final void setItemText(int sheetIndex, String name) throws CellException {
        this.workbook.getSheet(sheetIndex).setName(name);
    }

    /**
     * Stores the row in the sheet settings and, under the same rule as scrollToCol, asks a valid
     * layout to refresh from that row.
     */
    public final void scrollToRow(int height) {
        getContext().scrollTop = height;
        if (!this.boundsDirty && (this.gridView.rowAxis.getCurrentIndex() != height || needsVerticalBar())) {
            this.gridView.rowAxis.needsRelayout = false;
            this.gridView.rowAxis.requestRefresh(height);
            relayout();
        }
    }

    /**
     * Brings the selected cell into view.
     */
    public final void refreshSelection() {
        scrollToCell(getSelectedRow(), getSelectedCol());
    }

    final void refreshSelectionNow() {
        scrollToCell(getSelectedRow(), getSelectedCol());
    }

    /**
     * Commits any edit, then asks both axes to show the cell. The non-short-circuit or makes both
     * axes run, and the viewport is updated only if either of them moved.
     */
    public final void scrollToCell(int row, int col) {
        commitPendingEdit();
        if (beginPaint(null, true)) {
            CellGridView layout = getLayout();
            try {
                if (layout.colAxis.ensureVisible(col) | layout.rowAxis.ensureVisible(row)) {
                    updateViewport();
                }
            } finally {
                endUpdate();
            }
        }
    }

    /**
     * Returns true with updateDepth raised, and the caller must then call endUpdate. Only the
     * outermost call binds a canvas (the given one or one fetched from getGraphics) and, with
     * syncLayout, applies the sheet's zoom and pending axis work. Each failure path undoes the
     * increment, directly or through endUpdate, and returns false.
     */
    private boolean beginPaint(Canvas canvas2, boolean syncLayout) {
        this.updateDepth++;
        if (!canPaint()) {
            this.updateDepth--;
            return false;
        }
        CellGridView layout = getLayout();
        if (layout != null) {
            if (this.updateDepth == 1) {
                if (canvas2 == null) {
                    canvas2 = getGraphics();
                    if (canvas2 == null) {
                        this.updateDepth--;
                        return false;
                    }
                    // Remembers to release this fetched canvas at depth 0.
                    this.pendingRelease = true;
                }
                try {
                    layout.setPainter(canvas2);
                } catch (Throwable ex) {
                    if (this.pendingRelease) {
                        release(canvas2);
                        this.pendingRelease = false;
                    }
                    this.updateDepth--;
                    return false;
                }
                this.canvas = canvas2;
                if (syncLayout) {
                    try {
                        syncScale();
                        this.sheet.applyScale(layout.scale);
                        getLayout().refreshPending();
                    } catch (Throwable ex) {
                        // endUpdate releases the painter and canvas that were just bound.
                        endUpdate();
                        return false;
                    }
                }
            }
            return true;
        }
        this.updateDepth--;
        return false;
    }

    /**
     * The grid takes the zoom of the sheet's view settings (View.setViewScale); a changed zoom
     * measures the grid again.
     */
    private final void syncScale() {
        int scale = getContext().getViewScale();
        if (this.gridView.scale != scale) {
            this.gridView.scale = scale;
            this.gridView.updateMetrics();
        }
    }

    public final void clearOverlays() {
        applyOverlays(false);
    }

    /**
     * Maps a point in twips to a cell; a coordinate of -1 means the point lies in that axis's
     * header.
     */
    public final void locateCell(int twipsX, int twipsY, GridPoint outPoint) {
        if (beginPaint(null, true)) {
            try {
                // Twips to pixels, rounded
                int pixelX = ((twipsX * this.gridView.headerWidth) + 720) / 1440;
                int pixelY = ((twipsY * this.gridView.headerHeight) + 720) / 1440;
                // E.g. 1440 twips at headerWidth 96 gives (138240 + 720) / 1440 = 96 pixels.
                this.gridView.setRangeSize(pixelX, pixelY, outPoint, true, true);
                if (pixelX <= this.gridView.colAxis.endBeforeFirst) {
                    outPoint.setColumn(-1);
                }
                if (pixelY <= this.gridView.rowAxis.endBeforeFirst) {
                    outPoint.setRow(-1);
                }
            } finally {
                endUpdate();
            }
        }
    }

    /**
     * Consumes what accumulated since the last pass, in order: queued viewport requests, focus
     * changes, a content notice, an empty selection, the highlight style, the edit bar and editor,
     * then painting and scroll bars, and finally book-change and validated notices. inEvent blocks
     * re-entry for the whole pass.
     */
    public final void validateView() {
        if (!inEvent) {
            inEvent = true;
            try {
                super.validateView();
                CellEditor uiController = (CellEditor) getController();
                CellList provider = this.workbook.books;
                // Handles one kind of queued request by priority: low flag bits resync the sheet;
                // failing that, change bits 4 or 8 repaint the scrolling area; failing that, flag
                // bits 32, 64 or 128 repaint a row band when this sheet's index lies in the queued
                // range.
                if (this.pendingFlags != 0) {
                    if ((this.pendingFlags & 15) != 0) {
                        if ((this.pendingFlags & 4) != 0) {
                            syncFromBook();
                        }
                        refreshIfDirty();
                    } else if ((this.pendingChanges & 12) != 0) {
                        updateLayout();
                    } else if ((this.pendingFlags & 224) != 0 && this.sheet != null) {
                        // pendingMinRow and pendingMaxRow bound the sheet index, and pendingMinCol
                        // and pendingMaxCol give the rows passed to scrollToRow.
                        int currentSheet = getSheet().getSheetIndex();
                        if (currentSheet >= this.pendingMinRow && currentSheet <= this.pendingMaxRow) {
                            scrollToRow(this.pendingMinCol, this.pendingMaxCol, (this.pendingChanges & 16) != 0);
                        }
                    }
                    // Sentinels are restored, so the next request sets the bounds afresh.
                    this.pendingFlags = 0;
                    this.pendingChanges = 0;
                    this.pendingMaxRow = -2;
                    this.pendingMaxCol = -2;
                    this.pendingMaxBottom = -2;
                    this.pendingMinRow = 32768;
                    this.pendingMinCol = 1073741824;
                    this.pendingMinTop = 32768;
                }
                // On gaining focus, the view becomes the book list's active view. Its editor then
                // either resumes its own edit control, or, when another view is editing, takes
                // that view's edit state as its active one. On losing focus, a borrowed edit state
                // is dropped, and the active view is given up when nothing is being edited.
                boolean isInteractiveShowing = isFocus();
                if (this.lastEnabled != isInteractiveShowing) {
                    this.lastEnabled = isInteractiveShowing;
                    if (isInteractiveShowing) {
                        provider.setActiveView((BookView) this);
                        if (!(uiController == null || uiController.editState == null)) {
                            CellEditorState focusMap = uiController.editState;
                            SheetView prevView = focusMap.getSheet();
                            if (prevView == null || prevView == this || prevView.getController() == null || !((CellEditor) prevView.getController()).getEditState().isEditing()) {
                                if (uiController.activeEdit != null) {
                                    uiController.setEditControl(focusMap.formulaFocused && uiController.editState.formulaEditor != null ? focusMap.formulaEditor : focusMap.cellEditor);
                                }
                            } else {
                                uiController.activeEdit = ((CellEditor) prevView.getController()).editState;
                            }
                        }
                    } else {
                        if (uiController != null && uiController.activeEdit != uiController.editState) {
                            uiController.activeEdit = null;
                        }
                        if ((uiController == null || uiController.activeEdit == null) && provider.getActiveView() == this) {
                            provider.setActiveView((BookView) null);
                        }
                    }
                    if (uiController != null) {
                        uiController.focusChanged();
                    }
                }
                // One contentChanged notice covers all content changes since the last pass.
                if (contentDirty) {
                    fireRepaint();
                    contentDirty = false;
                }
                // a selection left with neither cells nor objects (its last object deleted) selects
                // the active cell again
                if (getSelection().getRangeCount() == 0 && getSelection().getObjectCount() == 0) {
                    getSelection().setActiveCell(getSelectedRow(), getSelectedCol());
                    markLayoutDirty();
                }
                // Recomputes whether the highlight shows, which may mark the layout dirty before
                // painting below.
                updateLayoutFlags();
                if (this.inlineEditor != null) {
                    this.inlineEditor.commitSelection();
                }
                if (uiController != null) {
                    uiController.refresh();
                }
                // Painting happens only when a canvas can be had; otherwise the dirty flags stay
                // set for the next pass.
                if (beginPaint(null, true)) {
                    try {
                        if (this.firstPaint) {
                            fireShown();
                            if (uiController != null) {
                                uiController.reposition();
                            }
                            this.firstPaint = false;
                        }
                        // Axis changes and bar values are applied before the selection repaint, so
                        // the highlight is built on the final layout.
                        flushLayoutState();
                        paintIfDirty();
                        GRObject.updateObjs();
                    } finally {
                        endUpdate();
                    }
                }
                // Notices come after painting, so listeners see the view as it is shown.
                flushEvents();
                fireLayout();
                applySheetSettings();
            } finally {
                inEvent = false;
            }
        }
    }

    /**
     * Applies the pending axis changes and sets each bar from its axis: the first index, the count
     * of segments outside the frozen ones, the minimum visible index and the limit.
     */
    private final void flushLayoutState() {
        if (isShowing()) {
            CellGridView layout = getLayout();
            if (layout != null) {
                layout.rowAxis.applyPending();
                layout.colAxis.applyPending();
                this.needsRefresh = false;
                // the vertical bar reaches the row axis's limit, as the horizontal one the column axis's
                this.lastValue = layout.rowAxis.getLimit();
                this.verticalBar.setValues(getRowHeight(), layout.rowAxis.segmentTotal - layout.rowAxis.frozenCount, getVerticalScroll(), getLastValue());
                this.horizontalBar.setValues(getColumnWidth(), layout.colAxis.segmentTotal - layout.colAxis.frozenCount, getHorizontalScroll(), getHorizontalLimit());
            }
        }
    }

    /**
     * Repaints only the pixels whose selection state changed: the old region is copied, the new
     * one is built, and XOR leaves the difference. With focus it is drawn directly; otherwise it
     * goes through applyStyle. The dirty flag is cleared even when nothing changed.
     */
    private final void paintOnce() {
        if (beginPaint(null, true)) {
            try {
                CellRegion deferredRegion = this.workbook.books.rows;
                deferredRegion.copy(this.paintRegion);
                updateSelectionRegion();
                deferredRegion.xorRegion(this.paintRegion);
                if (!deferredRegion.isEmpty()) {
                    if (isFocus()) {
                        this.canvas.drawRegionIn(deferredRegion, this.gridView.bounds);
                    } else {
                        applyStyle(deferredRegion);
                    }
                }
                clearLayoutDirty();
            } finally {
                endUpdate();
            }
        }
    }

    /**
     * Style 2 shows the highlight only with focus or when the platform always shows selections;
     * any other non-zero style always shows it, and 0 never does. A change schedules a repaint.
     */
    private final void updateLayoutFlags() {
        boolean wasSelectionActive = this.selectionActive;
        this.selectionActive = false;
        ObjectProperties props2 = getContext();
        if (props2.styleA == 2) {
            this.selectionActive = isFocus() || Platform.isSelectionAlwaysShown();
        } else {
            this.selectionActive = props2.styleA != 0;
        }
        if (wasSelectionActive != this.selectionActive) {
            this.layoutDirty = true;
            invalidateView();
        }
    }

    private final void clearLayoutDirty() {
        this.layoutDirty = false;
    }

    /**
     * Returns currentStyle as given; none of the other arguments are read or written.
     */
    public final short getStyleValue(AxisMetrics filterSheet, int row, int col, short currentStyle, CharBuffer nameOut, CharBuffer referenceOut) {
        return currentStyle;
    }

    /**
     * True when the cell lies in a merged area of the shown sheet.
     */
    public final boolean isMerged(int row, int col) {
        if (this.sheet.isMerged(row, col)) {
            return true;
        }
        return false;
    }

    /**
     * Merged area containing the cell, as reported by the sheet.
     */
    final CellArea getCellRange(int row, int col) {
        return this.sheet.getMergedRange(row, col);
    }

    /**
     * Overlapping merges are undone first, then the first selected range is merged; a failing
     * merge is printed and the view still repaints.
     */
    public final void mergeCell() {
        CellArea selection = getContext().selection.getRange(0);
        unmergeCells();
        try {
            this.sheet.merge(selection);
        } catch (CellException e) {
            e.printStackTrace();
        }
        markLayoutDirty();
    }

    /**
     * Every merged area that overlaps the first selected range is unmerged.
     */
    public final void unmergeCells() {
        CellArea selection = getContext().selection.getRange(0);
        this.sheet.unmerge(selection);
        markLayoutDirty();
    }

    /**
     * Checks only the top-left cell of the first selected range, and returns false when there is
     * no selection or no first range.
     */
    public final boolean isSelectionMerged() {
        if (getContext().selection == null) {
            return false;
        }
        CellArea selection = getContext().selection.getRange(0);
        if (selection == null) {
            return false;
        }
        if (this.sheet.isMerged(selection.getFirstRow(), selection.getFirstCol())) {
            return true;
        }
        return false;
    }

    /**
     * Tests only whether the area's first cell lies in a merged area.
     */
    private final boolean isInSelection(CellArea pt) {
        if (this.sheet.isMerged(pt.getFirstRow(), pt.getFirstCol())) {
            return true;
        }
        return false;
    }

    /**
     * Tests only whether the point lies in a merged area of the sheet.
     */
    final boolean isPointInSheet(GridPoint pt) {
        if (this.sheet.isMerged(pt.getRow(), pt.getColumn())) {
            return true;
        }
        return false;
    }

    /**
     * Merged area at the point, or null when the point is not merged.
     */
    final CellArea getRangeAt(GridPoint origin) {
        CellArea range = this.sheet.getMergedRange(origin.getRow(), origin.getColumn());
        if (range == null) {
            return null;
        }
        return range;
    }

    final void updateSelection() {
    }

    /**
     * Hands a move of the selection to the editor: a formula being edited takes the selection
     * as a reference, any other edit ends there (CellEditor.commitEdit).
     */
    final void commitPendingEdit() {
        if (getController() != null) {
            ((CellEditor) getController()).commitEdit();
        }
    }

    /**
     * The control of a drawing object took the keyboard focus: the object becomes the selected
     * object; clearShapeFocus takes it out of the selection when the focus leaves.
     */
    public final void setShapeFocus(GRObject object) {
        // Marks the view for validation so the new selection is painted.
        getSelection().select(object);
        invalidateView();
    }

    public final void clearShapeFocus(GRObject object) {
        getSelection().removeObject(object);
        invalidateView();
    }

    /**
     * Makes the view's settings from its sheet's when it has none yet; AxisLayout.layout reads
     * them (getSettings) before it lays out the outline gutter.
     */
    final void prepare() {
        getContext();
    }

    /**
     * Same as getContext: the sheet settings, made from the sheet's settings on first use.
     */
    final ObjectProperties getSettings() {
        return getContext();
    }

    /** Paints the drawn object whose hit target target is (ImageComponent.paint, through the pane's paint). */
    public void onPaint(Canvas canvas2, FocusAware target) {
        // Every shape whose component is the target is painted, so two shapes sharing one
        // component are both drawn.
        for (ShapeNode shape = getLayout().shapes; shape != null; shape = shape.next) {
            if (shape.component == target) {
                paintHit(canvas2, shape.object);
            }
        }
    }
}
