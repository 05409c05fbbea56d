/*
 * Reference node that subtracts a referenced cell's value from the current stack top in place,
 * rather than pushing the cell. fetchValue resolves the cell with both relative flags. emit and
 * serialize write the inherited reference followed by code 4, the code BinarySubtractOp carries,
 * and hashCode mixes in 4.
 */
package formula.ops;

import formula2.BlockNode;
import formula2.ChainNode;
import formula2.FormulaEvaluator;
import formula2.FormulaWriter;
import formula2.RecordWriter;

import com.mirafen.CellSpan;
import com.mirafen.util.CellContext;

public class SubtractIndirect
extends Reference {
    public SubtractIndirect(int n) {
        super(n);
    }

    @Override
    public ChainNode copy(CellSpan cellSpan) {
        SubtractIndirect x = new SubtractIndirect(this.flags);
        x.set(this.row, this.column, this.rowRelative, this.colRelative);
        return x;
    }

    @Override
    public ChainNode evaluate(FormulaEvaluator formulaEvaluator) {
        CellContext c = formulaEvaluator.fetchValue(this.row, this.rowRelative, this.column, this.colRelative);
        // When fetchValue returns null, the top is left unchanged. Otherwise a top of 10 and a
        // cell value of 4 give 6.
        if (c != null) {
            formulaEvaluator.top.number = formulaEvaluator.top.number - c.number;
        }
        return this.next;
    }

    @Override
    public final int hashCode() {
        return super.hashCode() * 31 + 4;
    }

    @Override
    public final void emit(FormulaWriter formulaWriter) {
        super.emit(formulaWriter);
        BlockNode.apply((short)4, formulaWriter);
    }

    @Override
    public final void serialize(RecordWriter recordWriter) {
        super.serialize(recordWriter);
        recordWriter.writeOpcode(4);
    }
}
