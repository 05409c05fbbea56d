/*
 * A chain node with code 19 whose evaluate runs the evaluator's negate step and returns the next
 * node. copy keeps only the flags.
 */
package formula.ops;

import formula2.ChainNode;
import formula2.FormulaEvaluator;

import com.mirafen.CellSpan;

public class UnaryMinusOp
extends ChainNode {
    public UnaryMinusOp(int n) {
        super((short) 19, n);
    }

    @Override
    public final ChainNode copy(CellSpan cellSpan) {
        return new UnaryMinusOp(this.flags);
    }

    @Override
    public final ChainNode evaluate(FormulaEvaluator formulaEvaluator) {
        formulaEvaluator.negate();
        return this.next;
    }
}
