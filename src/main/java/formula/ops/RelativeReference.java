package formula.ops;

import formula2.ChainNode;
import formula2.FormulaEvaluator;

import com.mirafen.CellSpan;

/**
 * A plain cell reference whose row and column are both relative, loading the cell's value onto the
 * stack.
 */
public class RelativeReference extends Reference {
    public RelativeReference(int offset) {
        super(offset);
    }

    public final ChainNode copy(CellSpan span) {
        RelativeReference copy = new RelativeReference(this.flags);
        // set carries over the row, column and both relative flags, which the constructor does not
        // take.
        copy.set(this.row, this.column, this.rowRelative, this.colRelative);
        return copy;
    }

    /**
     * Pushes the value of the cell at row and column relative to the evaluating cell, not a reference.
     */
    public final ChainNode evaluate(FormulaEvaluator worker) {
        // Only the row and column are passed; the relative flags are not.
        worker.pushCellRef(this.row, this.column);
        return this.next;
    }
}
