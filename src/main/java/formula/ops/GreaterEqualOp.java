/*
 * A plain comparison node for opcode 12. The greater-or-equal test and its stack handling are left
 * to the evaluator's greaterEqual().
 */
package formula.ops;

import formula2.ChainNode;
import formula2.FormulaEvaluator;

import com.mirafen.CellSpan;

/**
 * Greater than or equals operation.
 *
 */
public class GreaterEqualOp extends ChainNode {
    public GreaterEqualOp(int offset) {
        super((short) 12, offset);
    }

    public final ChainNode copy(CellSpan span) {
        return new GreaterEqualOp(this.flags);
    }

    public final ChainNode evaluate(FormulaEvaluator worker) {
        worker.greaterEqual();
        return this.next;
    }
}
