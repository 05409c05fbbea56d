/*
 * A plain comparison node for opcode 10. The less-or-equal test and its stack handling are left to
 * the evaluator's lessEqual().
 */
package formula.ops;

import formula2.ChainNode;
import formula2.FormulaEvaluator;

import com.mirafen.CellSpan;

/**
 * Less than or equals operation.
 *
 */
public class LessEqualOp extends ChainNode {
    public LessEqualOp(int offset) {
        super((short) 10, offset);
    }

    public final ChainNode copy(CellSpan span) {
        return new LessEqualOp(this.flags);
    }

    public final ChainNode evaluate(FormulaEvaluator worker) {
        worker.lessEqual();
        return this.next;
    }
}
