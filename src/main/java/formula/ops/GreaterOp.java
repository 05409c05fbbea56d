/*
 * A chain node with code 13 whose evaluate runs the evaluator's greater step and returns the next
 * node. copy keeps only the flags.
 */
package formula.ops;

import formula2.ChainNode;
import formula2.FormulaEvaluator;

import com.mirafen.CellSpan;

public class GreaterOp
extends ChainNode {
    public GreaterOp(int n) {
        super((short) 13, n);
    }

    @Override
    public final ChainNode copy(CellSpan cellSpan) {
        return new GreaterOp(this.flags);
    }

    @Override
    public final ChainNode evaluate(FormulaEvaluator formulaEvaluator) {
        formulaEvaluator.greater();
        return this.next;
    }
}
