/*
 * Pops the index operand and returns the matching branch token; an index that fails evalInt or
 * lies outside 1 to args.length continues at target instead, and an out-of-range index also sets
 * error 3.
 */
package formula2;

import com.mirafen.CellSpan;

/**
 * Jump token that continues at one of several branches, chosen by a 1-based index.
 */
public class ListNode extends MarkNode {
    /**
     * Branch targets.
     */
    public ChainNode[] args;

    public final ChainNode copy(CellSpan span) {
        ListNode result = new ListNode();
        result.target = this.target;
        int length = this.args.length;
        result.args = new ChainNode[length];
        // The copy gets a new array holding the same branch tokens.
        for (int i = 0; i < length; i++) result.args[i] = this.args[i];
        return result;
    }

    public final ChainNode evaluate(FormulaEvaluator evaluator) {
        CellRange operand = evaluator.pop();
        if (operand.evalInt(evaluator)) {
            int i = (int)operand.number;
            if (i > 0 && i <= args.length) return args[i-1];
            operand.setError((short)3);
        }
        // Both failure paths drop a stack slot before jumping to target.
        evaluator.top = evaluator.top.prev;
        return target;
    }

    public final void replaceChild(ChainNode node, ChainNode replacement) {
        super.replaceChild(node, replacement);
        if (args != null) {
            int length = args.length;
            while (length-- > 0) {
                if (args[length] == node) args[length] = replacement;
            }
        }
    }

    public final void serialize(RecordWriter writer) {
        writer.writeOpcode((short)opcode);
        writer.writeByte(4);
        int length = args.length;
        writer.writeUnsignedShort(length);
        // Branch cells are added at offsets 2, 4 and so on, with target after the last branch.
        for (int i = 0; i < length; i++) writer.addCell(args[i], (i+1) * 2);
        writer.addCell(target, (length+1) * 2);
    }
}
