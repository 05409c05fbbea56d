package formula2;

import com.mirafen.util.L_2;
import com.mirafen.util.MZ;
import com.mirafen.util.Q_2;
import com.mirafen.util.TI;

/**
 * Value holding a text string that is compared case-insensitively.
 */
class TextValue extends TI {
    /**
     * Compared case-insensitively by I; never normalized on storage.
     */
    String text;

    TextValue(String value) {
        text = value;
    }

    /**
     * Returns a duplicate of this text value.
     */
    public final L_2 D(Q_2 scope) {
        return new TextValue(text);
    }

    /**
     * Compares the stored text against the supplied value; returns 0 when
     * the two texts match case-insensitively.
     */
    public final int I(MZ value, Q_2 scope) {
        // Returns 1 for any mismatch, so only equality is meaningful, not order.
        return text.equalsIgnoreCase(((TextValue) value).text) ? 0 : 1;
    }

    /**
     * Replaces the stored text with the text of the supplied value.
     */
    public final void copy(MZ value, Q_2 scope) {
        text = ((TextValue) value).text;
    }

    final void setText(String value) {
        text = value;
    }
}
