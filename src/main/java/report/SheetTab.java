package report;

import com.mirafen.CellEditor;
import com.mirafen.CellException;
import com.mirafen.util.CharBuffer;

class SheetTab extends ViewState {
  SheetTab(SheetController controller) {
    super(controller, (short) 3, false);
    book = ((SheetModel) controller.getComponentRef());
  }

  public final boolean canEdit() {
    // keep asking until a valid name is entered or the prompt is cancelled
    while (!overTab) {
      CharBuffer currentName = new CharBuffer();
      book.getSheetName(sheetIndex, currentName);
      String str = book.getSheet2().promptText("Sheet Name", currentName.toString(), 1, 40, -1, -1);
      if (str == null) {
        break;
      }
      try {
        book.setSheetName(sheetIndex, str);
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
      dragStart = getX() - book.maxX;
      return true;
    }
    if (isActive()) {
      int i = book.getLastIndex();
      if (sheetIndex > i) {
        int j = sheetIndex;
        sheetIndex = i;
        i = j;
      }
      for (int k = 0; k < book.getCount(); k++) {
        book.setSelected(k, (k >= sheetIndex) && (k <= i));
      }
    } else if (isEditing()) {
      book.selectOnly(sheetIndex);
    } else {
      book.selectSheet(sheetIndex);
    }
    selecting = true;
    startX = getX();
    startY = getY();
    return true;
  }

  public final boolean canDestroy() {
    if (needsRefresh) {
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
    overTab = ((j >= book.tabRect.y) && (j < book.tabRect.y + book.tabRect.height) && (i >= book.tabRect.x + book.tabRect.width) && (i <= book.maxX));
    if (overTab) {
      type = 3;
      return true;
    }
    int k = book.sheetAt(i, j);
    if (k != -1) {
      sheetIndex = k;
    }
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
      k = book.viewRect.width;
      // scale the drag distance to 0..1000
      int m = (j * 1000 + k / 2) / k;
      if (m < 0) {
        m = 0;
      } else if (m > 1000) {
        m = 1000;
      }
      if (book.getZoom() != m) {
        book.setZoom(m);
        book.scheduleLayout();
      }
    }
    if (selecting) {
      k = getX();
      int n = getY();
      hitIndex = book.sheetAt(k, n);
      needsRefresh = true;
      setType((short) 14);
    }
    return true;
  }

  SheetModel book;
  int sheetIndex;
  int dragStart;
  boolean overTab;
  int startX;
  int startY;
  boolean selecting;
  int hitIndex;
  boolean needsRefresh;
}
