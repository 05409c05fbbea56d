package app.widgets;

import java.awt.event.MouseListener;

import javax.swing.plaf.basic.BasicComboPopup;

/**
 * ChooserPopup
 * The open chooser: its list shows the chooser model, and the list's mouse events go to the model
 */
class ChooserPopup extends BasicComboPopup {
   final ChooserComboBox combo;

   ChooserPopup(ChooserComboBox combo) {
      super(combo);
      this.combo = combo;
   }

   /**
    * The list's mouse listener is a PopupMouseForwarder, so the list's mouse events reach the
    * chooser model.
    */
   protected final MouseListener createListMouseListener() {
      return new PopupMouseForwarder(this, this);
   }
}
