/*
 * evaluate returns the next node, so the chain carries on after the concat step. copy ignores the
 * span and carries over only the flags, the same as the other operator nodes.
 */
package formula.ops;

import formula2.ChainNode;
import formula2.FormulaEvaluator;

import com.mirafen.CellSpan;

/**
 * Code 8 token that only runs the evaluator's concat step.
 */
public class ConcatOp
extends ChainNode {
    public ConcatOp(int n) {
        super((short) 8, n);
    }

    @Override
    public final ChainNode copy(CellSpan cellSpan) {
        return new ConcatOp(this.flags);
    }

    @Override
    public final ChainNode evaluate(FormulaEvaluator formulaEvaluator) {
        formulaEvaluator.concat();
        return this.next;
    }
}
