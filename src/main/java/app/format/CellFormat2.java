/*
 * Holds a cell's text and its style runs, both created on first use, and keeps a list of
 * registered text layouts that receive change flags. Each setter forwards to the style object or
 * text buffer and, only when that reports a change, calls notifyCells with one flag per kind of
 * change. Layouts must be registered through newLayout or indexOfCell before any change, or they
 * receive no flags. Equality and comparison look at the text and styles only, never at the
 * layouts.
 */
package app.format;

import com.mirafen.util.BaseValue;
import com.mirafen.util.CharBuffer;
import com.mirafen.chart.CopyUtil;
import com.mirafen.util.Copyable;
import com.mirafen.util.Scope;
import com.mirafen.util.TransientNode;

import java.util.Vector;

public class CellFormat2 extends BaseValue {
    /**
     * Created empty by getText on first access and set back to null by flush2.
     */
    private CharBuffer text;
    /**
     * Created by getStyles on first access; every style getter and setter goes through it.
     */
    private CellFormat3 styles;
    /**
     * Registered TextLayout objects, in registration order; a layout's index here is what
     * indexOfCell returns.
     */
    private Vector layouts;

    public CellFormat2() {}

    protected CellFormat2(final CellFormat2 source, final Scope scope) {}

    public final CellFormat3 getStyles() {
        if (styles == null) {
            styles = new CellFormat3();
        }
        return styles;
    }

    public final void addStyle(final Fill style) {
        getStyles().setFormatData(style);
    }

    public final Fill getStyle() {
        return getStyles().getFormatData();
    }

    public final void setText(final CharBuffer text) {
        this.text = text;
        notifyCells(1);
    }

    public final CharBuffer getText() {
        if (text == null) {
            text = new CharBuffer();
        }
        return text;
    }

    public final String getTextValue() {
        return getText().toString();
    }

    /**
     * A null string counts as "", so setting null on an empty text reports no change and sends no
     * flag.
     */
    private boolean setTextString(String text) {
        if (text == null) {
            text = "";
        }

        if (!getText().equalsString(text)) {
            getText().set(text);
            notifyCells(1);
            return true;
        }

        return false;
    }

    /**
     * The result of copyFrom is used as the "already the same" test, as in sameText; only when it
     * is false is the value assigned and flag 1 sent.
     */
    private boolean setTextBuffer(final CharBuffer value) {
        CharBuffer text = getText();

        if (value == null) {
            if (text.length != 0) {
                text.set("");
                notifyCells(1);
                return true;
            }
            return false;
        }

        if (!text.copyFrom(value)) {
            text.assign(value);
            notifyCells(1);
            return true;
        }

        return false;
    }

    // The first style is kept when there is a single one or the text length is unchanged
    public final boolean updateText(final String string) {
        // Example: with two style runs and a current text of length 5, "abc" (length 3) is applied
        // with a null style; with exactly one run, that run is reapplied whatever the length,
        // unless the cell is empty.
        int len = string != null ? string.length() : 0;

        if (isEmpty() || (getStyleCount() != 1 &&
                (getText() == null || len != getText().length))) {
            return updateTextWithStyle(string, null);
        }

        return updateTextWithStyle(string, getStyleAt(0));
    }

    /**
     * Same choice as updateText, with the length taken from the buffer's length field (0 for
     * null).
     */
    public final boolean updateTextObject(final CharBuffer value) {
        int len = value != null ? value.length : 0;

        if (isEmpty() || (getStyleCount() != 1 &&
                (getText() == null || len != getText().length))) {
            return updateTextObjectAndStyle(value, null);
        }

        return updateTextObjectAndStyle(value, getStyleAt(0));
    }

    public final boolean updateTextWithStyle(final String value, final Style style) {
        // The style is applied even when the text did not change, so the result is true if either
        // part changed.
        boolean didChange = setTextString(value);
        if (updateStyle(style)) {
            didChange = true;
        }
        return didChange;
    }

