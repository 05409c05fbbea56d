/*
 * Compiles, evaluates and rewrites spreadsheet formulas, and runs recalculation over groups of
 * workbooks on a background thread. Parsing works through pooled SheetEngine objects that build a
 * chain of nodes with pushNode and an operand stack, and buildFormula interns the result in
 * formulaMap so equal formulas share one instance. Reference structure changes (shiftRows,
 * remapIndexes, clipRanges) rewrite interned formulas copy-on-write, then call finishChange, which
 * sets dirty and schedules run. Every public entry first calls flushPending, so commitAll rebuilds
 * groups and clamps sheet spans before any parse, evaluation or recalc. recalcSheet saves its
 * position into the group's ExpressionGroup, so an interrupted pass resumes on the next call.
 */
package formula2;

import com.mirafen.AxisMetrics;
import com.mirafen.CellException;
import com.mirafen.ExpressionGroup;
import com.mirafen.CellArea;
import com.mirafen.GRObject;
import com.mirafen.NameEntry;
import com.mirafen.UndoableCellEdit;
import com.mirafen.util.CellContext;

import java.util.Hashtable;

public class RecalcEngine extends EvaluatorBase implements com.mirafen.CalcEngine, Runnable {
    /**
     * Set by finishChange and groupFor; flushPending then runs commitAll, which clears it as its
     * last step.
     */
    boolean dirty;

    /**
     * Thread context used for waiter checks, the run lock, scanner and free-list pools, and the
     * thread pool that scheduleTask hands run to.
     */
    public com.mirafen.util.ThreadContext progress;

    static boolean enabled;

    /**
     * Reused node that shiftRows loads with an object's anchor bounds so adjustNode can move the
     * anchor like a range reference; results are read back from its four fields.
     */
    AbsoluteCellRef emptyAttrs = new AbsoluteCellRef(0, 0, 0, 0, false, false, false, false, (short) 37, 0);

    /**
     * True while a run is queued or running; prevents a second submission until run clears it in
     * its finally block.
     */
    private boolean scheduled;

    /**
     * Walker of an unfinished dependency walk; evalChain keeps it when interrupted so the next
     * call resumes, and null there means start a fresh walk.
     */
    CellWalker walker;

    /**
     * Created lazily by getCursor over the workbook list; shiftRows iterates formula cells with
     * it, and adjustNode takes its book and sheetIndex as the location of a reference that has no
     * RefRange.
     */
    com.mirafen.Cursor cursor;

    /**
     * Copied from and back to ExpressionGroup.state around each recalcSheet; isSuspended reads it.
     */
    short calcState;

    FormulaEvaluator evaluator;

    /**
     * Sibling-linked list of formula cells to evaluate: startFormula heads it, currentFormula is
     * the resume position, and all three are saved into the group's operands when recalcSheet
     * ends.
     */
    CellNode2 firstFormula;
    CellNode2 startFormula;
    CellNode2 currentFormula;

    boolean iterative;

    /**
     * Copied from toFinalize; when set, evalLoop checks for waiting threads before every cell.
     */
    boolean forward;

    /**
     * All workbooks the engine serves; run, resetState, commitAll and shiftRows walk it by index.
     */
    com.mirafen.CellList sheet;

    /**
     * Reentrancy guard: a recalcSheet call made while another is active returns without doing
     * anything.
     */
    boolean running;
    /**
     * Number of the current iteration pass, starting at 1; compared against maxDepth.
     */
    int formulaCounter;

    /**
     * Largest absolute change in value seen during the current iteration pass.
     */
    double currentDelta;

    /**
     * rangeList holds ExternalRef entries, spanList holds RefRange sheet spans, and nodeList holds
     * every interned Formula2; each entry's index is kept current with setIndex on lookup.
     */
    com.mirafen.util.NodeList2 rangeList;

    boolean hasRanges;

    com.mirafen.util.NodeList2 spanList;

    com.mirafen.util.NodeList2 nodeList;

    /**
     * Maps each interned formula to itself, so a lookup with an equal but distinct Formula2
     * returns the shared instance.
     */
    Hashtable formulaMap;

    /**
     * Aggregate helpers held for the engine's lifetime; init creates each one once.
     */
    MirrAccumulator mirrAcc;
    BooleanAccumulator andAcc;
    BooleanAccumulator orAcc;
    NumberCounter countAcc;
    NonBlankCounter countaAcc;
    AverageAccumulator averageAcc;
    CompoundAccumulator irrAcc;
    MaxAccumulator maxAcc;
    MinAccumulator minAcc;
    DecayAccumulator decayAcc;
    ProductAccumulator productAcc;
    VarianceAccumulator stdevAcc;
    VarianceAccumulator stdevpAcc;
    VarianceAccumulator varAcc;
    VarianceAccumulator varpAcc;
    SumSqFunc sumSqFn;

    /**
     * Parameters of the current shiftRows: the source block is workbook deletedSheet, sheet
     * indexes deletedPos..rowHi, rows rowLo..maxIndex and columns colLo..maxCol.
     */
    com.mirafen.Workbook deletedSheet;
    int deletedPos;
    int rowLo;
    int colLo;
    int rowHi;
    int maxIndex;
    int maxCol;
    /**
     * Destination of the move: workbook targetSheet, sheet indexes targetStart..rangeEnd, rows
     * rangeStart..rangeRight and columns rangeTop..rangeBottom.
     */
    com.mirafen.Workbook targetSheet;
    int targetStart;
    int rangeStart;
    int rangeTop;
    int rangeEnd;
    int rangeRight;
    int rangeBottom;
    /**
     * Options bit 1: a reference that partly overlaps the destination is trimmed to stop short of
     * it.
     */
    boolean wrapRanges;
    /**
     * Options bit 4: evalFormula skips a leading node with opcode 1 instead of adjusting it.
     */
    boolean isRelative;
    /**
     * Row and column of the formula's owner; adjustRow and shiftCol add them to turn relative
     * coordinates absolute, and adjustNode subtracts them again afterwards.
     */
    int rowShift;
    int colShift;
    /**
     * Offset from source to destination, e.g. rows 10..12 moved to start at row 20 give rowDelta
     * 10.
     */
    int rowDelta;
    int colDelta;
    /**
     * When false, the relative coordinates of a reference may be moved; shiftRows sets it false
     * only for cell formulas and rule formulas, so relative parts of names, validations and object
     * formulas stay put.
     */
    boolean inRecalc;
    /**
     * True while chainNodes is still the shared interned formula; the first write to it triggers a
     * private copy in commitChain.
     */
    boolean chainDirty;
    /**
     * True when the formula's owner itself lies inside the destination block, so relative
     * coordinates are first taken back to the owner's old position.
     */
    boolean shifting;
    /**
     * Node of chainNodes currently being visited; null while object anchors are adjusted, which
     * keeps adjustNode from editing any chain.
     */
    ChainNode chainHead;
    /**
     * Set by adjustNode when a reference must be dropped: a moved coordinate leaves the grid, or
     * the reference lies wholly inside the destination and is overwritten.
     */
    boolean flag;

    Formula2 chainNodes;
    /**
     * Group-wide recalc settings gathered in recalcSheet: any member precision-as-displayed, any
     * member iterative, the largest iteration count and the largest tolerance.
     */
    boolean hasFlagZ;
    boolean hasChain;
    int maxDepth;
    double maxDelta;

    /**
     * Free lists of reusable helpers, singly linked through nextParser, parent and child
     * respectively.
     */
    private SheetEngine freeParsers;
    FormulaEvaluator freeBatches;
    FormulaWriter freeArgs;
    /**
     * Fifty-one character buffers built on first use and passed to every FormulaWriter created
     * afterwards.
     */
    com.mirafen.util.CharBuffer[] scratchArrays;
    CellWalker freeTasks;

    /**
     * Formula under construction: chainStart..chainEnd is the node list in emit order, chainArray
     * is the operand stack topped at chainTop, and markStack holds marks waiting for the next
     * pushed node; -1 means empty.
     */
    protected ChainNode chainStart;
    protected ChainNode chainEnd;
    protected ChainNode[] chainArray;
    protected int chainTop;
    protected MarkNode[] markStack;
    protected int markTop;
    protected int opCount;

