/*
 * A chain node with code 7 whose evaluate runs the evaluator's power step and returns the next
 * node. copy keeps only the flags.
 */
package formula.ops;

import formula2.ChainNode;
import formula2.FormulaEvaluator;

import com.mirafen.CellSpan;

public class PowerOp
extends ChainNode {
    public PowerOp(int n) {
        super((short) 7, n);
    }

    @Override
    public final ChainNode copy(CellSpan cellSpan) {
        return new PowerOp(this.flags);
    }

    @Override
    public final ChainNode evaluate(FormulaEvaluator formulaEvaluator) {
        formulaEvaluator.power();
        return this.next;
    }
}
