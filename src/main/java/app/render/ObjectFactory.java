/*
 * Contract for the factory reached through transactions.getFactory: CellList reports attachment
 * through onAttach and onDetach, and EditHandleImpl turns a cell's storage into a Token with
 * getHandle and back with bindHandle. Other members register objects, create nodes, and commit or
 * reset work.
 */
package app.render;

import app.format.LongPoint;
import app.sheet.Annotation;
import com.mirafen.util.Handle2;

public interface ObjectFactory extends Handle2 {

    void register(CellContent object) throws com.mirafen.util.OperationException;

    Annotation getLock();

    void setRange(CellStorage cell, long top, long bottom);

    CellStorage bindHandle(CellStorage cell, Token handle);

    Token getHandle(CellStorage cell);

    void bindFormat(CellStorage cell, LongPoint state);

    PaintOptions createNode(WorkbookState workbook, int cellType, com.mirafen.util.LoadContext context);

    void onAttach(CellContent item);

    void onDetach(CellContent item);

    void onUpdate(CellContent item);

    void onRemove(CellContent item);

    void onMove(CellContent item);

    void reset();

    void commit() throws com.mirafen.util.OperationException;

    /**
     * The palette the drawing's shapes are coloured from (PaintOptions as a SheetView).
     */
    app.format.Palette getDrawOptions();
}
