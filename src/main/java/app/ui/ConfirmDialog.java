/*
 * Serves as a modal AWT dialog base that records how the user dismissed it. Subclasses place
 * controls with addComponent, which hooks each non-label control to this object's key and action
 * listeners. Clicks, Enter, Escape and the close box all end in ok, cancel, yes or no, and each of
 * these disposes the dialog. Because the dialog is modal, show returns only after that, and
 * callers then read isCancelled, isYes and isNo; OK sets no flag, so all three stay false after
 * it.
 */
package app.ui;

import java.awt.Button;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Point;
import java.awt.TextComponent;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

public class ConfirmDialog extends Dialog implements KeyListener, WindowListener, ActionListener, FocusListener {
    protected transient Component owner;
    /**
     * The buttons are created but not added here; they respond only once passed to addComponent,
     * and the handlers recognise them by reference.
     */
    protected transient Button okButton;
    protected transient Button cancelButton;
    protected transient Button yesButton;
    protected transient Button noButton;
    /**
     * One constraints object serves every control, which works because
     * GridBagLayout.setConstraints keeps its own copy.
     */
    transient GridBagLayout layout;
    transient GridBagConstraints constraints;
    transient boolean cancelled;
    transient boolean yesChosen;
    transient boolean noChosen;

    public ConfirmDialog(Frame parent) {
        super(parent, true);
        owner = parent;
        okButton = new Button("OK");
        cancelButton = new Button("Cancel");
        yesButton = new Button("Yes");
        noButton = new Button("No");
        layout = new GridBagLayout();
        constraints = new GridBagConstraints();
        setBackground(Palette.controlColor);
        setFont(new Font("SansSerif", Font.PLAIN, 11));
        addWindowListener(this);
        addFocusListener(this);
        return;
    }

    public final void actionPerformed(ActionEvent e) {
        Object source;

        source = e.getSource();
        if (source == okButton) {
            ok();
        } else if (source == cancelButton) {
            cancel();
        } else if (source == yesButton) {
            yes();
        } else if (source == noButton) {
            no();
        }
        return;
    }

    protected void cancel() {
        cancelled = true;
        dispose();
        return;
    }

    public final void focusGained(FocusEvent e) {
    }

    public final void focusLost(FocusEvent e) {
    }

    /**
     * Adds a 10-pixel margin on every side inside the window decorations.
     */
    public final Insets getInsets() {
        Insets insets;

        insets = super.getInsets();
        return new Insets(insets.top + 10, insets.left + 10, insets.bottom + 10, insets.right + 10);
    }

    protected final void addComponent(Component c, int x, int y, int width, int height, int stretch, int vstretch, int iX, int iY, Insets insets, int fill, int anchor) {
        addComponentTo(this, c, x, y, width, height, stretch, vstretch, iX, iY, insets, fill, anchor);
        return;
    }

    protected final void addComponentTo(Container parent, Component c, int x, int y, int width, int height, int stretch, int vstretch, int iX, int iY, Insets insets, int fill, int anchor) {
        constraints.gridx = x;
        constraints.gridy = y;
        constraints.gridwidth = width;
        constraints.gridheight = height;
        constraints.weightx = stretch;
        constraints.weighty = vstretch;
        constraints.ipadx = iX;
        constraints.ipady = iY;
        constraints.insets = insets;
        constraints.fill = fill;
        constraints.anchor = anchor;
        layout.setConstraints(c, constraints);
        parent.setLayout(layout);
        parent.add(c);
        // Labels get no listeners; every other control forwards its keys here, so Enter and Escape
        // work wherever focus is.
        if (c instanceof Label) {
            return;
        }
        c.addKeyListener(this);
        // Text components take the window palette colours instead of the dialog's control colour.
        if (c instanceof TextComponent) {
            c.setBackground(Palette.windowColor);
            c.setForeground(Palette.windowTextColor);
            return;
        } else {
            if (c instanceof Button) {
                ((Button)c).addActionListener(this);
            }
            return;
        }
    }

    public final boolean isCancelled() {
        return cancelled;
    }

    public final boolean isNo() {
        return noChosen;
    }

    public final boolean isYes() {
        return yesChosen;
    }

    public final void keyPressed(KeyEvent e) {
        Object source;
        int keyCode;

        keyCode = e.getKeyCode();
        if (keyCode == KeyEvent.VK_ESCAPE) {
            cancel();
            return;
        }
        if (keyCode == KeyEvent.VK_ENTER) {
            source = e.getSource();
            if (source == cancelButton) {
                cancel();
            } else if (source == yesButton) {
                yes();
            } else if (source == noButton) {
                no();
            } else {
                ok();
            }
        }
        return;
    }

    public final void keyReleased(KeyEvent e) {
    }

    public final void keyTyped(KeyEvent e) {
    }

    protected final void no() {
        noChosen = true;
        dispose();
        return;
    }

    protected final void ok() {
        dispose();
        return;
    }

    protected void positionDialog() {
        Dimension dimSize;
        Dimension dimThis;
        int y;
        int x;
        Dimension dimMe;
        Point pntMe;

        // The dialog is packed first so that the preferred size reflects the added controls.
        pack();
        setSize(getPreferredSize());
        dimSize = getToolkit().getScreenSize();
        dimMe = getSize();
        dimThis = owner.getSize();
        // The owner must be showing, or getLocationOnScreen throws.
        pntMe =owner.getLocationOnScreen();
        // Starts 20% of the owner's width and height in from its corner: an owner 1000x800 at
        // (100, 50) gives (300, 210).
        x = (int)(0.2d * dimThis.width) + pntMe.x;
        y = (int)(0.2d * dimThis.height) + pntMe.y;
        // Keeps a right margin of 10% of the screen: on a 1280-wide screen with a 300-wide dialog
        // and x 1100, 1280 - 1100 - 128 = 52 is under 300, so x becomes 1280 - 300 - 128 = 852;
        // the bottom is handled the same way.
        if (dimSize.width - x  - (int)(0.1d * dimSize.width) < dimMe.width) {
            x = (dimSize.width - dimMe.width) - (int)(0.1d * dimSize.width);
        }
        if (dimSize.height - y  - (int)(0.1d * dimSize.height) < dimMe.height) {
            y = (dimSize.height - dimMe.height) - (int)(0.1d * dimSize.height);
        }
        // Clamps to zero when the dialog is larger than the space the margin leaves.
        setLocation(Math.max(x, 0), Math.max(y, 0));
        return;
    }

    public final void show() {
        // Placement must happen before the modal show, which blocks until dispose.
        positionDialog();
        setResizable(false);
        super.show();
        return;
    }

    public final void windowActivated(WindowEvent e) {
    }

    public final void windowClosed(WindowEvent e) {
    }

    public final void windowClosing(WindowEvent e) {
        // Closing the window counts as Cancel.
        cancel();
    }

    public final void windowDeactivated(WindowEvent e) {
    }

    public final void windowDeiconified(WindowEvent e) {
    }

    public final void windowIconified(WindowEvent e) {
    }

    public void windowOpened(WindowEvent e) {
    }

    protected final void yes() {
        yesChosen = true;
        dispose();
        return;
    }
}
