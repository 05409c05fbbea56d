/*
 * Reference node that pushes a referenced cell's value and then replaces it with the result of
 * ChartModelBase.stdNormalCdf. emit and serialize first write the inherited reference and then
 * append entry 294 of FormulaFunction.table. hashCode mixes in 33 and 294 to match what is
 * written.
 */
package formula.ops;

import formula2.ChainNode;
import formula2.FormulaEvaluator;
import formula2.FormulaFunction;
import formula2.FormulaWriter;
import formula2.RecordWriter;
import formula2.ChartModelBase;

import com.mirafen.CellSpan;
import com.mirafen.util.CellContext;

public class NormSDistIndirect
extends Reference {
    public NormSDistIndirect(int n) {
        super(n);
    }

    @Override
    public ChainNode copy(CellSpan cellSpan) {
        NormSDistIndirect x = new NormSDistIndirect(this.flags);
        x.set(this.row, this.column, this.rowRelative, this.colRelative);
        return x;
    }

    @Override
    public ChainNode evaluate(FormulaEvaluator formulaEvaluator) {
        // pushCell resolves row and column with their relative flags. When it returns null, the
        // top is left as pushCell set it.
        CellContext c = formulaEvaluator.pushCell(this.row, this.rowRelative, this.column, this.colRelative);
        if (c != null) {
            formulaEvaluator.top.number = ChartModelBase.stdNormalCdf(c.number);
        }
        return this.next;
    }

    @Override
    public final int getMinArgs() {
        // The minimum argument count comes from the getExtraFlags of table entry 294.
        return FormulaFunction.table[294].getExtraFlags();
    }

    @Override
    public final int getMaxArgs() {
        // The maximum argument count comes from the getFlags of the same table entry.
        return FormulaFunction.table[294].getFlags();
    }

    @Override
    public final int hashCode() {
        return (super.hashCode() * 31 + 33) * 31 + 294;
    }

    @Override
    public final void emit(FormulaWriter formulaWriter) {
        super.emit(formulaWriter);
        // writeFormula returns the new buffer index. That index is stored back so that later nodes
        // append after the function text.
        formulaWriter.currentIndex = FormulaFunction.table[294].writeFormula(formulaWriter, 1, formulaWriter.currentIndex);
    }

    @Override
    public final void serialize(RecordWriter recordWriter) {
        super.serialize(recordWriter);
        // Opcode 33 and the unsigned short 294 follow the reference record, matching the table
        // entry used by emit.
        recordWriter.writeOpcode( 33);
        recordWriter.writeUnsignedShort( 294);
    }
}
