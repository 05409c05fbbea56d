package formula.ops;

import formula2.ChainNode;
import formula2.FormulaEvaluator;

import com.mirafen.CellSpan;
import com.mirafen.util.CellContext;

/**
 * Reads a cell whose row and column are both relative and pushes its square root; negative values
 * give NaN through Math.sqrt.
 */
public class Sqrt
extends SqrtIndirect {
    public Sqrt(int n) {
        super(n);
    }

    public final ChainNode copy(CellSpan cellSpan) {
        Sqrt x = new Sqrt(this.flags);
        x.set(this.row, this.column, this.rowRelative, this.colRelative);
        return x;
    }

    public final ChainNode evaluate(FormulaEvaluator formulaEvaluator) {
        CellContext c = formulaEvaluator.pushCellAt(this.row, this.column);
        // A null context leaves the stack unchanged.
        if (c != null) {
            formulaEvaluator.top.number = Math.sqrt(c.number);
        }
        return this.next;
    }
}