    /**
     * Records a mark whose target becomes the next node passed to pushNode; the stack grows once
     * the incremented top reaches its length.
     */
    protected final void pushMark(MarkNode mc) {
        try {
            if (++markTop == markStack.length) {
                markStack = (MarkNode[]) com.mirafen.util.BaseValue.growArray(
                        MarkNode.class, markStack, markTop + 1, markTop / 2);
            }
            markStack[markTop] = mc;
        } catch (Throwable ex) {
        }
    }

    /**
     * Fixes the class bits (mask 0x60) of the operands on top of the stack. For a range operation
     * class 64 becomes 32; otherwise 32 becomes 64, and 64 becomes 96 when the chain starts with
     * opcode 1, so a 32 operand can end up 96. Only operands whose class changes go through
     * applyState.
     */
    protected final void prepareBlock(BlockNode dc) {
        int count = dc.operandCount();
        for (int n = 0; n < count; n++) {
            ChainNode node = chainArray[chainTop - n];
            short tokenClass = (short) ((short) node.opcode & 0x60);
            short newClass = tokenClass;
            if (dc.isRangeOp) {
                if (tokenClass == 64)
                    newClass = 32;
            } else {
                if (tokenClass == 32)
                    newClass = 64;
                // inside an array formula value operands become array operands
                if (newClass == 64 && (short) chainStart.opcode == 1)
                    newClass = 96;
            }
            if (newClass != tokenClass)
                applyState(node, newClass);
        }
    }


    /**
     * Hook for subclasses; the default just stores the new class on the node.
     */
    protected void applyState(ChainNode ec, short state) {
        ec.setKind(state);
    }

    /**
     * Only one member of a changed group is recalculated, the last auto-calc one found scanning
     * from the end, since recalcSheet covers the whole group itself.
     */
    public void recalc(com.mirafen.Workbook worksheet, boolean toFinalize) throws InterruptedException {
        flushPending();
        ExpressionGroup eb = worksheet.events;
        if (eb.changed) {
            com.mirafen.Workbook[] ps = eb.parsers;
            for (int i = ps.length; i-- > 0;) {
                com.mirafen.Workbook candidate = ps[i];
                if (candidate.isAutoCalc()) {
                    recalcSheet(candidate, toFinalize);
                    break;
                }
            }
        }
    }

    public void flushPending() {
        if (dirty)
            commitAll();
    }

    /**
     * The copy is assumed to match the original node for node, so walking both lists in step finds
     * the node in the copy at chainHead's position.
     */
    private final void commitChain(boolean stripLeading) {
        if (chainDirty) {
            // the chain is still shared: continue on a private copy
            Formula2 copy = chainNodes.deepCopy(com.mirafen.Workbook.sharedPool);
            ChainNode oldNode = chainNodes.head;
            ChainNode newNode = copy.head;
            while (oldNode != chainHead) {
                oldNode = oldNode.next;
                newNode = newNode.next;
            }
            chainHead = newNode;
            chainNodes = copy;
            chainDirty = false;
        }
        // replaceNode also redirects every other node's child links from the old node to the
        // constant, so nothing keeps pointing at the dropped reference.
        if (stripLeading) {
            // replace the current node by a constant token
            ConstantToken constant = new ConstantToken((short) 28, chainHead.flags);
            constant.type = 4;
            constant.number = 4.0;
            chainNodes.head = replaceNode(chainNodes.head, chainHead, constant);
            chainHead = constant;
        }
    }

    /**
     * True when the cell lies in the destination block, rows rangeStart..rangeRight and columns
     * rangeTop..rangeBottom.
     */
    private final boolean inRange(int rowIndex, int colIndex) {
        return rowIndex >= rangeStart && rowIndex <= rangeRight && colIndex >= rangeTop && colIndex <= rangeBottom;
    }

    /**
     * The evaluator always goes back to the free list.
     */
    public CellRange calcFormula(Formula2 formula, AxisMetrics ab, int r, int c, boolean flush) {
        // The result node is the one linked before the evaluator's head, captured after top is
        // reset to that head; it is resolved against the evaluator only when flush is set.
        flushPending();
        FormulaEvaluator batch = acquireEvaluator();
        CellRange result = (batch.top = batch.headNode).prev;
        try {
            batch.evaluate(formula, ab, r, c);
            if (flush)
                result.resolve(batch);
        } finally {
            releaseEvaluator(batch);
        }
        return result;
    }

    public CellRange calcFormulaText(String formula, AxisMetrics ab, int r, int c, boolean include, int limit)
            throws CellException {
        // compileText returns null for null or empty text, which becomes CellException code 4; no
        // parse flags are passed.
        Formula2 compiled = compileText(formula, ab.getWorkbook(), ab, r, c, 0, limit);
        if (compiled == null)
            throw new CellException((short) 4);
        return calcFormula(compiled, ab, r, c, include);
    }

    /**
     * Wraps the chain built since resetChain, ORs every node's flags into the formula's flags, and
     * interns it, so an equal formula built earlier is returned instead.
     */
    public final Formula2 buildFormula() {
        Formula2 formula = new Formula2();
        formula.head = chainStart;
        short s = 0;
        for (ChainNode ec = chainStart; ec != null; ec = ec.next)
            s |= ec.flags;
        formula.flags = s;
        opCount++;
        return internFormula(formula);
    }

    /**
     * Visits every node, beginning at the head, so formula.head must not be null. The formula is
     * shared until a node changes, and only then is a copy made; an unchanged formula comes back
     * as the same instance, which callers test with !=.
     */
    private final Formula2 evalFormula(Formula2 formula) {
        chainNodes = formula;
        chainDirty = true;
        chainHead = formula.head;
        if (chainHead.opcode == 1 && isRelative)
            chainHead = chainHead.next;
        // chainHead follows the node being adjusted; adjustNode may move it into a copied chain
        do {
            chainHead.visit(this);
        } while ((chainHead = chainHead.next) != null);
        return formula == chainNodes ? formula : internFormula(chainNodes);
    }

