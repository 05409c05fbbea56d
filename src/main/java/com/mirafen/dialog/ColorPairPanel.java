/*
 * Settings panel that shows two color selectors, for the back color and the extra color, each
 * beside its label. readSettings loads each selector from the stored color index in the shared
 * properties, and writeSettings stores each selector's current index back.
 */
package com.mirafen.dialog;

import com.mirafen.ObjectProperties;

class ColorPairPanel extends SettingsPanel {

    private app.widgets.ColorSelector backColor;
    private app.widgets.ColorSelector extraColor;

    ColorPairPanel(SettingsDialog settings) {
        super(settings);
        LayoutKit.Label label1 = new LayoutKit.Label("Back Color");
        LayoutKit.Label label2 = new LayoutKit.Label("Extra Color");
        backColor = createColorChooser(1);
        extraColor = createColorChooser(1);
        com.mirafen.GridLayoutHelper layout = new com.mirafen.GridLayoutHelper();
        // The labels go in grid rows 0 and 1, and each selector is anchored beside its own label.
        layout.addConstrained(this, this, label1, 0, 0, 1, 1, 0, 0, 0, 0, layout.presetInsets(0), 0, 18);
        layout.addAnchored(this, label1, backColor, 0, 0);
        layout.addConstrained(this, this, label2, 1, 0, 1, 1, 1, 1, 0, 0, layout.presetInsets(2), 0, 18);
        layout.addAnchored(this, label2, extraColor, 0, 0);
    }

    protected final void readSettings() {
        ObjectProperties props = getProperties();
        // Only indices move between the properties and the selectors, never color values.
        backColor.selectIndex(props.getBackColorIndex());
        extraColor.selectIndex(props.getExtraColorIndex());
    }

    protected final void writeSettings() {
        ObjectProperties props = getProperties();
        props.setBackColorIndex(backColor.getIndex());
        props.setExtraColorIndex(extraColor.getIndex());
    }

}
