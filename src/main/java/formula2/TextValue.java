package formula2;

import com.mirafen.util.Copyable;
import com.mirafen.util.BaseValue;
import com.mirafen.util.Scope;
import com.mirafen.util.IndexedNode;

/**
 * Value holding a text string that is compared case-insensitively.
 */
class TextValue extends IndexedNode {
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
    public final Copyable duplicate2(Scope scope) {
        return new TextValue(text);
    }

    /**
     * Compares the stored text against the supplied value; returns 0 when
     * the two texts match case-insensitively.
     */
    public final int compareWith(BaseValue value, Scope scope) {
        // Returns 1 for any mismatch, so only equality is meaningful, not order.
        return text.equalsIgnoreCase(((TextValue) value).text) ? 0 : 1;
    }

    /**
     * Replaces the stored text with the text of the supplied value.
     */
    public final void copy(BaseValue value, Scope scope) {
        text = ((TextValue) value).text;
    }

    final void setText(String value) {
        text = value;
    }
}
