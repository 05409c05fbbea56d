/*
 * A chain node with code 18 whose evaluate only returns the next node and does no other work. copy
 * rebuilds it from the flags alone and ignores the span.
 */
package formula.ops;

import formula2.ChainNode;
import formula2.FormulaEvaluator;

import com.mirafen.CellSpan;

public class Identity
extends ChainNode {
    public Identity(int n) {
        super((short) 18, n);
    }

    @Override
    public final ChainNode copy(CellSpan cellSpan) {
        return new Identity(this.flags);
    }

    // Leaves the evaluation stack unchanged.
    @Override
    public final ChainNode evaluate(FormulaEvaluator formulaEvaluator) {
        return this.next;
    }
}
