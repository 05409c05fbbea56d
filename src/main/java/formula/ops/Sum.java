package formula.ops;

import formula2.ChainNode;
import formula2.FormulaEvaluator;

import com.mirafen.CellSpan;

/**
 * Code 15 token that only runs compareRef. The constructor is package-private, so it is built
 * inside this package only.
 */
public class Sum
extends ChainNode {
    Sum(int n) {
        super((short) 15, n);
    }

    @Override
    public final ChainNode copy(CellSpan cellSpan) {
        return new Sum(this.flags);
    }

    @Override
    public final ChainNode evaluate(FormulaEvaluator formulaEvaluator) {
        formulaEvaluator.intersect();
        return this.next;
    }
}
