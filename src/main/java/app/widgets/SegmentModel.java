package app.widgets;

import java.awt.Graphics;

import app.format.Canvas;
import app.ui.Palette;

public class SegmentModel extends BaseToken { // Line Segment chooser class

  public SegmentModel(Palette t) {
    super(8, 6, 16, 4);
    theme = t;
  }

  public SegmentModel(Palette t, boolean dumb) {
    super(6, 3, 17, 16, 16, 4, 4, null, null);
    theme = t;
  }

  protected final int cellAt(int x, int y) {
    int cell = super.cellAt(x, y);
    // Rejects a cell whose shifted index would pass 49, matching the +2 offset used when painting.
    return (cell + 2 <= 49) ? cell : -1;
  }

  public final void paintCell(Graphics g, int index, int x, int y, int w, int h) {
    // Only indices 0 to 47 are painted; larger ones leave the cell blank.
    if (index >= 48) return;
    Canvas c = theme.createContainerPaintContext(this, g, theme, false);
    c.setPenStyle(0);
    // Segment styles are drawn with an offset of two from the cell index.
    c.setPenColor(index + 2, gapX, gapY);
    c.fillRect(x, y, w, h);
    theme.release(c);
  }

  public final void setGap(int x, int y) {
    gapX = x;
    gapY = y;
    repaint();
  }

  /**
   * The parameter shadows the field, so setGap receives the argument and the field's current
   * gapY.
   */
  public final void setGapX(int gapX) {
    setGap(gapX, gapY);
  }

  public final void setGapY(int gapY) {
    setGap(gapX, gapY);
  }

  private int gapX = 4, gapY = 5;

  private Palette theme;

}
