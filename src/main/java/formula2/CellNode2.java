package formula2;

import com.mirafen.AxisMetrics;
import com.mirafen.CellRef2;
import com.mirafen.CellSpan;
import com.mirafen.NameTableSource;
import com.mirafen.util.BaseValue;
import com.mirafen.util.CellContext;
import com.mirafen.util.CharBuffer;
import com.mirafen.util.Copyable;
import com.mirafen.util.Scope;

/**
 * The store record of a cell.
 */
public class CellNode2 extends CellRef2 implements NameTableSource {
    /**
     * The row index.
     */
    int row;
    /**
     * The column index.
     */
    short col;
    /**
     * The formula.
     */
    Formula2 formula;
    CellNode2 sibling;
    static StringBuffer formulaText = new StringBuffer();
    static CharBuffer copy = new CharBuffer();

    /**
     * Creates a new cell on the given sheet.
     */
    CellNode2(AxisMetrics cd) {
        super(cd);
        // Every CellNode2 has this flag bit set, whichever constructor is used.
        this.styleIndex |= 4096;
    }

    /**
     * Creates a new cell with the specified row and col.
     */
    CellNode2(AxisMetrics cd, int row, int col) {
        super(cd);
        this.styleIndex |= 4096;
        this.row = row;
        this.col = (short)col;
    }

    
    /**
     * The copy is created on the span's start sheet, then filled from this cell.
     */
    public final Copyable duplicate2(Scope scope) {
        CellSpan span = (CellSpan)scope;
        CellNode2 node = new CellNode2(span.startCell);
        node.copy(this, span);
        return node;
    }

    /**
     * Called to copy the contents of another cell into this cell.
     */
    private final void copy(CellNode2 source, CellSpan span) {
        super.copy(source, span);
        this.row = source.row;
        this.col = source.col;
        Formula2 f = source.formula;
        // An array formula is shared by all cells it covers. Only the anchor cell, whose position
        // matches the head KeyNode, makes a real copy; the other cells reuse the formula already
        // held by the anchor cell on the target sheet. The anchor must therefore be copied first.
        if (f.isRowArray()) {
            KeyNode ref = (KeyNode)f.head;
            if (this.row != ref.column || this.col != ref.row) {
                this.formula = this.sheet.cellAt(ref.column, ref.row).getContext();
                return;
            }
        }
        this.formula = f.copy(span);
    }

    public final void copy(BaseValue value, Scope scope) {
        copy((CellNode2)value, (CellSpan)scope);
    }

    /**
     * Gets the column index.
     */
    public final int getCol() {
        return this.col;
    }

    /**
     * Gets formula.
     *
     * @return Formula2 object.
     */
    public final Formula2 getNameTable() {
        return this.formula;
    }

    /**
     * The formula is the context that style bit 12 promises.
     */
    public final Formula2 getContext() {
        return this.formula;
    }

    /**
     * Gets the row index.
     */
    public final int getRow() {
        return this.row;
    }

    /**
     * Gets the sheet of this cell.
     */
    public final AxisMetrics getSheet() {
        return this.sheet;
    }

    /**
     * Only array formulas are reported as volatile.
     */
    public final boolean hasVolatileFormula() {
        return this.formula.isArray();
    }

    /**
     * Sets the formula to be stored in cell.
     *
     * @param formula Formula2 object.
     */
    public final void setFormula(Formula2 formula) {
        this.formula = formula;
    }

    /**
     * Sets the cell row and col position.
     *
     * @param row row index.
     * @param col column index.
     */
    public final void setPosition(int row, int col) {
        this.row = row;
        this.col = (short)col;
    }

    final void assignValue(CellContext value) {
        // A number cell given a number stores it directly; any other case goes through assign.
        if (this.type == 1 && value.type == 1) this.number = value.number;
        else this.assign(value);
    }

    /**
     * Replaces the formula and returns the previous one.
     */
    public final Formula2 replaceNameTable(Formula2 formula) {
        Formula2 old = this.formula;
        this.formula = formula;
        return old;
    }
}
