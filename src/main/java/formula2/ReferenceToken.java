package formula2;

import com.mirafen.CellSpan;

public class ReferenceToken extends ChainNode {

    public FormulaFunction reference;

    public ReferenceToken(FormulaFunction function, short tokenID, int extraFlags) {
        super(tokenID, extraFlags);
        reference = function;
    }

    public ChainNode copy(CellSpan region) {
        return new ReferenceToken(reference, (short)A, E);
    }

    public final boolean matchesExpr(ChainNode expr) {
        return super.matchesExpr(expr) && reference == ((ReferenceToken)expr).reference;
    }

    public ChainNode evaluate(FormulaEvaluator evaluator) {
        reference.evaluate(evaluator);
        return G;
    }

    public final short C() {
        return reference.getOptions();
    }

    public final int E() {
        return reference.getExtraFlags();
    }

    public final int H() {
        return reference.getFlags();
    }

    public final int hashCode() {
        // Combining the base hash with the function index keeps the hash consistent with
        // matchesExpr, which compares the reference.
        return super.hashCode() * 31 + reference.getIndex();
    }

    public final void format(FormulaWriter writer) {
        writer.currentIndex = reference.writeFormula(writer, reference.minArgs, writer.currentIndex);
    }

    public final void save(RecordWriter writer) {
        writer.S((short)A);
        // The function is saved by its index in an unsigned 16-bit field.
        writer.writeUnsignedShort((int) reference.getIndex());
    }
}
