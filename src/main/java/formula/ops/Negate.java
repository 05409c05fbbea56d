package formula.ops;

import formula2.ChainNode;
import formula2.FormulaEvaluator;

import com.mirafen.CellSpan;
import com.mirafen.util.CellContext;

/**
 * Reads a cell whose row and column are both relative and pushes the negation of its value; the
 * relative flags go unused.
 */
public class Negate
extends NegateOp {
    public Negate(int n) {
        super(n);
    }

    @Override
    public final ChainNode copy(CellSpan cellSpan) {
        Negate x = new Negate(this.flags);
        x.set(this.row, this.column, this.rowRelative, this.colRelative);
        return x;
    }

    @Override
    public final ChainNode evaluate(FormulaEvaluator formulaEvaluator) {
        // On null nothing is written to the stack top.
        CellContext c = formulaEvaluator.pushCellAt(this.row, this.column);
        if (c != null) {
            formulaEvaluator.top.number = - c.number;
        }
        return this.next;
    }
}
