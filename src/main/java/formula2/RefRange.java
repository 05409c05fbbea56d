package formula2;

import com.mirafen.util.Copyable;
import com.mirafen.util.BaseValue;
import com.mirafen.util.Scope;
import com.mirafen.util.IndexedNode;

// span between two names of an external sheet reference
public class RefRange extends IndexedNode {

    ExternalRef owner;

    // index in the owner's names where the span starts; the negative
    // values -1 and -2 mark special spans
    short startIndex;
    // index in the owner's names where the span ends, see startIndex
    short endIndex;

	/**
	 * Indices are stored as shorts, so values beyond the short range wrap.
	 */
	RefRange(ExternalRef owner, int startIndex, int endIndex) {
        this.owner = owner;
        this.startIndex = (short)startIndex;
        this.endIndex = (short)endIndex;
    }

    RefRange() {
    }

    public final Copyable duplicate2(Scope env) {
		RefRange span = new RefRange();
		span.copy(this, env);
		return span;
    }

    public final int compareWith(BaseValue comparand, Scope env) {
    	RefRange span = (RefRange) comparand;
        return owner != span.owner || startIndex != span.startIndex || endIndex != span.endIndex ? 1 : 0;
    }

    public final void copy(BaseValue source, Scope scope) {
        RefRange span = (RefRange) source;
        owner = span.owner;
        startIndex = span.startIndex;
        endIndex = span.endIndex;
    }

    /**
     * The end name is visited only when it differs from the start. -2 visits the owner, and other
     * negative spans flag the engine as holding ranges.
     */
    public final void markStale() {
        super.markStale();
        if (startIndex >= 0) {
			owner.getNameRef(startIndex).markStale();
			if (endIndex > startIndex) {
				owner.getNameRef(endIndex).markStale();
			}
        } else if (startIndex == -2) {
			owner.markStale();
		} else {
			owner.owner.hasRanges = true;
        }
    }
}
