package app.widgets;

import java.awt.Dimension;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;

public class ChooserComboBox extends JComboBox {

  // A JComboBox whose menu and list are painted by its chooser model
  // through a custom UI and renderer.
  public ChooserComboBox() {
    setUI(new ChooserUI(this));
    setRenderer(new ChooserRenderer(this, this));
  }

  // Adds an ActionListener to a ChooserComboBox.
  public final void addActionListener(ActionListener l) {
    // Listeners are registered on the chooser model, not on the combo box, so a model must already
    // be set before this is called.
    chooserModel.addListener(this, l, "chooserChanged");
  }

  public final BaseToken getChooserModel() {
    return chooserModel;
  }

  public final int getSelectedIndex() {
    return (chooserModel == null) ? -1 : chooserModel.getIndex();
  }

  // Removes an ActionListener from a ChooserComboBox.
  public final void removeActionListener(ActionListener l) {
    chooserModel.removeListener(l);
  }

  public final void setChooserModel(BaseToken ic) {
    chooserModel = ic;
    // The UI is installed again, so that its popup is built with this model as its mouse listener.
    setUI(new ChooserUI(this));
    // Each call adds the model as one more item; the field always points to the latest one.
    addItem(ic);
    // The width is the model's content width plus 16; the height is fixed at 16. Preferred and
    // minimum sizes are kept equal.
    Dimension size = new Dimension(chooserModel.getContentWidth() + 16, 16);
    setPreferredSize(size);
    setMinimumSize(size);
  }

  public final void setSelectedIndex(int a) {
    if (chooserModel != null) chooserModel.setIndex(a);
  }

  BaseToken chooserModel;
  JComboBox combo = this;

}
