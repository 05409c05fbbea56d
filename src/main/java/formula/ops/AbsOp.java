/*
 * A ReferenceToken node whose evaluate runs the evaluator's abs step and then returns the next
 * chain node. copy ignores the span and rebuilds the node from the same function reference and
 * flags.
 */
package formula.ops;

import formula2.ChainNode;
import formula2.FormulaEvaluator;
import formula2.FormulaFunction;
import formula2.ReferenceToken;

import com.mirafen.CellSpan;

public class AbsOp
extends ReferenceToken {
    public AbsOp(FormulaFunction formulaFunction, int n) {
        super(formulaFunction, (short) 33, n);
    }

    @Override
    public final ChainNode copy(CellSpan cellSpan) {
        return new AbsOp(this.reference, this.flags);
    }

    @Override
    public final ChainNode evaluate(FormulaEvaluator formulaEvaluator) {
        formulaEvaluator.abs();
        return this.next;
    }
}
