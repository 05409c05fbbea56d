/*
 * Pops a condition and continues at the next token when it is true, or at target when false,
 * dropping a stack slot when relative.
 */
package formula2;

import com.mirafen.CellSpan;

/**
 * Conditional jump token; when the condition does not hold, evaluation continues past the target.
 */
public class OpenNode extends MarkNode {
    boolean relative;

    public final ChainNode copy(CellSpan span) {
        OpenNode result = new OpenNode();
        result.target = this.target;
        result.relative = this.relative;
        return result;
    }

    public final ChainNode evaluate(FormulaEvaluator evaluator) {
        CellRange operand = evaluator.pop();
        if (operand.type == 3 || operand.evalCore(evaluator, false)) {
            if (operand.isTrue()) return next;
            if (relative) {
                evaluator.top = evaluator.top.prev;
            }
            return target;
        }
        // When the condition cannot be evaluated, the token just before target is found; if it is
        // a jump, evaluation skips on to that jump's target.
        evaluator.top = evaluator.top.prev;
        ChainNode node = next;
        while (node.next != target) node = node.next;
        return (node instanceof MarkNode) ? ((MarkNode)node).target : target;
    }

    public final void serialize(RecordWriter writer) {
        writer.writeOpcode((short)opcode);
        writer.writeByte(2);
        ChainNode node = target;
        if (relative) {
            // Relative nodes write the token before target instead of target.
            node = next;
            while (node.next != target) node = node.next;
        }
        writer.addCell(node, 0);
    }
}
