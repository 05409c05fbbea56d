package formula.ops;

import formula2.ChainNode;
import formula2.FormulaEvaluator;

import com.mirafen.CellSpan;
import com.mirafen.util.CellContext;

/**
 * Subtracts the value of a cell whose row and column are both relative from the stack top in place,
 * pushing nothing new.
 */
public class Subtract
extends SubtractIndirect {
    public Subtract(int n) {
        super(n);
    }

    @Override
    public final ChainNode copy(CellSpan cellSpan) {
        Subtract x = new Subtract(this.flags);
        x.set(this.row, this.column, this.rowRelative, this.colRelative);
        return x;
    }

    @Override
    public final ChainNode evaluate(FormulaEvaluator formulaEvaluator) {
        // fetchCell reads without pushing; on null the top keeps its number.
        CellContext c = formulaEvaluator.fetchCell(this.row, this.column);
        if (c != null) {
            formulaEvaluator.top.number = formulaEvaluator.top.number - c.number;
        }
        return this.next;
    }
}
