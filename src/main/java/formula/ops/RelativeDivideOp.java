/*
 * A fused divide for a reference whose row and column are both relative. The cell is read with
 * fetchCell from row and column alone. A null cell leaves the top unchanged, and a zero divisor
 * sets error code 2 on the top.
 */
package formula.ops;

import formula2.ChainNode;
import formula2.FormulaEvaluator;

import com.mirafen.CellSpan;
import com.mirafen.util.CellContext;

/**
 * Divide the stack with a cell.
 */
public class RelativeDivideOp extends DivideOp {
    public RelativeDivideOp(int offset) {
        super(offset);
    }

    public final ChainNode copy(CellSpan span) {
        RelativeDivideOp copy = new RelativeDivideOp(this.flags);
        copy.set(this.row, this.column, this.rowRelative, this.colRelative);
        return copy;
    }

    public final ChainNode evaluate(FormulaEvaluator worker) {
        CellContext cell = worker.fetchCell(this.row, this.column);
        if (cell != null) {
            // For example, a top of 8 and a cell of 2 give 4; a cell of 0 gives the error instead.
            if (cell.number != 0.0D) {
                worker.top.number /= cell.number;
            }
            else {
                worker.top.setError((short)2);
            }
        }
        return this.next;
    }
}
