/*
 * Supplies the Swing cell component for a ChooserComboBox: list rows get the combo's chooser model
 * itself, and the closed combo's display area gets this panel, which paints the model's current
 * value stretched over the panel's own size.
 */
package app.widgets;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;

/*
 *  list cell renderer that hands out the combo box's chooser model
 *  and paints its current value
 */
public class ChooserRenderer extends JPanel implements ListCellRenderer {

    private final ChooserComboBox owner;

    public ChooserRenderer(ChooserComboBox chooser, ChooserComboBox cb) {
        this.owner = chooser;
        choosershown = false;
        chooserselected = false;
        this.chooser = cb;
    }

    public final Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
        chooserselected = cellHasFocus;
        choosershown = isSelected;
        // Swing passes index -1 when it renders the closed combo's value, so only that case falls
        // through to this panel.
        if (index >= 0) return chooser.getChooserModel();
        return this;
    }

    public final void paint(Graphics g) {
        Dimension size = getSize();
        chooser.getChooserModel().paintSelected(g, 0, 0, size.width, size.height);
    }

    boolean chooserselected, choosershown;
    ChooserComboBox chooser;

}
