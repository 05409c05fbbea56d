/*
 * Combo box whose chooser model is a LevelIndicator, and whose level setting changes the
 * indicator's thickness.
 */
package app.widgets;

import app.ui.Palette;

public class LevelComboBox extends ChooserComboBox {

  private LevelIndicator indicator;

  public LevelComboBox(Palette t) {
    indicator = new LevelIndicator(t);
    setChooserModel(indicator);
  }

  public final void setLevel(int l) {
    indicator.setThickness(l);
    repaint();
  }

}
