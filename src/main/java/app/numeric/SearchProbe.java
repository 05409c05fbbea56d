/*
 * IndexProbe bound to one IntIndexSet, comparing its stored value, held in position, with a slot.
 * Slots are fetched on every call, so arrays replaced by a resize are seen.
 */
package app.numeric;

class SearchProbe implements IndexProbe {
    private int position;
    private final IntIndexSet owner;

    private void setPosition(int position) {
        this.position = position;
    }

    public final int compareAt(int i) {
        return IntIndexSet.compareSlots(this.position, IntIndexSet.slotsOf(this.owner)[i]);
    }

    private SearchProbe(IntIndexSet owner, int position) {
        this.owner = owner;
        setPosition(position);
    }

    SearchProbe(IntIndexSet ownerParam, int positionParam, Marker marker) {
        // The Marker argument is ignored.
        this(ownerParam, positionParam);
    }

    static final void moveTo(SearchProbe probe, int position) {
        probe.setPosition(position);
    }
}
