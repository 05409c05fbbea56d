package app.render;

import app.format.Palette;
import com.mirafen.util.BaseValue;
import com.mirafen.util.Copyable;
import com.mirafen.util.Handle;
import com.mirafen.util.Scope;
import com.mirafen.util.TransientNode;

/**
 * Drawing colours and copies. A drawing colour holds either blue, green and red in its low three
 * bytes, or a palette index with the flag 0x08000000.
 */
public final class ObjectUtils {

    private static final int PALETTE_INDEX = 0x08000000;

    private ObjectUtils() {
    }

    /**
     * The drawing colour of an RGB value (red in the high byte).
     */
    public static int fromRgb( int rgb ) {
        // Swaps red and blue and drops the high byte: 0x112233 gives 0x332211.
        return (rgb & 0xFF) << 16 | rgb & 0xFF00 | (rgb >> 16) & 0xFF;
    }

    /**
     * The drawing colour of the palette's colour at an index.
     */
    public static int fromIndex( Palette palette, int index ) {
        return fromRgb( palette.getColor( index ));
    }

    public static int toRgb( Palette palette, int index ) {
        return fromIndex( palette, index );
    }

    /**
     * The RGB value of a drawing colour; a palette index is looked up, anything else gives the
     * default.
     */
    public static int resolveColor( Palette palette, int color, int defaultRgb ) {
        // The index is the low byte; the bits between it and the flag are ignored.
        if ((color & PALETTE_INDEX) != 0)
            return palette.getColor( color & 0xFF );
        // Any other bit in the high byte gives the default.
        if ((color & 0xFF000000) != 0)
            return defaultRgb;
        // The swap is its own inverse, so fromRgb turns the colour back into RGB.
        return fromRgb( color );
    }

    public static int pack( SheetView view, int color, int defaultRgb ) {
        return resolveColor( view.getModel(), color, defaultRgb );
    }

    /**
     * The palette index nearest to a drawing colour, the given index when that one matches.
     */
    public static int resolveColorIndex( Palette palette, int color, int index ) {
        if ((color & PALETTE_INDEX) != 0)
            return color & 0xFF;
        // A colour that is not an index is resolved first, with the given index's colour as the
        // default, and then matched.
        return palette.findClosestIndex( resolveColor( palette, color, palette.getColor( index )), index );
    }

    /**
     * The copy of a node in a scope, null for none.
     */
    public static TransientNode copyWith( Handle node, Scope scope ) {
        // Only BaseValue nodes can be copied; any other type fails the cast.
        return node == null ? null : ((BaseValue) node).copyWith( scope );
    }

    public static TransientNode cloneNode( Handle node, Scope scope ) {
        return copyWith( node, scope );
    }

    /**
     * Fills an array with the copies of another's items.
     */
    public static void cloneArray( Object[] from, Object[] into, Scope scope ) {
        // into must be at least as long as from; items of into beyond that are left as they are.
        for (int i = 0; i < from.length; i++)
            into[i] = from[i] == null ? null : ((BaseValue) from[i]).copyWith( scope );
    }

    /**
     * Copies each item of an array into the item at the same place of another, which is made
     * where there is none.
     */
    public static void copy( Object[] from, Object[] into, Scope scope ) {
        for (int i = 0; i < from.length; i++) {
            // An item already in into is copied onto, so it keeps its identity; a null in from
            // clears the slot.
            if (from[i] == null)
                into[i] = null;
            else if (into[i] == null)
                into[i] = ((BaseValue) from[i]).copyWith( scope );
            else
                ((BaseValue) into[i]).copy( (Copyable) from[i], scope );
        }
    }

    /**
     * Before a shape of one drawing is copied into a shape of another, the copy scope learns that
     * the first drawing stands for the second, so the parts copied under it belong to the second.
     */
    public static void remapReferences( Scope scope, PaintOptions from, PaintOptions to ) {
        scope.register( from, to );
    }
}
