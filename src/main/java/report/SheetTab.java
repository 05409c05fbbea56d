/*
 * Mouse state for the sheet tabs of a ScrollableView. canSelect hit-tests the mouse and records a
 * tab index or the splitter strip. applyChanges then selects sheets or records a drag offset.
 * canFocus updates the split ratio or the drop target from the current mouse position, and
 * canDestroy moves sheets to a recorded target.
 */
package report;

import com.mirafen.CellEditor;
import com.mirafen.CellException;
import com.mirafen.util.CharBuffer;

class SheetTab extends ViewState {
  SheetTab(SheetController controller) {
    super(controller, (short) 3, false);
    book = ((ScrollableView) controller.getComponentRef());
  }

  public final boolean canEdit() {
    // keep asking until a valid name is entered or the prompt is cancelled
    while (!overTab) {
      CharBuffer currentName = new CharBuffer();
      // Fills the buffer with the sheet's current name so the prompt starts from it.
      book.fillItemBounds(sheetIndex, currentName);
      String str = book.getSheet2().promptText("Sheet Name", currentName.toString(), 1, 40, -1, -1);
      if (str == null) {
        break;
      }
      try {
        // A rejected name shows the error and prompts again; cancelling leaves the name unchanged.
        book.setItemText(sheetIndex, str);
      } catch (CellException e) {
        book.showError(e);
        continue;
      }
      break;
    }
    return true;
  }

  public final boolean applyChanges() {
    if (overTab) {
      // Records the mouse offset from paintEnd; canFocus subtracts it from later x positions.
      dragStart = getX() - book.paintEnd;
      return true;
    }
    if (isActive()) {
      // With Shift held, every sheet between the last index and the clicked one, in either order,
      // is checked, so last 5 and click 2 checks sheets 2 to 5. With Control, only the clicked
      // sheet is selected, and a plain click makes it the active sheet.
      int i = book.getLastIndex();
      if (sheetIndex > i) {
        int j = sheetIndex;
        sheetIndex = i;
        i = j;
      }
      for (int k = 0; k < book.getCount(); k++) {
        book.setItemChecked(k, (k >= sheetIndex) && (k <= i));
      }
    } else if (isEditing()) {
      book.selectItem(sheetIndex);
    } else {
      book.setActiveSheet(sheetIndex);
    }
    selecting = true;
    startX = getX();
    startY = getY();
    return true;
  }

  public final boolean canDestroy() {
    if (needsRefresh) {
      // Sheets are moved only when canFocus has recorded a target; the type returns to 0 and the
      // controller, cast to CellEditor, moves the sheets to hitIndex.
      setType((short) 0);
      ((CellEditor) controller).moveSheetsTo(hitIndex);
      needsRefresh = false;
    }
    selecting = false;
    return true;
  }

  public final boolean canSelect() {
    int i = getX();
    int j = getY();
    type = 0;
    // The splitter strip runs from the right edge of visibleBounds to paintEnd, within its
    // vertical span.
    overTab = ((j >= book.visibleBounds.y) && (j < book.visibleBounds.y + book.visibleBounds.height) && (i >= book.visibleBounds.x + book.visibleBounds.width) && (i <= book.paintEnd));
    if (overTab) {
      type = 3;
      return true;
    }
    int k = book.itemAt(i, j);
    if (k != -1) {
      sheetIndex = k;
    }
    // The type is reset only when no move is pending.
    if (!needsRefresh) {
      setType((short) 0);
    }
    return k != -1;
  }

  public final boolean canFocus() {
    int k;
    if (overTab) {
      k = getX();
      getY();
      int i = dragStart;
      int j = k - i;
      k = book.contentBounds.width;
      // scale the drag distance to 0..1000
      int m = (j * 1000 + k / 2) / k;
      if (m < 0) {
        m = 0;
      } else if (m > 1000) {
        m = 1000;
      }
      // Only a changed ratio triggers a new layout.
      if (book.getSplitRatio() != m) {
        book.setSplitRatio(m);
        book.scheduleLayout();
      }
    }
    if (selecting) {
      k = getX();
      int n = getY();
      // hitIndex is -1 when the mouse is over no tab.
      hitIndex = book.itemAt(k, n);
      needsRefresh = true;
      setType((short) 14);
    }
    return true;
  }

  ScrollableView book;
  int sheetIndex;
  int dragStart;
  boolean overTab;
  int startX;
  int startY;
  boolean selecting;
  int hitIndex;
  boolean needsRefresh;
}