    /**
     * Rewrites one reference for the move described by the shift fields. The order matters:
     * relative coordinates are made absolute, the reference is moved or trimmed against the source
     * and destination blocks, and only then are they made relative again and stored.
     */
    final void adjustNode(ChainNode ec) {
        com.mirafen.Workbook sheet;
        int rowFirst, rowLast;

        RefRange range;
        // A reversed sheet span is put in order, unless its end is negative.
        if ((range = ec.getRefRange()) != null) {
            sheet = range.owner.sheet;
            rowLast = range.endIndex;
            rowFirst = range.startIndex;
            if (rowFirst > rowLast && rowLast >= 0) {
                int pos = rowFirst;
                rowFirst = rowLast;
                rowLast = pos;
            }
        } else {
            sheet = cursor.book;
            rowLast = cursor.sheetIndex;
            rowFirst = cursor.sheetIndex;
        }

        // tracked means the reference's sheets lie inside the source, matched means inside the
        // destination; with neither, and an owner that did not move, nothing changes.
        boolean tracked = sheet == deletedSheet && rowFirst >= deletedPos && rowLast <= rowHi;
        boolean matched = sheet == targetSheet && rowFirst >= targetStart && rowLast <= rangeEnd;
        boolean tagged = !inRecalc;
        if (!tracked && !matched && !shifting) {
            return;
        }
        // True when source and destination cover the same sheets, i.e. a move within one set of
        // sheets.
        boolean dragging = (deletedSheet == targetSheet && deletedPos == targetStart && rowHi == rangeEnd) ? true : false;
        int adjusted = ec.getFirstRow();
        int original = adjusted;
        // Each movable flag is true for an absolute coordinate and, for a relative one, true only
        // while inRecalc is false.
        boolean old = true;
        boolean rowRel1 = ec.isFirstRowRelative();
        if (rowRel1) {
            old = tagged;
            adjusted = adjustRow(adjusted);
        }
        int colFirst = ec.getFirstCol();
        int col2 = colFirst;
        boolean colFirstMovable = true;
        boolean colRel1 = ec.isFirstColRelative();
        if (colRel1) {
            colFirstMovable = tagged;
            colFirst = shiftCol(colFirst);
        }
        int rowLast1 = ec.getLastRow();
        int origRowLast = rowLast1;
        boolean rowLastMovable = true;
        boolean rowRel2 = ec.isLastRowRelative();
        if (rowRel2) {
            rowLastMovable = tagged;
            rowLast1 = adjustRow(rowLast1);
        }
        // A move can turn first past last; they are swapped only when both ends have the same
        // relativity and both may move.
        if (adjusted > rowLast1 && rowRel1 == rowRel2 && old && rowLastMovable) {
            int tmp = adjusted;
            adjusted = rowLast1;
            rowLast1 = tmp;
        }
        int colLast1 = ec.getLastCol();
        int origColLast = colLast1;
        boolean colLastMovable = true;
        boolean colRel2 = ec.isLastColRelative();
        if (colRel2) {
            colLastMovable = tagged;
            colLast1 = shiftCol(colLast1);
        }
        if (colFirst > colLast1 && colRel1 == colRel2 && colFirstMovable && colLastMovable) {
            int tmp = colFirst;
            colFirst = colLast1;
            colLast1 = tmp;
        }
        // full marks a reference spanning columns 0..32767 and hasDeleted one spanning rows
        // 0..1073741823; both are restored exactly before storing so masking cannot shrink them.
        boolean full = (colFirst == 0 && colLast1 == 32767) ? true : false;
        boolean hasDeleted = (adjusted == 0 && rowLast1 == 1073741823) ? true : false;
        // A source covering every row counts as containing the reference. Otherwise overlap and
        // containment are tested only when both row ends may move, e.g. source rows 5..9 and
        // reference rows 3..7 overlap but are not inside.
        boolean rowsInside = rowLo == 0 && maxIndex == 1073741823;
        boolean rowsOverlap = rowsInside;
        if (!rowsInside && old & rowLastMovable) {
            if (adjusted <= maxIndex && rowLast1 >= rowLo) {
                rowsOverlap = true;
                if (adjusted >= rowLo && rowLast1 <= maxIndex) {
                    rowsInside = true;
                }
            }
        }
        boolean colsInside = colLo == 0 && maxCol == 32767;
        boolean colsOverlap = colsInside;
        if (!colsInside && colFirstMovable & colLastMovable) {
            if (colFirst <= maxCol && colLast1 >= colLo) {
                colsOverlap = true;
                if (colFirst >= colLo && colLast1 <= maxCol) {
                    colsInside = true;
                }
            }
        }
        flag = false;
        int originalRowFirst = adjusted;
        int originalColFirst = colFirst;
        int originalRowLast = rowLast1;
        int originalColLast = colLast1;
        // Reference wholly inside the source: every movable coordinate shifts by the delta, and
        // leaving the grid sets flag, e.g. row 2 with rowDelta -3 becomes -1.
        if (tracked && rowsInside && colsInside) {
            if (old && ((adjusted += rowDelta) < 0 || adjusted > 1073741823) || rowLastMovable
                    && ((rowLast1 += rowDelta) < 0 || rowLast1 > 1073741823) || colFirstMovable
                            && ((colFirst += colDelta) < 0 || colFirst > 32767)
                    || colLastMovable && ((colLast1 += colDelta) < 0 || colLast1 > 32767)) {
                flag = true;
            }

        } else if (tracked && rowsInside && colsOverlap && rowDelta == 0 && full == false && dragging) {
            if (colFirstMovable && colFirst >= colLo) {
                if ((colFirst + colDelta) <= colLast1) {
                    colFirst += colDelta;
                }
            } else if (colLastMovable) {
                if (colLast1 <= maxCol) {
                    if (colLast1 + colDelta >= colFirst) {
                        colLast1 += colDelta;
                    }
                } else if (wrapRanges && colLast1 >= rangeTop) {
                    colLast1 = rangeTop - 1;
                }
            }
        } else if (tracked && colsInside && rowsOverlap && colDelta == 0 && hasDeleted == false && dragging) {
            if (old && adjusted >= rowLo) {
                if ((adjusted + rowDelta) <= rowLast1) {
                    adjusted += rowDelta;
                }
            } else if (rowLastMovable) {
                if (rowLast1 <= maxIndex) {
                    if (rowLast1 + rowDelta >= adjusted) {
                        rowLast1 += rowDelta;
                    }
                } else if (wrapRanges && rowLast1 >= rangeStart) {
                    rowLast1 = rangeStart - 1;
                }
            }
        }
        // A reference in the destination sheets that the source rules left unchanged: lying wholly
        // inside the destination sets flag. With wrapRanges a partial overlap is trimmed instead,
        // e.g. destination columns 10..15 cut reference columns 8..12 to 8..9.
        if (matched && adjusted == originalRowFirst && rowLast1 == originalRowLast && colFirst == originalColFirst
                && colLast1 == originalColLast && (old & rowLastMovable || (rangeStart == 0 && rangeRight == 1073741823))
                && (colFirstMovable & colLastMovable || (rangeTop == 0 && rangeBottom == 32767))) {
            if (adjusted >= rangeStart && rowLast1 <= rangeRight) {
                if (colFirst >= rangeTop && colLast1 <= rangeBottom) {
                    flag = true;
                } else if (!wrapRanges) {
                } else if (colFirst < rangeTop) {
                    if (colLast1 >= rangeTop && colLast1 <= rangeBottom) {
                        colLast1 = rangeTop - 1;
                    }
                } else {
                    if (colLast1 > rangeBottom && colFirst <= rangeBottom) {
                        colFirst = rangeBottom + 1;
                    }
                }
            } else if (colFirst >= rangeTop && colLast1 <= rangeBottom) {
                if (!wrapRanges) {
                } else if (adjusted < rangeStart) {
                    if (rowLast1 >= rangeStart && rowLast1 <= rangeRight) {
                        rowLast1 = rangeStart - 1;
                    }
                } else {
                    if (rowLast1 > rangeRight && adjusted <= rangeRight) {
                        adjusted = rangeRight + 1;
                    }
                }
            }
        }
        // Without a chain (object anchors) flag is only left for the caller to read.
        if (flag && chainHead != null) {
            commitChain(true);
        } else {
            if (full) {
                colLast1 = 32767;
                colFirst = 0;
            }
            if (hasDeleted) {
                rowLast1 = 1073741823;
                adjusted = 0;
            }
            // Back to offsets from the owner's position, using the same rowShift and colShift
            // added by adjustRow and shiftCol.
            if (rowRel1)
                adjusted -= rowShift;
            if (colRel1)
                colFirst -= colShift;
            if (rowRel2)
                rowLast1 -= rowShift;
            if (colRel2)
                colLast1 -= colShift;
            int newRowFirst;
            int newColFirst;
            int newRowLast;
            int newColLast;
            // non-short-circuit so that all four values get computed
            if ((((newRowFirst = adjusted & 0x3fffffff) != original ? 1 : 0)
                    | ((newColFirst = colFirst & 0x7fff) != col2 ? 1 : 0)
                    | ((newRowLast = rowLast1 & 0x3fffffff) != origRowLast ? 1 : 0)
                    | ((newColLast = colLast1 & 0x7fff) != origColLast ? 1 : 0)) != 0) {
                // The node is written only in the private copy, whose matching node is chainHead
                // after commitChain; the interned original is never modified.
                if (chainDirty) {
                    commitChain(false);
                    ec = chainHead;
                }
                ec.setFirstRow(newRowFirst);
                ec.setFirstCol(newColFirst);
                ec.setLastRow(newRowLast);
                ec.setLastCol(newColLast);
            }
        }
    }

