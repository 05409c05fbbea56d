package com.mirafen.dialog;

import com.mirafen.View;

import java.awt.Container;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class PasswordDialog extends BaseDialog {

    private JTextField passwordField;
    private String password;

    public PasswordDialog(View feelView) {
        // Modal, so showing the dialog blocks the caller until it is hidden.
        super(feelView, "Password", true);
        passwordField = new JTextField("", 12);
        LayoutKit.DialogLayout layout = new LayoutKit.DialogLayout();
        Container pane = getContentPane();
        layout.addComponent(this, pane, new JLabel("Password"), 0, 0, 1, 1, 0, 0, 20, 0, layout.insets[0], 0, 10);
        layout.addComponent(this, pane, passwordField, 1, 0, 1, 1, 0, 0, 20, 0, layout.insets[0], 0, 10);
        layout.addComponent(this, pane, okButton, 0, 1, 1, 1, 0, 0, 20, 0, layout.insets[0], 0, 10);
        layout.addComponent(this, pane, formula, 1, 1, 1, 1, 0, 0, 20, 0, layout.insets[0], 0, 10);
    }

    protected final JComponent getFocusComponent() {
        return passwordField;
    }

    protected final void onShow() {
    }

    protected final void onOk() {
        // The text is captured before hiding, so getPassword returns it after the modal dialog
        // closes.
        password = passwordField.getText();
        setVisible(false);
    }

    /**
     * Returns null until OK has been pressed at least once.
     */
    public final String getPassword() {
        return password;
    }
}
