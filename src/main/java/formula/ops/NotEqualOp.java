/*
 * A plain comparison node for opcode 14. The not-equal test and its stack handling are left to the
 * evaluator's notEqual().
 */
package formula.ops;

import formula2.ChainNode;
import formula2.FormulaEvaluator;

import com.mirafen.CellSpan;

/**
 * Not equal operation.
 *
 */
public class NotEqualOp extends ChainNode {
    public NotEqualOp(int offset) {
        super((short) 14, offset);
    }

    public final ChainNode copy(CellSpan span) {
        return new NotEqualOp(this.flags);
    }

    public final ChainNode evaluate(FormulaEvaluator worker) {
        worker.notEqual();
        return this.next;
    }
}
