/*
 * A CharBuffer that also carries an optional Fill, with equals and hashCode taking both into
 * account. copy makes a new Fill for the copy, while the Scope constructor used by copyWith goes
 * only through the CharBuffer constructor and leaves fill null. In equals, a null fill and a fill
 * with zero runs count as the same.
 */
package app.format;

import com.mirafen.util.CharBuffer;
import com.mirafen.util.Copyable;
import com.mirafen.util.Scope;
import com.mirafen.util.TransientNode;

public class CellFormat extends CharBuffer {

    public Fill fill;

    public CellFormat() {
    }

    /**
     * Copies only through the CharBuffer constructor; fill stays null and scope is not used.
     */
    protected CellFormat(final CellFormat cellFormat, final Scope scope) {
	super(cellFormat);
    }

    public CellFormat(final int n) {
	super(n);
    }

    public CellFormat(final CharBuffer charStorage, final Fill fill) {
	super(charStorage);
	this.fill = fill;
    }

    @Override
    public final TransientNode copyWith(final Scope scope) {
	return new CellFormat(this, scope);
    }

    @Override
    public final void copy(final Copyable proto, final Scope scope) {
	final CellFormat proto2 = (CellFormat) proto;
	// A fresh Fill is created so the copy never shares the prototype's Fill object.
	fill = new Fill();
	fill.copy((Copyable) proto2.fill, scope);
	super.copy(proto, scope);
    }

    public final boolean copyFrom(final CharBuffer charStorage) {
	return super.copyFrom(charStorage);
    }

    @Override
    public final boolean equals(Object cellFormat) {
	if (cellFormat instanceof CellFormat) {
	    final CellFormat cellFormat2 = (CellFormat) cellFormat;
	    final Fill fill2 = cellFormat2.getFill();
	    // Fills are compared first; a fill with runs never equals a missing one, but an empty fill
	    // does.
	    if (fill2 != null) {
		if (fill == null || !fill.equalsRuns(fill2)) {
		    return false;
		}
	    }
	    else if (fill != null && fill.runCount() != 0) {
		return false;
	    }
	    return super.copyFrom(cellFormat2);
	}
	// A plain CharBuffer can only match when this format has no fill runs.
	return ((fill == null || fill.runCount() == 0) && cellFormat instanceof CharBuffer && super
		.copyFrom((CharBuffer) cellFormat));
    }

    public final boolean equalsString(final String s) {
	return super.equalsString(s);
    }

    public final Fill getFill() {
	return fill;
    }

    /**
     * Returns null for any buffer that is not a CellFormat, as well as for one whose fill is
     * unset.
     */
    public static final Fill fillOf(final CharBuffer cellFormat) {
	return (cellFormat instanceof CellFormat) ? ((CellFormat) cellFormat)
		.getFill() : null;
    }

    /**
     * Only the fill's run count is mixed in, so formats whose fills differ in other ways still hash the
     * same, which stays consistent with equals.
     */
    @Override
    public final int hashCode() {
	return super.hashCode() ^ ((fill != null) ? (fill.runCount() << 24) : 0);
    }
}
