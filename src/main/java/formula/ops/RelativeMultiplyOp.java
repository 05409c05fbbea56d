/*
 * A fused multiply for a reference whose row and column are both relative. The cell is read with
 * fetchCell from row and column alone, without the relative flags MultiplyOp passes to fetchValue.
 * A null cell leaves the top unchanged.
 */
package formula.ops;

import formula2.ChainNode;
import formula2.FormulaEvaluator;

import com.mirafen.CellSpan;
import com.mirafen.util.CellContext;

/**
 * Multiply a cell to the stack.
 */
public class RelativeMultiplyOp extends MultiplyOp {
    public RelativeMultiplyOp(int offset) {
        super(offset);
    }

    public final ChainNode copy(CellSpan span) {
        RelativeMultiplyOp copy = new RelativeMultiplyOp(this.flags);
        copy.set(this.row, this.column, this.rowRelative, this.colRelative);
        return copy;
    }

    public final ChainNode evaluate(FormulaEvaluator worker) {
        CellContext cell = worker.fetchCell(this.row, this.column);
        if (cell != null) {
            worker.top.number *= cell.number;
        }
        return this.next;
    }
}
