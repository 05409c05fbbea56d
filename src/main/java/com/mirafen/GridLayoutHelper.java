/*
 * Places Swing components into containers with GridBagLayout and connects one listener to each
 * component as it is added. Every add method calls addConstrained, which fills a single shared
 * GridBagConstraints, sets the single shared GridBagLayout on the container and registers the
 * listener according to the component type. GridBagLayout.setConstraints stores its own copy, so
 * each add can overwrite the shared constraints object. removeAllListeners undoes this for a whole
 * container tree, finding each component's listener by walking up to a ComponentOwner ancestor.
 */
package com.mirafen;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.awt.event.FocusListener;
import java.awt.event.KeyListener;
import java.util.EventListener;

import javax.swing.AbstractButton;
import javax.swing.JTextField;
import javax.swing.event.DocumentListener;

public class GridLayoutHelper extends com.mirafen.util.BaseValue {
    private GridBagLayout gridLayout;
    private GridBagConstraints constraints;
    /**
     * Insets table read through presetInsets; entry 0 is zero on every side, and entry 6 (top 5,
     * left 10) is used by addSimple.
     */
    public Insets[] presets;

    public GridLayoutHelper() {
        this.presets = new Insets[]{new Insets(0, 0, 0, 0), new Insets(10, 0, 0, 0), new Insets(0, 10, 0, 0), new Insets(0, 0, 10, 0), new Insets(0, 0, 0, 10), new Insets(10, 10, 0, 0), new Insets(5, 10, 0, 0), new Insets(0, 5, 0, 0), new Insets(0, 10, 10, 0), new Insets(0, 5, 10, 0), new Insets(5, 0, 0, 0), new Insets(5, 5, 5, 5), new Insets(10, 5, 0, 0)};
        this.gridLayout = new GridBagLayout();
        this.constraints = new GridBagConstraints();
    }

    /**
     * Buttons get the listener as an ActionListener; text fields get it as a FocusListener and as
     * a DocumentListener on their document. The listener must implement those interfaces, or the
     * cast throws ClassCastException. Returns false, attaching nothing, for any other component
     * type.
     */
    protected boolean attachListener(EventListener listener, Component component) {
        if (component instanceof AbstractButton) {
            AbstractButton button = (AbstractButton)component;
            button.addActionListener((ActionListener)listener);
        } else {
            if (!(component instanceof JTextField)) {
                return false;
            }

            JTextField field = (JTextField)component;
            field.addFocusListener((FocusListener)listener);
            field.getDocument().addDocumentListener((DocumentListener)listener);
        }

        return true;
    }

    /**
     * Returns the component itself or its nearest ancestor that is a ComponentOwner, cast to
     * EventListener, or null when there is none.
     */
    protected EventListener findListener(Component component) {
        while(component != null && !(component instanceof ComponentOwner)) {
            component = component.getParent();
        }

        return (EventListener)component;
    }

    /**
     * Integer weights are stored into the double weight fields. A KeyListener is added only for
     * components that accepted the listener in attachListener, that is buttons and text fields,
     * and only when the listener implements KeyListener.
     */
    public final void addConstrained(EventListener listener, Container container, Component component, int x, int y, int w, int h, int ax, int ay, int dx, int dy, Insets insets, int fill, int anchor) {
        this.constraints.gridx = x;
        this.constraints.gridy = y;
        this.constraints.gridwidth = w;
        this.constraints.gridheight = h;
        this.constraints.weightx = ax;
        this.constraints.weighty = ay;
        this.constraints.ipadx = dx;
        this.constraints.ipady = dy;
        this.constraints.insets = insets;
        this.constraints.fill = fill;
        this.constraints.anchor = anchor;
        this.gridLayout.setConstraints(component, this.constraints);
        container.setLayout(this.gridLayout);
        container.add(component);
        if (this.attachListener(listener, component) && listener instanceof KeyListener) {
            component.addKeyListener((KeyListener)listener);
        }

    }

