/*
 * A chain node with code 6 whose evaluate runs the evaluator's divide step and returns the next
 * node. copy ignores the span and keeps only the flags.
 */
package formula.ops;

import formula2.ChainNode;
import formula2.FormulaEvaluator;

import com.mirafen.CellSpan;

public class BinaryDivideOp
extends ChainNode {
    public BinaryDivideOp(int n) {
        super((short) 6, n);
    }

    @Override
    public final ChainNode copy(CellSpan cellSpan) {
        return new BinaryDivideOp(this.flags);
    }

    @Override
    public final ChainNode evaluate(FormulaEvaluator formulaEvaluator) {
        formulaEvaluator.divide();
        return this.next;
    }
}
