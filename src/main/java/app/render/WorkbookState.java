package app.render;

import com.mirafen.util.LoadContext;
import com.mirafen.util.ObjectList;
import com.mirafen.util.ThreadContext;

/**
 * The drawing group of a workbook: the pictures that its shapes share, the sheets' drawings with
 * their ids, the largest shape id in use and the recently used colours.
 */
public class WorkbookState {

    public int maxId;
    public final CellValueList images = new CellValueList();
    private final ObjectList sheets = new ObjectList();
    /**
     * The picture data shared between pictures of the same bytes.
     */
    public final java.util.Vector entries = new java.util.Vector();
    public int[] listValues = new int[16];
    public int listCount;
    public int listOffset;
    private final ThreadContext context;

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
        return sheets.getSize() == 0 && !images.hasItems();
    }

    /**
     * Adds a new drawing and gives it the next free drawing id.
     */
    final int registerSheet( PaintOptions sheet ) {
        int id = 0;
        for (int i = 0; i < sheets.getSize(); i++)
            id = Math.max( id, getSheet( i ).getDrawingId());
        sheets.insert( sheet, sheets.getSize() );
        return id + 1;
    }

    public final void registerSheet( PaintOptions sheet, int drawingId, LoadContext context ) {
        sheets.insert( sheet, sheets.getSize() );
    }

    public final int getSheetCount() {
        return sheets.getSize();
    }

    public final PaintOptions getSheet( int index ) {
        return (PaintOptions) sheets.get2( index );
    }

    final int indexOf( PaintOptions sheet ) {
        for (int i = 0; i < sheets.getSize(); i++)
            if (sheets.get2( i ) == sheet)
                return i;
        return -1;
    }

    /**
     * Gets every drawing ready to be written: no shape counts as written yet, and the largest
     * shape id is brought up to date.
     */
    public final void prepare() {
        for (int i = 0; i < sheets.getSize(); i++) {
            PaintOptions sheet = getSheet( i );
            sheet.clearWritten();
            maxId = Math.max( maxId, sheet.lastId + 1 );
        }
    }
}
