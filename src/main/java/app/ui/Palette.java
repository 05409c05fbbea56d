/*
 * Bridges an AWT container to a report component and its controller: it registers itself as key,
 * focus, mouse, wheel, text and adjustment listener on the container and child components, and
 * turns each event into controller calls. Every handler first takes the shared ThreadContext lock
 * through tryAcquire and gives it back through releaseContext in a finally block, so event
 * handling, painting and repaint runs never overlap on that context. Repaints go through
 * requestRepaint, which posts run to the Swing event thread only after the first paint has marked
 * the object ready. An 86-entry color table maps small indices to system and fixed colors, kept in
 * step with the component's palette through syncPalette and regionChanged.
 */
package app.ui;

import app.format.CellFormat4;
import app.format.CellRegion;
import app.format.Canvas;
import app.format.ColorRegion;
import app.format.Margins;
import app.format.RegionListener;
import app.format.TextLayout2;

import report.ChartModel;
import report.Controller;
import report.ReportComponent;
import report.ViewState;

import com.mirafen.CellPanel;
import com.mirafen.CheckBoxCell;
import com.mirafen.ClippedTextField;
import com.mirafen.EditControl;
import com.mirafen.ContextMenu;
import com.mirafen.JChart;
import com.mirafen.ScrollControl;
import com.mirafen.util.BaseValue;
import com.mirafen.util.ThreadContext;
import com.mirafen.util.ThreadPool;

import com.mirafen.FocusAware;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.SystemColor;
import java.awt.TextArea;
import java.awt.TextComponent;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.event.TextEvent;
import java.awt.event.TextListener;
import java.awt.image.BufferedImage;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.LineBorder;

/**
 * Shared event sink and paint driver for one container; its state fields are written by the
 * listener methods while the context lock is held.
 */
