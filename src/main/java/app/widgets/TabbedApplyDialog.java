/*
 * The base class for an OK/Apply/Cancel dialog whose tabs are TabPage editors. Apply walks the
 * modified pages in tab order and hands each one an undo Command, which the subclass builds only
 * when undo is enabled. If any page refuses, that page is brought forward; if all succeed, every
 * modified flag is cleared and the command is registered for undo. show opens the subclass's
 * default tab, and windowClosed reports the selected tab to the subclass before releasing every
 * page.
 */
package app.widgets;

import com.mirafen.CellException;
import com.mirafen.CellFormat;
import com.mirafen.GridLayoutHelper;

import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;

import report.Command;

public abstract class TabbedApplyDialog extends com.mirafen.ComponentOwner {
    private JTabbedPane tabs = new JTabbedPane();
    public JButton applyButton = new JButton("Apply");

    protected TabbedApplyDialog(JComponent owner, String title,
                                boolean isModal) {
        super(owner, title, isModal);
        // Because this runs in the base constructor, a subclass override of layoutComponents runs
        // before the subclass's own field initializers.
        layoutComponents();
    }

    public final void actionPerformed(ActionEvent e) {
        if (e.getSource() == this.applyButton) {
            applyChanges();
        } else {
            // OK, Cancel and any other source go to the superclass.
            super.actionPerformed(e);
        }
    }

    protected final void addPage(String title, TabPage page) {
        // The first part of the split title becomes the tab label and the second its tooltip; if a
        // part is missing, the label is empty or the tooltip is null.
        String[] ss = splitTitle(title);
        tabs.addTab(
                        ss.length <= 0 ? "" : ss[0]
                        , null
                        , page
                        , ss.length <= 1 ? null : ss[1]
        );
    }

    // Returns false only when a page rejects the changes; that page is then selected.
    protected boolean applyChanges() {
        // With no modified page the method does nothing and reports success.
        if (this.hasChanges()) {
            startWait();
            try {
                Command command = null;
                // Without undo, the pages get a null command.
                if (isUndoEnabled()) {
                    command = this.buildChanges();
                }

                int n = this.tabs.getTabCount();
                for (int i = 0; i < n; i++) {
                    TabPage page = this.getPage(i);
                    if (page.isModified()) {
                        if (!page.apply(command)) {
                            this.tabs.setSelectedIndex(i);
                            // On refusal the modified flags are not cleared and the command is not
                            // registered.
                            return false;
                        }
                    }
                }

                // Flags are cleared only after every modified page has accepted the changes.
                this.setAllModified(false);
                if (command != null) {
                    this.registerUndo(command);
                }
            } catch (CellException e) {
                showError(e);
                return false;
            } finally {
                endWait();
            }
        }
        return true;
    }

    protected abstract Command buildChanges() throws CellException;

    protected abstract int getDefaultTab();

    protected final JComponent getDefaultFocus() {
        // Focus goes to the component the selected page names, so it follows the tab show has
        // chosen.
        return this.getPage(this.tabs.getSelectedIndex()).getFocusComponent();
    }

    protected final TabPage getPage(int index) {
        // Assumes every tab component is a TabPage, as addPage makes sure.
        return ((TabPage) this.tabs.getComponentAt(index));
    }

    public final JTabbedPane getTabs() {
        return this.tabs;
    }

    /**
     * Each page reloads its values and refreshes its controls before its modified flag is cleared,
     * so the reload itself does not leave pages marked as modified.
     */
    protected final void resetAll() {
        int n = this.tabs.getTabCount();
        for (int i = 0; i < n; i++) {
            TabPage page = this.getPage(i);
            page.loadValues();
            page.updateControls();
            page.setModified(false);
        }
    }

    protected void layoutComponents() {
        Container container = this.getContentPane();
        GridLayoutHelper gh = new GridLayoutHelper();
        // The tabs span all four columns of row 0; row 1 holds a filler label, then OK, Apply and
        // Cancel.
        gh.addSpanned(this, container, this.tabs, 0, 0, 4, 1);
        gh.addConstrained(this, container, new JLabel(), 0, 1, 1,
                        1, 1, 0, 0, 0, gh.presetInsets(1), 2,
                        10);
        gh.addConstrained(this, container, this.okButton, 1, 1, 1, 1, 0,
                        0, 22, 0, gh.presetInsets(1), 2, 10);
        gh.addConstrained(this, container, this.applyButton, 2, 1, 1, 1, 0,
                        0, 9, 0, gh.presetInsets(12), 2, 10);
        gh.addConstrained(this, container, this.cancelButton, 3, 1, 1, 1, 0,
                        0, 0, 0, gh.presetInsets(12), 2, 10);
    }

    protected final boolean hasChanges() {
        int n = this.tabs.getTabCount();
        for (int i = 0; i < n; i++) {
            if (this.getPage(i).isModified()) {
                return true;
            }
        }

        return false;
    }

    protected void applyAndClose() {
        // The dialog stays open when applying fails, so the user can correct the selected page.
        if (this.applyChanges()) {
            dispose();
        }
    }

    final void undo(Command command) {
        // A null command, as built when undo is off, is ignored.
        if (command != null) {
            startWait();
            try {
                command.undo();
            } catch (CellException e) {
                showError(e);
            } finally {
                endWait();
            }
        }
    }

    protected abstract void rememberTab(int index);

    protected final void setAllModified(boolean value) {
        int n = this.tabs.getTabCount();

        for (int i = 0; i < n; i++) {
            this.getPage(i).setModified(value);
        }

    }

    public final void show() {
        int index = this.getDefaultTab();
        // A default index past the last tab is ignored, and the pane keeps its own selection.
        if (this.tabs.getTabCount() > index) {
            this.tabs.setSelectedIndex(index);
        }
        super.show();
    }

    public void windowClosed(WindowEvent event) {
        // The tab is remembered before the pages are released.
        this.rememberTab(this.tabs.getSelectedIndex());

        int n = this.tabs.getTabCount();
        for (int i = 0; i < n; i++) {
            this.getPage(i).release();
        }
        super.windowClosed(event);
    }

    /**
     * The four format hooks return null or do nothing here.
     */
    public CellFormat currentFormat() {
        return null;
    }

    public CellFormat defaultFormat() {
        return null;
    }

    public void applyFormat(CellFormat cf) {
    }

    public void restoreFormat(CellFormat cf) {
    }

}
