/*
 * Evaluates compiled formulas for spreadsheet cells. A formula is a chain of nodes; each node's
 * evaluate returns the next node, and nodes call back into the operator and function helpers here,
 * which read and write a shared operand stack of linked CellRange slots. Pushing moves top to
 * top.prev and popping moves it to top.next, so a binary operator leaves its result in the left
 * operand's slot and a collector leaves it in its first argument's slot. Cell reads go through a
 * one-row cache that must be dropped whenever the sheet changes. runTasks and runLoop set the
 * position and sheet for each task, run its chain, and store the value left in stack[0].
 */
package formula2;

import calc.Calculator;
import com.mirafen.AxisMetrics;
import com.mirafen.CellArea;
import com.mirafen.CellRef2;
import com.mirafen.CellRegion2;
import com.mirafen.CellRowRange;
import com.mirafen.Workbook;
import com.mirafen.util.CellContext;
import com.mirafen.util.CellRecord;
import com.mirafen.util.CharScanner;
import com.mirafen.util.DateTimeValue;
import com.mirafen.util.CellMatrix;
import config.Settings;

public class FormulaEvaluator extends EvaluatorBase implements Calculator {
    /**
     * Shared value that the fetch and push helpers return for an absent cell; every such read gets
     * this same object.
     */
    public CellContext blankValue = new CellContext();
    /** What a text cell reads as where the sheet counts text as zero; callers must not modify it. */
    public CellContext zeroValue = new CellContext(0.0);
    /**
     * Workbook of sheet; the two are always switched together.
     */
    public Workbook book;
    public AxisMetrics sheet;
    /**
     * Row and column of the cell being evaluated; relative references are offsets from these, and
     * implicit intersection starts from them.
     */
    public int baseCol;
    public int baseRow;
    /**
     * Task being run, or null after reset; with null, resolveCell, resolveRef and evalArray treat
     * the formula as not an array formula.
     */
    public CellNode2 currentTask;
    /**
     * Row cache used by every cell read: cachedRow names the absolute row whose cells and stored
     * length sit in cellArray and cellLimit, and a cellLimit of 0 means that row has no stored
     * cells. cachedRow -1 forces a reload and must be set whenever rowArray changes.
     */
    public CellRef2[] cellArray;
    /**
     * Rows of the current sheet and how many are stored; a row at or past rowCount reads as empty.
     */
    public CellRowRange[] rowArray;
    public int cellLimit;
    public int cachedRow;
    public int rowCount;
    /**
     * Most recently pushed slot; equals headNode when nothing is pushed.
     */
    public CellRange top;
    FormulaEvaluator parent;
    Settings settings = Settings.getInstance();
    /**
     * Recalculation engine: every slot is built with its progress object, and runLoop consumes its
     * currentFormula.
     */
    RecalcEngine context;
    public CellRange[] stack;
    /**
     * Operands last evaluated by evalPair; the left one holds the right one's error when only the
     * right one fails.
     */
    CellRange leftOperand;
    CellRange rightOperand;
    short errorCode;
    /**
     * Set by collect when a referenced cell has no stored entry or a range reaches past the stored
     * rows or columns; cleared at the start of each collect.
     */
    boolean incomplete;
    /**
     * When bit 0 is set, collectNumbers does not count non-number cells even while the sheet is
     * calculating.
     */
    int flags;
    int resultType;
    int opValue;
    int opIndex;
    int opCount;
    long count;
    double scratchT;
    double scratchU;
    double scratchV;
    double scratchW;
    double scratchX;
    double sum;
    double sumOfSquares;
    double product;
    double minimum;
    double maximum;
    DateTimeValue rowTokens;
    DateTimeValue colTokens;
    DateTimeValue textTokens;
    DateTimeValue refTokens;
    DateTimeValue keyTokens;
    DateTimeValue nameTokens;
    CellMatrix rowList;
    CellMatrix colList;
    CellMatrix sheetList;
    CellMatrix cellList;
    CellMatrix rangeList;
    double[] doubleBufA;
    double[] doubleBufB;
    double[] doubleBufC;
    double[] doubleBufD;
    double[] doubleBufE;
    int[] intBufA;
    int[] intBufB;
    int[] intBufC;
    int bufLength;
    CellRegion2 pendingFlags;
    Formula formulaRef;
    StatAccumulator complexSumAccumulator;
    StatAccumulator complexProductAccumulator;
    StatAccumulator averageFunction;
    StatAccumulator collectingFunction;
    StatAccumulator gcdSink;
    StatAccumulator lcmSink;
    StatAccumulator maxAFunc;
    StatAccumulator minAFunc;
    StatAccumulator fvScheduleFunc;
    StatAccumulator stdDevPopFunc;
    StatAccumulator stdDevSampleFunc;
    StatAccumulator varianceSampleFunc;
    StatAccumulator varianceFunction;
    CellFunction aveDevFunc;
    CellFunction collector;
    CellFunction devSqFunc;
    CellFunction geoMeanFunc;
    CellFunction harmonicMeanFunc;
    CellFunction kthAccumulator;
    CellFunction kurtosisStat;
    CellFunction kthLargestAccumulator;
    CellFunction skewnessAccumulator;
    CellFunction frequencyFunc;
    CellFunction zTestAccumulator;
    CellFunction varianceAccumulator;
    MatrixPairOp diffSquaresAccumulator;
    MatrixPairOp interceptAccumulator;
    MatrixPairOp covarianceAccumulator;
    MatrixPairOp rSquaredAccumulator;
    MatrixPairOp slopeAccumulator;
    MatrixPairOp correlationAccumulator;
    MatrixPairOp squaredErrorAccumulator;
    MatrixPairOp stdErrEstimateFunc;
    MatrixPairOp sumSquaresAccumulator;
    MatrixPairOp forecastAccumulator;
    MatrixPairOp chiSquareAccumulator;
    MatrixPairOp pairedSink;
    DateTimeValue scratchTokens;
    CharScanner queue;
    IfCriteriaMatcher criteria;
    RangeMap rangeIterator;
    com.mirafen.util.FormulaWriter formatted;
    CellRecord textFormat;
    CellArea rangeLeft;
    CellArea rangeRight;
    CellRegion2 truthValue;
    CellMatrix tempList;
    /**
     * Sentinel above stack[0]: top equals it when the stack is empty, and its kind is -1.
     */
    CellRange headNode;
    /**
     * State of RAND, shared by every evaluator; the clock value is forced odd, so the state never
     * starts at zero.
     */
    private static int randomSeed = Math.abs((int) System.currentTimeMillis()) | 1;