    /**
     * Applies a block move to every formula in all workbooks: cell formulas, names, validations,
     * rule formulas, object anchors and object formulas, recording each replacement with
     * iUndoCallback first when one is given. Options bit 2 leaves object anchors unmoved.
     */
    public void shiftRows(com.mirafen.Workbook deletedSheet, int deletedPos, int rowLo, int colLo, int rowHi,
            int maxIndex, int maxCol, com.mirafen.Workbook targetSheet, int targetStart, int rangeStart, int rangeTop,
            int rangeEnd, int rangeRight, int rangeBottom, int options, UndoableCellEdit iUndoCallback) {
        this.deletedSheet = deletedSheet;
        this.deletedPos = deletedPos;
        this.rowLo = rowLo;
        this.colLo = colLo;
        this.rowHi = rowHi;
        this.maxIndex = maxIndex;
        this.maxCol = maxCol;
        this.targetSheet = targetSheet;
        this.targetStart = targetStart;
        this.rangeStart = rangeStart;
        this.rangeTop = rangeTop;
        this.rangeEnd = rangeEnd;
        this.rangeRight = rangeRight;
        this.rangeBottom = rangeBottom;
        this.wrapRanges = (options & 1) != 0;
        this.isRelative = (options & 4) != 0;
        rowDelta = rangeStart - rowLo;
        colDelta = rangeTop - colLo;
        com.mirafen.Cursor focusedFormula = getCursor();

        inRecalc = false;

        // run through the cell formulas and rewrite them

        if (focusedFormula.hasPending())
            do {
                CellNode2 node = (CellNode2) focusedFormula.current;
                // The cell's position becomes rowShift and colShift, the base for its relative
                // references.
                node.setPosition(rowShift = focusedFormula.row, colShift = focusedFormula.col);
                Formula2 formula = node.formula;
                boolean isArray = formula.isRowArray();
                if (isArray) {
                    int fr = focusedFormula.row;
                    int fc = focusedFormula.col;
                    // an array formula is rewritten once, from its first cell
                    if (fr > 0) {
                        com.mirafen.CellRef2 il = focusedFormula.sheet.cellAt(fr - 1, fc);
                        if (il != null)
                            if (il.getContext() == formula)
                                continue;
                    }

                    if (fc > 0) {
                        com.mirafen.CellRef2 il = focusedFormula.sheet.cellAt(fr, fc - 1);
                        if (il != null)
                            if (il.getContext() == formula)
                                continue;
                    }
                }

                // The cell sits in the destination, so its relative references are resolved from
                // its old place.
                shifting = focusedFormula.book == this.targetSheet && focusedFormula.sheetIndex >= this.targetStart
                        && focusedFormula.sheetIndex <= this.rangeEnd && inRange(rowShift, colShift);
                Formula2 rewritten = evalFormula(formula);

                if (rewritten != formula) {
                    // Every cell of the array area, rows head.column..head.extent and columns
                    // head.row..head.col, receives the rewritten formula.
                    if (isArray) {
                        KeyNode head = (KeyNode) rewritten.head;
                        for (int r = head.column; r <= head.extent; r++) {
                            for (int c = head.row; c <= head.col; c++) {
                                CellNode2 cell = (CellNode2) focusedFormula.sheet.cellAt(r, c);
                                if (iUndoCallback != null)
                                    iUndoCallback.recordChange(cell, rewritten);
                                cell.formula = rewritten;
                            }
                        }
                    } else {
                        if (iUndoCallback != null)
                            iUndoCallback.recordChange(node, rewritten);
                        node.formula = rewritten;
                    }
                }

            } while (focusedFormula.advance());

        // From here on inRecalc is true, so relative coordinates of names, validations and object
        // formulas are not moved.
        colShift = rowShift = 0;
        com.mirafen.CellList sheets = sheet;
        inRecalc = true;

        shifting = false;

        for (int i = 0; sheets.size > i; i++) {
            com.mirafen.Workbook p = sheets.getCell(i);
            if (p.updatesDisabled)
                continue;

            for (int j = p.getNameCount(); j-- > 0;) {
                NameEntry b = p.nameAt(j);
                Formula2 f = b.formula;
                if (f != null) {
                    Formula2 g = evalFormula(f);
                    if (g != f) {
                        if (iUndoCallback != null) {
                            iUndoCallback.recordChange(b, g);
                        }
                        b.formula = g;
                    }
                }
            }

            for (int i3 = p.validationTable.size; i3-- > 0;) {
                com.mirafen.ValidationRecord x = p.getValidation(i3);
                Formula2 before = x.formula;
                if (before != null) {
                    Formula2 after = this.evalFormula(before);
                    if (after != before) {
                        if (iUndoCallback != null)
                            iUndoCallback.recordChange(x, after);
                        x.formula = after;
                    }
                }
            }

            // Keeps adjustNode from committing a chain when an object anchor is adjusted and no
            // rule formula runs first.
            chainHead = null;
            for (int i3 = p.getSheetCount(); i3-- > 0;) {
                // a sheet's validations and conditional formats read their own sheet
                cursor.book = p;
                cursor.sheetIndex = i3;
                com.mirafen.RuleFormula[] rules = p.getSheet(i3).getRuleFormulas();
                // a rule's relative references are rewritten as a cell formula's at the first cell
                // of its first area, which has not moved yet; one among the moved cells is taken
                // at its new place, as a moved cell formula is (a conditional format's only when
                // the last cell of that area moves too, as its area moves only whole)
                inRecalc = false;
                for (int k = rules.length; k-- > 0;) {
                    Formula2 before = rules[k].getNameTable();
                    if (before != null) {
                        // Only rules whose first and last cells, after the delta, both lie in the
                        // destination count as moved; e.g. a rule starting at row 5 with rowDelta
                        // 10 then uses rowShift 15.
                        shifting = p == this.targetSheet && i3 >= this.targetStart && i3 <= this.rangeEnd
                                && inRange(rules[k].getRow() + rowDelta, rules[k].getColumn() + colDelta)
                                && inRange(rules[k].getLastRow() + rowDelta, rules[k].getLastColumn() + colDelta);
                        rowShift = rules[k].getRow() + (shifting ? rowDelta : 0);
                        colShift = rules[k].getColumn() + (shifting ? colDelta : 0);
                        Formula2 after = this.evalFormula(before);
                        if (after != before) {
                            if (iUndoCallback != null)
                                iUndoCallback.recordChange(rules[k], after);
                            rules[k].replaceNameTable(after);
                        }
                    }
                }
                colShift = rowShift = 0;
                inRecalc = true;
                shifting = false;
                // Object anchors and formulas are rewritten with relative coordinates fixed, since
                // inRecalc is true again.
                com.mirafen.ObjectCursor ds = new com.mirafen.ObjectCursor(p.getSheet(i3).objects);
                if (ds.first()) {
                    do {
                        GRObject obj = ds.current;
                        boolean recorded = false;
                        if ((options & 2) == 0) {
                            cursor.book = p;
                            cursor.sheetIndex = i3;
                            // Cleared so adjustNode writes the new bounds straight into emptyAttrs
                            // instead of copying a chain.
                            chainDirty = false;
                            com.mirafen.CellBounds anchor = obj.m_pos;
                            emptyAttrs.firstRow = anchor.getFirstRow();
                            emptyAttrs.firstCol = (short) anchor.getFirstColumn();
                            emptyAttrs.lastRow = anchor.getLastRow();
                            emptyAttrs.lastCol = (short) anchor.getLastColumn();
                            adjustNode(emptyAttrs);
                            if (flag
                                    || anchor.getFirstRow() != emptyAttrs.firstRow
                                    || anchor.getFirstColumn() != emptyAttrs.firstCol
                                    || anchor.getLastRow() != emptyAttrs.lastRow
                                    || anchor.getLastColumn() != emptyAttrs.lastCol) {
                                // Once the whole object is recorded for undo, its formula changes
                                // below are not recorded again.
                                if (iUndoCallback != null) {
                                    iUndoCallback.recordObject(obj);
                                    recorded = true;
                                }
                                if (flag) {
                                    obj.m_bDeleted = true;
                                } else {
                                    anchor.set(emptyAttrs.firstRow, emptyAttrs.firstCol, emptyAttrs.lastRow, emptyAttrs.lastCol);
                                }
                            }
                        }
                        for (int count = obj.getFormulaCount(); count-- > 0;) {
                            Formula2 formula = obj.getFormula(count);
                            Formula2 newFormula = this.evalFormula(formula);
                            if (newFormula != formula) {
                                com.mirafen.NameTableSource h = obj.getFormulaContainer(count);

                                if (iUndoCallback != null && !recorded) {
                                    iUndoCallback.recordChange(h, newFormula);
                                }
                                h.replaceNameTable(newFormula);
                            }

                        }
                    } while (ds.next());
                }
            }
        }
        // Drops the last formula so it is not held after the move.
        chainNodes = null;
    }

    /**
     * Owner column plus offset, minus colDelta when the owner moved, masked into 0..32767.
     */
    private final int shiftCol(int col) {
        return ((shifting) ? (col + colShift - colDelta) : (col + colShift)) & 0x7fff;
    }

    /**
     * Example: an owner now at row 15, moved by rowDelta 10, with offset 2 gives 7; inside the
     * source that becomes 17, and subtracting 15 afterwards keeps offset 2.
     */
    private final int adjustRow(int row) {
        return ((shifting) ? (row + rowShift - rowDelta) : (row + rowShift)) & 0x3fffffff;
    }

