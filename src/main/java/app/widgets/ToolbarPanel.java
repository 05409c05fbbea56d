/*
 * A toolbar of 22-pixel image buttons, separators and other components, laid out left to right.
 * Buttons and components go into fixed arrays at slots the caller chooses, and mouse events on
 * them drive the button look. Entering sets state 1, pressing sets 2, and leaving sets 0, but
 * toggled buttons keep their state. A release over the button that was pressed tells the
 * ToolbarListeners about a toggle. Combo box selections are sent to the same listeners.
 */
package app.widgets;

import com.mirafen.View;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Vector;

import javax.swing.JComboBox;
import javax.swing.JPanel;

/**
 * A toolbar containing image buttons, image color buttons and components.
 */
public class ToolbarPanel extends JPanel implements MouseListener, ItemListener {
    /**
     * The array sizes are fixed by the constructor; every index passed to the add methods must fit
     * inside them.
     */
    private Component[] components;
    private ImagePanel[] buttons;
    private Vector listeners;
    private ImagePanel hoverButton;
    short hoverIndex;
    short hoverComponentIndex;
    private View view;
    /**
     * Set only when a press lands on the hovered button; a release does something only while it is
     * set.
     */
    boolean pressed;

    public ToolbarPanel(View view, short buttonCount, short componentCount) {
        this.view = view;
        buttons = new ImagePanel[buttonCount];
        components = new Component[componentCount];
        setPreferredSize(new Dimension(28, 28));
        // Alignment 0 is FlowLayout.LEFT, with no gaps between items.
        setLayout(new FlowLayout(0, 0, 0));
    }

    public final void addColoredButton(Image image, short index, Color color) {
        ImagePanel button = new ImagePanel(image);
        button.setFillColor(color);
        // The slot index is separate from the on-screen order, which follows the order of the add
        // calls.
        buttons[index] = button;
        button.setPreferredSize(new Dimension(22, 22));
        add(button);
        button.addMouseListener(this);
    }

    public final void addImageButton(Image image, short index) {
        ImagePanel button = new ImagePanel(image);
        buttons[index] = button;
        button.setPreferredSize(new Dimension(22, 22));
        add(button);
        button.addMouseListener(this);
    }

    public final void addComponent(Component component, short index) {
        components[index] = component;
        add(component);
        component.addMouseListener(this);
        // Combo boxes also report their selections through itemStateChanged.
        if (component instanceof JComboBox) {
            ((JComboBox) component).addItemListener(this);
        }
    }

    public final void addSpacers(int count) {
        for (int n = 1; n <= count; n++) {
            ImagePanel spacer = new ImagePanel(null);
            // Separators get no mouse listener, so they never react to hover or clicks.
            spacer.setPreferredSize(new Dimension(14, 22));
            spacer.setSeparator(true);
            add(spacer);
        }
    }

    public final void paint(Graphics graphics) {
        super.paint(graphics);
    }

    public final Insets getInsets() {
        Insets insets = super.getInsets();
        // Five pixels are added at each side and three at top and bottom; with no border the
        // insets become 3, 5, 3, 5.
        return new Insets(insets.top + 3, insets.left + 5, insets.bottom + 3, insets.right + 5);
    }

    public final void mouseClicked(MouseEvent event) {
    }

    public final void mousePressed(MouseEvent event) {
        if (event.getSource() instanceof ImagePanel) {
            ImagePanel source = (ImagePanel) event.getSource();
            if (source == hoverButton) {
                source.setButtonState((short) 2);
                pressed = true;
            }
        }
    }

    public void mouseReleased(MouseEvent event) {
        if ((event.getSource() instanceof ImagePanel) && pressed) {
            ImagePanel source = (ImagePanel) event.getSource();
            if (source == hoverButton) {
                // A toggled button keeps its state after release; any other button goes back to
                // state 1.
                if (!source.isToggled()) {
                    source.setButtonState((short) 1);
                }
                // A button that is not in the array fires nothing.
                for (short i = 0; i < buttons.length; i++) {
                    if (source == buttons[i]) {
                        fireButtonToggled(i, source.isToggled());
                        break;
                    }
                }
            }
            // Cleared even when the release is over some other button.
            pressed = false;
        }
    }

