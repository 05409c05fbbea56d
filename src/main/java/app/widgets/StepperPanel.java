/*
 * A numeric spinner: a text field with up and down arrow buttons beside it. Clicking a button
 * moves the stored value by the step, clamps it to [minimum, maximum], shows it and tells the
 * change listeners through one shared event. The value is held in a field. updateValue writes it
 * and the text but tells no one. setValue clamps and notifies but leaves the text alone. The
 * preferred width fits the longest text the value can reach near its bounds.
 */
package app.widgets;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.JTextField;

public class StepperPanel extends JPanel implements ActionListener {
    ValueAdapter valueField;
    ScaledArrowButton increaseButton;
    ScaledArrowButton decreaseButton;
    double minimum = Double.NEGATIVE_INFINITY;
    double maximum = Double.POSITIVE_INFINITY;
    double step;
    double value;
    ActionEvent changeEvent;
    Vector listeners;

    public StepperPanel() {
        valueField = new ValueAdapter(this, this);
        // The field's border moves to the whole panel so the buttons sit inside the same frame,
        // and the field loses its own so the border is not drawn twice.
        setBorder(valueField.getBorder());
        valueField.setBorder(null);
        increaseButton = new ScaledArrowButton(this, this, 1);
        decreaseButton = new ScaledArrowButton(this, this, 5);
        GridBagConstraints constraints = new GridBagConstraints();
        GridBagLayout layout = new GridBagLayout();
        setLayout(layout);
        // 10 and 1 are the values of GridBagConstraints.CENTER and BOTH.
        constraints.anchor = 10;
        constraints.fill = 1;
        constraints.weightx = 1.0;
        constraints.weighty = 1.0;
        constraints.gridwidth = 1;
        // The field spans two rows so the two buttons can stack in column 1 next to it.
        constraints.gridheight = 2;
        constraints.gridx = 0;
        constraints.gridy = 0;
        layout.setConstraints(valueField, constraints);
        add(valueField);
        constraints.fill = 1;
        // The buttons take no extra space; the field takes all the width and height gained on
        // resize.
        constraints.weightx = 0.0;
        constraints.weighty = 0.0;
        constraints.gridheight = 1;
        constraints.gridx = 1;
        layout.setConstraints(increaseButton, constraints);
        add(increaseButton);
        constraints.gridy = 1;
        layout.setConstraints(decreaseButton, constraints);
        add(decreaseButton);
        increaseButton.addActionListener(this);
        decreaseButton.addActionListener(this);
    }

    public StepperPanel(double value, double minimum, double maximum, double step) {
        this();
        // The value is stored before the range is set, so it is not clamped to the new bounds and
        // no listener is told.
        updateValue(value);
        setMinimum(minimum);
        setMaximum(maximum);
        setStep(step);
    }

    public final void actionPerformed(ActionEvent event) {
        Object source = event.getSource();
        if (source == increaseButton) {
            adjustBy(step);
            return;
        }
        if (source == decreaseButton) {
            adjustBy(-step);
        }
    }

    public final void addChangeListener(ActionListener listener) {
        if (listeners == null) {
            listeners = new Vector(1);
            // The event is made with the first listener and used again for every notification;
            // 1001 is ActionEvent.ACTION_PERFORMED.
            changeEvent = new ActionEvent(this, 1001, "brushChanged");
        }
        listeners.addElement(listener);
    }

    // Moves the value by delta, clamped to [minimum, maximum], and notifies listeners on change.
    private final void adjustBy(double delta) {
        double newValue = value + delta;
        if (newValue < minimum) {
            newValue = minimum;
        } else if (newValue > maximum) {
            newValue = maximum;
        }
        // Nothing fires when clamping leaves the value unchanged; for example value 10, maximum 10
        // and step 1 give 10 again.
        if (newValue != value) {
            updateValue(newValue);
            fireChange();
        }
    }

    private final void fireChange() {
        if (listeners != null && listeners.size() > 0) {
            for (int i = 0; i < listeners.size(); i++) {
                // Null entries in the list are skipped.
                if (listeners.elementAt(i) != null) {
                    ((ActionListener) listeners.elementAt(i)).actionPerformed(changeEvent);
                }
            }
        }
    }

    /**
     * The minimum size equals the preferred size, so layouts don't squeeze the text.
     */
    public final Dimension getMinimumSize() {
        return getPreferredSize();
    }

    // Longest text among d and its neighbours one step away.
    private final int maxTextLength(double d) {
        int length = format(d).length();
        // With step 1 and d = 9.0 the texts are "9.0", "10.0" and "8.0", so the result is 4.
        if (length < format(d + step).length()) {
            length = format(d + step).length();
        }
        if (length < format(d - step).length()) {
            length = format(d - step).length();
        }
        return length;
    }

    public final Dimension getPreferredSize() {
        // With the default infinite bounds, "-Infinity" (9 characters) sets the width.
        int maxLength = maxTextLength(maximum);
        if (maxTextLength(minimum) > maxLength) {
            maxLength = maxTextLength(minimum);
        }
        if (maxTextLength(value) > maxLength) {
            maxLength = maxTextLength(value);
        }
        // A JTextField with that many columns gives the height and the text width; one button
        // width is added because both buttons share a column.
        Dimension preferredSize = new JTextField(maxLength).getPreferredSize();
        preferredSize.width += increaseButton.getPreferredSize().width;
        return preferredSize;
    }

    private final String format(double d) {
        // String.valueOf gives forms such as "0.5" or "1.0E7", and the size calculation depends on
        // their length.
        return String.valueOf(d);
    }

    public final double getValue() {
        return value;
    }

    public final void removeChangeListener(ActionListener listener) {
        listeners.removeElement(listener);
    }

    public final void setEnabled(boolean enabled) {
        increaseButton.setEnabled(enabled);
        decreaseButton.setEnabled(enabled);
        valueField.setEnabled(enabled);
        // The panel and all three children are turned on or off together.
        super.setEnabled(enabled);
    }

    public final void setMaximum(double maximum) {
        this.maximum = maximum;
        // Each bound setter passes the current other bound, so the field's range always matches
        // both fields.
        valueField.setRange(minimum, this.maximum);
    }

    public final void setMinimum(double minimum) {
        this.minimum = minimum;
        valueField.setRange(this.minimum, maximum);
    }

    public final void setStep(double step) {
        this.step = step;
    }

    // Stores the clamped value and notifies listeners; the text field is left as it is.
    public final void setValue(double value) {
        if (value < minimum) {
            value = minimum;
        } else if (value > maximum) {
            value = maximum;
        }
        if (value != this.value) {
            this.value = value;
            fireChange();
        }
    }

    /**
     * No clamping and no notification here; adjustBy calls this and then fires itself.
     */
    public final void updateValue(double value) {
        this.value = value;
        valueField.setText(format(value));
    }
}
