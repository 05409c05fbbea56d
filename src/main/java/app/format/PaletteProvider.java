/*
 * A GroupedFormat that can also return its Palette.
 */
package app.format;

import com.mirafen.util.GroupedFormat;

public interface PaletteProvider extends GroupedFormat {
    Palette getPalette();
}
