/*
 * A chain node with code 11 whose evaluate runs the evaluator's equal step and returns the next
 * node. copy keeps only the flags.
 */
package formula.ops;

import formula2.ChainNode;
import formula2.FormulaEvaluator;

import com.mirafen.CellSpan;

public class EqualOp
extends ChainNode {
    public EqualOp(int n) {
        super((short) 11, n);
    }

    @Override
    public final ChainNode copy(CellSpan cellSpan) {
        return new EqualOp(this.flags);
    }

    @Override
    public final ChainNode evaluate(FormulaEvaluator formulaEvaluator) {
        formulaEvaluator.equal();
        return this.next;
    }
}
