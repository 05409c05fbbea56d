/*
 * Declares only methods and holds no state. init receives the CellList and a thread context. The
 * compile methods turn text into a Formula2, and formatRef turns one back. calcFormula and
 * calcFormulaText evaluate at a given sheet cell. The recalc methods may throw
 * InterruptedException, so their callers must handle an interrupted thread. shiftRows and
 * clipRanges are handed an UndoableCellEdit along with the cells they move.
 */
package com.mirafen;

/**
 * The calculation engine shared by the workbooks of a CellList: it compiles formula text, writes
 * formulas back as text, evaluates them, keeps references right when cells or sheets move, and
 * recalculates. formula.ops.OpFactory is the engine; the CellList itself answers when none can be
 * made.
 */
public interface CalcEngine
{
    public abstract void init(CellList books, com.mirafen.util.ThreadContext context);

    public abstract void recalc(Workbook workbook, boolean finish) throws InterruptedException;

    public abstract void recalcSheet(Workbook workbook, boolean finish) throws InterruptedException;

    public abstract void finishChange();

    public abstract void flushPending();

    public abstract void clearFormulas();

    public abstract void clearRow(Workbook workbook);

    public abstract void markDeleted(Workbook workbook);

    public abstract void restoreFormula(AxisMetrics sheet, int row, int col);

    /**
     * Takes a source block in fromBook and a target block in toBook. Each block is given by a
     * first/last pair and row and column pairs, followed by option flags and an undo step.
     */
    public abstract void shiftRows(Workbook fromBook, int fromFirst, int fromRow, int fromCol, int fromLast,
            int fromLastRow, int fromLastCol, Workbook toBook, int toFirst, int toRow, int toCol, int toLast,
            int toLastRow, int toLastCol, int options, UndoableCellEdit undo);

    public abstract void remapIndexes(Workbook workbook, int[] map);

    public abstract void clipRanges(Workbook workbook, int first, int last, int shift, UndoableCellEdit undo);

    public abstract CellRef2 newCell(AxisMetrics sheet, int row, int col);

    public abstract CellRef2 newFormulaCell(AxisMetrics sheet, int row, int col, formula2.Formula2 formula);

    public abstract formula2.RangeIterator newNodeP(Workbook workbook, short version);

    public abstract formula2.RangeIterator newNode(Workbook workbook, short version);

    public abstract formula2.CellRange newCellRange();

    public abstract formula2.CellRange calcFormula(formula2.Formula2 formula, AxisMetrics sheet, int row, int col,
            boolean evaluate);

    /**
     * Differs from calcFormula in starting from text, so it can fail with CellException, and it
     * takes a limit as the compile methods do.
     */
    public abstract formula2.CellRange calcFormulaText(String text, AxisMetrics sheet, int row, int col, boolean evaluate,
            int limit) throws CellException;

    /**
     * compileRef reads a CharBuffer, compileQuery a CharScanner and compileText a String; all
     * three take the same position, flags and limit.
     */
    public abstract formula2.Formula2 compileRef(com.mirafen.util.CharBuffer text, Workbook workbook,
            AxisMetrics sheet, int row, int col, int flags, int limit) throws CellException;

    public abstract formula2.Formula2 compileQuery(com.mirafen.util.CharScanner text, Workbook workbook,
            AxisMetrics sheet, int row, int col, int flags, int limit) throws CellException;

    public abstract formula2.Formula2 compileText(String text, Workbook workbook, AxisMetrics sheet, int row,
            int col, int flags, int limit) throws CellException;

    /**
     * Returns a CharBuffer rather than a String, for the given cell position.
     */
    public abstract com.mirafen.util.CharBuffer formatRef(formula2.Formula2 formula, Workbook workbook,
            AxisMetrics sheet, int row, int col, int limit);
}
