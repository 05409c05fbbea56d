package app.widgets;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class PopupMouseForwarder extends MouseAdapter {

  private final ChooserPopup owner, popup;

  protected PopupMouseForwarder(ChooserPopup pop, ChooserPopup chooser) {
    owner = pop;
    popup = chooser;
  }

  // Overrides mouseClicked() in the MouseAdapter class.
  public final void mouseClicked(MouseEvent e) {
    popup.combo.getChooserModel().mouseClicked(e);
  }

  // Overrides mouseEntered() in the MouseAdapter class.
  public final void mouseEntered(MouseEvent e) {
    popup.combo.getChooserModel().mouseEntered(e);
  }

  // Overrides mouseExited() in the MouseAdapter class.
  public final void mouseExited(MouseEvent e) {
    popup.combo.getChooserModel().mouseExited(e);
  }

  // Overrides mousePressed() in the MouseAdapter class.
  public final void mousePressed(MouseEvent e) {
    popup.combo.getChooserModel().mousePressed(e);
  }

  // Overrides mouseReleased() in the MouseAdapter class.
  public final void mouseReleased(MouseEvent e) {
    // The model sees the release first, then the popup closes, so a selection made on release
    // takes effect before hiding.
    popup.combo.getChooserModel().mouseReleased(e);
    popup.hide();
  }

}