    public final void addSimple(EventListener listener, Container container, Component component, int x, int y) {
        // In GridBagConstraints, fill 2 is HORIZONTAL and anchor 11 is NORTH.
        this.addConstrained(listener, container, component, x, y, 1, 1, 0, 0, 0, 0, this.presets[6], 2, 11);
    }

    /**
     * Stacks the components in column 0, one per row in array order, each with addAnchored
     * settings.
     */
    public final void addAllRow(EventListener listener, Container container, Component[] components) {
        for(int i = 0; i < components.length; ++i) {
            this.addAnchored(listener, container, components[i], 0, i);
        }

    }

    public final void addCentered(EventListener listener, Container container, Component component, int x, int y) {
        // Weight 1 on both axes, fill HORIZONTAL, anchor WEST (17).
        this.addConstrained(listener, container, component, x, y, 1, 1, 1, 1, 0, 0, this.presets[0], 2, 17);
    }

    public final void addWithInsets(EventListener listener, Container container, Component component, int x, int y, int w, int h, Insets insets) {
        this.addConstrained(listener, container, component, x, y, w, h, 1, 1, 0, 0, insets, 2, 17);
    }

    public final void addFlagged(EventListener listener, Container container, Component component, int x, int y, boolean exact, boolean fill) {
        // exact and fill set the x and y weights to 1 or 0; fill NONE, anchor NORTHWEST (18).
        this.addConstrained(listener, container, component, x, y, 1, 1, exact ? 1 : 0, fill ? 1 : 0, 0, 0, this.presets[0], 0, 18);
    }

    public final void addSpanned(EventListener listener, Container container, Component component, int x, int y, int w, int h) {
        // Fill BOTH (1), anchor CENTER (10), no extra weight.
        this.addConstrained(listener, container, component, x, y, w, h, 0, 0, 0, 0, this.presets[0], 1, 10);
    }

    public final void addSpannedInsets(EventListener listener, Container container, Component component, int x, int y, int w, int h, Insets insets) {
        this.addConstrained(listener, container, component, x, y, w, h, 0, 0, 0, 0, insets, 1, 10);
    }

    public final void addAnchored(EventListener listener, Container container, Component component, int x, int y) {
        // Weight 1 on both axes, fill NONE, anchor WEST.
        this.addConstrained(listener, container, component, x, y, 1, 1, 1, 1, 0, 0, this.presets[0], 0, 17);
    }

    public final void addAnchoredInsets(EventListener listener, Container container, Component component, int x, int y, int w, int h, Insets insets) {
        this.addConstrained(listener, container, component, x, y, w, h, 1, 1, 0, 0, insets, 0, 17);
    }

    public final Insets presetInsets(int index) {
        return this.presets[index];
    }

    /**
     * Walks children from last to first, so removing index i leaves the lower, unvisited indices
     * in place. Child containers are emptied recursively before their own listener is detached and
     * they are removed.
     */
    protected final void removeAllListeners(Container container) {
        int i = container.getComponentCount();
        while(--i >= 0) {
            Component component = container.getComponent(i);
            if (component != null) {
                if (component instanceof Container) {
                    this.removeAllListeners((Container)component);
                }

                EventListener listener = this.findListener(component);
                if (this.detachListener(listener, component) && listener instanceof KeyListener) {
                    component.removeKeyListener((KeyListener)listener);
                }

                container.remove(i);
            }
        }

    }

    /**
     * Mirror of attachListener with the same casting requirements; returns false for components
     * other than buttons and text fields.
     */
    protected boolean detachListener(EventListener listener, Component component) {
        if (component instanceof AbstractButton) {
            AbstractButton button = (AbstractButton)component;
            button.removeActionListener((ActionListener)listener);
        } else {
            if (!(component instanceof JTextField)) {
                return false;
            }

            JTextField field = (JTextField)component;
            field.removeFocusListener((FocusListener)listener);
            field.getDocument().removeDocumentListener((DocumentListener)listener);
        }

        return true;
    }
}
