/*
 * Swing panel that hosts a spreadsheet view and hands almost all work to the adapter given to the
 * constructor or to constructLate. init binds the panel and adapter to each other, and the
 * controller, view, palette, tooltips, layout and painting are then all reached through that
 * adapter. Painting runs only on the event dispatch thread, between getLock and releaseLock, with
 * adapter drawing before and after the child components. Undoable edit objects are built from the
 * view, and drag and drop requests go to a listener list held by the panel.
 */
package com.mirafen;

import com.mirafen.i.H;
import com.mirafen.i.I;
import com.mirafen.i.J;
import com.mirafen.i.j;
import com.mirafen.k.F;
import com.mirafen.k.S;
import com.mirafen.m.E;
import com.mirafen.m.cW;
import com.mirafen.m.dH;
import com.mirafen.m.dI;
import com.mirafen.m.dJ;
import com.mirafen.m.dK;
import com.mirafen.n.a;
import com.mirafen.n.q;
import com.mirafen.n.r;
import com.mirafen.n.s;
import com.mirafen.n.t;
import com.mirafen.p.g;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.FocusEvent;
import java.awt.event.MouseEvent;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;

/**
 * This class handles the view for users to interact with the spreadsheet.
 * A controller is attached to the panel to allow users to manipulate spreadsheets. The controller 
 * is used to handle user interactions such as mouse and keyboard input. On the other hand, the
 * view is supposed the draw everything.
 * <br><br>Concretely, the Panel is a class wrapper of <b>com.mirafen.n.a</b> and
 * it is a subclass of <b>javax.swing.JPanel</b>. It implements the interfaces <b>com.mirafen.n.t</b> and
 *  <b>com.mirafen.p.g</b>. The <b>com.mirafen.n.t</b> interface supports drag and drop
 * features.
 * <br>
 */

public class Panel extends JPanel implements t, g {
    
    
    /**
     * Only the non-transient fields take part in serialization; the adapter, view, focus flag and
     * view data are all transient.
     */
    public static final long serialVersionUID = 1;


    protected transient a adapter = null;

    // data
    protected transient J view = null;
    /**
     * Updated in processEvent from focus gained and lost events and read by isFocus.
     */
    private transient boolean focus = false;

    // insets always zero
    private static Insets noInsets = new Insets(0, 0, 0, 0);
    
    private transient Object viewData;

    // drag and drop objects
    private s dragDrop = new s();
    
    
    protected boolean m_bTextAntialiasing;

    /**
     * Binds the adapter at once; the no-argument constructor leaves adapter null until
     * constructLate or init is called.
     */
    public Panel(a adapter1) {
        super();
        // Until an adapter is bound, methods that call it without a null check, such as getLock,
        // getView and getController, throw NullPointerException.
        constructLate(adapter1);
    }

    public Panel() {
    	super();
    }
    
    protected void constructLate(a adapter1) {
    	// The adapter has to be bound before tooltip registration, because getToolTipText reads
    	// from it.
    	init(adapter1);        
        ToolTipManager.sharedInstance().registerComponent(this);        
        // The default preferred size is 288 by 216 pixels; layouts may still override it.
        this.setPreferredSize(new Dimension(288, 216));       
    }
    
    
    public Insets getInsets() {
        // One shared zero Insets object is returned, so callers must not change it.
        return noInsets;
    }
    
    public void getLock() {
        adapter.P();
    }
    
    public void releaseLock() {
        adapter.Q();
    }
    
    public void rewindLock(int n) {
        getView().g(n);
    }
    
    public int unwindLock() {
        return getView().P();
    }
    
    public void destroy() {        
        if (adapter!=null)
        {
           adapter.K();
        }
    }
    
    public boolean isDestroyed() {
        // With no adapter bound, the panel counts as not destroyed.
        if (adapter==null)
            return false;
        return adapter.L();
    }
    
    public void childIsActive() {
    }
    
    public void doLayout() {
        // The adapter lays out its own content before Swing lays out the child components.
        if (adapter!=null)
            adapter.aa();

        super.doLayout();
    }
    
    public I findUndoableEditListener() {
        return findUndoableEditListener(this);
    }
    
    public static I findUndoableEditListener(Component comp) {
        JFrame frame = getParentFrame(comp);
        // getParentFrame never returns null, and a component with no JFrame ancestor gets a new
        // plain JFrame, which is not an I, so the result here is null.
        if (frame != null && frame instanceof I)
            return (I)frame;
        return null;
    }
    
    public static JFrame getParentFrame(Component comp) {
        while (comp != null && !(comp instanceof JFrame))
            comp = comp.getParent();
        // A new unattached frame is used in place of a missing ancestor.
        if (comp == null)
            comp = new JFrame();
        return (JFrame)comp;
    }