    public final boolean updateTextObjectAndStyle(final CharBuffer value, final Style style) {
        boolean didChange = setTextBuffer(value);

        if (updateStyle(style)) {
            didChange = true;
        }

        return didChange;
    }

    public final boolean updateTextAndStyles(final String string, final Style[] styles, final int[] directives) {
        boolean didChange = setTextString(string);
        if (updateStyles(styles, directives)) {
            didChange = true;
        }
        return didChange;
    }

    /**
     * A true result from containsFormat is treated as a style change and sends flag 32.
     */
    public final boolean updateStyle(final Style style) {
        if (getStyles().containsFormat(style)) {
            notifyCells(32);
            return true;
        }

        return false;
    }

    public final boolean updateStyles(final Style[] styles, final int[] directives) {
        if (getStyles().applyMultiple(styles, directives)) {
            notifyCells(32);
            return true;
        }

        return false;
    }

    public final int getHorizontalAlign() {
        return getStyles().getHAlign();
    }

    public final void setHorizontalAlign(final int halign) {
        if (getStyles().setHAlign(halign)) {
            notifyCells(2);
        }
    }

    public final int getVerticalAlign() {
        return getStyles().getVAlign();
    }

    public final void setVerticalAlign(final int valign) {
        if (getStyles().setVAlign(valign)) {
            notifyCells(4);
        }
    }

    public final int getRotation() {
        return getStyles().getRotationCode();
    }

    public final void setRotation(final int rotationCode) {
        if (getStyles().setRotationCode(rotationCode)) {
            notifyCells(8);
        }
    }

    public final int getOrientation() {
        return getStyles().getPatternType();
    }

    public final boolean isWrapText() {
        return getStyles().isWrapText();
    }

    public final void setWrapText(final boolean wrap) {
        if (getStyles().setWrapText(wrap)) {
            notifyCells(64);
        }
    }

    public final boolean isShrinkToFit() {
        return getStyles().isShrinkToFit();
    }

    public final void setShrinkToFit(final boolean shrinkToFit) {
        if (getStyles().setShrinkToFit(shrinkToFit)) {
            notifyCells(256);
        }
    }

    /**
     * Shares flag 8 with setRotation, so a layout cannot tell the two changes apart by flag.
     */
    public final void setPatternType(final int type) {
        if (getStyles().setPatternType(type)) {
            notifyCells(8);
        }
    }

    /**
     * Forwards to the styles' bold setter and sends flag 16, the same flag as setClampToStart.
     */
    public final void setCharWrap(final boolean isBold) {
        if (getStyles().setBold(isBold)) {
            notifyCells(16);
        }
    }

    public final boolean isCharWrap() {
        return getStyles().isBold();
    }

    public final void setClampToStart(final boolean isItalic) {
        if (getStyles().setItalic(isItalic)) {
            notifyCells(16);
        }
    }

    public final boolean isClampToStart() {
        return getStyles().isItalic();
    }

    final int runIndexAt(final int code) {
        return getStyles().lookupIndex(code);
    }

    public final boolean setDirection(final int direction) {
        if (getStyles().setTextDirection(direction)) {
            notifyCells(128);
            return true;
        }

        return false;
    }

    public final int getTextDirection() {
        return getStyles().getTextDirection();
    }

    public final int getStyleCount() {
        // The run count is read from getFormatDataId of the style object.
        return getStyles().getFormatDataId();
    }

    public final Style getStyleAt(final int index) {
        return getStyles().getItem(index);
    }

    public final int runStart(final int index) {
        return getStyles().getItemCode(index);
    }

    /**
     * Reads the fields directly, so a text that was never accessed (null) differs from an empty
     * buffer created by getText.
     */
    public final boolean sameText(final CharBuffer value) {
        return text == value || (text != null && value != null && text.copyFrom(value));
    }

