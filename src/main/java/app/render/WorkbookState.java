package app.render;

import com.mirafen.util.LoadContext;
import com.mirafen.util.ObjectList;
import com.mirafen.util.ThreadContext;

/**
 * The drawing group of a workbook: the pictures that its shapes share, the sheets' drawings with
 * their ids, the largest shape id in use and the recently used colours.
 */
public class WorkbookState {

    /**
     * One past the largest shape id any drawing uses; prepare only ever raises it.
     */
    public int maxId;
    public final ItemList images = new ItemList();
    /**
     * The drawings of the workbook, in the order they were added.
     */
    public final ObjectList groups = new ObjectList();
    /**
     * The drawing ids that own shape id clusters.
     */
    public final ObjectList ranges = new ObjectList();
    /**
     * The shape id clusters: entry i holds the ids from i * 1024 on, and entry 0 none.
     */
    public final ObjectList sheets = new ObjectList();
    /**
     * The picture data shared between pictures of the same bytes.
     */
    public final java.util.Vector entries = new java.util.Vector();
    public int[] listValues = new int[16];
    public int listCount;
    public int listOffset;
    private final ThreadContext context;
    /**
     * The palette and thread context that the drawing group's formats are painted with.
     */
    public SheetView view;

    public WorkbookState( ThreadContext context ) {
        this.context = context;
    }

    public final ThreadContext getThreadContext() {
        return context;
    }

    public final ThreadContext getContext() {
        return context;
    }

    public final boolean isEmpty() {
        // Empty only when there are neither drawings nor pictures.
        return groups.getSize() == 0 && !images.hasItems();
    }

    /**
     * Adds a new drawing and gives it the next free drawing id.
     */
    final int registerSheet( PaintOptions sheet ) {
        // The next id is one past the largest id of the drawings already added, found before the
        // new one is inserted: ids 1 and 3 give 4, and an empty group gives 1.
        int id = 0;
        for (int i = 0; i < groups.getSize(); i++)
            id = Math.max( id, getSheet( i ).getDrawingId());
        groups.insert( sheet, groups.getSize() );
        return id + 1;
    }

    /**
     * A drawing read from a file goes at the end, like a new one.
     */
    public final void registerSheet( PaintOptions sheet, int drawingId, LoadContext context ) {
        groups.insert( sheet, groups.getSize() );
    }

    public final int getSheetCount() {
        return groups.getSize();
    }

    public final PaintOptions getSheet( int index ) {
        return (PaintOptions) groups.get2( index );
    }

    /**
     * Compares by identity, not equals; -1 when the drawing is not in the group.
     */
    final int indexOf( PaintOptions sheet ) {
        for (int i = 0; i < groups.getSize(); i++)
            if (groups.get2( i ) == sheet)
                return i;
        return -1;
    }

    /**
     * Gets every drawing ready to be written: no shape counts as written yet, and the largest
     * shape id is brought up to date.
     */
    public final void prepare() {
        // Pictures are counted afresh from the shapes that refer to them.
        images.refreshAll();
        // Every drawing counts its pictures before prune runs, so a picture shared across drawings
        // is seen by all of them first.
        for (int i = 0; i < groups.getSize(); i++)
            getSheet( i ).getDetail().applyToChildren( this );
        images.prune();
        // The clusters are rebuilt from nothing; slot 0 is filled with null because ids below 1024
        // belong to no cluster.
        ranges.flush2();
        sheets.flush2();
        sheets.insert( null, 0 );
        for (int i = 0; i < groups.getSize(); i++) {
            PaintOptions sheet = getSheet( i );
            sheet.clearWritten();
            // A drawing whose last id is 2049 raises maxId to at least 2050.
            maxId = Math.max( maxId, sheet.lastId + 1 );
            RangeModel range = getRange( sheet.getDrawingId(), null );
            // lastId is counted as well, so its cluster is reserved even when no shape holds that
            // id.
            useId( range, sheet.lastId );
            // The order does not matter, since useId keeps only the maximum.
            for (int j = sheet.count(); j-- > 0; )
                useId( range, sheet.getItem( j ).shapeId );
        }
        // A cluster that no drawing uses is written with drawing id 0 and no ids.
        for (int i = 1; i < sheets.getSize(); i++)
            if (sheets.get2( i ) == null)
                sheets.set( i, new SheetEntry( new RangeModel( 0 ), i ) );
    }

    private void useId( RangeModel range, int id ) {
        // id >> 10 picks the cluster and id & 1023 the place in it: id 3075 is cluster 3, place 3,
        // so a count of at least 4.
        SheetEntry slot = getSlot( range, id >> 10, null );
        slot.setId( Math.max( slot.getCount(), (id & 1023) + 1 ), null );
    }

    /**
     * The entry of a drawing id, added on its first request.
     */
    public final RangeModel getRange( int drawingId, LoadContext context ) {
        // A linear search; there is one entry for each distinct drawing id, in the order of first
        // request.
        for (int i = 0; i < ranges.getSize(); i++)
            if (((RangeModel) ranges.get2( i )).getId() == drawingId)
                return (RangeModel) ranges.get2( i );
        RangeModel range = new RangeModel( drawingId );
        ranges.insert( range, ranges.getSize() );
        return range;
    }

    /**
     * The cluster at the given position, made for the drawing on its first request; a cluster
     * that another drawing holds stays with it.
     */
    public final SheetEntry getSlot( RangeModel range, int index, LoadContext context ) {
        // Grows the list up to index; the gaps stay null until they are requested or until prepare
        // fills them.
        if (index >= sheets.getSize())
            sheets.setGrowing( index, null );
        SheetEntry slot = (SheetEntry) sheets.get2( index );
        if (slot == null)
            sheets.set( index, slot = new SheetEntry( range, index ) );
        return slot;
    }

    /**
     * The sheet whose palette and thread context the group's shapes are painted with; a chart
     * sets its own drawing (ChartCore.getChartArea).
     */
    public final void setView( SheetView view ) {
        this.view = view;
    }
}
