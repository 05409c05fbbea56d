/*
 * A Swing chooser that lays out an optional label strip on top, a grid of count cells in rows of
 * columns with gaps between them, and an optional label strip below. The mouse handlers turn a
 * point into an entry code through codeAt. Moving the pointer sets the hot entry, which is framed
 * in gray. Releasing the button sets the current entry, which is framed in black, and notifies
 * every registered listener. Subclasses paint only the cell contents, and paintSelected reuses
 * that painting for the closed chooser's box.
 */
package app.widgets;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.Vector;

import javax.swing.JComponent;

/**
 * BaseToken
 * The model of a chooser: a grid of cells painted by the subclass, with an optional labelled
 * entry before and after them. Entry codes count the first label as 0, so with a first label the
 * cells are codes 1 to count. Choosing an entry tells the action listeners.
 */
public abstract class BaseToken extends JComponent implements MouseListener, MouseMotionListener {
   private static final int labelHeight = 18;
   protected final String firstLabel, lastLabel;
   private final int columns, count, cellWidth, cellHeight, gapX, gapY;
   /**
    * Both hold entry codes, with -1 meaning none; hot is the entry under the pointer.
    */
   private int current = -1, hot = -1;
   /**
    * Each element is the Object[] of source, listener and command that addListener builds.
    */
   private Vector listeners = new Vector();

   public BaseToken(int columns, int rows, int cellWidth, int cellHeight) {
      this(columns, rows, cellWidth, cellHeight, 4, 4, null, null);
   }
   public BaseToken(int columns, int rows, int cellWidth, int cellHeight, int gapX, int gapY, String firstLabel, String lastLabel) {
      // The count defaults to every cell of the grid.
      this(columns, rows, columns * rows, cellWidth, cellHeight, gapX, gapY, firstLabel, lastLabel);
   }
   public BaseToken(int columns, int rows, int count, int cellWidth, int cellHeight, int gapX, int gapY, String firstLabel, String lastLabel) {
      this.columns = columns; this.count = count;
      this.cellWidth = cellWidth; this.cellHeight = cellHeight; this.gapX = gapX; this.gapY = gapY;
      this.firstLabel = firstLabel; this.lastLabel = lastLabel;
      // For example, 4 columns, count 10, 16-pixel cells, gaps of 4 and both labels give 84 by 18
      // + 64 + 18 = 100.
      setPreferredSize(new Dimension(getContentWidth(), top() + gridHeight() + (lastLabel != null ? labelHeight : 0)));
   }

   // paints cell index (a code less the first label) into the rectangle given
   public abstract void paintCell(Graphics g, int index, int x, int y, int w, int h);

   public final int getContentWidth()  { return gapX + columns * (cellWidth + gapX); }
   /**
    * The last label, when present, takes the code getCount() - 1.
    */
   public final int getCount()         { return count + (firstLabel != null ? 1 : 0) + (lastLabel != null ? 1 : 0); }
   public final int getCurrent()       { return current; }
   public int       getIndex()         { return current; }
   public final void setIndex(int code) { setCurrent(code); }

   /**
    * There is no range check and no comparison with the old value, so listeners fire even when the
    * code is unchanged.
    */
   public void setCurrent(int code) {
      current = code;
      repaint();
      for (int i = 0; i < listeners.size(); i++) {
         // Each listener gets an event carrying the source and command it was registered with.
         Object[] entry = (Object[]) listeners.elementAt(i);
         ((ActionListener) entry[1]).actionPerformed(new ActionEvent(entry[0], ActionEvent.ACTION_PERFORMED, (String) entry[2]));
      }
   }

   public final void addListener(Object source, ActionListener l, String command) {
      listeners.addElement(new Object[] { source, l, command });
   }
   /**
    * Listeners are matched by identity, and every registration of l goes. The loop walks backwards
    * so a removal does not skip the next entry.
    */
   public final void removeListener(ActionListener l) {
      for (int i = listeners.size() - 1; i >= 0; i--)
         if (((Object[]) listeners.elementAt(i))[1] == l) listeners.removeElementAt(i);
   }

   private int top()        { return firstLabel != null ? labelHeight : 0; }
   /**
    * The row count rounds up: 10 cells in 4 columns make 3 rows, so the height is 4 + 3 * 20 = 64.
    */
   private int gridHeight() { return gapY + (count + columns - 1) / columns * (cellHeight + gapY); }
   private int cellX(int index) { return gapX + index % columns * (cellWidth + gapX); }
   /**
    * Index 5 with 4 columns lands in column 1, row 1, below the top label.
    */
   private int cellY(int index) { return top() + gapY + index / columns * (cellHeight + gapY); }

