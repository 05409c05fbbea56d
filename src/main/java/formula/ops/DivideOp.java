/*
 * A fused chain step that divides the top of the evaluator stack by the number of a referenced
 * cell. It uses opcode 6 for its hash, emitted block and serialized form.
 */
package formula.ops;

import formula2.BlockNode;
import formula2.ChainNode;
import formula2.FormulaEvaluator;
import formula2.FormulaWriter;
import formula2.RecordWriter;

import com.mirafen.CellSpan;
import com.mirafen.util.CellContext;

/**
 * Divide the stack with a cell.
 */
public class DivideOp extends Reference {
    public DivideOp(int offset) {
        super(offset);
    }

    public ChainNode copy(CellSpan span) {
        DivideOp copy = new DivideOp(this.flags);
        copy.set(this.row, this.column, this.rowRelative, this.colRelative);
        return copy;
    }

    public ChainNode evaluate(FormulaEvaluator aMtk) {
        CellContext cell = aMtk.fetchValue(this.row, this.rowRelative, this.column, this.colRelative);
        // When fetchValue returns null, the top entry is left untouched.
        if (cell != null) {
            // A zero divisor sets error code 2 on the top instead of dividing. For example, a top
            // of 6 with the cell at 3 gives 2, and with the cell at 0 gives the error.
            if (cell.number != 0.0D) {
                aMtk.top.number /= cell.number;
            }
            else {
                aMtk.top.setError((short)2);
            }
        }
        return this.next;
    }

    public final int hashCode() {
        return super.hashCode() * 31 + 6;
    }

    public final void emit(FormulaWriter assembler) {
        super.emit(assembler);
        BlockNode.apply((short) 6, assembler);
    }

    public final void serialize(RecordWriter out) {
        super.serialize(out);
        out.writeOp(6);
    }
}
