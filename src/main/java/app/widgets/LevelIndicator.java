/*
 * Chooser model that draws a horizontal line through the middle of each cell, five pixels in from
 * each side, with one thickness for all cells.
 */
package app.widgets;

import java.awt.Graphics;

import app.format.Canvas;
import app.ui.Palette;

public class LevelIndicator extends BaseToken // Line Thickness chooser class
{

  public LevelIndicator(Palette t) {
    super(1, 7, 50, 16, 4, 4, null, null);
    theme = t;
  }

  public final void paintCell(Graphics g, int i, int x, int y, int w, int h) {
    getSize();
    Canvas c = theme.createContainerPaintContext(this, g, theme, false);
    // The pen value comes from the cell index, so cell 0 uses 3 and cell 1 uses 4.
    c.setPen(i + 3, thickness, 20);
    c.moveTo(x + 5, y + h / 2);
    c.lineTo(x + w - 5, y + h / 2);
    theme.release(c);
  }

  public final void setThickness(int w) {
    thickness = w;
    repaint();
  }

  private int thickness = 4;
  private Palette theme;

}
