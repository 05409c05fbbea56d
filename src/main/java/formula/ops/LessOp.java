/*
 * A chain node with code 9 whose evaluate runs the evaluator's less step and returns the next
 * node. copy keeps only the flags.
 */
package formula.ops;

import formula2.ChainNode;
import formula2.FormulaEvaluator;

import com.mirafen.CellSpan;

public class LessOp
extends ChainNode {
    public LessOp(int n) {
        super((short) 9, n);
    }

    @Override
    public final ChainNode copy(CellSpan cellSpan) {
        return new LessOp(this.flags);
    }

    @Override
    public final ChainNode evaluate(FormulaEvaluator formulaEvaluator) {
        formulaEvaluator.less();
        return this.next;
    }
}
