/*
 * NumberConstant variant that subtracts its value from the numeric top in place instead of pushing
 * it. emit and serialize write the inherited constant followed by code 4, the same code
 * BinarySubtractOp carries. hashCode mixes in 4, so it differs from a plain NumberConstant with
 * the same value.
 */
package formula.ops;

import formula2.BlockNode;
import formula2.CellRange;
import formula2.ChainNode;
import formula2.FormulaEvaluator;
import formula2.FormulaWriter;
import formula2.RecordWriter;

import com.mirafen.CellSpan;

public class SubtractConstant
extends NumberConstant {
    public SubtractConstant(int n) {
        super(n);
    }

    @Override
    public final ChainNode copy(CellSpan cellSpan) {
        SubtractConstant x = new SubtractConstant(this.flags);
        // value is set after construction because the one-argument constructor leaves it at 0.0.
        x.value = this.value;
        return x;
    }

    @Override
    public final ChainNode evaluate(FormulaEvaluator formulaEvaluator) {
        // Only a numeric top is changed; on null the stack stays as numberArg left it.
        CellRange c = formulaEvaluator.numberArg();
        if (c != null) {
            // For example, a top of 10 with a value of 3 becomes 7.
            c.number = c.number - this.value;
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