   // the cell at a point, or -1
   protected int cellAt(int x, int y) {
      // A point in a gap between cells matches no cell.
      for (int i = 0; i < count; i++)
         if (x >= cellX(i) && x < cellX(i) + cellWidth && y >= cellY(i) && y < cellY(i) + cellHeight)
            return i;
      return -1;
   }

   private int codeAt(int x, int y) {
      // The label strips span the full width, so x is ignored for them.
      if (firstLabel != null && y < labelHeight) return 0;
      // Any point at or below the grid's bottom edge selects the last label.
      if (lastLabel != null && y >= top() + gridHeight()) return getCount() - 1;
      int cell = cellAt(x, y);
      return cell < 0 ? -1 : cell + (firstLabel != null ? 1 : 0);
   }

   // the cell of a code, or -1 for a label
   private int cellOf(int code) {
      int cell = code - (firstLabel != null ? 1 : 0);
      // Label codes, -1 and codes past the cells all give -1.
      return cell >= 0 && cell < count ? cell : -1;
   }

   private void paintLabel(Graphics g, String label, int x, int y, int w, int h) {
      g.setColor(isEnabled() ? getForeground() : Color.gray);
      // The text is indented 4 pixels, and its ascent is centred vertically in the strip.
      g.drawString(label, x + 4, y + (h + g.getFontMetrics().getAscent()) / 2 - 1);
   }

   private void frame(Graphics g, int code, Color color) {
      int cell = cellOf(code);
      g.setColor(color);
      // Cell frames sit 2 pixels outside the cell; label frames span the content width.
      if (cell >= 0)
         g.drawRect(cellX(cell) - 2, cellY(cell) - 2, cellWidth + 3, cellHeight + 3);
      else if (code == 0 && firstLabel != null)
         g.drawRect(1, 1, getContentWidth() - 3, labelHeight - 3);
      else if (code >= 0 && code == getCount() - 1 && lastLabel != null)
         g.drawRect(1, top() + gridHeight() + 1, getContentWidth() - 3, labelHeight - 3);
   }

   protected void paintComponent(Graphics g) {
      Dimension d = getSize();
      g.setColor(getBackground() != null ? getBackground() : Color.white);
      g.fillRect(0, 0, d.width, d.height);
      if (firstLabel != null) paintLabel(g, firstLabel, 0, 0, d.width, labelHeight);
      for (int i = 0; i < count; i++)
         paintCell(g, i, cellX(i), cellY(i), cellWidth, cellHeight);
      if (lastLabel != null) paintLabel(g, lastLabel, 0, top() + gridHeight(), d.width, labelHeight);
      // The hot frame is drawn first, so the black current frame covers it when both mark the same
      // entry.
      frame(g, hot, Color.gray);
      frame(g, current, Color.black);
   }

   // paints the chosen entry into the closed chooser's box
   public final void paintSelected(Graphics g, int x, int y, int w, int h) {
      int cell = cellOf(current);
      if (cell >= 0)
         paintCell(g, cell, x + 2, y + 2, w - 4, h - 4);
      else if (current == 0 && firstLabel != null)
         paintLabel(g, firstLabel, x, y, w, h);
      else if (current >= 0 && current == getCount() - 1 && lastLabel != null)
         paintLabel(g, lastLabel, x, y, w, h);
   }

   public void mouseReleased(MouseEvent e) {
      int code = codeAt(e.getX(), e.getY());
      // A disabled chooser ignores releases, and a release outside every entry changes nothing.
      if (code >= 0 && isEnabled()) setCurrent(code);
   }
   public void mouseMoved(MouseEvent e) {
      int code = codeAt(e.getX(), e.getY());
      // Repainting happens only when the hot entry actually changes.
      if (code != hot) { hot = code; e.getComponent().repaint(); }
   }
   public void mouseDragged(MouseEvent e) { mouseMoved(e); }
   public void mouseExited(MouseEvent e)  { hot = -1; e.getComponent().repaint(); }
   public void mouseEntered(MouseEvent e) { mouseMoved(e); }
   public void mousePressed(MouseEvent e) { mouseMoved(e); }
   public void mouseClicked(MouseEvent e) { }
}
