/*
 * Reference node that pushes a cell's value, resolved with its relative flags, and replaces it
 * with Math.sqrt of that value. emit and serialize first write the inherited reference and then
 * append entry 20 of FormulaFunction.table. hashCode mixes in 33 and 20 to match what is written.
 */
package formula.ops;

import formula2.ChainNode;
import formula2.FormulaEvaluator;
import formula2.FormulaFunction;
import formula2.FormulaWriter;
import formula2.RecordWriter;

import com.mirafen.CellSpan;
import com.mirafen.util.CellContext;

public class SqrtIndirect
extends Reference {
    public SqrtIndirect(int n) {
        super(n);
    }

    public ChainNode copy(CellSpan cellSpan) {
        SqrtIndirect x = new SqrtIndirect(this.flags);
        x.set(this.row, this.column, this.rowRelative, this.colRelative);
        return x;
    }

    public ChainNode evaluate(FormulaEvaluator formulaEvaluator) {
        CellContext c = formulaEvaluator.pushCell(this.row, this.rowRelative, this.column, this.colRelative);
        // When pushCell returns null, the root is skipped and the stack is left as pushCell set
        // it.
        if (c != null) {
            formulaEvaluator.top.number = Math.sqrt(c.number);
        }
        return this.next;
    }

    @Override
    public final int hashCode() {
        return (super.hashCode() * 31 + 33) * 31 + 20;
    }

    @Override
    public final void emit(FormulaWriter formulaWriter) {
        super.emit(formulaWriter);
        // writeFormula returns the next buffer index. That index is stored back so that later
        // nodes append after the function text.
        formulaWriter.currentIndex = FormulaFunction.table[20].writeFormula(formulaWriter, 1, formulaWriter.currentIndex);
    }

    @Override
    public final void serialize(RecordWriter recordWriter) {
        super.serialize(recordWriter);
        // Opcode 33 and the unsigned short 20 follow the reference record, mirroring the table
        // entry used by emit.
        recordWriter.writeOpcode(33);
        recordWriter.writeUnsignedShort( 20);
    }
}
