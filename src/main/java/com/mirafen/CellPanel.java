/*
 * A Swing panel that hands its work to an attached CellComponent (adapter): child layout,
 * background and foreground painting around the children, the controller, the view and locking.
 * The no-argument constructor builds a default CellComponent, and the package constructor binds a
 * given one through constructLate. Both paths run init, which must finish before paint, since
 * paint uses adapter without a null check. processEvent keeps m_bfocus in step with focus events
 * for isFocus. Repaint requests are dropped while the adapter is absent or reports repainting
 * disabled.
 */
package com.mirafen;

import java.awt.AWTEvent;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.FocusEvent;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;

import app.ui.Palette;
import report.Controller;
import report.ReportComponent;

public class CellPanel extends JPanel implements FocusAware {

    public static final long serialVersionUID = 1L;

    public CellPanel() {
        setContainer();
    }

    CellPanel(CellComponent comp) {
        constructLate(comp);
    }

    /**
     * Binds comp, registers the panel with the shared ToolTipManager so tooltips can show for it,
     * and sets the same 288 by 216 preferred size that setContainer uses.
     */
    protected final void constructLate(CellComponent comp) {
        init(comp);
        ToolTipManager.sharedInstance().registerComponent(this);
        setPreferredSize(new java.awt.Dimension(288, 216));
    }

    /**
     * The null layout leaves child placement to adapter.layoutChildren in doLayout. adapter is
     * assigned before comp.attachTo, so the component can already reach the panel's adapter while
     * it attaches.
     */
    protected final void init(CellComponent comp) {
        setLayout(null);
        // Set focusable, the view takes the window's first focus as it shows (the focus policy
        // passes over a plain panel): the bars and the selection in their automatic mode need it.
        setFocusable(true);
        adapter = comp;
        comp.attachTo(this);
    }

    public void destroy() {
        if (adapter != null)
            adapter.dispose();
    }

    /**
     * The adapter places the children first. With the null layout from init, the superclass step
     * places nothing itself.
     */
    public final void doLayout() {
        if (adapter != null)
            adapter.layoutChildren();
        super.doLayout();
    }

    public final Palette getUiHandler() {
        return adapter;
    }

    public final Controller getController() {
        return adapter.getController();
    }

    public void getLock() {
        adapter.getLock();
    }

    public ReportComponent getView() {
        return adapter.getSheetHandler();
    }

    /**
     * Any Throwable from building or attaching the component is printed and swallowed. The panel
     * is still created, but it may have no usable adapter.
     */
    protected final void setContainer() {
        try {
            this.setPreferredSize(new java.awt.Dimension(288, 216));
            init(new CellComponent());
        } catch (Throwable t) {
            System.out.println("can not setContainer!!!");
            t.printStackTrace();
        }
    }

    public boolean isFocus() {
        return m_bfocus;
    }

    public final boolean isManagingFocus() {
        return true;
    }

    /**
     * Off the event dispatch thread this only schedules a repaint and returns, so drawing happens
     * on that thread. validate brings layout up to date first. The adapter's foreground is drawn
     * after the children, so it lies over them.
     */
    public void paint(Graphics g) {
        if (!SwingUtilities.isEventDispatchThread()) {
            repaint();
            return;
        }
        validate();
        adapter.paintBackground(g);
        super.paintChildren(g);
        adapter.paintForeground(g);
    }

    /**
     * The focus flag is updated before super.processEvent dispatches the event, so focus listeners
     * already see the new isFocus value. Other event ids pass through unchanged.
     */
    protected final void processEvent(AWTEvent e) {
        switch (e.getID()) {
            case FocusEvent.FOCUS_LOST:
                m_bfocus = false;
                break;

            case FocusEvent.FOCUS_GAINED:
                m_bfocus = true;
                break;
        }

        super.processEvent(e);
    }

    public void releaseLock() {
        adapter.releaseContext();
    }

    /**
     * Component's no-argument repaint routes through this overload, so the repaint that paint
     * schedules off-thread is also dropped while the adapter is null or has repainting disabled.
     */
    public final void repaint(long tm, int x, int y, int width, int height) {
        if ((adapter == null) || !adapter.isRepaintEnabled())
            return;
        super.repaint(tm, x, y, width, height);
    }

    /**
     * rewindLock and unwindLock form a pair: unwindLock returns the view's batch count, and
     * rewindLock passes a level back to the view's dispatch.
     */
    public void rewindLock(int level) {
        getView().dispatch(level);
    }

    /**
     * Only the bounds are applied. The four clip arguments are ignored.
     */
    public void setBoundsWithClip(int x, int y, int w, int h, int cx, int cy, int cw, int ch) {
        this.setBounds(x, y, w, h);
    }

    public int unwindLock() {
        return getView().getBatchCount();
    }

    /**
     * Goes straight to paint, skipping the superclass update step.
     */
    public final void update(Graphics g) {
        paint(g);
    }

    private transient boolean m_bfocus;
    /**
     * The delegate set by init. It is null only before init runs or when setContainer failed
     * before assigning it.
     */
    public transient CellComponent adapter;
    public transient ReportComponent m_BaseView;
}
