/*
 * Holds fill, border and position values and exposes them through the ScalarFunction interface.
 * The palette is fetched once from the theme's model and cached, then packed with the color index
 * and alpha into an ARGB int.
 */
package app.render;

import app.format.Palette;
import app.format.ScalarFunction;

import com.mirafen.util.Copyable;
import com.mirafen.util.Scope;
import com.mirafen.util.TransientNode;

public class FillFormat extends ScalarFunction {
    private int colorCache;
    private int width;
    private int flags;
    private int pattern;
    int rowIndex;
    int colIndex;
    int span;
    private double alpha;
    private boolean noFill;
    private int borderA;
    private int borderE;
    private int borderG;
    private int borderH;
    private int borderK;
    private int borderL;
    Canvas theme;
    Palette palette;

    @Override
    public final int arity() {
        return toArgb();
    }

    @Override
    public final boolean isVolatile() {
        return !noFill;
    }

    @Override
    public final void copy(Copyable other, Scope context) {
        // The cast throws ClassCastException for any other type; the scope is ignored.
        copyFrom((FillFormat) other);
    }

    @Override
    public final TransientNode copyWith(Scope context) {
        return new FillFormat();
    }

    public final void copyFrom(FillFormat other) {
        // Theme and palette are shared by reference, so the copy keeps the source's cached
        // palette.
        theme = other.theme;
        palette = other.palette;
        colorCache = other.colorCache;
        alpha = other.alpha;
        width = other.width;
        flags = other.flags;
        pattern = other.pattern;
        rowIndex = other.rowIndex;
        colIndex = other.colIndex;
        span = other.span;
        noFill = other.noFill;
        borderA = other.borderA;
        borderE = other.borderE;
        borderG = other.borderG;
        borderH = other.borderH;
        borderK = other.borderK;
        borderL = other.borderL;
    }

    public final int getTop() {
        return rowIndex;
    }

    public final int getLeft() {
        return colIndex;
    }

    public final int getSpan() {
        return span;
    }

    public final int getBase() {
        return 0;
    }

    public final int getHeightPoints() {
        // Integer division truncates: width 12700 gives 20, anything below 635 gives 0.
        return width / 635;
    }

    // RGB from the palette with alpha in the top byte
    private final int toArgb() {
        // Shift binds tighter than OR, so alpha 0.5 becomes 127, placed as 0x7F000000 over the
        // RGB.
        return ObjectUtils.resolveColor(resolvePalette(), colorCache, 16777215)
                | (int) (alpha * 255.0) << 24;
    }

    private final Palette resolvePalette() {
        if (palette != null) {
            return palette;
        }
        // On first call the theme's content chain must be non-null.
        palette = theme.content.view.getModel();
        return palette;
    }
}
