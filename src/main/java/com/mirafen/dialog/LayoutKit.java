package com.mirafen.dialog;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

/**
 * Parts the dialogs lay out with GridLayoutHelper.
 */
final class LayoutKit {

    /**
     * This class holds only nested types.
     */
    private LayoutKit() {
    }

    /**
     * A titled frame around a group of controls, such as a dialog's option buttons.
     */
    static final class Label extends JPanel {
        Label(String title) {
            // The title shows in the border. The panel keeps JPanel's default FlowLayout.
            setBorder(BorderFactory.createTitledBorder(title));
        }
    }
}
