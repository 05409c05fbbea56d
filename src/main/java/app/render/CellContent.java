package app.render;

import app.format.Margins;
import com.mirafen.util.Copyable;
import com.mirafen.util.FormatException;
import com.mirafen.util.LoadContext;
import com.mirafen.util.Scope;

/**
 * Base of every drawing shape: its kind (1 shape, 2 control or chart, 3 picture, 4 group), its
 * shape id and flips, its place in the drawing (the sheet and the parent group), its anchor and
 * its drawing properties, which it holds itself.
 */
public abstract class CellContent extends PropertyStore {

    public short kind;
    public short type;
    public int shapeId;
    public boolean flipH, flipV;
    public PaintOptions owner;
    /**
     * The sheet drawing, which brackets edits and hands out the object factory.
     */
    public PaintOptions transactions;
    /**
     * The sheet's data for the shape (its id, view and object record), set when it joins a drawing.
     */
    public app.sheet.CellData cellData;
    /**
     * The text of a text box; null for shapes that hold none.
     */
    public app.sheet.Annotation annotation;
    /**
     * A shape is detached until it stands in a drawing, and again once deleted.
     */
    boolean detached = true;
    public boolean retained;
    public CellList parent;
    private CellStorage storage;
    private Margins bounds = new Margins();
    private boolean written;

    protected CellContent( CellContent from, Scope scope ) {
        super( from, scope );
    }

    protected CellContent( PaintOptions options, CellList parent, short kind ) {
        // owner and transactions always start as the same drawing.
        this.owner = this.transactions = options;
        this.parent = parent;
        this.kind = kind;
        // A new shape takes the drawing's next id, so ids stay unique within the drawing.
        this.shapeId = options.nextShapeId();
    }

    protected CellContent( PaintOptions options, CellStorage storage, short kind ) {
        // A shape made with an anchor goes straight into the patriarch.
        this( options, options.getDetail(), kind );
        this.storage = storage;
    }

    protected CellContent( PaintOptions options, CellStorage storage, short kind, boolean hidden ) {
        this( options, storage, kind );
        // The hidden argument is kept as flag 959.
        setFlag( (short) 959, hidden );
    }

    /**
     * A shape read from a file keeps the id it was written with.
     */
    protected CellContent( PaintOptions options, int id, CellList parent, short kind, LoadContext context )
            throws FormatException {
        // The fields are set before the check, so a null drawing fails only as a FormatException.
        this( options, id, parent, kind );
        if (options == null)
            throw new FormatException();
    }

    /**
     * A shape that takes the place of another keeps that one's id.
     */
    protected CellContent( PaintOptions options, int id, CellList parent, short kind ) {
        this.owner = this.transactions = options;
        this.parent = parent;
        this.kind = kind;
        this.shapeId = id;
    }

    protected void copyFrom( Copyable other, Scope scope ) {
        super.copyFrom( other, scope );
        CellContent from = (CellContent) other;
        kind = from.kind;
        type = from.type;
        flipH = from.flipH;
        flipV = from.flipV;
        cellData = from.cellData;
        // The annotation and anchor are cloned for the scope, while cellData stays shared with the
        // source.
        annotation = from.annotation != null ? (app.sheet.Annotation) from.annotation.cloneFor( scope ) : null;
        // Copied, so the two shapes never share one Margins.
        bounds = new Margins( from.bounds );
        storage = from.storage != null ? (CellStorage) from.storage.cloneFor( scope ) : null;
    }

    public final CellList getList() {
        return parent;
    }

    public final CellList getContainer() {
        return parent;
    }

    final void setParent( CellList parent ) {
        this.parent = parent;
    }

    public final boolean isGroup() {
        return kind == 4;
    }

    /**
     * The patriarch is the group that holds all of a sheet's shapes; it has no parent.
     */
    public final boolean isPatriarch() {
        return isGroup() && parent == null;
    }

    /**
     * A top-level shape sits directly in the patriarch and is anchored to cells; a shape in a
     * nested group is placed by its child anchor instead.
     */
    public final boolean isTopLevel() {
        return parent != null && parent.isPatriarch();
    }

    /**
     * A shape is active while it stands in a drawing.
     */
    public final boolean isActive() {
        return !detached;
    }

