/*
 * Handle that exposes a palette model and the thread context of its sheet.
 */
package app.render;

import app.format.Palette;
import com.mirafen.util.Handle2;

public interface SheetView extends Handle2 {

    Palette getModel();

    com.mirafen.util.ThreadContext getSheet();
}