    FormulaEvaluator(RecalcEngine recalc) {
        context = recalc;
        // the operand stack is a doubly linked chain of 100 nodes below a sentinel head
        CellRange node = headNode = new CellRange(this, recalc.progress);
        headNode.kind = -1;
        CellRange[] nodes = new CellRange[100];
        // Each new node goes below the previous one. After the loop, headNode.prev is stack[0],
        // stack[i].prev is stack[i+1] and stack[i].next is stack[i-1], and each kind is the node's
        // own index, which evalArgs relies on. At most 100 operands can be pushed at once.
        for (int i = 0; i < 100; i++) {
            CellRange next = new CellRange(this, recalc.progress);
            node.prev = next;
            nodes[i] = next;
            CellRange cur = next;
            cur.kind = (short) i;
            cur.next = node;
            node = cur;
        }
        stack = nodes;
        scratchTokens = new DateTimeValue();
        rowTokens = new DateTimeValue();
        this.colTokens = new DateTimeValue();
        nameTokens = new DateTimeValue();
        refTokens = new DateTimeValue();
        textTokens = new DateTimeValue();
        keyTokens = new DateTimeValue();
        rowList = new CellMatrix();
        colList = new CellMatrix();
        sheetList = new CellMatrix();
        cellList = new CellMatrix();
        rangeList = new CellMatrix();
        queue = new CharScanner();
        criteria = new IfCriteriaMatcher();
        rangeIterator = new RangeMap();
        formatted = new com.mirafen.util.FormulaWriter();
        textFormat = new CellRecord();
        rangeLeft = new CellArea();
        rangeRight = new CellArea();
        truthValue = new CellRegion2();
        pendingFlags = new CellRegion2();
        tempList = new CellMatrix();
    }

    public final void abs() {
        CellRange y = numberArg();
        if (y != null) {
            y.number = Math.abs(y.number);
        }
    }

    /**
     * numberOperands returns the left operand, now top, with the right one in its prev, so left +
     * right lands in the left slot; for example, 2 + 3 leaves 5 where the 2 was.
     */
    public final void add() {
        CellRange y = numberOperands();
        if (y != null) {
            y.number += y.prev.number;
        }
    }

    /**
     * Evaluates two adjacent slots, index and index + 1, as values and stores them in leftOperand
     * and rightOperand. Returns true only when both convert. If the right one fails, its error is
     * copied into the left one; if the left one fails, the right one is never evaluated.
     */
    final boolean evalPair(int index) {
        if ((leftOperand = stack[index]).evalValue(this)) {
            if ((rightOperand = stack[index + 1]).evalValue(this)) {
                return true;
            }
            leftOperand.copyFrom(rightOperand);
        }
        return false;
    }

    /**
     * Prepares the comparison operators: afterwards top is the left operand and top.prev the right
     * one, both resolved. Returns false when evalArray has already produced a grid of results, or
     * when either side is an error. In that case the left slot carries the error, and the left
     * one's own error wins when both sides have one.
     */
    final boolean binaryOperands() {
        if (evalArray(2))
            return false;
        CellRange y = top;
        top.resolve(this);
        (top = top.next).resolve(this);
        if (top.type != 4) {
            if (y.type != 4) {
                return true;
            }
            top.copyFrom(y);
        }
        return false;
    }

    /**
     * Evaluates count arguments from top's slot index upward, so top must already be the
     * earliest-pushed argument.
     */
    public final boolean evalArgs(int count) {
        return evalCells(count, (int) top.kind);
    }

    /**
     * Stops at the first slot that will not convert; clearErrors then carries an error found among
     * the slots down to stack[start], the slot that takes the result.
     */
    final boolean evalCells(int count, int start) {
        for (int i = 0; i < count; i++) {
            if (!stack[start + i].evalValue(this)) {
                clearErrors(count, start);
                return false;
            }
        }
        return true;
    }

    /**
     * Same walk as evalCells, but converts each slot to text.
     */
    final boolean evalValues(int count, int start) {
        for (int i = 0; i < count; i++) {
            if (!stack[start + i].evalString(this)) {
                clearErrors(count, start);
                return false;
            }
        }
        return true;
    }

    /**
     * stringOperands leaves the left operand as top and appends the right operand's text to it, so
     * "ab" & "cd" leaves "abcd" in the left slot.
     */
    public final void concat() {
        CellRange y = stringOperands();
        if (y != null) {
            y.text.appendBuffer(y.prev.text);
        }
    }

    public final void divide() {
        CellRange y = numberOperands();
        if (y != null) {
            CellRange y1 = y.prev;
            // A zero divisor puts error 2 in the left slot instead of producing an infinity.
            if (y1.number != 0.0) {
                y.number /= y1.number;
                return;
            }
            y.setError((short) 2);
        }
    }

    /**
     * The left slot becomes kind 3 holding 1.0 or 0.0. compareValue is called on the left operand
     * with the right one as its argument, and greater, less and the other comparisons read the
     * sign of its result the same way.
     */
    public final void equal() {
        if (binaryOperands()) {
            CellRange y = top;
            int result = top.compareValue(top.prev, this) == 0 ? 1 : 0;
            y.type = 3;
            y.number = result != 0 ? 1.0 : 0.0;
        }
    }

    /**
     * Runs one task's formula from an empty stack, with the task's cell as the base position. The
     * row cache is only dropped when the task is on a different sheet from the last one, because
     * cachedRow is an absolute row of the current sheet.
     */
    final void evaluate(CellNode2 task) {
        top = headNode;
        baseRow = task.row;
        baseCol = task.col;
        AxisMetrics cd = sheet;
        currentTask = task;
        if (cd != task.sheet) {
            book = (sheet = task.sheet).getWorkbook();
            rowCount = sheet.size;
            rowArray = sheet.rows;
            cachedRow = -1;
        }
        ChainNode node = task.formula.head;
        // Each node returns its successor; the chain ends when a node returns null, which leaves
        // the result in stack[0].
        while ((node = evalNode(node)) != null) {
        }
    }

    /** The node being evaluated and the top of the stack when it started, for evalArray. */
    ChainNode current;
    CellRange currentTop;

    /**
     * Records the node and the stack top before the node runs, so that evalArray can rerun the
     * node and can tell whether the node has already moved top.
     */
    private final ChainNode evalNode(ChainNode node) {
        current = node;
        currentTop = top;
        return node.evaluate(this);
    }