    /**
     * A locked shape cannot be selected (the lock against selection, property 122).
     */
    public final boolean isLocked() {
        return hasFlag( (short) 122 );
    }

    public final boolean isDetached() {
        return detached;
    }

    public final boolean isWritten() {
        return written;
    }

    public final void markWritten() {
        written = true;
    }

    void clearWritten() {
        written = false;
    }

    public final boolean isFirstInGroup() {
        // Only a shape in a nested group can be first; a top-level shape never is.
        return parent != null && !parent.isPatriarch() && parent.childCount() > 0 && parent.getChild( 0 ) == this;
    }

    /**
     * Shapes of one group share the group's id; a top-level shape is a group of its own.
     */
    public final int getGroupId() {
        // Recurses up to the group standing in the patriarch: a shape two groups deep gets the
        // outer group's id.
        return parent == null || parent.isPatriarch() ? shapeId : parent.getGroupId();
    }

    public final CellStorage getStorage() {
        return storage;
    }

    public final void setStorage( CellStorage storage ) {
        this.storage = storage;
    }

    public static CellStorage storageOf( CellContent content ) {
        return content.storage;
    }

    /**
     * The cell anchor, as the codec decoded it from the client anchor record.
     */
    public final void setData( CellStorage storage ) {
        this.storage = storage;
    }

    public final CellStorage getAnchor() {
        return storage;
    }

    public final boolean hasAnchor() {
        return storage != null;
    }

    /**
     * The child anchor, for a shape in a nested group.
     */
    public final void setAnchor( Margins bounds ) {
        // Copied, so later changes to the caller's Margins don't move the shape.
        this.bounds = new Margins( bounds );
    }

    public final Margins getBounds() {
        // The stored box itself, so changes made through it change the shape.
        return bounds;
    }

    /** Whether the shape has a text box: its annotation (a shape read with a TXO record has one). */
    public boolean hasText() {
        return annotation != null;
    }

    public boolean canDelete() {
        return !isPatriarch();
    }

    /**
     * Takes the shape out of its group and tells the factory.
     */
    public void delete() throws com.mirafen.util.StyleUnits {
        if (parent != null) {
            // Removed from the group's layout by index before the link to the parent is cleared.
            parent.layout.removeRange( parent.indexOfChild( this ), 1 );
            parent = null;
        }
        detached = true;
        // The drawing is marked and the factory told only after the shape has left its group.
        transactions.notifyChanged();
        transactions.getFactory().onRemove( this );
    }

    /**
     * Tells the drawing and its factory that the shape has changed.
     */
    public final void markChanged() {
        transactions.notifyChanged();
        transactions.getFactory().onUpdate( this );
    }

    void prepareChildren() {
    }

    void finishChildren() {
    }

    void releaseChildren() {
    }

    /**
     * A plain shape has no children, so only its own entries are added.
     */
    public void applyToChildren( WorkbookState target ) {
        collectEntries( target );
    }

    public void refreshChildren() {
    }

    public final void setProperty( short key, int value ) {
        setRaw( key, value );
    }

    public final int getProperty( short key ) {
        return getRaw( key );
    }

    /**
     * A closed shape takes a fill (pattern and colours); a line takes none.
     */
    public final boolean hasFillFormat() {
        // Type 2 is the line, the one kind-1 shape without a fill.
        return kind == 1 && type != 2;
    }

    /**
     * Every shape has an outline, drawn with the line properties (colour 448, width, dashing).
     */
    public final boolean hasTextFormat() {
        return kind == 1;
    }

    /**
     * Only a line has arrowheads (properties 464 to 469), as ShapeNode marks it (flag 507).
     */
    public final boolean hasLineFormat() {
        return kind == 1 && type == 2;
    }

    /**
     * A shape placed on its sheet has the sheet's data and a cell anchor.
     */
    public final boolean hasBounds() {
        return cellData != null && hasAnchor();
    }

    /**
     * The sheet's data for the shape, as the sheet sees it.
     */
    public final SheetData getSheetData() {
        return cellData;
    }

    /**
     * Drops the shape's own box, which is then worked out again from its cell anchor.
     */
    public final void resetBounds() {
        // A fresh box rather than clearing the old one, so anyone holding the old box keeps it.
        bounds = new Margins();
    }
}