    public final boolean sameStyles(final CellFormat3 styles) {
        return this.styles == styles ||
                (this.styles != null && styles != null && this.styles.equalsFormat(styles));
    }

    /**
     * Throws NullPointerException when format is null; equalsValue throws ClassCastException for a
     * non-CellFormat2 argument.
     */
    public final boolean sameAs(final CellFormat2 format) {
        return sameText(format.text) && sameStyles(format.styles);
    }

    public final boolean equalsValue(final Copyable other) {
        return sameAs((CellFormat2) other);
    }

    /**
     * Returns 1 for a case-insensitive match and 0 otherwise, so compareValue gives no ordering,
     * only match or no match.
     */
    public final int matchText(final CharBuffer text) {
        int code;
        if (getText().equalsIgnoreCase(text)) {
            code = 1;
        } else {
            code = 0;
        }
        return code;
    }

    public final int compareText(final CellFormat2 other) {
        return matchText(other.getText());
    }

    public final int compareValue(final Copyable other) {
        return compareText((CellFormat2) other);
    }

    /**
     * Releases and drops both text and styles; the next getter call creates fresh empty ones.
     * Registered layouts stay registered.
     */
    public final void flush2() {
        if (text != null) {
            text.flush2();
            text = null;
        }

        if (styles != null) {
            styles.flush2();
            styles = null;
        }
    }

    /**
     * Checks the fields without creating them, so a cell whose text and styles were never accessed
     * is empty.
     */
    public final boolean isEmpty() {
        return (text == null || text.length < 1) && (styles
                == null || styles.isEmpty());
    }

    public final TextLayout newLayout() {
        TextLayout cell = new TextLayout(this, null, null);
        if (layouts == null) {
            layouts = new Vector();
        }
        layouts.addElement(cell);

        return cell;
    }

    /**
     * Returns null for an index outside the list or when no layout was ever registered.
     */
    private TextLayout layoutAt(final int index) {
        if (layouts != null && index >= 0 && index < layouts.size()) {
            return (TextLayout) layouts.elementAt(index);
        } else {
            return null;
        }
    }

    // Registers the layout (a new one when null) and returns its index.
    public final int indexOfCell(final TextLayout layout) {
        // Example: with layouts A and B registered, passing B returns 1, passing a new C appends
        // it and returns 2, and passing null appends a new layout and returns 2.
        if (layout == null) {
            newLayout();
        } else {
            if (layouts == null) {
                layouts = new Vector();
            } else {
                int index;

                for (index = 0; index < layouts.size(); index++) {
                    if (layoutAt(index) == layout) {
                        return index;
                    }
                }
            }

            layouts.addElement(layout);
        }

        // Reached only after an append, so the last index is the new layout's.
        return layouts.size() - 1;
    }

    // Passes the change flags to every registered layout.
    public final void notifyCells(final int code) {
        if (layouts != null) {
            for (int index = 0; index < layouts.size(); index++) {
                // With no layouts registered nothing happens, so changes made before registration
                // are never reported.
                layoutAt(index).addFlags(code);
            }
        }
    }

    public final String toString() {
        return super.toString();
    }

    public final void copy(final Copyable source, final Scope scope) {
        CellFormat2 other = (CellFormat2) source;

        // Text and styles are copied through CopyUtil with the scope; the layout list is left as
        // it is on this object.
        text = (CharBuffer) CopyUtil.copyOf(other.text, scope);
        styles = (CellFormat3) CopyUtil.copyOf(other.styles, scope);
        framed = other.framed;
        filled = other.filled;

        super.copy(source, scope);
    }

    public final TransientNode copyWith(final Scope scope) {
        return new CellFormat2(this, scope);
    }

    /** A text box's frame and background: whether they are drawn around and behind the text. */
    private boolean framed;
    private boolean filled;

    public final void setFramed(final boolean framed) {
        this.framed = framed;
    }

    public final void setFilled(final boolean filled) {
        this.filled = filled;
    }
}
