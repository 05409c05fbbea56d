/*
 * A palette provider that also exposes the workbook state of its drawing group.
 */
package app.render;

import app.format.PaletteProvider;

public interface DrawingHost extends PaletteProvider {
    WorkbookState getDrawingGroup();
}
