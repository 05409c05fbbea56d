/*
 * Extends the recalc engine's chain building. When an operator or one-argument function arrives
 * right after a cell reference or a number constant, that node is replaced by one fused op that
 * reads the operand itself. Operand kinds are recognised by exact class, using four static Class
 * fields the constructor fills once. Fusion goes through replaceNode, which rewires chainStart,
 * chainEnd, chainArray and any child links. Operators that are not fused are added with pushNode
 * and their stack change, and addValue and addCellSpec add operand nodes with a change of +1.
 */
package formula.ops;

import formula2.BlockNode;
import formula2.CellRef2;
import formula2.ChainNode;
import formula2.FormulaFunction;
import formula2.RecalcEngine;
import formula2.ReferenceToken;

import com.mirafen.util.CellContext;

/**
 * Builds chains of formula operations, folding a preceding cell reference or
 * number constant into a combined operation where possible.
 */
public class OpFactory extends RecalcEngine {
    /**
     * These are compared by exact class, so subclasses such as AddOp or RelativeAddOp never match,
     * and a node that is already fused is not fused again.
     */
    static Class cellSpecClass = null;
    static Class referenceClass = null;
    static Class relativeReferenceClass = null;
    static Class numberConstantClass = null;

    public OpFactory() {
        // Each field is filled only while it is null, so later instances reuse the classes found
        // by the first one. A lookup failure surfaces as NoClassDefFoundError.
        try {
            if (cellSpecClass == null) {
                cellSpecClass = Class.forName(CellRef2.class.getName());
            }

            if (referenceClass == null) {
                referenceClass = Class.forName(Reference.class.getName());
            }

            if (relativeReferenceClass == null) {
                relativeReferenceClass = Class.forName(RelativeReference.class.getName());
            }

            if (numberConstantClass == null) {
                numberConstantClass = Class.forName(NumberConstant.class.getName());
            }

            return;
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    /**
     * After the kind is set, the node's opcode is read back and folded into 32-63. For example,
     * 100 becomes 36 and 68 becomes 36.
     */
    protected final void applyState(ChainNode node, short code) {
        node.setKind(code);
        // Reads the code back after setKind, as node.opcode may differ from the argument.
        short state = (short) node.opcode;
        // Map the 64-95 and 96-127 variants of the code onto the 32-63 range.
        if (state >= 64) {
            if (state <= 95) {
                state = (short) (state - 32);
            } else if (state <= 127) {
                state = (short) (state - 64);
            }
        }

        // A folded state of 36 means the node is a CellRef2 (it is cast). It is rebuilt through
        // makeCellSpec so that its class matches its opcode.
        if (state == 36) {
            CellRef2 cellSpec = (CellRef2) node;
            this.replaceNode(node, makeCellSpec(cellSpec.row, cellSpec.column, cellSpec.rowRelative, cellSpec.colRelative, (short) cellSpec.opcode, cellSpec.flags));
        }
    }

    /**
     * For example, code 68 gives 68 & 96 = 64, so it yields a Reference or RelativeReference. Code
     * 36 gives 32 and stays a plain CellRef2. The index argument becomes the node's offset.
     */
    private static CellRef2 makeCellSpec(int row, int column, boolean rowRelative, boolean colRelative, short code, int index) {
        // A code whose bits 96 equal 64 gives a RelativeReference when both axes are relative and a
        // Reference otherwise; any other code gives a plain CellRef2.
        CellRef2 cellSpec = (code & 96) != 64 ? new CellRef2(code, index) : (rowRelative && colRelative ? new RelativeReference(index) : new Reference(index));
        ((CellRef2) cellSpec).set(row, column, rowRelative, colRelative);
        return (CellRef2) cellSpec;
    }

    /**
     * Builds the node for the operator block just read, fusing it with the last node added when
     * that node is a cell reference or number constant.
     */
    protected final void applyBlock(BlockNode block, int offset) {
        this.prepareBlock(block);
        CellRef2 cellSpec = null;
        NumberConstant constant = null;
        ChainNode combined = null;
        ChainNode plain = null;
        boolean isCellRef = false;
        boolean isConstant = false;
        boolean bothRelative = false;
        int nodeCount = block.operandCount();
        // Only the most recently added node can be fused, since it is the operator's last operand.
        if (this.chainEnd != null) {
            Class nodeClass = this.chainEnd.getClass();
            if (nodeClass == cellSpecClass || nodeClass == referenceClass || nodeClass == relativeReferenceClass) {
                cellSpec = (CellRef2) this.chainEnd;
                // A matching class is not enough: fusion also needs isPseudo on the reference.
                // Otherwise the operator is pushed as a plain node.
                isCellRef = cellSpec.isPseudo;
                bothRelative = cellSpec.rowRelative && cellSpec.colRelative;
            } else if (nodeClass == numberConstantClass) {
                constant = (NumberConstant) this.chainEnd;
                isConstant = true;
            }
        }

        // Only codes 3, 4, 5, 6 and 19 can fuse. The remaining listed codes always get a plain
        // node that works on the stack.
        switch (block.code) {
            case 3:
                if (isCellRef) {
                    combined = bothRelative ? new RelativeAddOp(offset) : new AddOp(offset);
                } else if (isConstant) {
                    combined = new AddConstOp(offset);
                } else {
                    plain = new BinaryAddOp(offset);
                }
                break;
            case 4:
                if (isCellRef) {
                    combined = bothRelative ? new Subtract(offset) : new SubtractIndirect(offset);
                } else if (isConstant) {
                    combined = new SubtractConstant(offset);
                } else {
                    plain = new BinarySubtractOp(offset);
                }
                break;
            case 5:
                if (isCellRef) {
                    combined = bothRelative ? new RelativeMultiplyOp(offset) : new MultiplyOp(offset);
                } else if (isConstant) {
                    combined = new MultiplyConstOp(offset);
                } else {
                    plain = new BinaryMultiplyOp(offset);
                }
                break;
            case 6:
                if (isCellRef) {
                    combined = bothRelative ? new RelativeDivideOp(offset) : new DivideOp(offset);
                } else if (isConstant && constant.value != 0.0D) {
                    combined = new DivideConstOp(offset);
                } else {
                    plain = new BinaryDivideOp(offset);
                }
                break;
            case 7:
                plain = new PowerOp(offset);
                break;
            case 8:
                plain = new ConcatOp(offset);
                break;
            case 9:
                plain = new LessOp(offset);
                break;
            case 10:
                plain = new LessEqualOp(offset);
                break;
            case 11:
                plain = new EqualOp(offset);
                break;
            case 12:
                plain = new GreaterEqualOp(offset);
                break;
            case 13:
                plain = new GreaterOp(offset);
                break;
            case 14:
                plain = new NotEqualOp(offset);
                break;
            case 15:
                plain = new IntersectOp(offset);
                break;
            case 16:
                plain = new UnionOp(offset);
                break;
            case 17:
                plain = new RangeOp(offset);
                break;
            case 18:
                plain = new Identity(offset);
                break;
            case 19:
                if (isCellRef) {
                    combined = bothRelative ? new Negate(offset) : new NegateOp(offset);
                } else {
                    plain = new UnaryMinusOp(offset);
                }
                break;
            case 20:
                plain = new PercentOp(offset);
        }

        // The fused node copies the operand's coordinates or constant value, which lets it stand
        // in for the operand node it replaces.
        if (combined != null) {
            if (combined instanceof CellRef2) {
                ((CellRef2) combined).set(cellSpec.row, cellSpec.column, cellSpec.rowRelative, cellSpec.colRelative);
            } else {
                ((NumberConstant) combined).value = constant.value;
            }

            // chainTop moves by 1 - nodeCount, the same amount the plain path passes to pushNode.
            // That is -1 for a two-operand operator and 0 for a unary one. The fused node then
            // takes the operand's place instead of being appended.
            this.chainTop += 1 - nodeCount;
            this.replaceNode(this.chainEnd, combined);
        } else {
            this.pushNode(plain, 1 - block.operandCount());
        }

    }

    /**
     * Code 22 becomes an EmptyValueOp; every other code goes to the base class.
     */
    protected final void addOp(short code, int offset, int stackDelta) {
        // Only code 22 is handled here; every other code keeps the base behaviour.
        switch (code) {
            case 22:
                this.pushNode(new EmptyValueOp(offset), stackDelta);
                break;
            default:
                super.addOp(code, offset, stackDelta);
        }

    }

    /**
     * The code here is a function index, looked up with FormulaFunction.fromIndex, not an operator
     * code, so its 20 and 22 are unrelated to the operator codes in applyBlock and addOp.
     */
    protected final void addTypedOp(short code, short argCount, int offset) {
        CellRef2 cellSpec = null;
        Reference referenceOp = null;
        ReferenceToken functionOp = null;
        boolean isCellRef = false;
        boolean bothRelative = false;
        if (this.chainEnd != null) {
            Class nodeClass = this.chainEnd.getClass();
            if (nodeClass == cellSpecClass || nodeClass == referenceClass || nodeClass == relativeReferenceClass) {
                cellSpec = (CellRef2) this.chainEnd;
                isCellRef = cellSpec.isPseudo;
                bothRelative = cellSpec.rowRelative && cellSpec.colRelative;
            }
        }

        // Looked up before the switch so its minArgs can give the stack change when a function
        // node is pushed.
        FormulaFunction function = FormulaFunction.fromIndex(code);
        switch (code) {
            case 20:
                if (isCellRef) {
                    referenceOp = bothRelative ? new Sqrt(offset) : new SqrtIndirect(offset);
                } else {
                    functionOp = new SqrtOp(function, offset);
                }
                break;
            case 21:
                functionOp = new ExpOp(function, offset);
                break;
            case 22:
                functionOp = new LnOp(function, offset);
                break;
            case 24:
                functionOp = new AbsOp(function, offset);
                break;
            case 26:
                functionOp = new SignOp(function, offset);
                break;
            case 63:
                functionOp = new RandomOp(function, offset);
                break;
            case 294:
                if (isCellRef) {
                    referenceOp = bothRelative ? new NormSDist(offset) : new NormSDistIndirect(offset);
                } else {
                    functionOp = new NormSDistOp(function, offset);
                }
        }

        // Square root (20) and 294 fuse with a reference. The new node replaces the reference in
        // place and leaves chainTop as it is.
        if (referenceOp != null) {
            ((CellRef2) referenceOp).set(cellSpec.row, cellSpec.column, cellSpec.rowRelative, cellSpec.colRelative);
            this.replaceNode(this.chainEnd, (ChainNode) referenceOp);
        } else if (functionOp != null) {
            // The stack change is 1 - minArgs: a function with minArgs 1 leaves the count
            // unchanged, and one with minArgs 0 adds 1.
            this.pushNode((ChainNode) functionOp, 1 - function.minArgs);
        } else {
            // Function indexes not listed above, and 20 or 294 without a fusable reference, are
            // handled by the base class.
            super.addTypedOp(code, argCount, offset);
        }

    }

    /**
     * The node's class follows the code as makeCellSpec decides, and it counts as one new stack
     * entry.
     */
    protected final void addCellSpec(int row, int column, boolean rowRelative, boolean colRelative, short code, int index) {
        CellRef2 cellSpec = makeCellSpec(row, column, rowRelative, colRelative, code, index);
        this.pushNode(cellSpec, 1);
    }

    protected final void addValue(CellContext value, int offset) {
        ChainNode node = null;
        // Type 1 gives a number, 2 a string, 3 a boolean and 4 an error code. Any other type
        // becomes an EmptyValueOp, and each one is pushed with +1.
        switch ((short) value.type) {
            case 1:
                node = new NumberConstant(value.number, offset);
                break;
            case 2:
                node = new StringConstant(value.text.buffer, 0, value.text.length, offset);
                break;
            case 3:
                node = new BooleanConstant(value.getBoolean(), offset);
                break;
            case 4:
                node = new ShortConstant(value.getErrorCode(), offset);
                break;
            default:
                node = new EmptyValueOp(offset);
        }

        this.pushNode(node, 1);
    }

    protected final void replaceNode(ChainNode oldNode, ChainNode newNode) {
        // The new node takes over the old node's place in the next links before any references to
        // the old node are swapped.
        newNode.next = oldNode.next;

        // Every node in the chain is asked to swap child links, because operator nodes may refer
        // to their operands directly.
        for(ChainNode node = this.chainStart; node != null; node = node.next) {
            node.replaceChild(oldNode, newNode);
        }

        if (this.chainStart == oldNode) {
            this.chainStart = newNode;
        }

        if (this.chainEnd == oldNode) {
            this.chainEnd = newNode;
        }

        // Scans chainArray from slot chainTop - 1 down to 0. For example, a chainTop of 3 checks
        // slots 2, 1 and 0, then returns.
        int remaining = this.chainTop;

        while(true) {
            int count = remaining--;
            if (count <= 0) {
                return;
            }

            if (this.chainArray[remaining] == oldNode) {
                this.chainArray[remaining] = newNode;
            }
        }
    }
}
