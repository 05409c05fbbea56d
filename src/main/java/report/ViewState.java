/*
 * Base state for a Controller. It stores a type code and two flags and reads the mouse position
 * and modifier keys from the controller's sheet. Its overridable hooks allow editing, focus and
 * destruction by default but refuse selection and undo. handleTool shows the sheet's popup menus
 * at the mouse when the modifier state is 3.
 */
package report;

import com.mirafen.util.BaseValue;

import java.awt.Point;

public class ViewState extends BaseValue {

  public ViewState(Controller controller, short stateType, boolean isInitial) {
    this.controller = controller;
    this.type = stateType;
    // Both flags take the same constructor argument.
    this.deferred = isInitial;
    this.initial = isInitial;
  }

  public boolean canEdit() {
    return true;
  }

  public final Controller getController() {
    return controller;
  }

  public final short getType() {
    return type;
  }

  public final ReportComponent getComponent() {
    return controller.getComponentRef();
  }

  public final int getX() {
    // Coordinates come from the sheet the controller captured, so every state of one controller
    // reads the same mouse.
    return controller.sheet.getMouseX();
  }

  public final int getY() {
    return controller.sheet.getMouseY();
  }

  public boolean canSelect() {
    return false;
  }

  public final boolean isFrozen() {
    return controller.sheet.isClick();
  }

  public final boolean isEditing() {
    return controller.sheet.isControlDown();
  }

  public final boolean getInitial() {
    return initial;
  }

  public final boolean getDeferred() {
    return deferred;
  }

  public final boolean isActive() {
    return controller.sheet.isShiftDown();
  }

  public boolean canFocus() {
    return true;
  }

  public void onLayout(int x, int y) {
  }

  public final void setType(short stateType) {
    type = stateType;
  }

  public boolean canDestroy() {
    return true;
  }

  public boolean applyChanges() {
    // By default, only moves focus to the sheet.
    controller.sheet.requestFocus();
    return true;
  }

  public boolean canUndo() {
    return false;
  }

  public final int getState() {
    return controller.sheet.getModifierState();
  }

  protected final boolean handleTool() {
    // Without popup menus nothing is handled; state 1 is accepted with no action, and any state
    // other than 1 or 3 returns false.
    if (!isAvailable()) {
      return false;
    }
    switch (getState()) {
    case 1:
      return true;
    case 3:
      controller.sheet.showPopupMenus(new Point(getX(), getY()));
      return true;
    }
    return false;
  }

  public final boolean isAvailable() {
    return controller.sheet.hasPopupMenus();
  }

  protected Controller controller;
  protected short type;
  protected boolean initial;
  protected boolean deferred;
}
