package app.render;

import com.mirafen.util.Copyable;
import com.mirafen.util.LoadContext;
import com.mirafen.util.ObjectBase;
import com.mirafen.util.ObjectList;
import com.mirafen.util.Scope;
import com.mirafen.util.TransientNode;

/**
 * One sheet's drawing: its id in the drawing group, the patriarch group that holds its shapes,
 * the last shape id handed out, the regrouped shape pairs, and the factory that the program
 * hooks into every edit.
 */
public class PaintOptions extends ObjectBase implements SheetView {

    private ObjectFactory factory;
    public WorkbookState workbook;
    private int drawingId;
    public int lastId;
    private CellList patriarch;
    private ObjectList pairs = new ObjectList();
    private boolean hidden;
    private boolean changed;
    private int updates;

    public PaintOptions( ObjectFactory factory, WorkbookState workbook ) {
        this.factory = factory;
        this.workbook = workbook;
        this.drawingId = workbook.registerSheet( this );
        // Shape ids start above drawingId × 1024: drawing 2 hands out 2049, 2050 and so on.
        this.lastId = drawingId << 10;
        this.patriarch = new CellList( this, null );
    }

    /**
     * A drawing being read: its id is the one in the file, and its patriarch comes with the
     * records through addGroup.
     */
    public PaintOptions( ObjectFactory factory, WorkbookState workbook, int drawingId, LoadContext context ) {
        this.factory = factory;
        this.workbook = workbook;
        // Neither lastId nor the patriarch is set here; lastId stays 0 and addGroup brings the
        // patriarch.
        this.drawingId = drawingId;
    }

    protected PaintOptions( PaintOptions source, Scope scope ) {
        super( source, scope );
    }

    protected TransientNode createCopy( Scope scope ) {
        return new PaintOptions( this, scope );
    }

    protected void copyFrom( Copyable other, Scope scope ) {
        super.copyFrom( other, scope );
        PaintOptions from = (PaintOptions) other;
        factory = from.factory;
        workbook = from.workbook;
        drawingId = from.drawingId;
        lastId = from.lastId;
        hidden = from.hidden;
        // The patriarch is cloned in the scope, while factory and workbook are shared. pairs,
        // changed and updates are not copied.
        patriarch = (CellList) from.patriarch.cloneFor( scope );
    }

    public final ObjectFactory getFactory() {
        return factory;
    }

    public final int getDrawingId() {
        return drawingId;
    }

    /**
     * The drawing's position among the drawing group's sheets.
     */
    public final int getIndex() {
        return workbook.indexOf( this );
    }

    public final int getPosition() {
        return getIndex();
    }

    public final boolean isHidden() {
        return hidden;
    }

    public final void setHidden( boolean hidden ) {
        this.hidden = hidden;
    }

    final int nextShapeId() {
        return ++lastId;
    }

    public final CellList getDetail() {
        return patriarch;
    }

    public final void addGroup( CellList group, LoadContext context ) {
        patriarch = group;
    }

    public final void addRect( ShortPair pair, LoadContext context ) {
        // Appended, so the pairs keep the order they were read in.
        pairs.insert( pair, pairs.getSize() );
    }

    public final boolean hasList() {
        return pairs.getSize() > 0;
    }

    public final ObjectList getList() {
        return pairs;
    }

    /**
     * Edits are bracketed; the drawing counts as changed once the outermost one ends.
     */
    public final void beginUpdate() {
        updates++;
    }

    public final void endUpdate() {
        // Each endUpdate pairs with one beginUpdate.
        updates--;
    }

    public final void notifyChanged() {
        changed = true;
    }

    public final boolean isChanged() {
        // While any edit is open, the drawing reads as unchanged.
        return updates == 0 && changed;
    }

    /**
     * Every shape of the drawing, groups before their children, the patriarch left out.
     */
    public final int count() {
        // count and getItem walk the whole tree on each call, so a loop over getItem walks it once
        // per item.
        return collect( patriarch, new ObjectList() ).getSize();
    }

    public final CellContent getItem( int index ) {
        return (CellContent) collect( patriarch, new ObjectList() ).get2( index );
    }

    /**
     * Depth first: a group's children follow it directly, before its next sibling.
     */
    private static ObjectList collect( CellList group, ObjectList into ) {
        for (int i = 0; i < group.childCount(); i++) {
            CellContent child = group.getChild( i );
            into.insert( child, into.getSize() );
            if (child.isGroup())
                collect( (CellList) child, into );
        }
        return into;
    }

    final void clearWritten() {
        // The patriarch is cleared on its own, since the walk leaves it out.
        patriarch.clearWritten();
        for (int i = count(); i-- > 0; )
            getItem( i ).clearWritten();
    }

    /**
     * The palette of the sheet the drawing belongs to, as its factory gives it.
     */
    public final app.format.Palette getModel() {
        return factory.getDrawOptions();
    }

    public final com.mirafen.util.ThreadContext getSheet() {
        return workbook.getContext();
    }
}