    /**
     * Renumbers every sheet span of the given workbook through map, old index to new with the top
     * bit used as a marker. A span whose mapped ends come out reversed is narrowed by stepping the
     * start forward when its entry is marked, otherwise the end backward, until start is not past
     * end.
     */
    public void remapIndexes(com.mirafen.Workbook sheet, int[] map) {
        int idx = spanList.size;

        while (idx-- > 0) {
            RefRange r = referenceAt(idx);
            if (r.owner.sheet == sheet && r.startIndex >= 0) {
                if (r.endIndex < r.startIndex)
                    throw new AssertionError();
                int seg1 = map[r.startIndex] & Integer.MAX_VALUE;
                int seg2 = map[r.endIndex] & Integer.MAX_VALUE;

                if (seg1 > seg2) {
                    if (map[r.startIndex] < 0) {
                        int pos = r.startIndex;
                        do {
                            if (pos > r.endIndex)
                                throw new AssertionError();
                            seg1 = map[pos++] & Integer.MAX_VALUE;
                        } while (seg1 > seg2);
                    } else {
                        int pos = r.endIndex;
                        do {
                            if (pos < r.startIndex)
                                throw new AssertionError();
                            seg2 = map[pos--] & Integer.MAX_VALUE;
                        } while (seg1 > seg2);
                    }
                }

                if (seg1 > seg2) {
                    throw new AssertionError();
                }

                r.startIndex = (short) seg1;
                r.endIndex = (short) seg2;
            }
        }

        finishChange();
    }

    final RefRange referenceAt(int index) {
        return (RefRange) spanList.items[index];
    }

    /**
     * Only deletions (negative shift) change spans. A span overlapping min..max keeps the part
     * outside it, e.g. 2..6 with 4..8 removed becomes 2..3, a span wholly inside becomes -1..-1,
     * and one reaching past both sides is left alone.
     */
    public void clipRanges(com.mirafen.Workbook sheet, int min, int max, int shift, UndoableCellEdit iUndoCallback) {
        for (int j = spanList.size; j-- > 0;) {
            RefRange ref = j < spanList.size ? (RefRange) spanList.items[j] : null;
            if (ref != null && ref.owner.sheet == sheet && shift < 0) {
                int seg1 = ref.startIndex;
                int seg2 = ref.endIndex;

                if (seg2 >= min && seg1 <= max)
                    if (seg1 >= min || seg2 <= max) {
                        if (iUndoCallback != null) {
                            iUndoCallback.recordObject(ref.owner);
                            iUndoCallback.recordObject(ref);
                        }
                        if (seg1 < min)
                            seg2 = min - 1;
                        else if (seg2 > max)
                            seg1 = max + 1;
                        else {
                            seg2 = seg1 = -1;
                        }

                        ref.startIndex = (short) seg1;
                        ref.endIndex = (short) seg2;
                    }
            }
        }
        finishChange();
    }

    /**
     * Any exception, interruption included, is ignored here.
     */
    public void clearFormulas() {
        try {
            flushPending();
            resetState(false);
        } catch (Throwable ex) {
        }
    }

    /**
     * Drops all cached helpers and the current chain, then releases all three lists and clears
     * each workbook's sheets so removeDead can compact them. Formulas whose isStale reports false
     * are taken out of formulaMap. Returns true when any list changed size; with reportProgress,
     * waiters are checked per workbook.
     */
    public final boolean resetState(boolean reportProgress) throws InterruptedException {
        walker = null;
        cursor = null;
        evaluator = null;
        firstFormula = null;
        currentFormula = null;
        targetSheet = null;
        deletedSheet = null;
        chainHead = null;
        chainNodes = null;
        chainEnd = null;
        chainStart = null;
        chainArray = null;
        markStack = null;
        freeParsers = null;
        freeBatches = null;
        freeArgs = null;
        scratchArrays = null;
        freeTasks = null;

        boolean changed = false;
        int n_cells = nodeList.size;
        int n_links = rangeList.size;
        int n_scopes = spanList.size;
        nodeList.releaseAll();
        rangeList.releaseAll();

        spanList.releaseAll();
        for (int i = 0; i < sheet.size; i++) {
            if (reportProgress)
                progress.checkWaiters();
            com.mirafen.Workbook aux = sheet.getCell(i);
            aux.clearSheets(null, true, true);
        }

        if (reportProgress)
            progress.checkWaiters();
        spanList.removeDead(0);
        for (int i = spanList.size; i-- > 0;) {
            RefRange range = (RefRange) (i < spanList.size ? spanList.items[i] : null);
            range.owner.markStale();
        }
        rangeList.removeDead(0);
        for (int i = rangeList.size; i-- > 0;) {
            ExternalRef s = (ExternalRef) (i < rangeList.size ? rangeList.items[i] : null);
            if (s.sheet == null)
                s.names.removeDead(0);
        }

        boolean removed = false;
        for (int i = nodeList.size; i-- > 0;) {
            com.mirafen.util.BaseValue point = i < nodeList.size ? nodeList.items[i] : null;
            if (!((com.mirafen.util.IndexedNode) point).isStale()) {
                formulaMap.remove(point);
                removed = true;
            }
        }
        if (removed)
            nodeList.removeDead(0);

        if (n_cells != nodeList.size || n_links != rangeList.size || n_scopes != spanList.size)
            changed = true;
        progress.clearFreeLists();
        return changed;
    }

    public com.mirafen.CellRef2 newCell(AxisMetrics ab, int r, int c) {
        return new com.mirafen.CellRef2(ab);
    }


    /**
     * Reuses a released evaluator when there is one, unlinking it from the free list, else makes a
     * new one.
     */
    private final FormulaEvaluator acquireEvaluator() {

        FormulaEvaluator batch;

        if (freeBatches != null) {
            batch = freeBatches;
            freeBatches = freeBatches.parent;
            batch.parent = null;
        } else
            batch = new FormulaEvaluator(this);

        return batch;
    }

    /**
     * Lookup relies on Formula2's equals and hashCode; a new formula is added both to nodeList and
     * to the map.
     */
    final Formula2 internFormula(Formula2 newFormula) {
        Object formula = formulaMap.get(newFormula);
        if (formula != null) {
            newFormula = (Formula2) formula;

        } else {
            nodeList.addItem(newFormula);
            formulaMap.put(newFormula, newFormula);
        }

        return newFormula;
    }



    public com.mirafen.CellRef2 newFormulaCell(AxisMetrics b, int r, int c, Formula2 f) {
        CellNode2 cl = new CellNode2(b, r, c);
        cl.formula = f;
        return cl;
    }

    private final com.mirafen.Cursor getCursor() {
        if (cursor == null)
            cursor = new com.mirafen.Cursor(sheet);

        return cursor;

    }

    final CellWalker acquireWalker() {
        CellWalker iter;
        if (freeTasks != null) {
            iter = freeTasks;
            freeTasks = freeTasks.parent;
            iter.parent = null;
        } else
            iter = new CellWalker(this);

        return iter;
    }

    /**
     * The parser is initialised for the host and position; func sets autoLoad, from bit 1 of the
     * compile flags.
     */
    final SheetEngine acquireParser(com.mirafen.Workbook host, AxisMetrics ab,
                                      int r, int c,
                                      boolean func) {
        SheetEngine s;

        if (freeParsers != null) {
            s = freeParsers;
            freeParsers = freeParsers.nextParser;
            s.nextParser = null;
        } else
            s = new SheetEngine(this);

        s.init(host, ab, null, r, c);

        s.autoLoad = func;

        return s;
    }


    public RangeIterator newNodeP(com.mirafen.Workbook p, short tn) {
        return new RangeIterator(this, p, tn);
    }

    private final FormulaWriter acquireWriter(com.mirafen.Workbook p, AxisMetrics ab, Formula2 dc, int r,
                                              int c) {


        if (scratchArrays == null) {
            com.mirafen.util.CharBuffer[] arr = new com.mirafen.util.CharBuffer[51];
            for (int i = 0; i < 51; i++)
                arr[i] = new com.mirafen.util.CharBuffer();
            scratchArrays = arr;
        }

        FormulaWriter w;

        if (freeArgs != null) {
            w = freeArgs;
            freeArgs = w.child;
            w.child = null;
        } else
            w = new FormulaWriter(this, scratchArrays);

        w.init(p, ab, dc, c, r);

        return w;
    }

    public CellRange newCellRange() {
        return new CellRange(null, progress);
    }

    public RangeIterator newNode(com.mirafen.Workbook sheet, short type) {
       return new RangeIterator(this, sheet, type);
    }

