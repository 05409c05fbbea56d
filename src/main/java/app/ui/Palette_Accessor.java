package app.ui;

/**
 * What a canvas reads from the host that set it up: whether a sheet is attached, and the colour
 * palette of its workbook.
 */
public interface Palette_Accessor {
    /**
     * Read only for whether a sheet is attached; its type is left open as Object.
     */
    Object getSheetHandler();

    app.format.Palette getPalette();
}
