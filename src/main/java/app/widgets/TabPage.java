package app.widgets;

import com.mirafen.CellException;

import javax.swing.JComponent;
import javax.swing.JPanel;

import report.Command;

/**
 * A page of a TabbedApplyDialog: it loads its values, applies its changes into the dialog's undo
 * command and remembers whether it was changed since it was last loaded or applied.
 */
public abstract class TabPage extends JPanel {
    /**
     * Kept only here. loadValues and apply do not clear it, so pages and their dialog set and
     * reset it through setModified.
     */
    private boolean modified;

    public boolean isModified() {
        return modified;
    }

    public void setModified(boolean value) {
        modified = value;
    }

    // fills the controls from what the dialog edits
    public abstract void loadValues();

    // enables the controls that the current values allow
    public abstract void updateControls();

    /**
     * Applies the page's changes, recorded in command when it is not null. Returns false when a
     * value is refused; the dialog then shows this page.
     */
    public abstract boolean apply(Command command) throws CellException;

    /**
     * The control the dialog puts the focus in for this page.
     */
    public abstract JComponent getFocusComponent();

    // drops what the page holds when its dialog closes
    public abstract void release();
}
