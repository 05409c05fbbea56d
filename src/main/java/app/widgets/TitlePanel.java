/*
 * AWT panel that draws a line of text inside an etched frame, with light lines on the top and left
 * and shadow lines on the bottom and right, and the top edge two pixels down.
 */
package app.widgets;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Panel;

import app.ui.Palette;

public class TitlePanel extends Panel {

  public TitlePanel() {
    setBackground(Palette.controlColor);
    setFont(new Font("SansSerif", Font.PLAIN, 12));
    text = StatusTexts.getText(32);
  }

  public final void setText(String s) {
    // This skips the repaint when the text is unchanged, and a null argument throws
    // NullPointerException.
    if (!s.equals(text)) {
      text = s;
      repaint();
    }
  }

  public final Dimension getPreferredSize() {
    return new Dimension(20, 20);
  }

  public final void paint(Graphics g) {
    Dimension d = getSize();
    int ascent = g.getFontMetrics().getAscent();
    int width = d.width - 1, height = d.height - 1;
    int middle = d.height / 2;
    g.setColor(Palette.controlLtHighlightColor);
    g.drawLine(0, 2, width, 2);
    g.drawLine(0, 2, 0, height);
    g.setColor(Palette.controlShadowColor);
    g.drawLine(0, height, width, height);
    g.drawLine(width, 2, width, height);
    g.setColor(Palette.controlTextColor);
    // The baseline sits half an ascent below the middle, so height 20 and ascent 12 put it at 16.
    g.drawString(text, 5, middle + ascent / 2);
  }

  private String text;

}
