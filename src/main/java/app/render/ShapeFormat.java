/*
 * Holds a shape's fill settings: a mode, foreground and background colours each with an alpha,
 * visibility, weight, pattern, rotation, offsets, scale and an optional picture. initialize must
 * come first. It stores the WorkbookState that getView, getFactory and the image lookup read, then
 * loads the fields from a PropertyStore. Colour getters pack a stored colour with its alpha into
 * one int. hasFlagIn, hasFlagOut and resetFlags change the colours in place.
 */
package app.render;

import com.mirafen.util.Copyable;
import com.mirafen.util.Guid;
import com.mirafen.util.Scope;
import com.mirafen.util.TransientNode;
import app.format.FormatFlags;

public class ShapeFormat extends FormatFlags {
    /**
     * Null on a fresh instance until initialize or copyFrom sets it; getView and getFactory
     * dereference it.
     */
    WorkbookState state;
    /**
     * readProperties keeps only 0 or 1 here, turning any other stored value into 0.
     */
    int mode;
    int foregroundColor;
    double foregroundAlpha;
    boolean visible;
    int backgroundColor;
    double backgroundAlpha;
    double weight;
    int pattern;
    double rotation;
    double offsetX;
    double offsetY;
    double scale;
    ChecksummedEntry picture;

    public final TransientNode newEmpty(Scope scope) {
        return new ShapeFormat();
    }

    /**
     * scope is ignored; source must be a ShapeFormat, or the cast throws ClassCastException.
     */
    public final void copyFrom(Copyable source, Scope scope) {
        copyFrom((ShapeFormat) source);
    }

    /**
     * Field-by-field copy. state and picture end up shared with other, not duplicated.
     */
    public final void copyFrom(ShapeFormat other) {
        state = other.state;
        mode = other.mode;
        foregroundColor = other.foregroundColor;
        foregroundAlpha = other.foregroundAlpha;
        visible = other.visible;
        backgroundColor = other.backgroundColor;
        backgroundAlpha = other.backgroundAlpha;
        weight = other.weight;
        pattern = other.pattern;
        rotation = other.rotation;
        offsetX = other.offsetX;
        offsetY = other.offsetY;
        scale = other.scale;
        picture = other.picture;
    }

    public final ChecksummedEntry getPicture() {
        return picture;
    }

    public final void initialize(WorkbookState workbookState, PropertyStore store) {
        state = workbookState;
        readProperties(store);
    }

    private static boolean isValidMode(int value) {
        switch (value) {
            case 0:
            case 1:
                return true;
            default:
                return false;
        }
    }

    private void readProperties(PropertyStore store) {
        mode = store.getRaw((short)384);
        if (!isValidMode(mode)) {
            mode = 0;
        }
        foregroundColor = store.getRaw((short)385);
        foregroundAlpha = store.getDouble((short)386);
        visible = store.hasFlag((short)443);
        backgroundColor = store.getRaw((short)387);
        backgroundAlpha = store.getDouble((short)388);
        weight = store.getDouble((short)395);
        pattern = store.getRaw((short)396);
        rotation = store.getDouble((short)400);
        offsetX = store.getDouble((short)397);
        offsetY = store.getDouble((short)399);
        scale = store.getDouble((short)398);
        byte[] bytes;
        if (store.isMarked((short)390)) {
            bytes = store.getBuffer((short)390).array();
            // Buffers shorter than 25 bytes leave picture as it was, which is null on a fresh
            // object.
            if (bytes.length >= 25) {
                // the identifier starts at offset 8, the picture data follows a 25-byte header
                Guid guid = new Guid(bytes, 8);
                // An entry already registered under this identifier is reused, so the bytes after
                // the header are copied only on a miss.
                picture = getFactory().findCell(guid);
                if (picture == null) {
                    // Example: a 125-byte buffer yields a 100-byte picture array taken from offset
                    // 25.
                    byte[] pictureBytes = new byte[bytes.length - 25];
                    System.arraycopy(bytes, 25, pictureBytes, 0, pictureBytes.length);
                    picture = new ChecksummedEntry(store.getString((short)391), pictureBytes, guid, 255);
                    // Registering the new entry lets later reads with the same identifier find it.
                    getFactory().addSecondary(picture);
                }
            }
        } else if (store.isBuffered((short)390)) {
            // The stored value is 1-based: a raw 3 reads state.images.getAt(2).
            picture = state.images.getAt(store.getRaw((short)390) - 1).getData();
        }
    }

    // RGB in the low three bytes, alpha in the top byte
    public final int getForeColor() {
        // Alpha is scaled and truncated: 0.5 gives (int)127.5 = 127, so the top byte is 0x7F. An
        // alpha of 1.0 gives 255 and a negative int.
        return ObjectUtils.pack(getView(), foregroundColor, 0xFFFFFF) | ((int) (foregroundAlpha * 255.0)) << 24;
    }

    /**
     * Same packing as getForeColor, applied to the background colour and its alpha.
     */
    public final int getBackColor() {
        return ObjectUtils.pack(getView(), backgroundColor, 0xFFFFFF) | ((int) (backgroundAlpha * 255.0)) << 24;
    }

    public final double getWeight() {
        return weight;
    }

    public final int getPatternValue() {
        return pattern;
    }

    public final boolean isVisible() {
        return visible;
    }

    public final int getMode() {
        return mode;
    }

    public final boolean isSetFlag() {
        return mode == 0;
    }

    public final boolean isAutoFlag() {
        return mode == 1;
    }

    public final boolean isEndFlag() {
        return mode == 2;
    }

    /**
     * True exactly when visible is false.
     */
    public final boolean isGlobalFlag() {
        return !isVisible();
    }

    /**
     * Forces mode 0, after which isSetFlag is true and isAutoFlag false.
     */
    public final void finishFlags() {
        mode = 0;
    }

    /**
     * Swaps only the two raw colours; each alpha stays on its own side.
     */
    public final void resetFlags() {
        int swap = foregroundColor;
        foregroundColor = backgroundColor;
        backgroundColor = swap;
    }

    protected final SheetView getView() {
        return state.view;
    }

    protected final CellRegistry getFactory() {
        return CellRegistry.forSheet(state.getContext());
    }

    public final int getLeftFlag() {
        return getForeColor();
    }

    public final int getMiddleFlag() {
        return getBackColor();
    }

    public final boolean isNoneFlag() {
        return false;
    }

    public final boolean isOtherFlag() {
        return false;
    }

    /**
     * Stores color as the foreground colour and returns whether that changed it; false means the
     * colour already matched.
     */
    public final boolean hasFlagIn(int color) {
        if (foregroundColor == color) {
            return false;
        }
        foregroundColor = color;
        return true;
    }

    /**
     * Same rule, applied to the background colour.
     */
    public final boolean hasFlagOut(int color) {
        if (backgroundColor == color) {
            return false;
        }
        backgroundColor = color;
        return true;
    }
}