    /**
     * Must run before anything else, since the lists and formulaMap are created only here.
     */
    public void init(com.mirafen.CellList w, com.mirafen.util.ThreadContext p){
        this.sheet = w;
        this.progress = p;

        mirrAcc = new MirrAccumulator();
        andAcc = new BooleanAccumulator(true);
        orAcc = new BooleanAccumulator(false);
        countAcc = new NumberCounter();
        countaAcc = new NonBlankCounter();
        averageAcc = new AverageAccumulator();
        irrAcc = new CompoundAccumulator();
        maxAcc = new MaxAccumulator();
        minAcc = new MinAccumulator();
        decayAcc = new DecayAccumulator();
        productAcc = new ProductAccumulator();
        stdevAcc = new VarianceAccumulator(true, false);
        stdevpAcc = new VarianceAccumulator(false, false);
        varAcc = new VarianceAccumulator(true, true);
        varpAcc = new VarianceAccumulator(false, true);
        sumSqFn = new SumSqFunc();

        rangeList = new com.mirafen.util.NodeList2();
        spanList = new com.mirafen.util.NodeList2();
        nodeList = new com.mirafen.util.NodeList2();

        formulaMap = new Hashtable();
    }


    /**
     * State 0 makes the next recalcSheet walk the dependency chain again instead of skipping it.
     */
    public void clearRow(com.mirafen.Workbook sheet) {
        sheet.events.state = 0;
        markDeleted(sheet);
    }

    /**
     * changed makes recalc pick up the group, and clearing rightOperand makes recalcSheet restart
     * from startFormula.
     */
    public void markDeleted(com.mirafen.Workbook sheet) {
        sheet.events.changed = true;
        sheet.events.rightOperand = null;


        scheduleTask();
    }

    public void finishChange() {
        dirty = true;
        scheduleTask();
    }

    /**
     * Returns false when the context has no thread pool; then nothing runs in the background.
     */
    private boolean scheduleTask() {
        if (!scheduled) {
            com.mirafen.util.ThreadPool executor = progress.getThreadPool();
            if (executor != null) {
                scheduled = true;
                executor.execute((Runnable) this);
            }
        }
        return scheduled;
    }


    private final boolean isSuspended() {
        // state 4: the dependency chain has been walked completely
        return calcState == 4;
    }

    /**
     * Linear search for a span with the same owner and both ends; a miss appends a new one, so
     * each span is stored once.
     */
    final RefRange rangeFor(ExternalRef ref, int segmentA, int segmentB) {
        for (int i = 0; i < spanList.size; i++) {
            RefRange extent = i < spanList.size ? (RefRange) spanList.items[i] : null;
            if (extent.owner == ref && extent.startIndex == segmentA && extent.endIndex == segmentB) {
                extent.setIndex(i);
                return extent;
            }
        }

        RefRange r = new RefRange(ref, segmentA, segmentB);
        r.setIndex(spanList.size);
        spanList.addItem(r);

        return r;
    }

    final RefRange spanFor(com.mirafen.Workbook refSheet, int segmentA, int segmentB, com.mirafen.Workbook sheet) {
        ExternalRef src = groupFor(refSheet, false, null, sheet);
        return rangeFor(src, segmentA, segmentB);
    }


    /**
     * Finds or adds the ExternalRef for a workbook or external name, and records currentSheet as a
     * workbook using it. A new entry sets dirty so commitAll adds that user to the referenced
     * workbook's group.
     */
    final ExternalRef groupFor(com.mirafen.Workbook refSheet, boolean external, String name, com.mirafen.Workbook currentSheet) {
        for (int i = 0; i < rangeList.size; i++) {
            ExternalRef ext = i < rangeList.size ? (ExternalRef) rangeList.items[i] : null;
            if (ext.matches(refSheet, external, name)) {
                ext.setIndex(i);
                ext.addSheet(currentSheet);
                return ext;
            }
        }

        ExternalRef src = new ExternalRef(this);
        src.sheet = refSheet;
        src.isExternal = external;
        src.setName((refSheet == null) ? name : refSheet.getName());
        src.setIndex(rangeList.size);
        src.addSheet(currentSheet);
        rangeList.addItem(src);
        dirty = true;
        return src;
    }


    public Formula2 compileRef(com.mirafen.util.CharBuffer buf, com.mirafen.Workbook p, AxisMetrics ab, int rIdx,
                               int cIdx, int flags, int limit) throws CellException {
        com.mirafen.util.CharScanner q = progress.obtainFrom(buf);
        try {
            return compileQuery(q, p, ab, rIdx, cIdx, flags, limit);
        } finally {
            progress.release(q);
        }
    }


    /**
     * Flag bit 1 sets autoLoad, bit 2 turns off the parser's first option, and bit 4 or bit 16384
     * turns on its second; the parser always returns to the free list.
     */
    public Formula2 compileQuery(com.mirafen.util.CharScanner q, com.mirafen.Workbook p, AxisMetrics ab,
    int rIdx, int cIdx, int flags, int limit) throws CellException {
        flushPending();
        SheetEngine s = acquireParser(p, ab, rIdx, cIdx,
        (flags & 1) != 0);
        try {
            return s.parseFormula(q, (flags & 2) == 0, (flags & 4) != 0 || (flags & 16384) != 0, limit);
        } finally {
            releaseParser(s);
        }
    }

    public Formula2 compileText(String buf, com.mirafen.Workbook p,
                                AxisMetrics ab, int rIdx,
                                int cIdx, int flags, int limit) throws CellException {
        if (buf != null && buf.length() != 0) {
            com.mirafen.util.CharScanner q = progress.obtainText(buf);
            try {
                return compileQuery(q, p, ab, rIdx, cIdx, flags, limit);
            } finally {
                progress.release(q);
            }
        } else
            return null;
    }

    /**
     * The operation pops its operands and pushes one result, e.g. three operands change chainTop
     * by -2.
     */
    protected void applyBlock(BlockNode dc, int retValue) {
        prepareBlock(dc);
        addOp(dc.code, retValue, 1 - dc.operandCount());
    }

    /**
     * Appends nn to the emit list, moves the stack top by s, and places nn at the new top, growing
     * the stack when full.
     */
    protected final void pushNode(ChainNode nn, int s) {
        try {
            if (this.chainEnd != null)
                this.chainEnd.next = nn;
            else
                this.chainStart = nn;

            this.chainEnd = nn;
            this.chainTop = this.chainTop + s;

            if (this.chainTop >= this.chainArray.length) {
                chainArray = (ChainNode[]) com.mirafen.util.BaseValue.growArray(ChainNode.class,
                        this.chainArray, this.chainTop + 1, this.chainTop / 2);
            }
            this.chainArray[this.chainTop] = nn;

            // pending marks point at the node pushed after them
            while (this.markTop >= 0) {
                this.markStack[this.markTop--].target = nn;
            }
        } catch (Throwable ex) {
        }
    }

    protected void addOp(short t, int n, int s) {
        pushNode(new ChainNode(t, n), s);
    }

    protected final void emitRef(int A, int group,
        int r, int c, boolean rr, boolean cr, boolean rel, boolean abs, short o, int s) {
        pushNode(new AbsoluteCellRef(A, group, r, c, rr, cr, rel, abs, o, s), 1);
    }

    protected final void emitRangeRef(RefRange rg,
        int r, int c, int r2, int c2, boolean rr, boolean cr, boolean rel, boolean abs, short o, int s) {
        pushNode(new RelativeCellRef(rg, r, c, r2, c2, rr, cr, rel, abs, o, s), 1);
    }

    protected final void emitArray(com.mirafen.util.CellMatrix pa, boolean rel, short o, int s) {
        pushNode(new ArrayConstant(pa, rel, o, s), 1);
    }

     protected final void emitList() {
         pushNode(new ListNode(),1);
     }

    /**
     * A variadic function goes through emitFunc with its minimum argument count; any other pushes
     * one node replacing its minArgs operands.
     */
    protected void addTypedOp(short op, short p, int array) {
        FormulaFunction fd = FormulaFunction.fromIndex(op);
        if (fd.variadic)
            emitFunc(op, fd.minArgs, (short) (p + 1), array);
        else
            pushNode(fd.fresh ? new OpToken(fd, p, array)
                    : (ChainNode) new ReferenceToken(fd, p, array), 1 - fd.minArgs);
    }

