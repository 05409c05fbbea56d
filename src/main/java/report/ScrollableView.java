package report;

import app.format.Canvas;
import app.format.Margins;
import app.format.Rectangle2;
import app.ui.Palette;

import com.mirafen.ScrollControl;

/**
 * A view whose content scrolls under a horizontal and a vertical scroll bar, with the sheet tabs
 * beside the horizontal one (ListViewBase lays out the bars and the tabs). Its model, the
 * workbook, is locked while the view changes it.
 */
public abstract class ScrollableView extends ListViewBase
{
  protected ScrollControl horizontalBar;
  protected ScrollControl verticalBar;
  private int scale;

  public ScrollableView(ChartModel model, Palette client)
  {
    super(model, client);
    // The list view's left and right buttons serve as the horizontal and vertical bars.
    horizontalBar = leftButton;
    verticalBar = rightButton;
    // The scale is a percentage and starts at 100.
    scale = 100;
  }

  public final ChartModel getModel()
  {
    return messageQueue;
  }

  /**
   * lock and unlock bracket changes to the model: flushBuffers before and finish after.
   */
  public final void lock()
  {
    messageQueue.flushBuffers();
  }

  public final void unlock()
  {
    messageQueue.finish();
  }

  public final boolean canPaint()
  {
    // Nothing is painted until the component is displayable.
    return isDisplayable();
  }

  public final void onLayout2()
  {
    syncPanels();
  }

  // lays out the scroll bars and the tabs; the content gets what getViewBounds gives
  public void syncPanels()
  {
    super.onLayout2();
  }

  public final void getViewBounds(Rectangle2 rect)
  {
    fillRect(rect);
  }

  public void validateView()
  {
    flushLayout();
  }

  /** The view validates on the event thread (onShow), and is repainted after it. */
  public void invalidateView()
  {
    update();
  }

  // the sheet's request (Palette.run) brings the view up to date; the repaint comes after the
  // pass, so that it paints what the pass laid out (the selection region among it)
  public void onShow()
  {
    // Validation first, so the repaint shows the finished layout.
    validateView();
    super.invalidateView();
  }

  // the bars and the tabs, painted after the content (SheetView.paintBorder)
  public void paintRect(Canvas canvas, int x, int y, int width, int height)
  {
    super.paintBorder(canvas, x, y, width, height);
  }

  public final void repaintRect(Margins rect)
  {
    setRectFrom(rect);
  }

  public final void onKeyPress(ScrollControl bar, int action)
  {
    // Key actions on a bar go through onScrollBarChanged, so one override there covers both
    // routes.
    onScrollBarChanged(bar, action);
  }

  // the tabs' own scroll bar
  public void onScrollBarChanged(ScrollControl bar, int action)
  {
    super.onKeyPress(bar, action);
  }

  public void setActiveSheet(int index)
  {
    // The index is not used here; the tab list is refreshed.
    refreshItems();
  }

  public final int getScale()
  {
    return scale;
  }

  public void setScale(int percent)
  {
    // A new scale changes the layout, so a layout is scheduled rather than an immediate repaint.
    scale = percent;
    scheduleLayout();
  }

  /** The view's size changed: the bars and the tabs are placed again at the next layout. */
  public final void invalidateSize()
  {
    scheduleLayout();
  }

  /** What the bars and the tabs show changed: the tab list is measured again at the next paint. */
  public final void invalidateBars()
  {
    refreshItems();
  }
}
