/*
 * ReferenceToken node that takes its argument from numberArg and overwrites that entry in place
 * with ChartModelBase.stdNormalCdf of its value. It then continues with the next node.
 */
package formula.ops;

import formula2.CellRange;
import formula2.ChainNode;
import formula2.FormulaEvaluator;
import formula2.FormulaFunction;
import formula2.ReferenceToken;
import formula2.ChartModelBase;

import com.mirafen.CellSpan;

public class NormSDistOp
extends ReferenceToken {
    public NormSDistOp(FormulaFunction formulaFunction, int n) {
        super(formulaFunction, (short) 33, n);
    }

    @Override
    public final ChainNode copy(CellSpan cellSpan) {
        return new NormSDistOp(this.reference, this.flags);
    }

    @Override
    public final ChainNode evaluate(FormulaEvaluator formulaEvaluator) {
        CellRange c = formulaEvaluator.numberArg();
        // When numberArg returns null, the transform is skipped and the stack is left as numberArg
        // left it.
        if (c != null) {
            c.number = ChartModelBase.stdNormalCdf(c.number);
        }
        return this.next;
    }
}