    /**
     * Pushes a call of n arguments; a count outside the function's minArgs..maxArgs range pushes
     * nothing. Function id 255 has its class bits forced to 64.
     */
    protected final void emitFunc(short ix, int n, short flags, int s) {
        FormulaFunction fd = FormulaFunction.fromIndex(ix);
        if (fd.id == 255)
            flags = (short) ((flags & ~0x60) | 0x40);
        if (n < fd.minArgs || n > fd.maxArgs)
            return;
        CellNode cl = fd.fresh ? ((ix != 4) ? new FuncCallNode(fd, n, flags, s)
                : new RangeSumToken(n, s)) : new CellNode(fd, n, flags, s);
        // When a mark sits two below the top, call 1 gets its argument marks linked: with three
        // arguments the OpenNode jumps to the node after the first mark and both marks wait for
        // the next node; with two, the OpenNode and mark wait and the OpenNode is set relative.
        if (ix == 1
                && chainArray[chainTop - 2] instanceof MarkNode) {
            // link the jump marks around the arguments of the conditional call
            if (n == 3) {
                OpenNode oc = (OpenNode) chainArray[chainTop - 4];
                MarkNode mc1 = (MarkNode) chainArray[chainTop - 2];
                MarkNode mc2 = (MarkNode) chainArray[chainTop];

                pushNode(cl, -5);
                oc.target = mc1.next;
                pushMark(mc2);
                pushMark(mc1);
            } else {
                OpenNode oc = (OpenNode) chainArray[chainTop - 2];
                MarkNode mc = (MarkNode) chainArray[chainTop];

                pushNode(cl, -3);
                pushMark(oc);
                pushMark(mc);
                oc.relative = true;
            }
        } else if (ix == 100) {
            n--;
            pushNode(cl, -2 * n - 1);
            ListNode lc = (ListNode) chainArray[chainTop + 1];
            lc.args = new ChainNode[n];
            for (int i = 0; true; i++) {
                MarkNode mc = (MarkNode) chainArray[chainTop + 2 * i + 1];

                pushMark(mc);
                if (i == n)
                    break;
                lc.args[i] = mc.next;
            }
        } else
            pushNode(cl, 1 - n);
    }

    protected final void emitMark() {
        pushNode(new MarkNode(), 1);
    }

    protected final void emitOpen() {
        pushNode(new OpenNode(), 1);
    }

    /**
     * Adds one to the argument count kept in the low five flag bits of the last node.
     */
    protected final void adjustTop() {
        chainEnd.setArgCount((chainEnd.flags & 0x1f) + 1);
    }

    protected void addCellSpec(int rIdx, int cIdx,
        boolean rel, boolean abs, short op, int code) {
    	pushNode(new CellRef2(rIdx, cIdx, rel, abs, op, code), 1);
    }

    protected final void emitRelCell(RefRange rng,
        int chIdx, int atIdx,
        boolean rel, boolean abs, short op, int n) {
        pushNode(new CellRef(rng, chIdx, atIdx, rel, abs, op, n), 1);
    }

    protected final void emitLiteralInt(int n, int s) {
        pushNode(new RangeSumToken(n, s), 1 - n);
    }

    protected void addValue(CellContext data, int type) {
        pushNode(new ConstantToken(data, type), 1);
    }

	/**
	 * Evaluates one group of workbooks, resuming from the state saved in its ExpressionGroup; all
	 * members are locked for the whole pass and unlocked in finally.
	 */
	public void recalcSheet(com.mirafen.Workbook worksheet, boolean toFinalize) throws InterruptedException {
	    if (!running) {
            flushPending();
	        ExpressionGroup ei = worksheet.events;
	        com.mirafen.Workbook[] ps = ei.parsers;
	        calcState = ei.state;
	        startFormula = (CellNode2)ei.leftOperand;
	        currentFormula = (CellNode2)ei.rightOperand;
	        firstFormula = (CellNode2)ei.thirdOperand;
	        forward = toFinalize;
	        hasFlagZ = false;
	        hasChain = false;
	        maxDepth = 0;
	        maxDelta = 0.0;

	        // Iteration settings combine across the group: iterative if any member is, with the
	        // largest iteration count and tolerance.
	        for (int i = ps.length; i-- > 0; ) {
	            com.mirafen.Workbook member = ps[i];

	            member.lock();
	            hasChain |= member.iterative;
	            hasFlagZ |= member.isPrecisionAsDisplayed();
	            if (member.iterationCount > maxDepth)
	                maxDepth = member.iterationCount;
	            if (member.tolerance > maxDelta)
	                maxDelta = member.tolerance;
	        }

	        boolean interrupted = false;
	        running = true;

	        try {
	            // The dependency walk is skipped once calcState reached 4 in an earlier,
	            // interrupted call.
	            if (!isSuspended()) {
	                evalChain(ei);
	            }
	            if (startFormula != null) {
	                // With no saved position the pass starts at the head, as pass 1 with no change
	                // yet.
	                if (currentFormula == null) {
	                    currentFormula = startFormula;
	                    formulaCounter = 1;
	                    currentDelta = 0.0;
	                }
	                if (evaluator == null)
	                    evaluator = acquireEvaluator();

	                CellRange cell = evaluator.stack[0];

	                // Iteration repeats the whole chain until maxDepth passes or the largest
	                // change in one pass is not above maxDelta. For example, values 1.0 then
	                // 1.0004 with maxDelta 0.001 stop after that pass.
	                // Without iteration a circular reference is calculated once from blank cells: the
	                // formulas still to run are cleared, so each recalc gives the same values.
	                for (CellNode2 f = iterative && !hasChain ? currentFormula : null; f != null; f = f.sibling)
	                    f.clearValue();
	                // Iteration is used only when more than one pass is allowed.
	                if (iterative && hasChain && maxDepth > 1) {
                        do {
                            if (currentFormula == null) {
                                currentFormula = startFormula;
                                currentDelta = 0.0;
                            }
                            do {
                                if (toFinalize)
                                    progress.checkWaiters();

                                evaluator.evaluate(currentFormula);
                                cell.resolve(evaluator);
                                // A result of type 0 is cleared, and with precision as displayed a
                                // numeric result is passed through the cell's data before storing.
                                if (cell.type == 0) {
                                    cell.clearValue();
                                } else if (evaluator.book.isPrecisionAsDisplayed() && cell.type == 1)
                                    currentFormula.getCellData().resolve(progress, cell);
                                if (cell.type == 1) {
                                    double delta;

                                    // The change is measured against the old value only when that
                                    // value was numeric, otherwise the new number itself counts,
                                    // e.g. 1.0 to 1.0004 gives 0.0004.
                                    if (currentFormula.type != 1)
                                        delta = cell.number;
                                    else
                                        delta = cell.number - currentFormula.number;
                                    if (delta < 0.0) {
                                        delta = -delta;
                                    }
                                    if (currentDelta < delta)
                                        currentDelta = delta;
                                }
                                currentFormula.assignValue(cell);
                                currentFormula = currentFormula.sibling;
                            } while (currentFormula != null);
                        } while (++formulaCounter <= maxDepth && (currentDelta > maxDelta));
	                } else if (hasFlagZ)
	                    evalLoop();
	                else if (toFinalize)
	                    evaluator.runLoop();
	                else
	                    evaluator.runTasks(currentFormula);

	            }

	        } catch (InterruptedException ex) {
                // changed stays true, so the next recalc resumes this group from the saved
                // currentFormula.
                interrupted = true;
                throw ex;
	        } finally {
                if (evaluator != null)
                    evaluator.reset();
	            for (int i = ps.length; i-- > 0; ) {
	                com.mirafen.Workbook member = ps[i];

	                member.unlock();
	            }
	            ei.thirdOperand = firstFormula;
	            ei.leftOperand = startFormula;
	            ei.rightOperand = currentFormula;
	            ei.changed = interrupted;
	            ei.state = calcState;

	            running = false;
	        }
        }
    }

