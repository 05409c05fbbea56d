/*
 * Panel with a fixed size that paints a one-pixel frame around its edge. A short style code picks
 * the frame colors: flat, raised, lowered, or a plain border. setStyle repaints only when the code
 * changes.
 */
package com.mirafen.dialog;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JPanel;

abstract class StyledPanel extends JPanel {

    private Dimension size;
    private short style;
    private boolean drawLine;

    StyledPanel(int width, int height) {
        size = new Dimension(width, height);
        style = 0;
    }

    /**
     * The same Dimension object built in the constructor serves as both the minimum and the
     * preferred size.
     */
    public final Dimension getMinimumSize() {
        return size;
    }

    public final Dimension getPreferredSize() {
        return size;
    }

    final boolean isDrawLine() {
        return drawLine;
    }

    public void paint(Graphics g) {
        super.paint(g);
        // This local uses the panel's current size, not the fixed preferred size, so the frame
        // follows the real bounds.
        Dimension size = getSize();
        int x0 = 0;
        int y0 = 0;
        // Subtracting one keeps the edges inside the panel, so a width of 100 draws the right edge
        // at x = 99.
        int x1 = size.width - 1;
        int y1 = size.height - 1;

        Color color1, color2;

        // 0: flat, 1: raised, 2: lowered, otherwise a plain frame
        switch (style) {
        case 0:
            // The flat style draws in the background color, so the frame blends into the fill.
            color1 = color2 = getBackground();
            break;
        case 1:
            color1 = app.ui.Palette.controlLtHighlightColor;
            color2 = app.ui.Palette.controlShadowColor;
            break;
        case 2:
            color1 = app.ui.Palette.controlShadowColor;
            color2 = app.ui.Palette.controlLtHighlightColor;
            break;
        default:
            color1 = color2 = app.ui.Palette.borderColor;
            break;
        }

        // Top and left edges take color1, and bottom and right take color2. Raised therefore
        // lights the top-left, and lowered swaps the two colors.
        g.setColor(color1);
        g.drawLine(x0, y0, x1, y0);
        g.drawLine(x0, y0, x0, y1);
        g.setColor(color2);
        g.drawLine(x0, y1, x1, y1);
        g.drawLine(x1, y0, x1, y1);

    }

    final void setStyle(short style) {
        if (this.style != style) {
            this.style = style;
            repaint();
        }
    }

    final void setDrawLine(boolean drawLine) {
        this.drawLine = drawLine;
    }

}
