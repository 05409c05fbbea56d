/*
 * Holds up to eight child controls in a fixed array that may have empty slots, and forwards
 * bounds, focus, visibility and repaint calls to a shared Palette. Child slots are walked with
 * firstChildIndex and nextChildIndex, which skip null entries and end at -1. Destroy, layout and
 * activation all recurse through that walk. After copyFrom takes over the queue and controller, it
 * clears cached render state and then repaints, lays out and activates the container, in that
 * order.
 */
package report;

import app.format.Canvas;
import app.format.FontTable;
import app.format.Margins;
import com.mirafen.util.Copyable;
import com.mirafen.chart.CopyUtil;
import com.mirafen.util.FormatRecord;
import com.mirafen.util.Scope;
import com.mirafen.FocusAware;
import app.ui.Palette;

import java.awt.Dimension;
import java.awt.Rectangle;

public abstract class ContainerBase extends FormatRecord implements FocusAware {
  protected ContainerBase(ContainerBase other, Scope scope) {
    super(other, scope);
    // The copy holds the same Palette reference as the source, so both containers drive one sheet.
    sheet = other.sheet;
  }

  protected void copyFrom(Copyable source, Scope scope) {
    ContainerBase other = (ContainerBase) source;
    queue = ((ChartModel) CopyUtil.copyShared(other.queue, scope));
    super.copyFrom(source, scope);
    controller = other.controller;
    // The renderer, indices and transient state are reset so nothing cached for the source is
    // reused by the copy.
    laidOut = true;
    renderer = null;
    indices = null;
    transientState = null;
    // layoutChildren sets laidOut and calls refresh, and activate runs last, so children are
    // activated only after every one of them has been laid out.
    refreshView();
    layoutChildren();
    activate();
  }

  public void destroy() {
    // Children are destroyed before the shared Palette is disposed.
    for (int i = firstChildIndex(); i >= 0; i = nextChildIndex(i)) {
      getChild(i).destroy();
    }
    sheet.dispose();
  }

  public Rectangle getBounds() {
    return sheet.getBounds();
  }

  public Dimension getPreferredSize() {
    return sheet.getPreferredSize();
  }

  public final void refreshView() {
    sheet.requestRepaint();
  }

  public final void onLayoutItem(Margins margins) {
  }

  public final void layoutChildren() {
    // Children are laid out depth-first before this container is flagged and refreshed.
    for (int i = firstChildIndex(); i >= 0; i = nextChildIndex(i)) {
      getChild(i).layoutChildren();
    }

    laidOut = true;
    refresh();
  }

  public void activate() {
    for (int i = firstChildIndex(); i >= 0; i = nextChildIndex(i)) {
      getChild(i).activate();
    }
  }

  public void refresh() {
    sheet.invalidate();
  }

  public boolean isFocus() {
    return sheet.hasFocus();
  }

  public boolean isShowing() {
    return sheet.isShowing();
  }

  public final void release(Canvas canvas) {
    sheet.release(canvas);
  }

  public void requestFocus() {
    sheet.requestFocus();
  }

  public void setBounds(int x, int y, int width, int height) {
    sheet.setBounds(x, y, width, height);
  }

  public void setBoundsWithClip(int x, int y, int width, int height, int clipX, int clipY, int clipWidth, int clipHeight) {
    // The clip arguments are ignored; only the bounds reach the sheet.
    setBounds(x, y, width, height);
  }

  public void setVisible(boolean visible) {
    sheet.setVisible(visible);
  }

  public final int firstChildIndex() {
    // Starting from -1 makes nextChildIndex examine slot 0 first.
    return nextChildIndex(-1);
  }

  // index of the next non-empty child slot after the given one, or -1
  public final int nextChildIndex(int index) {
    // For example, with only slots 0 and 3 filled, nextChildIndex(0) returns 3 and
    // nextChildIndex(3) returns -1.
    while (true) {
      index++;
      if (index >= children.length) {
        return -1;
      }
      if (children[index] != null) {
        break;
      }
    }
    return index;
  }

  public final BaseControl getChild(int index) {
    // No bounds or null check is made, so the index should come from the child walk.
    return children[index];
  }

  protected ChartModel queue;
  protected Palette sheet;
  protected Controller controller;
  /**
   * Fixed capacity of eight slots; null marks an empty slot.
   */
  BaseControl[] children = new BaseControl[8];
  private FontTable renderer;
  private int[] indices;
  private transient Object transientState;
  protected boolean laidOut;
}