	/**
	 * Recalculates a single formula cell, one whose style has bit 0x1000, by unlinking its sibling
	 * so evalLoop stops after it; the link is restored even when evaluation fails, and exceptions
	 * are printed.
	 */
	public void restoreFormula(AxisMetrics ab,
	                            int rIdx, int cIdx) {
		flushPending();
	    com.mirafen.CellRef2 leaf = ab.cellAt(rIdx, cIdx);

	    try {
    	    if (leaf != null && (leaf.styleIndex & 0x1000) != 0) {
    	        if (evaluator == null)
    	            evaluator = acquireEvaluator();
    	        CellNode2 node = currentFormula = (CellNode2)leaf;
    	        CellNode2 following = node.sibling;
    	        node.sibling = null;
    	        try {
    	            evalLoop();
    	        } finally {
    	            node.sibling = following;
    	        }
    	    }
	    } catch (Exception ex) {
		    ex.printStackTrace();
	    } finally {
	        if (evaluator != null)
	            evaluator.reset();
	    }
	}

	/**
	 * currentFormula must be non-null; cells are evaluated along sibling links until the list
	 * ends, leaving currentFormula null.
	 */
	public final void evalLoop() throws InterruptedException  {
	 CellRange cell = evaluator.stack[0];

	    do {
	        if (forward)
	            progress.checkWaiters();
	        evaluator.evaluate(currentFormula);
	        cell.resolve(evaluator);
	        if (cell.type == 0) {
	            cell.clearValue();
	        } else if (cell.type == 1 && (evaluator.book.isPrecisionAsDisplayed())) {
	            currentFormula.getCellData().resolve(progress, cell);
	        }
	        currentFormula.assignValue(cell);
	        currentFormula = currentFormula.sibling;
	    } while (currentFormula != null);
	}

	private final void releaseEvaluator(FormulaEvaluator batch) {

        batch.reset();
        batch.parent = freeBatches;
        freeBatches = batch;
	}

    final void releaseParser(SheetEngine s) {

        s.nextParser = freeParsers;
        freeParsers = s;
    }

	/**
	 * newNode takes over oldNode's successor, and every node from head on swaps child links to it;
	 * the head changes only when oldNode was the head.
	 */
	protected final ChainNode replaceNode(ChainNode head, ChainNode oldNode, ChainNode newNode) {
	    newNode.next = oldNode.next;
	    for (ChainNode ec = head; ec != null; ec = ec.next)
	        ec.replaceChild(oldNode, newNode);

	    return head == oldNode ? newNode : head;
	}

    /**
     * Background task: recalculates every workbook whose updates are enabled, then trims the
     * lists. On interruption it yields and queues itself again; scheduled is cleared first so that
     * new submission is accepted.
     */
    public final void run() {
        boolean interrupted = false;
        progress.lock();
        try {
            flushPending();

            for (int i = 0; i < sheet.size; i++ ) {
    	        com.mirafen.Workbook sheet_ = sheet.getCell(i);
    	        if (!sheet_.updatesDisabled)
    	            recalc(sheet_, true);
            }

            resetState(true);

        } catch (InterruptedException ex) {
            interrupted = true;
        } finally {
            scheduled = false;
            progress.unlock();
        }
        if (interrupted) {
            // give way to other threads, then try again
            Thread.yield();
            scheduleTask();
        }
    }


	/**
	 * Runs or resumes the dependency walk; on success the walker is dropped and calcState becomes
	 * 4. Out of memory unwinds the walker chain, clearing each node's mark and the start of the
	 * evaluation list, then rethrows.
	 */
	private final void evalChain(ExpressionGroup eb) throws InterruptedException {
        if (walker == null) {
            currentFormula = null;
            firstFormula = null;
            startFormula = null;
            iterative = false;
            walker = acquireWalker();
            getCursor();
            calcState = 0;
        }

        cursor.group = eb;

        try {
            walker.run();
            walker = null;
            calcState = 4;

        } catch (InterruptedException ex) {
            throw ex;
        }catch (OutOfMemoryError ex) {
            // unwind and clear walkers
            while (walker != null) {
                CellWalker iter = walker;
                walker = iter.parent;
                if (iter.node != null)
                    iter.node.clearFlagX();
            }
            startFormula = null;
            throw ex;
        } finally {
            cursor.group = null;
        }
    }


	/**
	 * Empties the stacks, making the arrays of ten on first use, and starts the chain with a
	 * KeyNode when b is set.
	 */
	public final void resetChain(boolean b) {

		if (chainArray == null) {
			markStack = new MarkNode[10];
			chainArray = new ChainNode[10];

		}
	    markTop = -1;
	    chainTop = -1;
	    chainEnd = chainStart = b ? new KeyNode() :  null;
	}

	public com.mirafen.util.CharBuffer formatRef(Formula2 formula, com.mirafen.Workbook p,
	                                     AxisMetrics ab, int rIdx,
	                                     int cIdx, int maxLen) {


	    return acquireWriter(p, ab, formula, rIdx, cIdx)
	            .format(-1, maxLen);
	}

	/**
	 * Brings references in line with the workbook list: drops user workbooks that are gone, resets
	 * multi-member groups, rebuilds the sheet names of each bound ExternalRef and adds its users
	 * to its group, then clamps spans. Ends by scheduling a recalc.
	 */
	private final void commitAll() {
	    for (int i = rangeList.size; i-- > 0;) {
	        ExternalRef ref = i < rangeList.size ? (ExternalRef) rangeList.items[i] : null;
	        for (int j = 0; j < ref.sheetCount(); j++) {
	            com.mirafen.Workbook p = ref.getSheet(j);
	            if (sheet.contains(p))
	                continue;
	            ref.removeSheet(p);
	        }
	        ref.cellRefs.compact();
	    }

	    for (int i = 0; i < sheet.size; i++) {
	        com.mirafen.Workbook p = sheet.getCell(i);
	        if (p.events.parsers.length == 1)
	            continue;
	        p.events = new ExpressionGroup(p);
	    }

	    for (int i = rangeList.size; i-- > 0;) {
	        ExternalRef ref = i < rangeList.size ? (ExternalRef) rangeList.items[i] : null;
	        com.mirafen.Workbook p = ref.sheet;
	        if (p == null || p.updatesDisabled)
	            continue;
	        // the names of a bound book are its sheets' names, in their order
	        ref.names = new com.mirafen.util.NodeList2();
	        for (int j = 0; j < p.getSheetCount(); j++)
	            ref.addName(p.getSheet(j).getName());
	        for (int j = ref.sheetCount(); j-- > 0;) {
	            com.mirafen.Workbook p2 = ref.getSheet(j);
	            if (p2.updatesDisabled || p.events.containsParser(p2))
	                continue;
	            p.events.addParsers(p2);
	        }
	    }

	    for (int i = 0; i < spanList.size; i++) {
	        RefRange range = i < spanList.size ? (RefRange) spanList.items[i] : null;
	        int rowlo = range.startIndex, rowhi = range.endIndex;
	        ExternalRef ref = range.owner;
	        com.mirafen.Workbook p = ref.sheet;
	        if (p != null && (p.getSheetCount() == 0 || p.updatesDisabled))
	            continue;

	        // Spans are clamped to the sheet count, e.g. with 3 sheets 2..5 becomes 2..2; a
	        // negative end makes both -1 unless both are -2, and a reversed span is swapped.
	        int rowmax = p != null ? p.getSheetCount() : ref.nameCount();
	        if (rowlo >= rowmax)
	            rowlo = rowmax - 1;
	        if (rowhi >= rowmax)
	            rowhi = rowmax - 1;
	        if (rowlo < 0 || rowhi < 0) {
	            if (rowlo != -2 || rowhi != -2)
	                rowlo = rowhi = -1;
	        } else if (rowlo > rowhi) {
	            int tmp = rowlo;
	            rowlo = rowhi;
	            rowhi = tmp;
	        }

	        range.startIndex = (short) rowlo;
	        range.endIndex = (short) rowhi;
	    }

	    scheduleTask();
	    dirty = false;
	}

    /**
     * Builds and interns a reference to r on the cell's own workbook and sheet: a single cell
     * node, or a range node otherwise.
     */
    public final Formula2 buildRange(AxisMetrics ref, CellArea r) {
        RefRange spans = spanFor(ref.getWorkbook(), ref.getSheetIndex(), ref.getSheetIndex(), ref.getWorkbook());

        resetChain(false);
        if (r.isSingleCell()) {
            emitRelCell(spans, r.getFirstRow(), r.getFirstColumn(), false, false,
                    (short) 58, 0);
        } else {
            emitRangeRef(spans, r.getFirstRow(), r.getFirstColumn(), r.getLastRow(),
                    r.getLastColumn(), false, false, false, false,
                    (short) 59, 0);
        }

        return buildFormula();
    }
}
