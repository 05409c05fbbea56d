package com.mirafen.dialog;

import com.mirafen.CellException;
import com.mirafen.ObjectProperties;
import com.mirafen.View;

import java.util.Vector;

/**
 * A dialog over the settings of the View it is opened on. Its pages read the settings when it is
 * shown and write them back on OK; a subclass lays the pages out.
 */
abstract class SettingsDialog extends com.mirafen.ComponentOwner {

    /**
     * Pages are read and written in the order they registered themselves.
     */
    private Vector panels = new Vector();

    protected SettingsDialog(View view, String title) {
        super(view, title, true);
    }

    // the settings of the view's sheet, the ones View's colour setters change
    final ObjectProperties getProperties() {
        return getSheetView().getContext();
    }

    final app.ui.Palette getPalette() {
        return ((View) owner).getUiHandler();
    }

    final void addPanel(SettingsPanel panel) {
        panels.addElement(panel);
    }

    protected void onShow() {
        for (int i = 0; i < panels.size(); i++) {
            ((SettingsPanel) panels.elementAt(i)).readSettings();
        }
    }

    protected void applySelection() throws CellException {
        // The lock covers all pages and is released even when a page throws. A page that throws
        // stops the pages after it from being written.
        acquireLock();
        try {
            for (int i = 0; i < panels.size(); i++) {
                ((SettingsPanel) panels.elementAt(i)).writeSettings();
            }
        } finally {
            releaseLock();
        }
    }
}
