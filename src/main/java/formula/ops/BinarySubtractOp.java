/*
 * A chain node with code 4 whose evaluate runs the evaluator's subtract step and returns the next
 * node. copy ignores the span and keeps only the flags.
 */
package formula.ops;

import formula2.ChainNode;
import formula2.FormulaEvaluator;

import com.mirafen.CellSpan;

public class BinarySubtractOp
extends ChainNode {
    public BinarySubtractOp(int n) {
        super((short) 4, n);
    }

    @Override
    public final ChainNode copy(CellSpan cellSpan) {
        return new BinarySubtractOp(this.flags);
    }

    @Override
    public final ChainNode evaluate(FormulaEvaluator formulaEvaluator) {
        formulaEvaluator.subtract();
        return this.next;
    }
}
