/*
 * Unconditional jump: evaluation continues at target, copies share that target, replaceChild
 * retargets it when it is the replaced token, and serialization writes the opcode, the byte 8 and
 * the target cell.
 */
package formula2;

import com.mirafen.CellSpan;

/**
 * Token that continues evaluation at a target token.
 */
public class MarkNode extends ChainNode {
    /**
     * Token to continue evaluation at.
     */
    public ChainNode target;

    public MarkNode() {
        super((short)25, 0);
    }

    public ChainNode copy(CellSpan span) {
        MarkNode result = new MarkNode();
        result.target = this.target;
        return result;
    }

    public ChainNode evaluate(FormulaEvaluator evaluator) {
        return target;
    }

    public void replaceChild(ChainNode node, ChainNode replacement) {
        super.replaceChild(node, replacement);
        if (this.target == node) this.target = replacement;
    }

    public void serialize(RecordWriter writer) {
        writer.writeOpcode((short)opcode);
        writer.writeByte(8);
        writer.addCell(target, -1);
    }
}
