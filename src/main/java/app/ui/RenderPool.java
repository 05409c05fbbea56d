/*
 * Keeps a process-wide pool of Canvas objects and the font family names found at construction.
 * acquire takes a canvas from a singly linked free list threaded through each canvas's parent
 * field, or makes a new PdfPageRenderer, then initialises it. release clears a canvas and pushes
 * it back onto the list. Both methods synchronize on the instance, so the list stays consistent
 * across threads.
 */
package app.ui;

import app.format.Canvas;
import app.format.CellFormat4;
import app.format.TextLayout2;

import com.mirafen.util.BaseValue;
import com.mirafen.util.ThreadContext;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.GraphicsEnvironment;
import java.awt.image.BufferedImage;

public class RenderPool extends BaseValue {
    private String[] fontFamilyNames;
    private Canvas freeCanvas;
    private static RenderPool instance;

    public static final RenderPool getInstance() {
        return instance;
    }

    static {
        try {
            // If construction throws, getInstance returns null.
            instance = new RenderPool();
        } catch(Throwable x) {
            // instance stays null if construction fails
        }
    }

    public RenderPool() {
        GraphicsEnvironment ge;

        ge = GraphicsEnvironment.getLocalGraphicsEnvironment();

        fontFamilyNames = ge.getAvailableFontFamilyNames();
    }

    public final synchronized Canvas acquire(Component c, Graphics g, Palette context, boolean isPrinting, ThreadContext tc) {
        Canvas  cx;

        // can't render without graphics
        if (g == null)
            return null;

        // reuse a canvas from the free list if there is one
        if ((cx = freeCanvas) != null) {
            // Unlinks the head and clears its link, so a canvas that has been handed out holds no
            // reference into the free list.
            freeCanvas   = cx.parent;
            cx.parent    = null;
        } else {
            cx = new PdfPageRenderer();
        }

        cx.init(c, g, context, isPrinting, tc);
        return cx;
    }

    public final synchronized void release(Canvas cx) {
        cx.clearState();
        cx.parent    = freeCanvas;
        freeCanvas   = cx;
    }

    public final TextLayout2 createContext(CellFormat4 fo, Object obj, Palette context, ThreadContext tc) {
        return new CellPrintJob(fo, obj, context, tc);
    }

    public final String[] getFontFamilyNames() {
        return fontFamilyNames;
    }

    public final Graphics createGraphics(Component c) {
        Graphics  g;

        // Ignores c and returns the graphics of a 1x1 offscreen image, or null if creating one
        // throws.
        g = null;
        try {
            g = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).getGraphics();
        } catch(Throwable x) {
        }
        return g;
    }

    public final boolean isEventDispatchThread() {
        return EventQueue.isDispatchThread();
    }
}
