/*
 * evaluate returns the next node, so the chain carries on after the union step. copy ignores the
 * span and carries over only the flags, the same as the other operator nodes.
 */
package formula.ops;

import formula2.ChainNode;
import formula2.FormulaEvaluator;

import com.mirafen.CellSpan;

/**
 * Code 16 token that only runs the evaluator's union step.
 */
public class UnionOp
extends ChainNode {
    public UnionOp(int n) {
        super((short) 16, n);
    }

    @Override
    public final ChainNode copy(CellSpan cellSpan) {
        return new UnionOp(this.flags);
    }

    @Override
    public final ChainNode evaluate(FormulaEvaluator formulaEvaluator) {
        formulaEvaluator.union();
        return this.next;
    }
}
