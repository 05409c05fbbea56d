package com.mirafen.dialog;

import app.widgets.ColorSelector;
import com.mirafen.ObjectProperties;

import java.util.EventListener;

import javax.swing.JPanel;

/**
 * A page of a SettingsDialog: it shows the dialog's settings when the dialog opens and writes
 * them back on OK. GridLayoutHelper takes it as the listener of the controls it lays out.
 */
abstract class SettingsPanel extends JPanel implements EventListener {

    private final SettingsDialog settings;

    SettingsPanel(SettingsDialog settings) {
        this.settings = settings;
        // The page registers itself while it is being constructed, so the dialog reaches it from
        // the first show on.
        settings.addPanel(this);
    }

    /**
     * Called on every show of the dialog.
     */
    protected abstract void readSettings();

    /**
     * Called on OK, while the dialog holds its lock.
     */
    protected abstract void writeSettings();

    final ObjectProperties getProperties() {
        return settings.getProperties();
    }

    /**
     * A chooser of the view's palette colours whose first entry, "Automatic", stands for the
     * palette index given.
     */
    final ColorSelector createColorChooser(int automaticIndex) {
        // Each call makes a new chooser over the view's palette.
        ColorSelector chooser = new ColorSelector(settings.getPalette());
        chooser.setFirstIndex(automaticIndex);
        // standing on the page rather than in a ChooserComboBox, the chooser takes its own clicks
        chooser.addMouseListener(chooser);
        chooser.addMouseMotionListener(chooser);
        return chooser;
    }
}