    public void mouseEntered(MouseEvent event) {
        if (event.getSource() instanceof ImagePanel) {
            // For buttons the hover index is recorded; for other components the method falls
            // through below and records their slot.
            ImagePanel button = hoverButton = (ImagePanel) event.getSource();
            if (!button.isToggled()) {
                button.setButtonState((short) 1);
            }
            for (short i = 0; i < buttons.length; i++) {
                if (button == buttons[i]) {
                    hoverIndex = i;
                    return;
                }
            }
            return;
        }
        Component source = (Component) event.getSource();
        for (short i = 0; i < components.length; i++) {
            if (source == components[i]) {
                hoverComponentIndex = i;
                return;
            }
        }
    }

    public final void mouseExited(MouseEvent event) {
        if (event.getSource() instanceof ImagePanel) {
            hoverButton = null;
            ImagePanel source = (ImagePanel) event.getSource();
            if (!source.isToggled()) {
                source.setButtonState((short) 0);
            }
            // Leaving a button cancels the press, so a later release fires nothing.
            pressed = false;
        }
        showStatus(32);
    }

    // Toggles the button at index; with exclusive, other toggled buttons are released.
    public final void setButtonSelected(int index, boolean selected, boolean exclusive) {
        for (short i = 0; i < buttons.length; i++) {
            // Example: buttons 0 and 2 are toggled and the call is (1, true, true); 0 and 2 are
            // released to state 0, and 1 is toggled in state 2. Deselecting never touches the
            // other buttons.
            if (selected && buttons[i].isToggled() && i != index && exclusive) {
                buttons[i].setToggled(false);
                buttons[i].setButtonState((short) 0);
            } else if (i == index) {
                buttons[i].setToggled(selected);
                // A deselected button shows state 1 if the pointer is still over it, else 0.
                buttons[i].setButtonState(selected ? (short) 2 : (short) (buttons[i] != hoverButton ? 0 : 1));
            }
        }
    }

    /**
     * Picks the first item equal to text; if it is already selected or no item matches, nothing
     * changes and no event fires. Otherwise setSelectedIndex reaches itemStateChanged, which
     * notifies the listeners.
     */
    public final void selectComboItem(short index, String text) {
        JComboBox box = (JComboBox) components[index];
        int i = 0;
        while (i < box.getItemCount()) {
            if (!box.getItemAt(i).equals(text)) {
                i++;
                continue;
            }
            if (box.getSelectedIndex() != i) {
                box.setSelectedIndex(i);
                return;
            }
            break;
        }
    }

    public final void showStatus(int code) {
        // Code 31 passes the parent's C when it is set; every other code, or a null C, goes
        // through Operand.forCode.
        com.mirafen.designer.Z_2 parent = (com.mirafen.designer.Z_2) view.getParent();
        parent.Z.I(code == 31 && parent.C != null ? parent.C : Operand.forCode(code));
    }

    public final ImagePanel getButton(int index) {
        return buttons[index];
    }

    public final void itemStateChanged(ItemEvent event) {
        JComboBox source = (JComboBox) event.getSource();
        short index = 0;
        while (index < components.length) {
            // Finds the slot of the combo box that fired the event.
            if (source != components[index]) {
                index++;
                continue;
            }
            String selectedItem = (String) source.getSelectedItem();
            // The event's state change is not checked, so each event reports the current
            // selection; a null selection is not reported.
            if (selectedItem != null) {
                fireComboSelected(index, selectedItem);
                return;
            }
            break;
        }
    }

    public final void addToolbarListener(ToolbarListener listener) {
        if (listeners == null) {
            listeners = new Vector(1);
        }
        listeners.addElement(listener);
    }

    private void fireButtonToggled(short index, boolean selected) {
        if (listeners != null) {
            // One event object goes to every listener in the order they were added.
            ToolbarEvent event = new ToolbarEvent(this, index, selected);
            for (int i = 0; i < listeners.size(); i++) {
                ((ToolbarListener) listeners.elementAt(i)).buttonToggled(event);
            }
        }
    }

    private void fireComboSelected(short index, String text) {
        if (listeners != null) {
            ToolbarEvent event = new ToolbarEvent(this, index, text);
            for (int i = 0; i < listeners.size(); i++) {
                ((ToolbarListener) listeners.elementAt(i)).comboSelected(event);
            }
        }
    }

    /**
     * Empty, so calls asking the toolbar to take focus have no effect.
     */
    public final void requestFocus() {
    }
}
