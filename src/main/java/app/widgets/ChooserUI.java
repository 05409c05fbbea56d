/*
 * Installs a popup that sends its mouse clicks and motion to the chooser model, so the model must
 * be set before this UI is installed.
 */
package app.widgets;

import javax.swing.plaf.basic.BasicComboBoxUI;
import javax.swing.plaf.basic.ComboPopup;

public class ChooserUI extends BasicComboBoxUI {

  private ChooserComboBox chooser;

  public ChooserUI(ChooserComboBox c) {
    chooser = c;
  }

  protected final ComboPopup createPopup() {
    ChooserPopup pop = new ChooserPopup(chooser);
    pop.getAccessibleContext().setAccessibleParent(comboBox);
    pop.addMouseListener(chooser.getChooserModel());
    pop.addMouseMotionListener(chooser.getChooserModel());
    return pop;
  }

}
