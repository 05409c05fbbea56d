package report;

import com.mirafen.KeyInfo;
import com.mirafen.util.BaseValue;
import ui.Element;
import workbook.WorkbookContext;

import java.util.Vector;

public class Controller extends BaseValue {

  public Controller(ReportComponent component) {
    listeners = new Vector();
    this.component = component;
    sheet = this.component.getSheet2();
    currentState = defaultState = new ViewState(this, (short) 0, false);
  }

  public final void addListener(ChangeListener listener) {
    listeners.addElement(listener);
  }

  public final void fireCommand(Command entry) {
    for (int i = listeners.size(), size = 0; size < i; size++) {
      ChangeListener container = (ChangeListener) listeners.elementAt(size);
      container.onEvent(entry);
    }
  }

  public void onInit(Element element) {
  }

  public void onRelease(Element element) {
  }

  public final WorkbookContext getSheet() {
    return sheet;
  }

  public final ViewState getState2() {
    return currentState;
  }

  public final ReportComponent getComponentRef() {
    return component;
  }

  public final boolean isBusy() {
    return sheet.isBusy();
  }

  public final boolean isDirty() {
    return sheet.isEditing();
  }

  public final boolean isReadOnly() {
    return sheet.isReadOnly();
  }

  public boolean canHandleKey(Element element, int code) {
    return false;
  }

  public final boolean onDrop(Element element, int code) {
    return false;
  }

  public boolean acceptsChar(Element element, char ch) {
    return false;
  }

  public final boolean onDragOver(Element element, int x, int y) {
    return true;
  }

  public boolean canMove(Element element, int x, int y) {
    return true;
  }

  public final boolean onClick(Element element, int x, int y) {
    return true;
  }

  public final boolean onPress(Element element, int x, int y) {
    return true;
  }

  public ViewState resetState() {
    return currentState = defaultState;
  }

  public void onIndex(int index) {
  }

  public void onKey(KeyInfo key) {
  }

  public final boolean anyPending() {
    int size;
    int i = listeners.size();
    for (size = 0; size < i; size++) {
      if (((ChangeListener) listeners.elementAt(size)).hasPending()) {
        return true;
      }
    }
    return false;
  }

  protected ViewState currentState;
  protected ViewState defaultState;
  WorkbookContext sheet;
  ReportComponent component;
  public Vector listeners;
}
