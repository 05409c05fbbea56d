/*
 * Groups child cell contents in an ordered list with a shared Margins value, and keeps the
 * children's lifecycle in step with the group. insertChild and add set the parent, attach at a
 * position and report a change through transactions, while appendChild attaches at the end with no
 * change report. prepareChildren, finishChildren and releaseChildren each run the base step and
 * then repeat it on every child from last to first. When the group is active and the scope is
 * locked, copyFrom wraps the copy of layout and props between those calls.
 */
package app.render;

import app.format.Margins;

public class CellList extends CellContent {
    /**
     * Holds the children; every reader casts the element back to CellContent, so only CellContent
     * may be stored here.
     */
    public com.mirafen.util.ObjectList layout = new com.mirafen.util.ObjectList();
    private Margins props = new Margins();

    /**
     * Used by createCopy to build a copy within the given scope.
     */
    protected CellList(CellList from, com.mirafen.util.Scope scope) {
        super(from, scope);
    }

    CellList(PaintOptions options, CellList parent) {
        super(options, parent, (short) 4);
    }

    CellList(PaintOptions options, int type, CellList parent, com.mirafen.util.LoadContext context) throws com.mirafen.util.FormatException {
        super(options, type, parent, (short) 4, context);
    }

    protected final com.mirafen.util.TransientNode createCopy(com.mirafen.util.Scope scope) {
        return new CellList(this, scope);
    }

    protected final void copyFrom(com.mirafen.util.Copyable other, com.mirafen.util.Scope scope) {
        super.copyFrom(other, scope);
        CellList gridBase = (CellList) other;
        // Before the children are replaced, the source's children are prepared and this group's
        // current children released; the finishChildren call after the copy completes the pair, so
        // the two conditions must stay identical.
        if (this.isActive() && scope.isLocked()) {
            gridBase.prepareChildren();
            this.releaseChildren();
        }

        this.layout.copy(gridBase.layout, scope);
        this.props.copy(gridBase.props, scope);
        if (this.isActive() && scope.isLocked()) {
            this.finishChildren();
        }
    }

    final void prepareChildren() {
        super.prepareChildren();
        int count = this.layout.getSize();

        // Counts down from size-1 to 0, so a list of three visits indexes 2, 1, 0 and an empty
        // list visits none.
        while (count-- > 0) {
            ((CellContent) this.layout.get2(count)).prepareChildren();
        }
    }

    final void finishChildren() {
        super.finishChildren();
        int count = this.layout.getSize();

        while (count-- > 0) {
            ((CellContent) this.layout.get2(count)).finishChildren();
        }
    }

    final void releaseChildren() {
        super.releaseChildren();
        int count = this.layout.getSize();

        while (count-- > 0) {
            ((CellContent) this.layout.get2(count)).releaseChildren();
        }
    }

    public final void insertChild(CellContent child, int index) {
        child.setParent(this);
        this.attachChild(child, index, true);
        transactions.notifyChanged();
    }

    final void appendChild(CellContent child, boolean internal) {
        this.attachChild(child, this.layout.getSize(), internal);
    }

    /**
     * Clears detached before inserting; trace decides whether onAttach is reported, so insertChild
     * always reports it and appendChild only when internal is true.
     */
    private final void attachChild(CellContent child, int insertIndex, boolean trace) {
        child.detached = false;
        if (trace) {
            transactions.getFactory().onAttach(child);
        }

        this.layout.insert(child, insertIndex);
        transactions.getFactory().onDetach(child);
    }

    public final Margins getProps() {
        return this.props;
    }

    public final int childCount() {
        return this.layout.getSize();
    }

    public final int indexOfChild(CellContent child) throws com.mirafen.util.StyleUnits {
        int count = this.childCount();

        // Scans by identity from the last child backward: with three children and the target at 1,
        // count goes 2, then 1, and stops. A child stored twice yields the higher index; an empty
        // list ends at -1 and throws.
        do {
            --count;
        } while (count >= 0 && child != this.layout.get2(count));

        if (count >= 0) {
            return count;
        } else {
            throw new com.mirafen.util.StyleUnits();
        }
    }

    public final CellContent getChild(int index) {
        return (CellContent) this.layout.get2(index);
    }

    public final void setProps(Margins props) {
        // Copies into the held Margins instead of reassigning the field, so the object returned by
        // getProps stays the same one.
        this.props.copy(props);
    }

    public final void applyToChildren(WorkbookState target) {
        int count = this.childCount();

        // Children are applied last to first, and the group itself only after all of them.
        while (count-- > 0) {
            this.getChild(count).applyToChildren(target);
        }

        super.applyToChildren(target);
    }

    public final void refreshChildren() {
        // Rereads childCount on each pass and walks first to last, the opposite order to
        // applyToChildren.
        for(int i = 0; i < this.childCount(); ++i) {
            this.getChild(i).refreshChildren();
        }

    }

    /**
     * The drawing the group belongs to.
     */
    public final PaintOptions getOwner() {
        return owner;
    }

    /**
     * Appends the shape to the group and reports the attach, as insertChild does.
     */
    public final void add(CellContent child) {
        insertChild(child, childCount());
    }

    /**
     * Takes the shape out of the group, which it keeps as its parent so that add puts it back;
     * StyleUnits when it is not in the group.
     */
    public final void remove(CellContent child) throws com.mirafen.util.StyleUnits {
        // indexOfChild throws before anything changes, so an absent child leaves the list, its
        // detached flag and the change notification untouched.
        this.layout.removeRange(indexOfChild(child), 1);
        child.detached = true;
        transactions.notifyChanged();
    }
}
