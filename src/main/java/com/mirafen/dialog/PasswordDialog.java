/*
 * Password prompt with a masked field above OK and Cancel buttons. Applying the selection copies
 * the typed text into a field and hides the dialog, after which callers read it with getPassword.
 */
package com.mirafen.dialog;

import com.mirafen.View;

import java.awt.Container;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

public class PasswordDialog extends com.mirafen.ComponentOwner {

    private JTextField passwordField;
    private String password;

    public PasswordDialog(View feelView) {
        super(feelView, "Password", true);
        passwordField = new JPasswordField("", 12);
        com.mirafen.GridLayoutHelper layout = new com.mirafen.GridLayoutHelper();
        Container pane = getContentPane();
        // Row 0 holds the label and field, and row 1 holds the OK and Cancel buttons, in the same
        // two columns.
        layout.addConstrained(this, pane, new JLabel("Password"), 0, 0, 1, 1, 0, 0, 20, 0, layout.presets[0], 0, 10);
        layout.addConstrained(this, pane, passwordField, 1, 0, 1, 1, 0, 0, 20, 0, layout.presets[0], 0, 10);
        layout.addConstrained(this, pane, okButton, 0, 1, 1, 1, 0, 0, 20, 0, layout.presets[0], 0, 10);
        layout.addConstrained(this, pane, cancelButton, 1, 1, 1, 1, 0, 0, 20, 0, layout.presets[0], 0, 10);
    }

    /**
     * Focus starts in the field so typing can begin at once.
     */
    protected final JComponent getDefaultFocus() {
        return passwordField;
    }

    protected final void onShow() {
    }

    protected final void applySelection() {
        // The text is captured before hiding, so the value is already stored when the dialog is
        // gone.
        password = passwordField.getText();
        setVisible(false);
    }

    /**
     * This is null until applySelection has run at least once.
     */
    public final String getPassword() {
        return password;
    }
}
