/*
 * A chain node with code 20 whose evaluate runs the evaluator's percent step and returns the next
 * node. copy keeps only the flags.
 */
package formula.ops;

import formula2.ChainNode;
import formula2.FormulaEvaluator;

import com.mirafen.CellSpan;

public class PercentOp
extends ChainNode {
    public PercentOp(int n) {
        super((short) 20, n);
    }

    @Override
    public final ChainNode copy(CellSpan cellSpan) {
        return new PercentOp(this.flags);
    }

    @Override
    public final ChainNode evaluate(FormulaEvaluator formulaEvaluator) {
        formulaEvaluator.percent();
        return this.next;
    }
}
