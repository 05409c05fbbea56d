/*
 * Sends commands to registered listeners and tracks the current view state of one ReportComponent,
 * starting from a default type-0 state. The modifier queries read keyboard flags from the
 * component's Palette. The input handlers are default stubs that subclasses can override.
 * resetState returns to the default state, and SheetController overrides it to try its tab state
 * first.
 */
package report;

import com.mirafen.EditControl;
import com.mirafen.util.BaseValue;
import com.mirafen.FocusAware;
import app.ui.Palette;

import java.util.Vector;

public class Controller extends BaseValue {

  public Controller(ReportComponent component) {
    listeners = new Vector();
    this.component = component;
    // The Palette is captured once here, so a later change of the component's sheet is not seen by
    // this controller or its states.
    sheet = this.component.getSheet2();
    // Current and default state start as the same object.
    currentState = defaultState = new ViewState(this, (short) 0, false);
  }

  public final void addListener(ChangeListener listener) {
    listeners.addElement(listener);
  }

  public final void fireCommand(Command entry) {
    // The listener count is read once before the loop, so a listener added during dispatch is not
    // called in this pass.
    for (int i = listeners.size(), size = 0; size < i; size++) {
      ChangeListener container = (ChangeListener) listeners.elementAt(size);
      container.onEvent(entry);
    }
  }

  public void onFocus(FocusAware element) {
  }

  public void onBlur(FocusAware element) {
  }

  public final Palette getSheet() {
    return sheet;
  }

  public final ViewState getState2() {
    return currentState;
  }

  public final ReportComponent getComponentRef() {
    return component;
  }

  public final boolean isBusy() {
    // Busy, dirty and read-only report the sheet's Alt, Control and Shift key state respectively.
    return sheet.isAltDown();
  }

  public final boolean isDirty() {
    return sheet.isControlDown();
  }

  public final boolean isReadOnly() {
    return sheet.isShiftDown();
  }

  public boolean handleKey(FocusAware element, int code) {
    return false;
  }

  public final boolean onDrop(FocusAware element, int code) {
    return false;
  }

  public boolean handleChar(FocusAware element, char ch) {
    return false;
  }

  public final boolean onDragOver(FocusAware element, int x, int y) {
    return true;
  }

  public boolean handleClick(FocusAware element, int x, int y) {
    return true;
  }

  public final boolean onClick(FocusAware element, int x, int y) {
    return true;
  }

  public final boolean onPress(FocusAware element, int x, int y) {
    return true;
  }

  public final Scroller getScroller() {
    // Null unless the current state is a Scroller.
    return currentState instanceof Scroller ? (Scroller) currentState : null;
  }

  public ViewState resetState() {
    return currentState = defaultState;
  }

  public void scrollBy(int index) {
  }

  public void onEditorChanged(EditControl key) {
  }

  public final boolean anyPending() {
    int size;
    int i = listeners.size();
    for (size = 0; size < i; size++) {
      // Stops at the first listener that reports pending work.
      if (((ChangeListener) listeners.elementAt(size)).hasPending()) {
        return true;
      }
    }
    return false;
  }

  protected ViewState currentState;
  protected ViewState defaultState;
  Palette sheet;
  ReportComponent component;
  public Vector listeners;
}