public class Palette extends BaseValue
    implements KeyListener, MouseListener, MouseMotionListener, MouseWheelListener, AdjustmentListener, FocusListener, TextListener, RegionListener, Runnable, Palette_Accessor {
   public static final long serialVersionUID = 1L;
   /**
    * System colors captured once by the static initializer; syncPalette copies them into the
    * palette's fixed slots the first time a palette is bound.
    */
   public static Color windowColor;
   public static Color windowTextColor;
   public static Color controlColor;
   public static Color controlTextColor;
   public static Color textColor;
   public static Color textTextColor;
   public static Color highlightColor;
   public static Color highlightTextColor;
   public static Color controlHighlightColor;
   public static Color controlLtHighlightColor;
   public static Color controlShadowColor;
   public static Color controlDkShadowColor;
   public static Color borderColor;
   public static Color activeCaptionColor;
   /**
    * Static, so setting it makes syncRepaintFlag report flagged for every instance at its next
    * call.
    */
   public static boolean forceRefresh;
   public transient Container container;
   /**
    * Becomes true inside tryAcquire once isReady holds; until then requestRepaint only records a
    * pending repaint and posts nothing.
    */
   protected transient boolean ready;
   /**
    * Set by requestRepaint and cleared by run, so at most one run is posted per pending repaint.
    */
   protected transient boolean repaintPending;
   /**
    * Set by paintBackground before it locks, which lets isReady turn true on the first paint.
    */
   protected transient boolean paintRequested;
   private transient boolean focusInside;
   /**
    * Last value of focusInside | updating | forceRefresh; syncRepaintFlag requests a repaint only
    * when this changes.
    */
   private transient boolean flagged;
   protected transient boolean updating;
   /**
    * Copy of the current mouse event, rebuilt as MOUSE_DRAGGED while a button is held, null
    * otherwise.
    */
   transient InputEvent dragEvent;
   /**
    * Pointer position translated into the container's coordinates by handleInput.
    */
   transient int mouseX;
   transient int mouseY;
   transient FocusAware hitTarget;
   transient int pressX;
   transient int pressY;
   transient boolean dragging;
   private transient boolean popupTriggered;
   /**
    * 0 for no button, 1 for button 1, 2 for button 2, 3 for button 3, as chosen from the modifier
    * mask in handleInput.
    */
   transient int modifierState;
   transient long pressTime;
   /**
    * Time of the last press or hold tick; 0 means no press is being tracked.
    */
   transient long holdStart;
   /**
    * Cursor type last set on the container; -1 means none yet, so the first applyCursor always
    * sets one.
    */
   transient short appliedCursor;
   /**
    * Forced cursor type; -1 means applyCursor takes the type from the controller's view state.
    */
   transient short cursorType;
   private transient app.format.Palette colorPalette;
   /**
    * Indices 0 to 85; slots 8 to 63 follow the palette and are cleared on palette changes, the
    * rest keep their first value.
    */
   private transient Color[] colorCache;
   /**
    * Static, so modifier keys seen by one instance are visible through isAltDown and the others on
    * every instance.
    */
   static boolean altDown;
   static boolean shiftDown;
   static boolean controlDown;
   transient RepaintTask repaintTask;
   transient boolean sizeDirty;
   public transient ReportComponent reportComponent;
   protected transient Controller controller;
   protected transient boolean enabled;
   protected transient boolean disposed;
   public transient int x;
   public transient int y;
   public transient int width;
   public transient int height;
   private Vector popupMenus;
   Cursor[] cursors;
   private String cursorData = "";
   /**
    * Cached once by the first attach or detach, shared by all instances.
    */
   static Class mouseWheelListenerClass;

   static {
      // Any failure here, such as in a headless environment, leaves the DPI at 96 instead of the
      // screen resolution.
      try {
         windowColor = SystemColor.window;
         windowTextColor = SystemColor.windowText;
         controlColor = SystemColor.control;
         controlTextColor = SystemColor.controlText;
         textColor = SystemColor.text;
         textTextColor = SystemColor.textText;
         highlightColor = SystemColor.textHighlight;
         highlightTextColor = SystemColor.textHighlightText;
         controlHighlightColor = SystemColor.controlHighlight;
         controlLtHighlightColor = SystemColor.controlLtHighlight;
         controlShadowColor = SystemColor.controlShadow;
         controlDkShadowColor = SystemColor.controlDkShadow;
         Border border = UIManager.getBorder("TextField.border");
         // Uses the text field border's line color when the look and feel supplies a LineBorder,
         // else the system window border color.
         borderColor = border instanceof LineBorder ? ((LineBorder)border).getLineColor() : SystemColor.windowBorder;
         activeCaptionColor = SystemColor.activeCaption;
         int resolution = Toolkit.getDefaultToolkit().getScreenResolution();
         screenDpiX = resolution;
         screenDpiY = resolution;
      } catch (Throwable e) {
         int fallback = 96;
         screenDpiX = fallback;
         screenDpiY = fallback;
      }

   }

   /**
    * -1 in both cursor fields means no cursor applied and none forced.
    */
   public Palette() {
      this.appliedCursor = -1;
      this.cursorType = -1;
   }

   public final Controller getController() {
      return this.controller;
   }

   public final ThreadContext getContext() {
      // Needs attach to have set reportComponent; the context comes from that component's message
      // queue.
      return this.reportComponent.getMessageQueue().getFormat();
   }

   public final void getLock() {
      // Only flushes the report component's pending batch; it takes no lock.
      this.reportComponent.flushBatch();
   }

   public final ReportComponent getSheetHandler() {
      return this.reportComponent;
   }

   public final void attach(ReportComponent component, Controller controller) {
      this.reportComponent = component;
      this.controller = controller;
      // Attaching also turns painting on, since paintBackground and paintForeground check the
      // enabled flag.
      this.enabled = true;
   }

   public final void invalidate() {
      // Repaints the area held in x, y, width and height; width and height follow the container
      // size through refreshSize.
      this.repaintRect(this.x, this.y, this.width, this.height);
   }

   public final void setRect(int left, int top, int w, int h) {
      this.repaintRect(left, top, w, h);
   }

   public final void setRegion(CellRegion region) {
      // Each rectangle of the region is repainted separately, so an empty region repaints nothing.
      int count = region.size();

      for(int i = 0; i < count; ++i) {
         Margins rect = region.rectAt(i);
         this.repaintRect(rect.left, rect.top, rect.width(), rect.height());
      }

   }

   public final void updateModel() {
      this.reportComponent.scheduleLayout();
   }

   public final boolean isRepaintEnabled() {
      return this.enabled;
   }

   public final void releaseContext() {
      ThreadContext context = this.getContext();
      context.unlock();
   }

   public final void setEnabled(boolean enabled) {
      this.enabled = enabled;
   }

   public void onInit() {
   }

   public final void addContextMenu(ContextMenu menu) {
      // The vector is created on the first add and dropped again by removeContextMenu once empty,
      // so a null vector means no menus.
      if(this.popupMenus == null) {
         this.popupMenus = new Vector();
      }

      this.popupMenus.addElement(menu);
   }

   public final int popupMenuCount() {
      return this.popupMenus != null?this.popupMenus.size():0;
   }

   public final boolean hasPopupMenus() {
      return this.popupMenus != null && this.popupMenus.size() > 0;
   }

   public final void showPopupMenus(Point point) {
      int count = this.popupMenuCount();

      for(int i = 0; i < count; ++i) {
         ContextMenu menu = this.getPopupMenu(i);
         // All registered menus are shown at the same point, in the order they were added.
         menu.showPopupMenu(point);
      }

   }

   public final ContextMenu getPopupMenu(int index) {
      // Only valid for 0 <= index < popupMenuCount(); with no menus the vector is null.
      return (ContextMenu)this.popupMenus.elementAt(index);
   }

   public final void removeContextMenu(ContextMenu menu) {
      if(this.popupMenus != null) {
         this.popupMenus.removeElement(menu);
         if(this.popupMenus.size() < 1) {
            this.popupMenus = null;
         }
      }

   }

   public final void setValue(Object item, boolean listen) {
      // Accepts either a Component or a ReportComponent, in which case the container of its sheet
      // is added instead.
      Object component = item instanceof Component?item:((ReportComponent)item).getSheet2().container;
      if(listen) {
         this.attachListeners((Component)component);
      }

      this.container.add((Component)component);
   }

   public final void attachListeners(Component component) {
      component.addKeyListener(this);
      component.addFocusListener(this);
      // A TextArea gets mouse and motion listeners only when its getCreateEtchedBorder reports
      // true; every other component always gets them.
      if(!(component instanceof TextArea) || ((ClippedTextField)component).getCreateEtchedBorder()) {
         component.addMouseListener(this);
         component.addMouseMotionListener(this);
      }

      if(component instanceof TextComponent) {
         TextComponent textComponent = (TextComponent)component;
         textComponent.addTextListener(this);
      }

      // the wheel listener is registered by reflection
      try {
         // The listener class is looked up once and kept in the static field; a missing method or
         // any other exception leaves the component without a wheel listener.
         Method method = component.getClass().getMethod("addMouseWheelListener", new Class[]{mouseWheelListenerClass != null?mouseWheelListenerClass:(mouseWheelListenerClass = loadClass("java.awt.event.MouseWheelListener"))});
         method.invoke(component, new Object[]{this});
      } catch (Exception e) {
         ;
      }

   }

   public final void adjustmentValueChanged(AdjustmentEvent event) {
      // Scroll bar changes reach the report component with the scroll control and adjustment type,
      // only while the context lock is held.
      if(this.reportComponent != null && this.tryAcquire()) {
         try {
            this.reportComponent.onKeyPress((ScrollControl)event.getSource(), event.getAdjustmentType());
         } finally {
            this.releaseContext();
         }

      }
   }

   /**
    * Returns true with the context locked, and the caller must then call releaseContext; returns
    * false without a lock when disposed or when there is no context.
    */
   protected final boolean tryAcquire() {
      while(!this.disposed) {
         ThreadContext context = this.getContext();
         if(context == null) {
            return false;
         }

         context.lock();
         // The context may be replaced while waiting for the lock, so the lock counts only if the
         // same context is still current; otherwise it is unlocked and the loop tries again.
         if(context == this.getContext() && !this.disposed) {
            context.initPool();
            // The first time isReady holds, a repaint that was requested earlier is posted now,
            // since requestRepaint could not post it before.
            if(!this.ready && (this.ready = this.isReady()) && this.repaintPending) {
               this.repaintPending = false;
               this.requestRepaint();
            }

            // Every successful acquire also applies a pending size change before the caller runs.
            this.refreshSize();
            return true;
         }

         context.unlock();
      }

      return false;
   }

   protected final void syncRepaintFlag() {
      // Example: gaining focus sets focusInside, so flagged goes from false to true and a repaint
      // is requested; a second focus event with no change requests nothing.
      if((this.focusInside | this.updating | forceRefresh) != this.flagged) {
         this.flagged = this.focusInside | this.updating | forceRefresh;
         this.requestRepaint();
      }

   }

   private void refreshSize() {
      // Only runs after layoutChildren set sizeDirty, and only pushes a new layout when the
      // container's width or height changed.
      if(this.sizeDirty) {
         this.sizeDirty = false;

         try {
            Rectangle bounds = this.container.getBounds();
            if(this.width != bounds.width || this.height != bounds.height) {
               this.width = bounds.width;
               this.height = bounds.height;
               this.updateModel();
               this.reportComponent.flushLayout();
            }
         } catch (Throwable e) {
            // Failures while reading bounds or laying out are dropped; sizeDirty is already
            // cleared, so the next try waits for another layoutChildren.
            ;
         }

      }
   }

   public final void runUpdate() {
      if(this.tryAcquire()) {
         try {
            // Marks the view as updating so flagged turns on and a repaint is requested.
            this.updating = true;
            this.syncRepaintFlag();
         } finally {
            this.releaseContext();
         }

      }
   }

   /**
    * Empty hooks here and in the create methods below; subclasses supply clipboard handling and
    * widgets, and the base returns null.
    */
   protected void copy(EditControl field, Clipboard clipboard) {
   }

   public JChart createChart(ChartModel model) {
      return null;
   }

   public CheckBoxCell createViewHelper() {
      return null;
   }

   public FocusAware createHitTarget() {
      return null;
   }

   public CellPanel createSheetWidget(ReportComponent component, Controller controller) {
      return null;
   }

   public final TextLayout2 createRenderer(CellFormat4 format) {
      // The renderer is built by RenderPool for this container and bound to the current context.
      return RenderPool.getInstance().createContext(format, this.container, this, this.getContext());
   }

   public ScrollControl createPalettePanel(boolean flag) {
      return null;
   }

   public ClippedTextField createTextEditor() {
      return null;
   }

   public ClippedTextField createEditorProxy(ClippedTextField field) {
      return null;
   }

   public final TextHost newAdapter() {
      return new TextHost(this);
   }

   protected void cut(EditControl field, Clipboard clipboard) {
   }

   public final void dispose() {
      // The context's pool is shut down on every call, while the report component is finished only
      // on the first call.
      ThreadContext context = this.getContext();
      if(context != null) {
         ThreadPool pool = context.getThreadPool();
         if(pool != null) {
            pool.shutdown();
         }
      }

      if(!this.disposed) {
         this.disposed = true;
         this.reportComponent.finish();
      }

      // Detaching from the palette stops regionChanged calls; dropping the cache makes a later
      // syncPalette rebuild all fixed slots.
      if(this.colorPalette != null) {
         this.colorPalette.removeListener(this);
         this.colorPalette = null;
         this.colorCache = null;
      }

   }

   public final void layoutChildren() {
      // Marks the size for refreshSize, which runs at the next tryAcquire.
      this.sizeDirty = true;
      if(this.repaintTask == null) {
         this.repaintTask = new RepaintTask(this);
      }

      ThreadContext context = this.getContext();
      if(context != null) {
         ThreadPool pool = context.getThreadPool();
         if(pool != null) {
            boolean submit = false;
            // The pending flag is tested and set under the task's monitor, so concurrent callers
            // submit the shared task once; the task is executed outside the monitor.
            synchronized(this.repaintTask) {
               if(!this.repaintTask.pending) {
                  submit = true;
                  this.repaintTask.pending = true;
               }
            }

            if(submit) {
               pool.execute(this.repaintTask);
            }
         }

      }
   }

   public final void showModalDialog(Dialog dialog) {
      // The dialog blocks while shown, so the updating flag, the cleared drag and the released
      // hold count are all put back in the finally block, even when showing fails.
      boolean wasUpdating = this.updating;
      this.updating = true;
      this.resetDrag();
      int hold = this.getContext().releaseHold();

      try {
         dialog.setVisible(true);
      } catch (Exception e) {
         e.printStackTrace();
      } finally {
         this.getContext().restoreHold(hold);
         this.updating = wasUpdating;
         this.syncRepaintFlag();
      }

   }

   public String promptText(String title, String text, int left, int top, int w, int h) {
      return null;
   }

   public final void focusGained(FocusEvent event) {
      if(this.tryAcquire()) {
         try {
            Component component = event.getComponent();
            // Focus on the container itself sets focusInside and clears updating; focus on a child
            // component marks updating instead.
            if(component == this.container) {
               this.focusInside = true;
               this.updating = false;
            } else {
               this.updating = true;
            }

            this.syncRepaintFlag();
            if(this.controller != null) {
               this.controller.onFocus(this.findFocusAware(component));
            }
         } finally {
            this.releaseContext();
         }

      }
   }

   public final void focusLost(FocusEvent event) {
      if(this.tryAcquire()) {
         try {
            Component component = event.getComponent();
            // Only losing focus on the container clears focusInside; child focus loss just
            // re-syncs the flag.
            if(component == this.container) {
               this.focusInside = false;
            }

            this.syncRepaintFlag();
            if(this.controller != null) {
               this.controller.onBlur(this.findFocusAware(component));
            }
         } finally {
            this.releaseContext();
         }

      }
   }

   public final Rectangle getBounds() {
      return this.container.getBounds();
   }

   public final Color getColor(int index) {
      // Binds the current palette first, which may rebuild the table and clear slots 8 to 63.
      this.syncPalette();
      byte first = 0;
      // Indices 0 to 85 go through the cache: a filled slot is returned as is, an empty one is
      // built from the palette entry and stored.
      if(index >= first && index < this.colorCache.length) {
         Color cached = this.colorCache[index];
         if(cached != null) {
            return cached;
         } else {
            int rgb = this.colorPalette.getColor(index);
            return this.colorCache[index] = new Color(app.format.Palette.redComponent(rgb), app.format.Palette.greenComponent(rgb), app.format.Palette.blueComponent(rgb));
         }
      } else {
         // the low 24 bits hold the color, the high byte the alpha
         int rgb = index & 16777215;
         // Example: 0x80FF0000 gives rgb 0xFF0000 and alpha 128; 0x01000005 gives rgb 5 and alpha
         // 1, which drops to 0 because 5 is a table index.
         int alpha = index >>> 24;
         if(alpha == 1 && rgb >= first && rgb < this.colorCache.length) {
            --alpha;
         }

         return new Color(app.format.Palette.redComponent(rgb), app.format.Palette.greenComponent(rgb), app.format.Palette.blueComponent(rgb), alpha);
      }
   }

   public final Canvas getCanvas() {
      // Uses the container's own Graphics and passes true, unlike createCanvas, which takes the
      // caller's Graphics and passes false.
      Canvas canvas = this.createContainerPaintContext(this.container, this.container.getGraphics(), this, true);
      return canvas;
   }

   public final Canvas createComponentPaintContext(Component component, Graphics graphics, boolean flag) {
      // Canvases come from RenderPool and must be handed back through release.
      return RenderPool.getInstance().acquire(component, graphics, this, flag, this.getContext());
   }

   public final Canvas createContainerPaintContext(Container container, Graphics graphics, Palette owner, boolean flag) {
      return RenderPool.getInstance().acquire(container, graphics, owner, flag, this.getContext());
   }

   public final Canvas createCanvas(Graphics graphics) {
      return this.createContainerPaintContext(this.container, graphics, this, false);
   }

   public final int getModifierState() {
      return this.modifierState;
   }

   public final FocusAware getHitTarget() {
      return this.hitTarget;
   }

   public final int getMouseX() {
      return this.mouseX;
   }

   public final int getMouseY() {
      return this.mouseY;
   }

   public final app.format.Palette getPalette() {
      // The palette is obtained fresh from the sheet handler on each call; syncPalette compares it
      // by identity with the bound one.
      return this.getSheetHandler().createPainter();
   }

   public final CellPanel getSheetComponent() {
      return (CellPanel)this.container;
   }

   public final Frame findFrame(Component component) {
      // Walks up the parents; returns null when no Frame encloses the component.
      while(component != null && !(component instanceof Frame)) {
         component = component.getParent();
      }

      return (Frame)component;
   }

   public final Dimension getPreferredSize() {
      return this.container.getPreferredSize();
   }

   /**
    * Handles mouse and key events under the context lock, updating pointer, button and drag state
    * before calling the controller; returns the controller's result only where the view state
    * allows it, false otherwise.
    */
   public boolean handleInput(InputEvent event) {
      boolean handled = false;
      this.popupTriggered = false;
      if(this.tryAcquire()) {
         try {
            if(this.controller != null) {
               // Modifier keys are stored in static fields, so they reflect the last event seen by
               // any instance.
               altDown = event.isAltDown();
               controlDown = event.isControlDown();
               shiftDown = event.isShiftDown();
               boolean wasDragging = this.dragging;
               FocusAware target = this.hitTarget = this.findFocusAware((Component)event.getSource());
               int modifiers = event.getModifiers();
               int clickCount = 0;
               if(event instanceof MouseEvent) {
                  // Picks the first set bit among BUTTON1_MASK (16), BUTTON2_MASK (8) and
                  // BUTTON3_MASK (4); example: 4 alone gives 3, 20 gives 1.
                  this.modifierState = (modifiers & 16) != 0?1:((modifiers & 8) != 0?2:((modifiers & 4) != 0?3:0));
                  switch(event.getID()) {
                  // Press (501) and drag (506) start or continue a drag, release (502) ends it,
                  // enter and exit (504, 505) leave it unchanged, and any other mouse event ends
                  // it when no button is held.
                  case 501:
                  case 506:
                     this.dragging = true;
                     break;
                  case 502:
                     this.dragging = false;
                     break;
                  case 504:
                  case 505:
                     break;
                  default:
                     if(this.dragging && this.modifierState == 0) {
                        this.dragging = false;
                     }
                  }

                  MouseEvent mouseEvent = (MouseEvent)event;
                  if(this.dragging) {
                     if(mouseEvent.isPopupTrigger()) {
                        this.popupTriggered = true;
                     }

                     // The copy is always built as a MOUSE_DRAGGED event with the source, time,
                     // modifiers, position and click count of the event.
                     if(this.dragEvent != event) {
                        this.dragEvent = new MouseEvent((Component)mouseEvent.getSource(), 506, mouseEvent.getWhen(), mouseEvent.getModifiers(), mouseEvent.getX(), mouseEvent.getY(), mouseEvent.getClickCount(), mouseEvent.isPopupTrigger());
                     }
                  } else {
                     this.dragEvent = null;
                  }

                  this.mouseX = mouseEvent.getX();
                  this.mouseY = mouseEvent.getY();

                  // translate the point into the container's coordinates
                  for(Object source = event.getSource(); source != this.container; source = ((Component)source).getParent()) {
                     if(source == null) {
                        // The source is not inside this container; false is returned and the
                        // finally block still releases the lock.
                        return false;
                     }

                     Rectangle bounds = ((Component)source).getBounds();
                     this.mouseX += bounds.x;
                     this.mouseY += bounds.y;
                  }

                  // Key events skip this block, so they leave the mouse position unchanged and
                  // keep a click count of 0.
                  clickCount = mouseEvent.getClickCount();
               }

               if(!this.dragging) {
                  this.resetDrag();
               }

               // The controller state is reset before dispatch only when no drag was in progress
               // as the event arrived.
               if(!wasDragging) {
                  this.resetController();
               }

               this.applyCursor();
               switch(event.getID()) {
               case 501:
                  this.pressTime = event.getWhen();
                  this.pressX = this.mouseX;
                  this.pressY = this.mouseY;
                  // A double press goes to onDragOver and ends the drag at once; a single press
                  // starts hold timing, goes to handleClick and starts a RefreshLoop on the
                  // context's pool.
                  if(clickCount == 2) {
                     if(this.controller.getState2().canEdit()) {
                        handled = this.controller.onDragOver(target, this.mouseX, this.mouseY);
                     } else {
                        this.controller.onDragOver(target, this.mouseX, this.mouseY);
                     }

                     this.dragging = false;
                  } else {
                     this.holdStart = System.currentTimeMillis();
                     if(this.controller.getState2().applyChanges()) {
                        handled = this.controller.handleClick(target, this.mouseX, this.mouseY);
                     } else {
                        this.controller.handleClick(target, this.mouseX, this.mouseY);
                     }

                     this.getContext().getThreadPool().execute(new RefreshLoop(this));
                  }
                  break;
               case 502:
                  // A release reaches onPress only when a drag was in progress before this event.
                  if(wasDragging) {
                     if(this.controller.getState2().canDestroy()) {
                        handled = this.controller.onPress(target, this.mouseX, this.mouseY);
                     } else {
                        this.controller.onPress(target, this.mouseX, this.mouseY);
                     }
                  }
                  break;
               case 503:
               case 506:
                  // The non-short-circuit & makes onClick run for every move and drag even when
                  // dispatchState returns false.
                  handled = this.dispatchState() & this.controller.onClick(target, this.mouseX, this.mouseY);
               }

               // Once no button is held the controller state is reset again, so state set during a
               // drag lasts until release.
               if(!this.dragging) {
                  this.resetController();
               }

               this.applyCursor();
            }
         } catch (Exception e) {
            e.printStackTrace();
         } finally {
            this.releaseContext();
         }
      }

      return handled;
   }

   public final FocusAware findFocusAware(Component component) {
      // The component or one of its ancestors must be FocusAware; the loop walks parents until it
      // finds one.
      while(!(component instanceof FocusAware)) {
         component = component.getParent();
      }

      return (FocusAware)component;
   }

   public final void syncPalette() {
      app.format.Palette palette = this.getPalette();
      // Same palette object as before means nothing to do; this also makes the nested getColor
      // calls below return before rebuilding.
      if(palette == this.colorPalette) {
         return;
      }

      if(this.colorPalette != null) {
         this.colorPalette.removeListener(this);
         this.colorPalette = null;
      }

      if(this.colorCache != null) {
         // Slots 8 to 63 follow the palette, so they are cleared for any new palette while the
         // fixed slots are kept.
         for(int i = 8; i <= 63; ++i) {
            this.colorCache[i] = null;
         }
      }

      if(palette != null) {
         this.colorPalette = palette;
         // The fixed slots are written only when the table is first created; a later palette
         // change keeps them as they were.
         if(this.colorCache == null) {
            this.colorCache = new Color[86];
            this.colorPalette.setColor(1, this.packColor(windowColor));
            this.colorPalette.setColor(0, this.packColor(windowTextColor));
            this.colorPalette.setColor(2, this.packColor(controlColor));
            this.colorPalette.setColor(3, this.packColor(controlTextColor));
            this.colorPalette.setColor(67, this.packColor(controlLtHighlightColor));
            // Slots 4 to 7, 64 to 66 and 68 to 70 are filled in the cache directly; the other
            // fixed slots are cached on their first getColor.
            this.colorCache[4] = Color.black;
            this.colorPalette.setColor(4, this.packColor(Color.black));
            this.colorCache[5] = Color.white;
            this.colorPalette.setColor(5, this.packColor(Color.white));
            this.colorCache[6] = Color.red;
            this.colorPalette.setColor(6, this.packColor(Color.red));
            this.colorCache[7] = Color.green;
            this.colorPalette.setColor(7, this.packColor(Color.green));
            this.colorCache[64] = Color.blue;
            this.colorPalette.setColor(64, this.packColor(Color.blue));
            this.colorCache[65] = Color.gray;
            this.colorPalette.setColor(65, this.packColor(Color.gray));
            this.colorCache[66] = Color.lightGray;
            this.colorPalette.setColor(66, this.packColor(Color.lightGray));
            this.colorCache[68] = Color.yellow;
            this.colorPalette.setColor(68, this.packColor(Color.yellow));
            this.colorCache[69] = Color.cyan;
            this.colorPalette.setColor(69, this.packColor(Color.cyan));
            this.colorCache[70] = Color.magenta;
            this.colorPalette.setColor(70, this.packColor(Color.magenta));
            this.colorPalette.setColor(71, this.packColor(controlDkShadowColor));
            this.colorPalette.setColor(72, this.packColor(controlShadowColor));
            this.colorPalette.setColor(73, this.packColor(controlHighlightColor));
            this.colorPalette.setColor(74, this.packColor(highlightColor));
            this.colorPalette.setColor(78, this.packColor(highlightTextColor));
            // On a dark window, slot 80 is highlight blended 35 percent with highlight text;
            // otherwise it is the plain highlight color.
            this.colorPalette.setColor(80, this.isDarkWindow()?this.blend(highlightColor, highlightTextColor, 0.35F):this.packColor(highlightColor));
            // getColor(80) returns the value just stored, because colorPalette is already bound
            // and the nested syncPalette returns at once.
            this.colorPalette.setColor(76, this.blend(this.getColor(80), windowColor, 0.35F));
            this.colorPalette.setColor(79, this.blend(controlColor, windowColor, 0.15F));
            if(this.isDarkWindow()) {
               // Slots 77, 81 and 82 are written only when the window color is dark.
               this.colorPalette.setColor(77, this.blend(this.getColor(80), windowColor, 0.35F));
               this.colorPalette.setColor(81, this.blend(this.getColor(80), windowColor, 0.2F));
               this.colorPalette.setColor(82, this.blend(this.getColor(80), windowColor, 0.65F));
            }

            this.colorPalette.setColor(83, this.packColor(borderColor));
            this.colorPalette.setColor(84, this.blend(activeCaptionColor, windowColor, 0.15F));
            // Slot 85 blends slot 84 half and half with the control color, so slot 84 has to be
            // written first.
            this.colorPalette.setColor(85, this.blend(this.getColor(84), controlColor, 0.5F));
         }

         this.colorPalette.addListener(this);
      }
   }

   public final boolean isFlagged() {
      return this.flagged;
   }

   public final boolean isAltDown() {
      return altDown;
   }

   public final boolean isControlDown() {
      return controlDown;
   }

   public final boolean hasFocus() {
      return this.focusInside;
   }

   public boolean isDisplayable() {
      return true;
   }

   public final boolean isClick() {
      // Example: press at (100, 100), pointer now at (103, 98), 150 ms later gives true; 5 pixels
      // of movement or 200 ms gives false.
      return Math.abs(this.mouseX - this.pressX) <= 4 && Math.abs(this.mouseY - this.pressY) <= 4 && System.currentTimeMillis() - this.pressTime < 200L;
   }

   public final boolean isDragging() {
      return this.dragging;
   }

   protected boolean isReady() {
      // True only after a paint has been requested and when called on the event dispatch thread as
      // reported by RenderPool.
      return this.paintRequested && RenderPool.getInstance().isEventDispatchThread();
   }

   public final boolean isShiftDown() {
      return shiftDown;
   }

   public final boolean isShowing() {
      return this.container.isShowing();
   }

   public final void keyPressed(KeyEvent event) {
      // Already consumed key presses are skipped; handleInput takes its own lock inside this one,
      // so the lock is held twice on this path.
      if(!event.isConsumed() && this.controller != null && this.tryAcquire()) {
         try {
            this.handleInput(event);
            // The event is consumed only when the controller reports it handled, which keeps it
            // from going further.
            if(this.controller.handleKey(this.findFocusAware((Component)event.getSource()), event.getKeyCode())) {
               event.consume();
            }
         } finally {
            this.releaseContext();
         }

      }
   }

   public final void keyReleased(KeyEvent event) {
      if(this.controller != null && this.tryAcquire()) {
         try {
            this.handleInput(event);
            // Key releases go to the controller's onDrop with the key code.
            if(this.controller.onDrop(this.findFocusAware((Component)event.getSource()), event.getKeyCode())) {
               event.consume();
            }
         } finally {
            this.releaseContext();
         }

      }
   }

   public final void keyTyped(KeyEvent event) {
      if(this.controller != null && this.tryAcquire()) {
         try {
            this.handleInput(event);
            if(this.controller.handleChar(this.findFocusAware((Component)event.getSource()), event.getKeyChar())) {
               event.consume();
            }
         } finally {
            this.releaseContext();
         }

      }
   }

   final void resetDrag() {
      this.dragging = false;
      // Clearing holdStart stops hold tracking in dispatchState and run.
      if(this.holdStart != 0L) {
         this.holdStart = 0L;
      }

   }

   public int showMessage(String message, String title, short type) {
      // Only the low byte of the type is kept, for example 0x0102 becomes 2.
      type = (short)(type & 255);
      if(!this.tryAcquire()) {
         // 2 is also the cancel result, so a call that cannot lock looks like a cancelled dialog.
         return 2;
      } else {
         try {
            boolean hadFocus = this.hasFocus();
            ThreadContext context = this.getContext();
            boolean wasUpdating = this.updating;
            // runUpdate takes and returns the lock again while this method still holds it, and
            // marks updating before the dialog shows.
            this.runUpdate();
            int hold = context.releaseHold();

            try {
               try {
                  MessageDialog dialog = new MessageDialog(this.findFrame(this.container), title, type, message, this);
                  Toolkit.getDefaultToolkit().beep();
                  dialog.setVisible(true);
                  // Results: 2 cancelled, 4 yes, 8 no, 1 for any other close, and -1 when showing
                  // the dialog failed.
                  int result = dialog.isCancelled()?2:(dialog.isYes()?4:(dialog.isNo()?8:1));
                  return result;
               } catch (Exception e) {
                  System.out.println(message);
                  e.printStackTrace();
                  byte failed = -1;
                  return failed;
               }
            } finally {
               context.restoreHold(hold);
               this.updating = wasUpdating;
               // Focus is requested again only if the view had it before, otherwise the flag is
               // just re-synced.
               if(hadFocus) {
                  this.requestFocus();
               } else {
                  this.syncRepaintFlag();
               }

            }
         } finally {
            this.releaseContext();
         }
      }
   }

   public void regionChanged(ColorRegion region) {
      if(this.colorCache != null) {
         int start = region.getStart();
         // Clamps the changed range to the palette-backed slots 8 to 63; example: 2 to 70 clears 8
         // to 63, while a start past 63 or an end below 8 clears nothing.
         if(start < 8) {
            start = 8;
         } else if(start > 63) {
            return;
         }

         int end = region.getEnd();
         if(end < 8) {
            return;
         }

         if(end > 63) {
            end = 63;
         }

         for(int i = start; i <= end; ++i) {
            this.colorCache[i] = null;
         }

         // The whole container repaints, since any cell may use a cleared color.
         this.container.repaint();
      }

   }

   public final void mouseClicked(MouseEvent event) {
      this.handleInput(event);
   }

   private final boolean dispatchState() {
      boolean result = false;
      // While hold timing is on, each move or drag restarts its timer.
      if(this.holdStart != 0L) {
         this.holdStart = System.currentTimeMillis();
      }

      ViewState state = this.controller.getState2();
      // The report component is told about the state and mouse position only while dragging or
      // when the state's canUndo holds; the result is the state's canFocus.
      if(this.dragging || state.canUndo()) {
         this.reportComponent.onStateChange(state, this.mouseX, this.mouseY);
         result = state.canFocus();
      }

      return result;
   }

   public final void mouseWheelMoved(MouseWheelEvent event) {
      // Only WHEEL_UNIT_SCROLL (0) events are handled; the units are negated, so 3 units down
      // becomes scrollBy(-3).
      if(event.getScrollType() == 0 && this.tryAcquire()) {
         try {
            this.controller.scrollBy(-event.getUnitsToScroll());
         } finally {
            this.releaseContext();
         }
      }

   }

   public final void mouseDragged(MouseEvent event) {
      this.handleInput(event);
   }

   public final void mouseEntered(MouseEvent event) {
      this.handleInput(event);
   }

   public final void mouseExited(MouseEvent event) {
      this.handleInput(event);
   }

   public final void mouseMoved(MouseEvent event) {
      this.handleInput(event);
   }

   public final void mousePressed(MouseEvent event) {
      this.handleInput(event);
   }

   public final void mouseReleased(MouseEvent event) {
      this.handleInput(event);
   }

   public final void paintBackground(Graphics graphics) {
      if(this.isRepaintEnabled()) {
         Rectangle clip = graphics.getClipBounds();
         // Set before locking so that tryAcquire can mark the object ready during this first paint
         // and post any waiting repaint.
         this.paintRequested = true;
         if(this.tryAcquire()) {
            try {
               // Pending layout is applied before painting so the border matches the current size.
               this.reportComponent.flushLayout();
               Canvas canvas = this.createContainerPaintContext(this.container, graphics, this, false);

               try {
                  this.reportComponent.paintBorder(canvas, clip.x, clip.y, clip.width, clip.height);
               } finally {
                  // The canvas goes back to the pool even when painting throws; the outer catch
                  // then prints the error.
                  RenderPool.getInstance().release(canvas);
               }
            } catch (Throwable e) {
               e.printStackTrace();
            } finally {
               this.releaseContext();
            }

         }
      }
   }

   public final void paint(Graphics graphics, FocusAware target) {
      if(this.tryAcquire()) {
         try {
            Canvas canvas = this.createContainerPaintContext(this.container, graphics, this, false);

            try {
               // Errors during this paint are swallowed without output, unlike paintBackground,
               // which prints them.
               this.reportComponent.onPaint(canvas, target);
            } finally {
               RenderPool.getInstance().release(canvas);
            }
         } catch (Throwable e) {
            ;
         } finally {
            this.releaseContext();
         }

      }
   }

   public final void paintForeground(Graphics graphics) {
      if(this.isRepaintEnabled()) {
         Rectangle clip = graphics.getClipBounds();
         if(this.tryAcquire()) {
            try {
               this.reportComponent.flushLayout();
               Canvas canvas = this.createContainerPaintContext(this.container, graphics, this, false);

               try {
                  this.reportComponent.onPaintOverlay(canvas, clip.x, clip.y, clip.width, clip.height);
               } finally {
                  RenderPool.getInstance().release(canvas);
               }
            } catch (Throwable e) {
               ;
            } finally {
               this.releaseContext();
            }

         }
      }
   }

   protected void paste(EditControl field, Clipboard clipboard) {
   }

   private final void resetController() {
      if(this.controller != null) {
         this.controller.resetState();
      }

   }

   public final void drawText(Canvas canvas, int left, int top, String text) {
   }

   public final void drawTextAligned(Canvas canvas, int left, int top, String text, int align) {
   }

   public final void drawTextCentered(Canvas canvas, int left, int top, String text) {
   }

   public final void release(Canvas canvas) {
      RenderPool.getInstance().release(canvas);
   }

   private void removeComponentView(Component component, boolean detach) {
      // Bounds are read before removal so the area the component covered is repainted afterwards.
      Rectangle bounds = component.getBounds();
      this.container.remove(component);
      if(detach) {
         this.detachListeners(component);
      }

      this.container.repaint(bounds.x, bounds.y, bounds.width, bounds.height);
      if(component instanceof FocusAware) {
         // A FocusAware component is its own match, so destroy is called on the removed component
         // itself.
         FocusAware target = this.findFocusAware(component);
         target.destroy();
      }

   }

   public final void setOption(Object item, boolean detach) {
      // Takes the same Component or ReportComponent argument as setValue and removes what setValue
      // added.
      Object component = item instanceof Component?item:((ReportComponent)item).getSheet2().container;
      this.removeComponentView((Component)component, detach);
   }

   public final void detachListeners(Component component) {
      component.removeKeyListener(this);
      component.removeFocusListener(this);
      // Mirrors attachListeners so that each listener added there is taken off again.
      if(!(component instanceof TextArea) || ((ClippedTextField)component).getCreateEtchedBorder()) {
         component.removeMouseListener(this);
         component.removeMouseMotionListener(this);
      }

      if(component instanceof TextComponent) {
         TextComponent textComponent = (TextComponent)component;
         textComponent.removeTextListener(this);
      }

      try {
         Method method = component.getClass().getMethod("removeMouseWheelListener", new Class[]{mouseWheelListenerClass != null?mouseWheelListenerClass:(mouseWheelListenerClass = loadClass("java.awt.event.MouseWheelListener"))});
         method.invoke(component, new Object[]{this});
      } catch (Exception e) {
         ;
      }

   }

   public final void repaintRect(int left, int top, int w, int h) {
      this.container.repaint(left, top, w, h);
   }

   public final void requestFocus() {
      // Skips the request while the container already counts as focused.
      if(!this.hasFocus()) {
         this.container.requestFocus();
      }

   }

   public final void run() {
      if(this.tryAcquire()) {
         try {
            if(this.repaintPending) {
               // While a drag with a stored event has lasted 100 ms since the last tick, the hold
               // timer restarts.
               if(this.dragging && System.currentTimeMillis() - this.holdStart >= 100L && this.dragEvent != null) {
                  this.holdStart = System.currentTimeMillis();
               }

               if(this.reportComponent != null) {
                  this.reportComponent.onShow();
               }
            }
         } catch (Throwable e) {
            ;
         } finally {
            // Cleared in the finally block so the next requestRepaint can post another run even if
            // onShow threw.
            this.repaintPending = false;
            this.releaseContext();
         }

      } else {
         // A run that cannot lock drops its pending flag so later requests are not blocked.
         this.repaintPending = false;
      }
   }

   public final void setBounds(int left, int top, int w, int h) {
      this.container.setBounds(left, top, w, h);
   }

   public void attachTo(Container container) {
      // Listeners move from the old container to the new one; attaching the same container again
      // does nothing.
      if(this.container != container) {
         if(this.container != null) {
            this.detachListeners(this.container);
         }

         this.container = container;
         if(this.container != null) {
            this.attachListeners(this.container);
         }
      }

   }

   public final void finish() {
      // Detaches all listeners from the container and clears it.
      this.attachTo((Container)null);
   }

   private final void applyCursor() {
      short type = this.cursorType;
      if(type == -1) {
         type = this.controller.getState2().getType();
      }

      // setCursor is called only when the type changes; a type of -1 is recorded but leaves the
      // container's cursor as it is.
      if(type != this.appliedCursor && this.container != null) {
         this.appliedCursor = type;
         if(type != -1) {
            if(this.cursors == null) {
               // Built once; index is the cursor type, 0 is the default cursor, 1 to 13 are
               // predefined AWT cursors and 14 is the custom cursor from createCursor.
               this.cursors = new Cursor[]{Cursor.getDefaultCursor(), Cursor.getPredefinedCursor(8), Cursor.getPredefinedCursor(7), Cursor.getPredefinedCursor(11), Cursor.getPredefinedCursor(5), Cursor.getPredefinedCursor(9), Cursor.getPredefinedCursor(4), Cursor.getPredefinedCursor(10), Cursor.getPredefinedCursor(6), Cursor.getPredefinedCursor(1), Cursor.getPredefinedCursor(8), Cursor.getPredefinedCursor(10), Cursor.getPredefinedCursor(12), Cursor.getPredefinedCursor(13), this.createCursor(this.cursorData)};
            }

            this.container.setCursor(this.cursors[type]);
         }

      }
   }

   // each char from the offset on gives two bytes, low byte first
   private byte[] toByteArray(String text, int offset) {
      // Example: a five-character string at offset 2 gives 6 bytes, and the char 0x1234 becomes
      // 0x34 then 0x12.
      int length = (text.length() - offset) * 2;
      byte[] bytes = new byte[length];

      for(int i = 0; i < length; i += 2) {
         char c = text.charAt(offset + i / 2);
         bytes[i] = (byte)(c & 255);
         bytes[i + 1] = (byte)((c & '\uff00') >> 8);
      }

      return bytes;
   }

   private Image toImage(byte[] data) {
      return Toolkit.getDefaultToolkit().createImage(data);
   }

   // the cursor image stands blank in this build, so a blank placeholder image takes its place
   private Cursor createCursor(String data) {
      // Without a display a custom cursor cannot be made, so the default cursor is returned.
      if(GraphicsEnvironment.isHeadless()) {
         return Cursor.getDefaultCursor();
      }

      // Data of more than two characters has its first two skipped and the rest decoded as image
      // bytes; shorter data gives a fully transparent 32 by 32 image.
      Image image = data.length() > 2?this.toImage(this.toByteArray(data, 2)):new BufferedImage(32, 32, BufferedImage.TYPE_INT_ARGB);
      // The hotspot is the image's top-left corner.
      return Toolkit.getDefaultToolkit().createCustomCursor(image, new Point(0, 0), "");
   }

   public final void setVisible(boolean visible) {
      this.container.setVisible(visible);
   }

   public final void textValueChanged(TextEvent event) {
      if(this.controller != null) {
         // Text changes are passed on as the edited field, which must be a ClippedTextField.
         this.controller.onEditorChanged((ClippedTextField)event.getSource());
      }

   }

   public final void requestRepaint() {
      if(!this.repaintPending) {
         this.repaintPending = true;
         // Before the first ready paint the request is only recorded; tryAcquire posts it once
         // ready becomes true.
         if(this.ready) {
            SwingUtilities.invokeLater(this);
         }
      }

   }

   public final boolean isPopupTriggered() {
      // Also true while button 3 is held, even when the event itself was not a popup trigger.
      return this.popupTriggered || this.modifierState == 3;
   }

   private int blend(Color first, Color second, float weight) {
      float rest = 1.0F - weight;
      // The weight applies to the first color; example: blending white with black at 0.35 gives
      // 255 * 0.35 + 0.5 = 89.75, stored as 89 per channel.
      return app.format.Palette.packRgb((int)((float)first.getRed() * weight + (float)second.getRed() * rest + 0.5D), (int)((float)first.getGreen() * weight + (float)second.getGreen() * rest + 0.5D), (int)((float)first.getBlue() * weight + (float)second.getBlue() * rest + 0.5D));
   }

   private int packColor(Color color) {
      return app.format.Palette.packRgb(color.getRed(), color.getGreen(), color.getBlue());
   }

   public final boolean isDarkWindow() {
      return isDark(windowColor);
   }

   public static final boolean isDark(Color color) {
      // Example: (90, 80, 70) averages 80, below 85, so it counts as dark; (85, 85, 85) does not.
      return (color.getRed() + color.getGreen() + color.getBlue()) / 3 < 85;
   }

   private static final Class loadClass(String name) {
      try {
         return Class.forName(name);
      } catch (ClassNotFoundException e) {
         // A missing class becomes an Error, which the reflective callers' catch of Exception does
         // not stop.
         throw new NoClassDefFoundError(e.getMessage());
      }
   }

   /**
    * Whether a mouse button is held down, from the press to the release.
    */
   public final boolean isButtonDown() {
      // Same flag as isDragging; handleInput also clears it after a double press.
      return this.dragging;
   }
}
