/*
 * Immutable pair of short row and column codes. copyFrom only hands off to BaseValue.copy, since
 * the final fields cannot be reassigned after construction.
 */
package app.render;

import com.mirafen.util.BaseValue;
import com.mirafen.util.Copyable;
import com.mirafen.util.Scope;

public class ShortPair extends BaseValue {
    public final short rowCode;
    public final short colCode;

    public ShortPair(short row, short col) {
        rowCode = row;
        colCode = col;
    }

    public final void copyFrom(Copyable source, Scope scope) {
        super.copy(source, scope);
    }
}
