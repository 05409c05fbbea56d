/*
 * Arrow button whose size follows the holder's value field, with the width at 7/8 and the height
 * at half of the field's preferred height.
 */
package app.widgets;

import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.plaf.basic.BasicArrowButton;

public class ScaledArrowButton extends BasicArrowButton {

  private final StepperPanel owner, holder;

  public ScaledArrowButton(StepperPanel chooser, StepperPanel l, int direction) {
    super(direction);
    owner = chooser;
    holder = l;
  }

  public final Dimension getMinimumSize() {
    return getPreferredSize();
  }

  public final Dimension getPreferredSize() {
    float a = holder.valueField.getPreferredSize().height;
    // A 20-pixel field gives a width of (int)17.5 = 17 and a height of (int)10.5 = 10, and a
    // 21-pixel field gives a height of 11.
    return new Dimension((int)(a * 7 / 8), (int)(a / 2 + 0.5));
  }

  public final void paintTriangle(Graphics g, int x, int y, int s, int i, boolean j) {
    // The triangle is drawn two pixels larger and one pixel up and left, which keeps it centered.
    super.paintTriangle(g, x - 1, y - 1, s + 2, i, j);
  }

}
