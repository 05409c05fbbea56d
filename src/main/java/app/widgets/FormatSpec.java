package app.widgets;

import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JComponent;

import app.ui.Palette;

/**
 * FormatSpec
 * The face of a toolbar button: flat (state 0), raised under the pointer (1) or pressed (2); a
 * toggled button stays pressed. A separator draws only an etched line down its middle.
 */
public class FormatSpec extends JComponent {
   /**
    * 0 flat, 1 raised, 2 pressed. Other non-zero values paint as raised.
    */
   private short state;
   private boolean toggled, separator;

   public final void    setButtonState(short state) { this.state = state; repaint(); }
   public final short   getButtonState()           { return state; }
   public final boolean isToggled()                { return toggled; }
   /**
    * Does not repaint. The flag is only stored and read back.
    */
   public final void    setToggled(boolean on)     { toggled = on; }
   public final void    setSeparator(boolean on)   { separator = on; repaint(); }

   public void paint(Graphics g) {
      Dimension d = getSize();
      // w and h are the coordinates of the last pixel column and row, so the edges are drawn
      // inside the component.
      int w = d.width - 1, h = d.height - 1;
      if (separator) {
         g.setColor(Palette.controlShadowColor);
         // A shadow line with a highlight line one pixel to its right gives the etched look. Both
         // stop 2 pixels short of each end.
         g.drawLine(w / 2, 2, w / 2, h - 2);
         g.setColor(Palette.controlLtHighlightColor);
         g.drawLine(w / 2 + 1, 2, w / 2 + 1, h - 2);
      } else if (state != 0) {
         // raised: light above and left; pressed: the other way round
         g.setColor(state == 2 ? Palette.controlShadowColor : Palette.controlLtHighlightColor);
         // Top and left edges take the first colour, bottom and right the other.
         g.drawLine(0, 0, w, 0);
         g.drawLine(0, 0, 0, h);
         g.setColor(state == 2 ? Palette.controlLtHighlightColor : Palette.controlShadowColor);
         g.drawLine(0, h, w, h);
         g.drawLine(w, 0, w, h);
      }
   }
}
