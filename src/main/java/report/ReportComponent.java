/*
 * Base for report views that sit on a Palette and draw through its canvas, fed by a ChartModel
 * message queue whose ThreadContext batch handles locking and holds. Most methods forward to the
 * Palette, and init links the Palette back to this component. Layout is lazy: scheduleLayout sets
 * a flag and invalidates, and flushLayout runs onLayout2 once and then clears the flag. flushBatch
 * and dispatch retry until the batch they used is still the queue's current one, because
 * attachQueue can swap queues.
 */
package report;

import app.format.Canvas;
import app.format.CellRegion;
import app.format.FontTable;
import app.format.Margins;
import app.format.Palette;
import app.format.Rectangle2;
import com.mirafen.ScrollControl;
import com.mirafen.util.BaseValue;
import com.mirafen.util.CharBuffer;
import com.mirafen.util.ThreadContext;
import sheet.format.ParserBase;
import com.mirafen.FocusAware;

import java.awt.Dimension;
import java.awt.Rectangle;

public abstract class ReportComponent extends BaseValue implements FocusAware, com.mirafen.DF {
  /**
   * Leaves queue and sheet unset; a subclass must call init before any forwarding method is used.
   */
  protected ReportComponent() {
  }

  public ReportComponent(ChartModel queue, app.ui.Palette context) {
    init(queue, context);
  }

  public void onAttach(FocusAware element) {
  }

  public final void setValue(Object value, boolean flag) {
    sheet.setValue(value, flag);
  }

  public void flushLayout() {
    if (needsLayout) {
      onLayout2();
      // The flag is cleared only after onLayout2 returns, so an exception there leaves layout
      // pending for the next flush.
      needsLayout = false;
    }
  }

  public void onStateChange(ViewState state, int x, int y) {
  }

  public void destroy() {
    sheet.dispose();
  }

  public app.ui.Palette getSheet2() {
    return sheet;
  }

  public Rectangle getBounds() {
    return sheet.getBounds();
  }

  public void fillRect(Rectangle2 rect) {
    // Copies the sheet's rectangle and, when a border is drawn, insets it by one pixel on each
    // side; for example, 100x50 at (10,10) becomes 98x48 at (11,11).
    rect.x = sheet.x;
    rect.y = sheet.y;
    rect.width = sheet.width;
    rect.height = sheet.height;

    if (hasBorder()) {
      rect.x += 1;
      rect.y += 1;
      rect.width -= 2;
      rect.height -= 2;
    }
  }

  public final Controller getController() {
    return controller;
  }

  public final Canvas getGraphics() {
    return sheet.getCanvas();
  }

  public final ThreadContext getBatch() {
    return messageQueue.getFormat();
  }

  public void flushBatch() {
    // Locks the current batch and then checks it again. If the queue has switched batches in the
    // meantime, the stale lock is released and the loop retries, so initPool runs only under the
    // lock of the live batch.
    while (true) {
      ThreadContext batch = messageQueue.getFormat();
      batch.lock();
      if (batch == messageQueue.getFormat()) {
        batch.initPool();
        return;
      }
      batch.unlock();
    }
  }

  public final ChartModel getMessageQueue() {
    return messageQueue;
  }

  public abstract Palette createPainter();

  public Dimension getPreferredSize() {
    return sheet.getPreferredSize();
  }

  protected final void init(ChartModel queue, app.ui.Palette context) {
    messageQueue = queue;
    sheet = context;
    // a control without a container (ChartControl's with no listener) draws only where it is told
    if (sheet != null) sheet.reportComponent = this;
  }

  public final void update() {
    sheet.requestRepaint();
  }

  public final void setRect(int x, int y, int width, int height) {
    sheet.setRect(x, y, width, height);
  }

  public final void setRectFrom(Margins margins) {
    // Margins are converted into a position plus a size through width() and height().
    sheet.setRect(margins.left, margins.top, margins.width(), margins.height());
  }

  public final void applyRect(Rectangle2 rect) {
    sheet.setRect(rect.x, rect.y, rect.width, rect.height);
  }

  public final void applyStyle(CellRegion region) {
    sheet.setRegion(region);
  }

  public final void scheduleLayout() {
    // Layout is deferred to flushLayout, so repeated calls before a flush run onLayout2 only once.
    needsLayout = true;
    invalidateView();
  }