    /**
     * In an array formula, an operation on count operands from top, one of them a range or a grid,
     * works element by element: the operands become grids (one of one row or column spreads along
     * it; past the end of a shorter one the element is error 7), the current node runs again on
     * each set of elements, and the grid of its results takes the place it leaves its result in.
     * False, and the caller goes on with single values, when no operand is a range or a grid or
     * the node has taken other operands first.
     */
    final boolean evalArray(int count) {
        // Only array formulas spread, and only while top is still where it was when the node
        // started.
        if (currentTask == null || !currentTask.formula.isRowArray() || top != currentTop)
            return false;
        boolean spread = false;
        CellRange slot = top;
        // Types 6 and 9 are the ones that spread; a single such operand is enough.
        for (int i = 0; i < count; i++, slot = slot.next)
            spread |= slot.type == 6 || slot.type == 9;
        if (!spread)
            return false;
        // Each operand is copied before rendering, because the stack slots are overwritten with
        // single elements below. The result takes the largest height and the largest width; for
        // example, a 3x1 column and a 1x4 row give a 3x4 result.
        CellRange[] grids = new CellRange[count];
        int rows = 1;
        int cols = 1;
        slot = top;
        for (int i = 0; i < count; i++, slot = slot.next) {
            (grids[i] = new CellRange(this, context.progress)).copyFrom(slot);
            grids[i].render();
            rows = Math.max(rows, grids[i].values.getRowCount());
            cols = Math.max(cols, grids[i].values.getColumnCount());
        }
        CellRange first = top;
        CellRange result = new CellRange(this, context.progress);
        CellMatrix out = result.valueAt(rows, cols);
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                slot = first;
                for (int i = 0; i < count; i++, slot = slot.next) {
                    CellMatrix values = grids[i].values;
                    // An operand with one row or one column reuses that row or column; otherwise a
                    // shorter operand runs out. For example, with 3x1 and 2x1 operands, row 2 of
                    // the second operand gets error 7.
                    int row = values.getRowCount() == 1 ? 0 : r;
                    int col = values.getColumnCount() == 1 ? 0 : c;
                    if (row < values.getRowCount() && col < values.getColumnCount())
                        slot.assign(values.getCell(row, col));
                    else
                        slot.setError((short) 7);
                }
                // The node moves top while it runs, so top is put back on the first operand before
                // each element. Setting currentTop to the same slot lets the node's nested operand
                // helper pass evalArray's top check and work on the element values.
                top = currentTop = first;
                current.evaluate(this);
                // The node's result is wherever it left top; it is resolved and copied into the
                // matching cell of the output grid.
                top.resolve(this);
                out.getCell(r, c).assign(top);
            }
        }
        // After the loop, top is where the last run left its result, the same slot a single-value
        // run would use, so the grid takes that place.
        top.copyFrom(result);
        return true;
    }

    /**
     * Runs a chain with the current stack and position and does not reset top, so the chain's
     * result is pushed above whatever is already there.
     */
    final void evaluate(Formula2 formula) {
        ChainNode node = formula.head;
        while ((node = evalNode(node)) != null) {
        }
    }

    /**
     * Evaluates a formula as if it sat at row and col of sheet cd, then puts back the previous
     * sheet, row cache and base position, so an evaluation in progress on another sheet can go on.
     * cachedRow is reset on both switches because it names a row of the sheet being left.
     */
    public final void evaluate(Formula2 formula, AxisMetrics cd, int row, int col) {
        Workbook savedBook = book;
        AxisMetrics savedSheet = sheet;
        int savedRowCount = rowCount;
        CellRowRange[] savedRows = rowArray;
        int savedRow = baseRow;
        int savedCol = baseCol;
        if (sheet != cd) {
            sheet = cd;
            book = cd.getWorkbook();
            rowCount = cd.size;
            rowArray = cd.rows;
            cachedRow = -1;
        }
        baseRow = row;
        baseCol = col;
        evaluate(formula);
        if (savedSheet != cd) {
            book = savedBook;
            sheet = savedSheet;
            rowCount = savedRowCount;
            rowArray = savedRows;
            cachedRow = -1;
        }
        baseRow = savedRow;
        baseCol = savedCol;
    }

    /**
     * Pushes a slot that holds only the given error status.
     */
    public final void pushStatus(short status) {
        (top = top.prev).setError(status);
    }

    /**
     * Feeds every cell or value of count arguments, starting at stack[start], to acc, and lets acc
     * write its result into stack[start]. Single cells, rectangles, snapshots of several areas,
     * sheet ranges from firstSheet to lastSheet inclusive, grids and plain values are each walked
     * their own way. With ignoreErr false, the first error stops the walk, clearErrors carries it
     * to stack[start], and emit is skipped. With ignoreErr true, error cells go to acc like any
     * other cell.
     */
    final void collect(StatAccumulator acc, int count, int start, boolean ignoreErr) {
        incomplete = false;
        acc.reset();
        for (int i = 0; i < count; i++) {
            CellRange y = stack[start + i];
            if (y.isSingleCell()) {
                // A reference with no sheet gives error 4.
                if (y.model == null) {
                    y.setError((short) 4);
                    clearErrors(count, start);
                    return;
                }
                CellRef2 ref = y.model.cellAt(y.getLeft(), y.getTop());
                if (ref != null) {
                    if (ref.type == 4 && !ignoreErr) {
                        y.setError(ref.getErrorCode());
                        clearErrors(count, start);
                        return;
                    }
                    acc.add(ref);
                } else {
                    // A reference to a cell with no stored entry adds nothing but marks the result
                    // incomplete.
                    incomplete = true;
                }
            } else if (y.isRectangle()) {
                if (!collectBlock(acc, y.model, y.getLeft(), y.getTop(), y.getRight(), y.getBottom(), start, ignoreErr)) {
                    clearErrors(count, start);
                    return;
                }
            } else if (y.isSnapshot()) {
                for (int j = 0; j < y.snapshot.size(); j++) {
                    CellArea ed = y.snapshot.getCell(j);
                    if (!collectBlock(acc, y.snapshot.sheet, ed.getFirstRow(), ed.getFirstColumn(), ed.getLastRow(), ed.getLastColumn(), start, ignoreErr)) {
                        clearErrors(count, start);
                        return;
                    }
                }
            } else if (y.isSheetRange()) {
                for (int sheetIndex = y.firstSheet; sheetIndex <= y.lastSheet; sheetIndex++) {
                    if (!collectBlock(acc, y.sheet.getSheet(sheetIndex), y.getLeft(), y.getTop(), y.getRight(), y.getBottom(), start, ignoreErr)) {
                        clearErrors(count, start);
                        return;
                    }
                }
            } else if (y.isGrid()) {
                CellMatrix values = y.values;
                int rowsN = values.getRowCount();
                int colsN = values.getColumnCount();
                for (int r = 0; r < rowsN; r++) {
                    CellContext[] cbs = values.getRow(r);
                    for (int c = 0; c < colsN; c++) {
                        CellContext cb = cbs[c];
                        if (!ignoreErr && cb.type == 4) {
                            y.assign(cb);
                            clearErrors(count, start);
                            return;
                        }
                        acc.add(cb);
                    }
                }
            } else {
                if (y.type == 4 && !ignoreErr) {
                    clearErrors(count, start);
                    return;
                }
                // A value that is neither a reference nor a grid goes to acc.calc with the
                // evaluator, which converts it as it needs.
                acc.calc(this, y);
            }
        }
        acc.emit(stack[start]);
    }

    /**
     * Adds the stored cells of one rectangle on sheet cd to acc, row by row. Rows past the stored
     * ones are cut off, and so are columns past each row's stored length; incomplete is set
     * whenever that happens or a row or cell is missing. For example, rows 0 to 9 on a sheet with
     * 4 stored rows only visit rows 0 to 3. An error cell, unless ignoreErr is set, is written to
     * stack[pos], and false stops the caller.
     */
    private final boolean collectBlock(StatAccumulator acc, AxisMetrics cd, int startRow, int startCol, int endRow, int endCol, int pos, boolean ignoreErr) {
        if (cd == null) {
            stack[pos].setError((short) 4);
            return false;
        }
        if (endRow > cd.size - 1) {
            endRow = cd.size - 1;
            incomplete = true;
        }
        for (int r = startRow; r <= endRow; r++) {
            CellRowRange nb = r >= cd.size ? null : cd.rows[r];
            if (nb != null) {
                int c2 = endCol;
                if (c2 > nb.size - 1) {
                    c2 = nb.size - 1;
                    incomplete = true;
                }
                for (int c = startCol; c <= c2; c++) {
                    CellRef2 ref = c >= nb.size ? null : nb.cells[c];
                    if (ref != null) {
                        if (ref.type == 4 && !ignoreErr) {
                            stack[pos].setError(ref.getErrorCode());
                            return false;
                        }
                        acc.add(ref);
                    } else {
                        incomplete = true;
                    }
                }
            } else {
                incomplete = true;
            }
        }
        return true;
    }

    /**
     * Only numbers count from references, unless sheet.calculating is set and bit 0 of flags is clear. In
     * that case a referenced text cell (kind 2) counts as 0 and any other non-number counts as 0
     * or 1 by its value. Empty cells are always skipped.
     */
    final void collectNumbers(CellFunction fn, int count, int start) {
        // fn starts from its reset state, so an argument list with no numbers gives whatever
        // fn.result makes of no input.
        fn.reset();
        for (int i = 0; i < count; i++) {
            CellRange y = stack[start + i];
            if (y.isSingleCell()) {
                if (y.model == null) {
                    y.setError((short) 4);
                    clearErrors(count, start);
                    return;
                }
                CellRef2 ref = y.model.cellAt(y.getLeft(), y.getTop());
                if (ref != null) {
                    if (ref.type == 1) {
                        fn.accumulate(ref.number);
                    } else {
                        if (ref.type == 4) {
                            y.setError(ref.getErrorCode());
                            clearErrors(count, start);
                            return;
                        }
                        // sheet here is the evaluator's current sheet, not the referenced one, so
                        // the rule follows the sheet of the formula being evaluated.
                        if (sheet.calculating && (flags & 1) == 0) {
                            if (ref.type == 2) {
                                fn.accumulate(0.0);
                            } else {
                                fn.accumulate(ref.number == 0.0 ? 0.0 : 1.0);
                            }
                        }
                    }
                }
            } else if (y.isRectangle()) {
                if (!collectNumberBlock(fn, y.model, y.getLeft(), y.getTop(), y.getRight(), y.getBottom(), start)) {
                    clearErrors(count, start);
                    return;
                }
            } else if (y.isSnapshot()) {
                for (int j = 0; j < y.snapshot.size(); j++) {
                    CellArea ed = y.snapshot.getCell(j);
                    if (!collectNumberBlock(fn, y.snapshot.sheet, ed.getFirstRow(), ed.getFirstColumn(), ed.getLastRow(), ed.getLastColumn(), start)) {
                        clearErrors(count, start);
                        return;
                    }
                }
            } else if (y.type == 1) {
                fn.accumulate(y.number);
            } else if (y.isSheetRange()) {
                for (int sheetIndex = y.firstSheet; sheetIndex <= y.lastSheet; sheetIndex++) {
                    if (!collectNumberBlock(fn, y.sheet.getSheet(sheetIndex), y.getLeft(), y.getTop(), y.getRight(), y.getBottom(), start)) {
                        clearErrors(count, start);
                        return;
                    }
                }
            } else if (y.isGrid()) {
                CellMatrix values = y.values;
                int rowsN = values.getRowCount();
                int colsN = values.getColumnCount();
                for (int r = 0; r < rowsN; r++) {
                    CellContext[] cbs = values.getRow(r);
                    for (int c = 0; c < colsN; c++) {
                        CellContext cb = cbs[c];
                        // Grid elements count only when numeric; text, blanks and other kinds are
                        // skipped, and an error stops the walk.
                        if (cb.type == 1) {
                            fn.accumulate(cb.number);
                        } else if (cb.type == 4) {
                            y.setError(cb.getErrorCode());
                            clearErrors(count, start);
                            return;
                        }
                    }
                }
            } else {
                // Any other value must convert to a number. A failed conversion that left no error
                // becomes error 3 before it is carried to stack[start].
                if (!y.evalValue(this)) {
                    if (y.type != 4) {
                        y.setError((short) 3);
                    }
                    clearErrors(count, start);
                    return;
                }
                fn.accumulate(y.number);
            }
        }
        // fn writes its result into the first argument's slot.
        fn.result(stack[start]);
    }

    /**
     * Same walk as collectBlock, but under collectNumbers' rules and without marking incomplete;
     * empty rows and cells add nothing.
     */
    private final boolean collectNumberBlock(CellFunction fn, AxisMetrics cd, int startRow, int startCol, int endRow, int endCol, int pos) {
        if (cd == null) {
            stack[pos].setError((short) 4);
            return false;
        }
        if (endRow > cd.size - 1) {
            endRow = cd.size - 1;
        }
        for (int r = startRow; r <= endRow; r++) {
            CellRowRange nb = r >= cd.size ? null : cd.rows[r];
            if (nb != null) {
                int c2 = endCol;
                if (c2 > nb.size - 1) {
                    c2 = nb.size - 1;
                }
                for (int c = startCol; c <= c2; c++) {
                    CellRef2 ref = c >= nb.size ? null : nb.cells[c];
                    if (ref != null) {
                        if (ref.type == 1) {
                            fn.accumulate(ref.number);
                        } else {
                            if (ref.type == 4) {
                                stack[pos].setError(ref.getErrorCode());
                                return false;
                            }
                            if (sheet.calculating && (flags & 1) == 0) {
                                if (ref.type == 2) {
                                    fn.accumulate(0.0);
                                } else {
                                    fn.accumulate(ref.number == 0.0 ? 0.0 : 1.0);
                                }
                            }
                        }
                    }
                }
            }
        }
        return true;
    }

    public final void exp() {
        CellRange y = numberArg();
        if (y != null) {
            y.number = Math.exp(y.number);
        }
    }

    /**
     * Drops the sheet, workbook, task and row arrays. cachedRow is left as it is, but the next
     * task's sheet then differs from the null sheet, so that cache is reset before any read.
     */
    final void reset() {
        book = null;
        sheet = null;
        currentTask = null;
        rowArray = null;
        cellArray = null;
    }

    public final void greaterEqual() {
        if (binaryOperands()) {
            CellRange y = top;
            int result = top.compareValue(top.prev, this) >= 0 ? 1 : 0;
            y.type = 3;
            y.number = result != 0 ? 1.0 : 0.0;
        }
    }

    /**
     * Pops the right operand (top) and makes the left one the new top, converting both to numbers.
     * Returns the left slot, whose prev is the right one, or null when evalArray has produced a
     * grid or a side fails. When the right side fails and the left one converts, the right side's
     * error is copied onto the left; when both fail, the left keeps its own error.
     */
    public final CellRange numberOperands() {
        if (evalArray(2))
            return null;
        CellRange y = top;
        if (y.type != 1 && !y.evalValue(this)) {
            if ((top = y.next).evalValue(this)) {
                top.copyFrom(y);
            }
            return null;
        }
        CellRange y1 = top = y.next;
        if (y1.type != 1 && !y1.evalValue(this)) {
            return null;
        }
        return y1;
    }

    /**
     * Text counterpart of numberOperands: a slot of kind 2 counts as already converted.
     */
    public final CellRange stringOperands() {
        if (evalArray(2))
            return null;
        CellRange y = top;
        if (y.type != 2 && !y.evalString(this)) {
            if ((top = y.next).evalString(this)) {
                top.copyFrom(y);
            }
            return null;
        }
        CellRange y1 = top = y.next;
        if (y1.type != 2 && !y1.evalString(this)) {
            return null;
        }
        return y1;
    }

    /**
     * Implicit intersection: picks one cell of the range from the formula's position and loads it
     * from sheet cd into y.
     */
    public final void resolveCell(AxisMetrics cd, int startRow, int startCol, int endRow, int endCol, CellRange y) {
        // Without an array offset, the pick starts at the formula's own cell. A one-column range
        // keeps that row if it lies inside the range; for example, a formula at row 5 against rows
        // 3 to 8 of column 0 reads (5, 0). A one-row range keeps the column in the same way, and a
        // single cell is taken as it is.
        int row = baseRow;
        int col = baseCol;
        CellNode2 task = currentTask;
        Formula2 formula = null;
        // In an array formula, a range spanning several rows takes the row at the same offset that
        // this cell has from the array's head. For example, head row 4, task row 6 and rows 10 to
        // 12 give row 12; columns work the same way.
        if (task != null && (formula = task.formula).isRowArray()) {
            row = startRow != endRow ? startRow + (task.row - formula.getHeadRow()) : startRow;
            col = startCol != endCol ? startCol + (task.col - formula.getHeadColumn()) : startCol;
        } else if (startCol == endCol && row >= startRow && row <= endRow) {
            col = startCol;
        } else if (startRow == endRow && col >= startCol && col <= endCol) {
            row = startRow;
        } else if (startRow == endRow && startCol == endCol) {
            row = startRow;
            col = startCol;
        }
        // A pick outside the range is error 7 in an array formula and error 3 otherwise; for
        // example, a formula at row 10 against rows 3 to 8 keeps row 10 and fails.
        if (row >= startRow && row <= endRow && col >= startCol && col <= endCol) {
            cd.fillCell(row, col, y);
            return;
        }
        y.setError(formula != null && formula.isRowArray() ? 7 : 3);
    }

    /**
     * Makes the same choice as resolveCell, but reads the picked cell from the current sheet
     * through the row cache with loadCell.
     */
    public final void resolveRef(int startRow, int startCol, int endRow, int endCol, CellRange y) {
        int row = baseRow;
        int col = baseCol;
        CellNode2 task = currentTask;
        Formula2 formula = null;
        if (task != null && (formula = task.formula).isRowArray()) {
            row = startRow != endRow ? startRow + (task.row - formula.getHeadRow()) : startRow;
            col = startCol != endCol ? startCol + (task.col - formula.getHeadColumn()) : startCol;
        } else if (startCol == endCol && row >= startRow && row <= endRow) {
            col = startCol;
        } else if (startRow == endRow && col >= startCol && col <= endCol) {
            row = startRow;
        } else if (startRow == endRow && startCol == endCol) {
            row = startRow;
            col = startCol;
        }
        if (row >= startRow && row <= endRow && col >= startCol && col <= endCol) {
            loadCell(row, col, y);
            return;
        }
        y.setError(formula != null && formula.isRowArray() ? 7 : 3);
    }

    /**
     * Reads an absolute cell of the current sheet into y through the row cache. Non-text cells
     * copy just type and number; text goes through assign so that its string comes along. A
     * missing row, column or cell reads as kind 0 with number 0.
     */
    public final void loadCell(int row, int col, CellRange y) {
        if (row != cachedRow) {
            cachedRow = row;
            CellRowRange nb = row >= rowCount ? null : rowArray[row];
            if (nb != null) {
                cellArray = nb.cells;
                cellLimit = nb.size;
            } else {
                cellLimit = 0;
            }
        }
        if (col < cellLimit) {
            CellRef2 ref = cellArray[col];
            if (ref != null) {
                if ((y.type = ref.type) != 2) {
                    y.number = ref.number;
                    return;
                }
                y.assign(ref);
                return;
            }
        }
        y.type = 0;
        y.number = 0.0;
    }

    /**
     * Returns a cell's value for a node that reads it straight from the sheet; the operand at top
     * must first be, or convert to, a number. A null return means top now carries an error.
     */
    public final CellContext fetchValue(int row, boolean relRow, int col, boolean relCol) {
        if (top.type != 1 && !top.evalValue(this)) {
            return null;
        }
        // relative rows wrap within 30 bits, relative columns within 15 bits
        if (relRow) {
            // For example, a row offset of 0x3fffffff from base row 5 reads row 4, and a column
            // offset of 0x7fff from base column 3 reads column 2.
            row = row + baseRow & 0x3fffffff;
        }
        if (row != cachedRow) {
            cachedRow = row;
            CellRowRange nb = row >= rowCount ? null : rowArray[row];
            if (nb != null) {
                cellArray = nb.cells;
                cellLimit = nb.size;
            } else {
                cellLimit = 0;
            }
        }
        if (relCol) {
            col = col + baseCol & 0x7fff;
        }
        if (col < cellLimit) {
            CellRef2 ref = cellArray[col];
            if (ref != null) {
                // Numbers, blanks and kind 3 are returned as stored. Text either returns CellContext.Q when
                // sheet.calculating is set, or is converted into the slot above top. An error or other kind
                // sets status on top and returns null.
                if (ref.type != 1 && ref.type != 0 && ref.type != 3) {
                    // The converted slot is returned without being pushed; when conversion fails,
                    // its error is copied onto top.
                    if (ref.type == 2) {
                        if (sheet.calculating) {
                            return zeroValue;
                        }
                        CellRange y = top.prev;
                        y.assign(ref);
                        if (y.evalValue(this)) {
                            return y;
                        }
                        top.copyFrom(y);
                        return null;
                    }
                    // A kind that is not an error becomes status 3.
                    top.setError(ref.type != 4 ? (short) 3 : ref.getErrorCode());
                    return null;
                }
                return ref;
            }
        }
        return blankValue;
    }

    /**
     * Same as fetchValue, with both offsets relative to the base cell.
     */
    public final CellContext fetchCell(int row, int col) {
        if (top.type != 1 && !top.evalValue(this)) {
            return null;
        }
        if ((row + baseRow & 0x3fffffff) != cachedRow) {
            CellRowRange nb = (cachedRow = row + baseRow & 0x3fffffff) >= rowCount ? null : rowArray[cachedRow];
            if (nb != null) {
                cellArray = nb.cells;
                cellLimit = nb.size;
            } else {
                cellLimit = 0;
            }
        }
        int index;
        if ((index = col + baseCol & 0x7fff) < cellLimit) {
            CellRef2 ref = cellArray[index];
            if (ref != null) {
                if (ref.type != 1 && ref.type != 0 && ref.type != 3) {
                    if (ref.type == 2) {
                        if (sheet.calculating) {
                            return zeroValue;
                        }
                        CellRange y = top.prev;
                        y.assign(ref);
                        if (y.evalValue(this)) {
                            return y;
                        }
                        top.copyFrom(y);
                        return null;
                    }
                    top.setError(ref.type != 4 ? (short) 3 : ref.getErrorCode());
                    return null;
                }
                return ref;
            }
        }
        return blankValue;
    }

    /**
     * Checks the single operand at top. Returns null after evalArray has spread it over a grid or
     * when it will not convert to a number; otherwise returns top itself, for the caller to change
     * in place.
     */
    public final CellRange numberArg() {
        if (evalArray(1))
            return null;
        CellRange y = top;
        if (y.type != 1 && !y.evalValue(this)) {
            return null;
        }
        return y;
    }

    /**
     * Returns the top slot and moves top to the slot below it; the slot keeps its contents until
     * it is pushed again.
     */
    public final CellRange pop() {
        CellRange y = top;
        top = y.next;
        return y;
    }

    /**
     * Like fetchValue, but first pushes a new slot marked as a number, which takes the place of
     * the checked top: errors land on it, and text is converted in the slot above it.
     */
    public final CellContext pushCell(int row, boolean relRow, int col, boolean relCol) {
        (top = top.prev).type = 1;
        if (relRow) {
            row = row + baseRow & 0x3fffffff;
        }
        if (row != cachedRow) {
            cachedRow = row;
            CellRowRange nb = row >= rowCount ? null : rowArray[row];
            if (nb != null) {
                cellArray = nb.cells;
                cellLimit = nb.size;
            } else {
                cellLimit = 0;
            }
        }
        if (relCol) {
            col = col + baseCol & 0x7fff;
        }
        if (col < cellLimit) {
            CellRef2 ref = cellArray[col];
            if (ref != null) {
                if (ref.type != 1 && ref.type != 0 && ref.type != 3) {
                    if (ref.type == 2) {
                        if (sheet.calculating) {
                            return zeroValue;
                        }
                        CellRange y = top.prev;
                        y.assign(ref);
                        if (y.evalValue(this)) {
                            return y;
                        }
                        top.copyFrom(y);
                        return null;
                    }
                    top.setError(ref.type != 4 ? (short) 3 : ref.getErrorCode());
                    return null;
                }
                return ref;
            }
        }
        return blankValue;
    }

    /**
     * pushCell with both offsets relative to the base cell.
     */
    public final CellContext pushCellAt(int row, int col) {
        (top = top.prev).type = 1;
        if ((row + baseRow & 0x3fffffff) != cachedRow) {
            CellRowRange nb = (cachedRow = row + baseRow & 0x3fffffff) >= rowCount ? null : rowArray[cachedRow];
            if (nb != null) {
                cellArray = nb.cells;
                cellLimit = nb.size;
            } else {
                cellLimit = 0;
            }
        }
        int index;
        if ((index = col + baseCol & 0x7fff) < cellLimit) {
            CellRef2 ref = cellArray[index];
            if (ref != null) {
                if (ref.type != 1 && ref.type != 0 && ref.type != 3) {
                    if (ref.type == 2) {
                        if (sheet.calculating) {
                            return zeroValue;
                        }
                        CellRange y = top.prev;
                        y.assign(ref);
                        if (y.evalValue(this)) {
                            return y;
                        }
                        top.copyFrom(y);
                        return null;
                    }
                    top.setError(ref.type != 4 ? (short) 3 : ref.getErrorCode());
                    return null;
                }
                return ref;
            }
        }
        return blankValue;
    }

    /**
     * Text counterpart of numberArg, except that it does not spread over arrays.
     */
    public final CellRange textArg() {
        CellRange y = top;
        if (y.type != 2 && !y.evalString(this)) {
            return null;
        }
        return y;
    }

    public final void greater() {
        if (binaryOperands()) {
            CellRange y = top;
            int result = top.compareValue(top.prev, this) > 0 ? 1 : 0;
            y.type = 3;
            y.number = result != 0 ? 1.0 : 0.0;
        }
    }

    /**
     * The right operand is top, and the left one becomes the new top and the result. Both must
     * turn into rectangles on the same sheet; the overlap, read back from rangeLeft, then replaces
     * the left operand.
     */
    public final void intersect() {
        CellRange y = top;
        CellRange y1 = top = y.next;
        int same = y1.toRect(rangeLeft) && y.toRect(rangeRight) ? 1 : 0;
        if (same != 0) {
            AxisMetrics cd = y1.model;
            if (cd == y.model && rangeLeft.intersect(rangeRight)) {
                // a single-cell intersection yields the cell itself
                if (rangeLeft.getFirstRow() == rangeLeft.getLastRow() && rangeLeft.getFirstColumn() == rangeLeft.getLastColumn()) {
                    y1.setCell(cd, rangeLeft.getFirstRow(), rangeLeft.getFirstColumn());
                    return;
                } else {
                    y1.setRangeFrom(cd, rangeLeft);
                    return;
                }
            }
        }
        // On failure, an error already in either operand wins. Otherwise two rectangles that do
        // not meet, or that lie on different sheets, give error 1, and anything that is not a
        // rectangle gives error 3.
        propagateError(2);
        if (y1.type != 4) {
            y1.setError(same != 0 ? 1 : 3);
        }
    }

    public final void lessEqual() {
        if (binaryOperands()) {
            CellRange y = top;
            int result = top.compareValue(top.prev, this) <= 0 ? 1 : 0;
            y.type = 3;
            y.number = result != 0 ? 1.0 : 0.0;
        }
    }

    public final void log() {
        CellRange y = numberArg();
        if (y != null) {
            y.number = Math.log(y.number);
        }
    }

    public final void less() {
        if (binaryOperands()) {
            CellRange y = top;
            int result = top.compareValue(top.prev, this) < 0 ? 1 : 0;
            y.type = 3;
            y.number = result != 0 ? 1.0 : 0.0;
        }
    }

    public final void multiply() {
        CellRange y = numberOperands();
        if (y != null) {
            y.number *= y.prev.number;
        }
    }

    public final void notEqual() {
        if (binaryOperands()) {
            CellRange y = top;
            int result = top.compareValue(top.prev, this) != 0 ? 1 : 0;
            y.type = 3;
            y.number = result != 0 ? 1.0 : 0.0;
        }
    }

    public final void percent() {
        CellRange y = numberArg();
        if (y != null) {
            // For example, 50% leaves 0.5.
            y.number /= 100.0;
        }
    }

    /**
     * Copies onto top the error of the first slot found with one, looking at top and then at up to
     * count - 1 slots pushed after it. Top itself is always checked, even for a count of 0, and it
     * is left alone when no slot has an error.
     */
    final void propagateError(int count) {
        CellRange y = top;
        while (true) {
            if (y.type == 4) {
                top.setError(y.getErrorCode());
                return;
            }
            if (--count <= 0) {
                return;
            }
            y = y.prev;
        }
    }

    /**
     * Walks from stack[start + count - 1] down to stack[start]. Once an error is seen, every lower
     * slot takes it, and a lower error replaces it, so stack[start] ends with the error of the
     * lowest failing slot. For example, slots 5, 6 and 7 with error A at 6 and error B at 7 leave
     * 6 and 5 holding A; slots above the highest error are untouched.
     */
    final void clearErrors(int count, int start) {
        short status = 0;
        while (true) {
            int remaining = count;
            count = remaining - 1;
            if (remaining <= 0) {
                return;
            }
            CellRange y = stack[start + count];
            if (y.type == 4) {
                status = y.getErrorCode();
            }
            if (status != 0) {
                y.setError(status);
            }
        }
    }

    /**
     * Arguments that failed to convert: the first operand error, else status 3, goes to top.
     */
    final void invalidArgs(int count) {
        setError(count, (short) 3);
    }

    /**
     * The first error among top and the next count - 1 slots goes to top; status is used only when
     * none of them has one.
     */
    final void setError(int count, short status) {
        propagateError(count);
        if (top.type != 4) {
            top.setError(status);
        }
    }

    /**
     * The left operand is the base and the right one the exponent; 0 raised to 0 gives error 6.
     */
    public final void power() {
        CellRange y = numberOperands();
        if (y != null) {
            try {
                double d = y.number;
                double d1 = y.prev.number;
                if (d == 0.0 && d1 == 0.0) {
                    y.setError((short) 6);
                } else if (d < 0.0 && d1 < 1.0 && d1 > 0.0) {
                    // a negative base only has a real odd root
                    double d2 = 1.0 / d1;
                    int i = (int) d2;
                    if (Math.abs(d2 - (double) i) < 1.0E-15d * ((double) i) && (i & 1) == 1) {
                        y.number = -Math.pow(-d, d1);
                    } else {
                        y.setError((short) 6);
                    }
                } else {
                    y.number = Math.pow(d, d1);
                }
            } catch (ArithmeticException e) {
                y.setError((short) 6);
            }
        }
    }

    /**
     * Pushes a new slot holding the cell at row and col of the current sheet, making each offset
     * relative when its flag is set. Unlike pushCell, it copies the stored kind as it is, text
     * included, and converts nothing.
     */
    public final void loadCellValue(int row, boolean relRow, int col, boolean relCol) {
        if (relRow) {
            row = row + baseRow & 0x3fffffff;
        }
        if (row != cachedRow) {
            cachedRow = row;
            CellRowRange nb = row >= rowCount ? null : rowArray[row];
            if (nb != null) {
                cellArray = nb.cells;
                cellLimit = nb.size;
            } else {
                cellLimit = 0;
            }
        }
        if (relCol) {
            col = col + baseCol & 0x7fff;
        }
        if (col < cellLimit) {
            CellRef2 ref = cellArray[col];
            if (ref != null) {
                if (((top = top.prev).type = ref.type) != 2) {
                    top.number = ref.number;
                    return;
                }
                top.assign(ref);
                return;
            }
        }
        CellRange y = top = top.prev;
        y.type = 0;
        y.number = 0.0;
    }

    /**
     * loadCellValue with both offsets relative to the base cell.
     */
    public final void pushCellRef(int row, int col) {
        if ((row + baseRow & 0x3fffffff) != cachedRow) {
            CellRowRange nb = (cachedRow = row + baseRow & 0x3fffffff) >= rowCount ? null : rowArray[cachedRow];
            if (nb != null) {
                cellArray = nb.cells;
                cellLimit = nb.size;
            } else {
                cellLimit = 0;
            }
        }
        int index;
        if ((index = col + baseCol & 0x7fff) < cellLimit) {
            CellRef2 ref = cellArray[index];
            if (ref != null) {
                if (((top = top.prev).type = ref.type) != 2) {
                    top.number = ref.number;
                    return;
                }
                top.assign(ref);
                return;
            }
        }
        CellRange y = top = top.prev;
        y.type = 0;
        y.number = 0.0;
    }

    public final void RAND() {
        // Park-Miller minimal standard generator using Schrage's decomposition
        int seed = randomSeed;
        // Computes 16807 * seed mod (2^31 - 1) without overflowing an int. 127773 and 2836 are the
        // quotient and remainder of that modulus divided by 16807, and a negative result is
        // brought back into range by adding the modulus.
        int quotient = seed / 127773;
        int next = 16807 * (seed - quotient * 127773) - quotient * 2836;
        if (next < 0) {
            next += Integer.MAX_VALUE;
        }
        CellRange y = top = top.prev;
        randomSeed = next;
        // Scales the new state to a fraction and pushes it as a number.
        double d = ((double) next) * 4.656612875245797E-10d;
        y.type = 1;
        y.number = d;
    }

    /**
     * Both operands must be rectangles on the same sheet; rangeLeft, after union with rangeRight,
     * becomes the left slot, now top. Any other pair gives an existing error or error 3.
     */
    public final void range() {
        CellRange y = top;
        CellRange y1 = top = y.next;
        if ((y1.toRect(rangeLeft) && y.toRect(rangeRight) ? 1 : 0) != 0 && y1.model == y.model) {
            rangeLeft.union(rangeRight);
            y1.setRangeFrom(y1.model, rangeLeft);
            return;
        }
        propagateError(2);
        if (y1.type != 4) {
            y1.setError((short) 3);
        }
    }

    /**
     * Evaluates a chain of tasks linked through sibling, each from an empty stack, and stores the
     * value each one leaves in stack[0] back into the task.
     */
    final void runTasks(CellNode2 task) {
        CellRange y = stack[0];
        while (task != null) {
            top = headNode;
            baseRow = task.row;
            baseCol = task.col;
            AxisMetrics cd = sheet;
            currentTask = task;
            if (cd != task.sheet) {
                book = (sheet = task.sheet).getWorkbook();
                rowCount = sheet.size;
                rowArray = sheet.rows;
                cachedRow = -1;
            }
            ChainNode node = task.formula.head;
            while ((node = evalNode(node)) != null) {
            }
            // A finite number for a task of kind 1 is stored directly. Everything else, including
            // infinities and NaN, is resolved first, and a blank is stored as a cleared value.
            if (task.type == 1 && y.type == 1 && y.number > Double.NEGATIVE_INFINITY && y.number < Double.POSITIVE_INFINITY) {
                task.number = y.number;
            } else {
                y.resolve(this);
                if (y.type == 0) {
                    y.clearValue();
                }
                task.assignValue(y);
            }
            task = task.sibling;
        }
    }

    /**
     * Like runTasks, but takes tasks from context.currentFormula and advances it only after the
     * result is stored, so the engine always points at the task still to run. checkWaiters is
     * called on the progress object before each task.
     */
    final void runLoop() throws InterruptedException {
        CellRange y = stack[0];
        while (true) {
            CellNode2 task = context.currentFormula;
            if (task == null) {
                return;
            }
            context.progress.checkWaiters();
            top = headNode;
            baseRow = task.row;
            baseCol = task.col;
            AxisMetrics cd = sheet;
            currentTask = task;
            if (cd != task.sheet) {
                book = (sheet = task.sheet).getWorkbook();
                rowCount = sheet.size;
                rowArray = sheet.rows;
                cachedRow = -1;
            }
            ChainNode node = task.formula.head;
            while ((node = evalNode(node)) != null) {
            }
            if (task.type == 1 && y.type == 1 && y.number > Double.NEGATIVE_INFINITY && y.number < Double.POSITIVE_INFINITY) {
                task.number = y.number;
            } else {
                y.resolve(this);
                if (y.type == 0) {
                    y.clearValue();
                }
                task.assignValue(y);
            }
            context.currentFormula = task.sibling;
        }
    }

    /**
     * Zero stays as it is; any other number becomes -1.0 or 1.0.
     */
    public final void sign() {
        CellRange y = numberArg();
        if (y != null && y.number != 0.0) {
            y.number = y.number <= 0.0 ? -1.0 : 1.0;
        }
    }

    public final void sqrt() {
        CellRange y = numberArg();
        if (y != null) {
            y.number = Math.sqrt(y.number);
        }
    }

    public final void subtract() {
        CellRange y = numberOperands();
        if (y != null) {
            y.number -= y.prev.number;
        }
    }

    public final void negate() {
        CellRange y = numberArg();
        if (y != null) {
            y.number = -y.number;
        }
    }

    /**
     * Copies the right operand into the shared truthValue region; when that works, the left slot,
     * now top, becomes a snapshot of it. Otherwise an existing error or error 3 goes to the left
     * slot.
     */
    public final void union() {
        CellRange y = top;
        CellRange y1 = top = y.next;
        if (y.copyInto(this.truthValue)) {
            y1.setSnapshot(this.truthValue);
            return;
        }
        propagateError(2);
        if (y1.type != 4) {
            y1.setError((short) 3);
        }
    }
}
