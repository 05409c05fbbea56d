package formula.ops;

import formula2.ChainNode;
import formula2.FormulaEvaluator;

import com.mirafen.CellSpan;

/**
 * Push a cell pointer on the stack.
 */
public class FuncOp extends Reference {
    public FuncOp(int offset) {
        super(offset);
    }

    public final ChainNode copy(CellSpan span) {
        FuncOp copy = new FuncOp(this.flags);
        copy.set(this.row, this.column, this.rowRelative, this.colRelative);
        return copy;
    }

    /**
     * Pushes the absolute row and column as a reference, not the cell's value.
     */
    public final ChainNode evaluate(FormulaEvaluator worker) {
        worker.pushCellRef(this.row, this.column);
        return this.next;
    }
}