  public final boolean isDisplayable() {
    return sheet.isDisplayable();
  }

  public boolean hasBorder() {
    return false;
  }

  public boolean isFocus() {
    return sheet.hasFocus();
  }

  public final boolean isLocked() {
    return sheet.isRepaintEnabled();
  }

  public boolean isShowing() {
    return sheet.isShowing();
  }

  public void onLayout2() {
  }

  public final int showMessage(String message, String title, short style) {
    return sheet.showMessage(message, title, style);
  }

  public void paintBorder(Canvas canvas, int x, int y, int width, int height) {
    if (hasBorder()) {
      canvas.pushState();
      canvas.setColor(4);
      // The border follows the sheet's own rectangle, not the arguments; pushState and popState
      // keep the colour change from affecting later painting.
      canvas.drawRect(sheet.x, sheet.y, sheet.width, sheet.height);
      canvas.popState();
    }
  }

  public void onPaint(Canvas canvas, FocusAware element) {
  }

  public void onPaintOverlay(Canvas canvas, int x, int y, int width, int height) {
  }

  public final void release(Canvas canvas) {
    sheet.release(canvas);
  }

  public void flushMessages() {
    messageQueue.finish();
  }

  public final void setOption(Object value, boolean flag) {
    sheet.setOption(value, flag);
  }

  public void requestFocus() {
    sheet.requestFocus();
  }

  public final void dispatch(int code) {
    // Uses the same pattern as flushBatch. restoreHold applies the code to the current batch, and
    // if the batch changed in the meantime, the hold is released again and the new batch is tried.
    while (true) {
      ThreadContext batch = getBatch();
      batch.restoreHold(code);
      if (batch == getBatch()) {
        return;
      }
      batch.releaseHold();
    }
  }

  public void onKeyPress(ScrollControl key, int code) {
  }

  public void setBounds(int x, int y, int width, int height) {
    sheet.setBounds(x, y, width, height);
  }

  public void setBoundsWithClip(int x, int y, int width, int height, int clipX, int clipY, int clipWidth, int clipHeight) {
    setBounds(x, y, width, height);
  }

  public final void attach(Controller controller) {
    this.controller = controller;
  }

  public final void attachQueue(ChartModel queue) {
    // The old batch is read before the swap so that the value released from it can be restored on
    // the new queue's batch. The new queue's buffers are flushed first, and the queue is finished
    // afterwards.
    ThreadContext batch = getBatch();
    queue.flushBuffers();
    messageQueue = queue;
    queue.getFormat().restoreHold(batch.releaseHold());
    queue.finish();
  }

  public final void setLocked(boolean locked) {
    sheet.setEnabled(locked);
  }

  public void setVisible(boolean visible) {
    sheet.setVisible(visible);
  }

  public final void showError(Exception exception) {
    showText(exception.getMessage());
  }

  public void showText(String text) {
    showMessage(text, "Mirafen", (short) 513);
  }

  public final void showMessageId(short messageId) {
    // Ids 0 and 23 show nothing; any other id is looked up among the current parser's error
    // messages.
    if ((messageId != 0) && (messageId != 23)) {
      showText(ParserBase.current().getErrorMessage(messageId));
    }
  }

  public final int getBatchCount() {
    // Goes through releaseHold, the same call attachQueue uses to take the hold off the old batch,
    // so this changes batch state as well as reading it.
    return getBatch().releaseHold();
  }

  public void onShow() {
  }

  public void invalidateView() {
    sheet.invalidate();
  }

  public final void finish() {
    sheet.finish();
  }

  public final FontTable getRenderer() {
    // Built from the batch on first use and then kept, even if attachQueue later switches to a
    // different batch.
    if (renderer == null) {
      renderer = FontTable.create(getBatch());
    }
    return renderer;
  }

  public final int[] computeIndices(CharBuffer text) {
    // Null or empty text returns null and leaves the cache alone; otherwise the cached array and
    // the text go to indicesFor, and the returned array becomes both the new cache and the result.
    if ((text == null) || (text.length < 1)) {
      return null;
    }
    cachedIndices = getRenderer().indicesFor(cachedIndices, text);
    return cachedIndices;
  }

  protected ChartModel messageQueue;
  public app.ui.Palette sheet;
  public Controller controller;
  public boolean needsLayout;
  private FontTable renderer;
  private int[] cachedIndices;
}
