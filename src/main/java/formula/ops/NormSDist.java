package formula.ops;

import formula2.ChainNode;
import formula2.FormulaEvaluator;
import formula2.ChartModelBase;

import com.mirafen.CellSpan;
import com.mirafen.util.CellContext;

/**
 * Reads a cell whose row and column are both relative and replaces the pushed value with its
 * standard normal CDF; only row and column go to pushCellAt, so the relative flags are not used
 * here.
 */
public class NormSDist
extends NormSDistIndirect {
    public NormSDist(int n) {
        super(n);
    }

    @Override
    public final ChainNode copy(CellSpan cellSpan) {
        NormSDist x = new NormSDist(this.flags);
        // Row, column and both relative flags are copied as they stand, so the span does not move
        // the reference.
        x.set(this.row, this.column, this.rowRelative, this.colRelative);
        return x;
    }

    @Override
    public final ChainNode evaluate(FormulaEvaluator formulaEvaluator) {
        // A null context leaves the stack as the evaluator left it.
        CellContext c = formulaEvaluator.pushCellAt(this.row, this.column);
        if (c != null) {
            // Only the number is replaced; the type stays as pushCellAt set it, and c.number is
            // used whatever the cell holds.
            formulaEvaluator.top.number = ChartModelBase.stdNormalCdf(c.number);
        }
        return this.next;
    }
}
