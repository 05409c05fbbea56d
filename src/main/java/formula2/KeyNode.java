/*
 * Holds a block position whose first and last rows sit in column and extent and whose first and
 * last columns sit in row and col, as the getters and setters show. Evaluation and text output
 * move the base position to the first row and first column; copies keep the position unchanged
 * whatever the span.
 */
package formula2;

import com.mirafen.CellSpan;

public class KeyNode extends ChainNode {
    public short row;
    public short col;
    public int column;
    public int extent;
    
    public KeyNode() {
        super((short) 1, 0);
    }

    public final ChainNode copy(CellSpan span) {
        KeyNode result = new KeyNode();
        result.column = this.column;
        result.row = this.row;
        result.extent = this.extent;
        result.col = this.col;
        return result;
    }

    public final boolean matches(ChainNode node) {
        // With the recalc engine off, two nodes match only when they are the same object.
        if (!RecalcEngine.enabled) return (this == node);
        if (!super.matches(node)) return false;
        KeyNode other = (KeyNode)node;
        return this.column == other.column
            && this.row == other.row
            && this.extent == other.extent
            && this.col == other.col;
    }
    
    public final ChainNode evaluate(FormulaEvaluator evaluator) {
        // baseRow minus (baseRow minus column) leaves column; for baseRow 7 and column 3 that is 7
        // minus 4, giving 3.
        evaluator.baseRow -= evaluator.baseRow - column;
        // Likewise baseCol becomes the first column held in row.
        evaluator.baseCol -= evaluator.baseCol - row;
        return next;
    }
    
    public final void visit(RecalcEngine engine) {
        engine.adjustNode(this);
    }
    
    /**
     * Returns the row index.
     */
    final int getFirstCol() {
        return row;
    }

    final int getLastCol() {
        return col;
    }

    final int getFirstRow() {
        return column;
    }

    final int getLastRow() {
        return extent;
    }

    public final int hashCode() {
        int hash = super.hashCode();
        hash = 31 * hash + column;
        hash = 31 * hash + row;
        hash = 31 * hash + extent;
        hash = 31 * hash + col;
        return hash;
    }

    public final boolean supports(CellSpan span) {
        return true;
    }

    /**
     * Sets the row.
     */
    final void setFirstCol(int row) {
        this.row = (short)row;
    }

    /**
     * Sets the col.
     */
    final void setLastCol(int col) {
        this.col = (short)col;
    }

    /**
     * Sets the column.
     */
    final void setFirstRow(int col) {
        this.column = col;
    }

    /*
     * Sets the extent.
     */
    final void setLastRow(int extent) {
        this.extent = extent;
    }

    public final void emit(FormulaWriter text) {
        // Ends up setting rowOffset to column and colOffset to row, as evaluate does with the base
        // position.
        text.rowOffset -= text.rowOffset - column;
        text.colOffset -= text.colOffset - row;
    }

    public final void serialize(RecordWriter writer) {
        if (writer.active) {
            // Written only for an active writer; setRange receives first row, first column, last
            // row and last column in that order.
            writer.ensureCapacity((short)1);
            writer.setRange(column, row, extent, col, true, true, true, true, 0, (short)0);
        }
    }
}
