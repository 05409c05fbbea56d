/*
 * Displays a block of text in a dialog and sizes itself by rendering that text once in a measuring
 * pass. Both getPreferredSize and paint call ensureLayout, which re-measures only when setText has
 * marked the text dirty or no layout exists yet. Paint then draws using the cached layout.
 */
package app.ui;

import app.format.Canvas;
import app.format.Margins;

import com.mirafen.util.CharBuffer;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;

class PreviewComponent extends Component {
    Margins layout;
    CharBuffer text;
    boolean dirty;
    private final MessageDialog outer;
    private final MessageDialog owner;

    PreviewComponent(MessageDialog owner1, MessageDialog owner2, String val) {
        owner = owner1;
        outer = owner2;
        dirty = true;
        text = new CharBuffer(val);
        return;
    }

    /**
     * Each measure resets the layout box and renders with extents set, then raises the measured
     * right edge to at least 216.
     */
    private final void ensureLayout(Graphics g) {
        if (layout == null || dirty) {
            if (layout == null) {
                layout = new Margins();
            }
            dirty = false;
            layout.set(0, 0, 400, 14);
            render(g, true);
            if (layout.right < 216) {
                layout.right = 216;
            }
        }
        return;
    }

    private final void render(Graphics g, boolean extents) {
        Canvas cx;

        // A null g means a measuring call from outside paint, so the component's own graphics are
        // used and the last argument reports that case.
        cx = outer.parent.createComponentPaintContext(this, g == null ? getGraphics() : g, g == null);
        if (cx != null) {
            cx.setFont(outer.getFontSpec());
            // layout passes add extra flags to the base set
            if (g == null || extents) {
                cx.drawText(text, layout, 290 | 0x200 | 0x800);
            } else {
                cx.drawText(text, layout, 290);
            }
            cx.clearState();
        }
        return;
    }

    public final Dimension getPreferredSize() {
        ensureLayout(null);

        return new Dimension(layout.right, layout.bottom);
    }

    public final void paint(Graphics g) {
        ensureLayout(g);
        render(g, false);
    }

    public final void setText(String val) {
        dirty = true;
        text.set(val);
        repaint();
        return;
    }
}
