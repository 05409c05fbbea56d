package com.mirafen;

/**
 * The window settings of a workbook (its window record): the active sheet, the sheets selected
 * with it, where the window stands (in twips), its zoom, and what it shows: the sheet tabs, the
 * edit bar, a border. A view keeps its own copy and hands it back to the workbook.
 */
public class WindowSettings
{
    Workbook book;
    BookView view;
    public int activeSheet;
    public int left;
    public int top;
    public int right;
    public int bottom;
    public int scale = 100;
    boolean[] selected = new boolean[1];
    private int sheetCount;
    private short showTabs = 1;
    private boolean border = true;
    private boolean scrollToLastRC;
    private boolean showEditBar = true;
    private boolean showEditBarCellRef = true;
    private boolean showTypeMarkers;

    public WindowSettings(Workbook book, BookView view)
    {
        this.book = book;
        this.view = view;
        sheetCount = book.getSheetCount();
        // The array has at least one slot, so selected[0] holds even in a book with no sheets;
        // sheet 0 starts selected.
        selected = new boolean[Math.max(sheetCount, 1)];
        selected[0] = true;
    }

    public final void copy(WindowSettings from)
    {
        activeSheet = from.activeSheet;
        left = from.left;
        top = from.top;
        right = from.right;
        bottom = from.bottom;
        scale = from.scale;
        // A clone, so two settings never share one selection array.
        selected = (boolean[]) from.selected.clone();
        sheetCount = from.sheetCount;
        showTabs = from.showTabs;
        border = from.border;
        scrollToLastRC = from.scrollToLastRC;
        showEditBar = from.showEditBar;
        showEditBarCellRef = from.showEditBarCellRef;
        showTypeMarkers = from.showTypeMarkers;
        sheetMode = from.sheetMode;
        rowHeight = from.rowHeight;
        // book and view are not copied, so these settings go on telling their own view.
        changed();
    }

    /**
     * The view that holds these settings brings its window up to date.
     */
    private final void changed()
    {
        // Settings with no view, as a book's own, tell nobody. The flags are those
        // Workbook.insertSheets hands the views.
        if (view != null)
            view.scrollTo(2, 0);
    }

    public final int getActiveSheet()
    {
        return activeSheet;
    }

    /**
     * Whether the settings point at a sheet that the workbook has.
     */
    public final boolean isReady()
    {
        // Checked against the book, not against sheetCount, which only follows setSheetCount.
        return activeSheet >= 0 && activeSheet < book.getSheetCount();
    }

    /**
     * Follows the number of sheets; the active sheet stays selected.
     */
    public final void setSheetCount(int count)
    {
        // A new array is made only when the length differs, and count 0 keeps one slot. Shrinking
        // drops the selections past count; growing adds unselected sheets.
        if (count != selected.length) {
            boolean[] grown = new boolean[Math.max(count, 1)];
            System.arraycopy(selected, 0, grown, 0, Math.min(selected.length, grown.length));
            selected = grown;
        }
        sheetCount = count;
        // The active sheet is pulled back inside the new count; count 0 makes it 0.
        if (activeSheet >= count)
            activeSheet = Math.max(count - 1, 0);
        // The active sheet is forced on even when a caller had cleared it, and the view is not
        // told here.
        selected[activeSheet] = true;
    }

    public final boolean isSelected(int sheet)
    {
        // An index out of range gives false rather than throwing.
        return sheet >= 0 && sheet < selected.length && selected[sheet];
    }

    /**
     * Makes the sheet the only selected one, as a sheet made active outside the group is.
     */
    public final void select(int sheet)
    {
        // grown first: growing keeps the old active sheet selected
        if (sheet >= selected.length)
            setSheetCount(sheet + 1);
        // Everything is cleared first, so only sheet stays selected, and setSelected tells the
        // view once.
        java.util.Arrays.fill(selected, false);
        setSelected(sheet, true);
    }

    public final void setSelected(int sheet, boolean on)
    {
        // A sheet past the end grows the array, which also selects the active sheet. A negative
        // sheet throws ArrayIndexOutOfBoundsException.
        if (sheet >= selected.length)
            setSheetCount(sheet + 1);
        selected[sheet] = on;
        changed();
    }

    public final int getSelectionCount()
    {
        // This counts every slot, including any past the book's sheets.
        int count = 0;
        for (int i = 0; i < selected.length; i++)
            if (selected[i])
                count++;
        return count;
    }

    /** How the sheet tabs show, 0 to 2 as View.setShowTabs takes it. */
    public final short getShowTabs()
    {
        return showTabs;
    }

    public final void setShowTabs(short showTabs)
    {
        this.showTabs = showTabs;
        changed();
    }

    public final boolean isBorder()
    {
        return border;
    }

    public final void setBorder(boolean border)
    {
        this.border = border;
        changed();
    }

    public final boolean isScrollToLastRC()
    {
        return scrollToLastRC;
    }

    public final void setScrollToLastRC(boolean scrollToLastRC)
    {
        // The only setter that does not call changed(), so the view is not told.
        this.scrollToLastRC = scrollToLastRC;
    }

    public final boolean isShowEditBar()
    {
        return showEditBar;
    }

    public final void setShowEditBar(boolean showEditBar)
    {
        this.showEditBar = showEditBar;
        changed();
    }

    public final boolean isShowEditBarCellRef()
    {
        return showEditBarCellRef;
    }

    public final void setShowEditBarCellRef(boolean showEditBarCellRef)
    {
        this.showEditBarCellRef = showEditBarCellRef;
        changed();
    }

    public final boolean isShowTypeMarkers()
    {
        return showTypeMarkers;
    }

    public final void setShowTypeMarkers(boolean showTypeMarkers)
    {
        this.showTypeMarkers = showTypeMarkers;
        changed();
    }

    /** The window's sheet mode; in mode 1 the editor picks mouse states even when not shown. */
    public int sheetMode;

    /** Whether F3 refreshes the highlighted references of a formula being edited. */
    private boolean rowHeight;

    public final boolean hasRowHeight()
    {
        return rowHeight;
    }
}
