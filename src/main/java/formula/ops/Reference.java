/*
 * Cell reference node with code 68 whose evaluate loads the cell's value through loadCellValue,
 * using the row, the column and both relative flags. copy carries all four over, and the three
 * Indirect nodes extend this class.
 */
package formula.ops;

import formula2.CellRef2;
import formula2.ChainNode;
import formula2.FormulaEvaluator;

import com.mirafen.CellSpan;

public class Reference
extends CellRef2 {
    public Reference(int n) {
        super((short) 68, n);
    }

    public ChainNode copy(CellSpan cellSpan) {
        Reference x = new Reference(this.flags);
        x.set(this.row, this.column, this.rowRelative, this.colRelative);
        return x;
    }

    public ChainNode evaluate(FormulaEvaluator formulaEvaluator) {
        formulaEvaluator.loadCellValue(this.row, this.rowRelative, this.column, this.colRelative);
        return this.next;
    }
}
