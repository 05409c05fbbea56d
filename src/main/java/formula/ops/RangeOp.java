/*
 * A plain node for the range operator, opcode 17. Building the range from the stack is left to the
 * evaluator's range().
 */
package formula.ops;

import formula2.ChainNode;
import formula2.FormulaEvaluator;

import com.mirafen.CellSpan;

/**
 * Range operation (the : operator).
 */
public class RangeOp extends ChainNode {
    public RangeOp(int offset) {
        super((short) 17, offset);
    }

    public final ChainNode copy(CellSpan span) {
        return new RangeOp(this.flags);
    }

    public final ChainNode evaluate(FormulaEvaluator worker) {
        worker.range();
        return this.next;
    }
}