    public com.mirafen.i.a getAdapter() {
        return adapter;
    }
    
    public void getBounds(S rect) {
        Rectangle r = getBounds();
        rect.c(r.x, r.y, r.width, r.height);
    }
    
    public j getController() {
        return adapter.S();
    }
    
    public J getView() {
        return adapter.T();
    }
    
    public boolean isFocus() {
        return focus;
    }
    
    public void paint(Graphics g) {
        // Off the event dispatch thread, painting is replaced by a repaint request, which Swing
        // later runs on that thread.
        if (!SwingUtilities.isEventDispatchThread()) {                 
          repaint();          
          return;
        }        
        try {
            // The adapter lock is taken before the AWT tree lock, and the finally block releases
            // it even when drawing throws.
            getLock();
            synchronized (this.getTreeLock()) {
                // Drawing happens only while the panel is not destroyed and adapter.b() is true;
                // otherwise the panel is left unpainted.
                if (!isDestroyed() && adapter.b() )
                    {
                        this.validate();
                        // Adapter content is drawn first, then the children, then adapter.c draws
                        // over the children.
                        adapter.b(g);
                        paintChildren(g);
                        adapter.c(g);
                    }
                }
            
        } finally {
            releaseLock();
        }
    }
    
    public void repaint(long tm, int x, int y, int width, int height) {
        // Repaint requests are dropped when no adapter is bound or when adapter.b() is false,
        // which matches the condition checked in paint.
        if (adapter!=null)
        {
           if (adapter.b())
               super.repaint(tm, x, y, width, height);
        }
        
    }
    
    public void setBoundsWithClip(int x, int y, int w, int h, int c, int d, int e, int f) {
         // Only the first four arguments are used; the remaining four are ignored.
         setBounds(  x,   y,  w,  h);
        
    }
    
    public String getToolTipText() {
        return adapter!=null?adapter.W():null;
    }
    
    public String getToolTipText(MouseEvent e) {
        // Unlike the no-argument version, this one does not check for a missing adapter.
        return adapter.a(e);
    }

    public void update(Graphics g) {
        // Sends update straight to paint, so the same lock and thread rules apply.
        paint(g);
    }

    protected void processEvent(AWTEvent e) {
        switch(e.getID()) {
            case FocusEvent.FOCUS_GAINED:
                // The flag is set before the event reaches the superclass and its listeners, so
                // they already see the new focus state.
                focus = true;
                break;
            case FocusEvent.FOCUS_LOST:
                focus = false;
                break;
        }
        super.processEvent(e);
    }
    
    public boolean isManagingFocus() {
        return true;
    }
    
    public void setViewData(Object data) {
        viewData = data;
    }
    
    public Object getViewData() {
        return viewData;
    }

    protected void init(a adapter1) {
        // With a null layout, child components keep exactly the bounds set on them, for example
        // through setBoundsWithClip.
        setLayout(null);
        adapter = adapter1;
        // Tells the adapter about this panel so the adapter can call back into it.
        adapter1.a(this);
    }
    
    public void addDragDropListener(r listener) {
        dragDrop.a(listener);
    }
    
    public void removeDragDropListener(r listener) {
        dragDrop.b(listener);
    }
    
    public Cursor processDragDropEvent(q e) {
        return dragDrop.a(e);
    }
    
        
    public F getPalette() {
        return getView().d();
    }
    
  
    public H getUndoableEdit() {
        // getModelBook returns null in this class, so this edit is built from null unless a
        // subclass overrides getModelBook.
        return new dH(getModelBook());
    }
    
    public boolean wantsUndoableEdit() {
    	return getController().w();
    }
    
    public void addEdit(H edit) {
    	getController().a(edit);
    }
    
    public H getUndoableGlobalEdit(String message) {
        // The view must be a cW, or this cast throws ClassCastException; the region, non-cell and
        // sheet variants cast the same way.
        return new dH((cW)this.getView(), message);
    }
    
     public H getUndoableRegionEdit(String message) {
        return new dJ((cW)this.getView(), message);
    }
    
     public H getUndoableNonCellEdit(String message) {
        return new dI((cW)this.getView(), message, true);
    }
    
    public H getUndoableSheetEdit(String message) {
        return new dK((cW)this.getView(), message);
    }
    
    
    protected E getModelBook() {
        return null;
    }
    
    public void setTextAntialiasing(boolean antialiasing) {
        m_bTextAntialiasing = antialiasing;
        // The setting is stored both on the panel and in the adapter's B field.
        adapter.B = antialiasing;
    }

   

     public void setSelLine(int lineWidth, int lineColor, int fillColor) {
        // Without an adapter bound, the selection line settings are ignored.
        if (adapter!=null)
           adapter.a(lineWidth, lineColor, fillColor);
    }

   
     
}
