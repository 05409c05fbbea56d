/*
 * Wraps one conditional format: its condition type, comparison operator, two formulas and the cell
 * format applied when it matches. Every value is read and written through the holder. The formula
 * calls also pass a row and column to the holder along with the text.
 */
package com.mirafen;

/**
 * Exposes one conditional format stored in a ConditionFormatImpl. Every getter and setter delegates to
 * that holder, so changes made here show up through the holder.
 */
public class ConditionFormat {
    /**
     * Condition types for getType and setType; setType does not check them and passes them
     * straight to the holder.
     */
    public final static short TypeNone = 0x0000;
    public final static short TypeCell = 0x0001;
    public final static short TypeFormula = 0x0002;

    /**
     * Operator codes that setOperator passes to the holder unchanged.
     */
    public final static short OperatorNone = 0x0000;
    public final static short OperatorBetween = 0x0001;
    public final static short OperatorNotBetween = 0x0002;
    public final static short OperatorEqual = 0x0003;
    public final static short OperatorNotEqual = 0x0004;
    public final static short OperatorGreaterThan = 0x0005;
    public final static short OperatorLessThan = 0x0006;
    public final static short OperatorGreaterThanOrEqual = 0x0007;
    public final static short OperatorLessThanOrEqual = 0x0008;

    private ConditionFormatImpl cellFormatHolder;

    /**
     * Package-private, so only code in com.mirafen can create one; the holder is stored as given,
     * with no null check.
     */
    ConditionFormat(ConditionFormatImpl cellFormatHolder) {
        this.cellFormatHolder = cellFormatHolder;
    }

    final ConditionFormatImpl getHolder() {
        return cellFormatHolder;
    }

    public final CellFormat getCellFormat() {
        return cellFormatHolder.toCellFormat();
    }

    /**
     * Hands the CellFormat to the holder's readFormat; getCellFormat reads it back through
     * toCellFormat.
     */
    public final void setCellFormat(CellFormat cf) throws Exception {
        cellFormatHolder.readFormat(cf);
    }

    public final short getType() {
        return cellFormatHolder.getConditionType();
    }

    public final void setType(short type) {
        cellFormatHolder.setConditionType(type);
    }

    public final short getOperator() {
        return cellFormatHolder.getOperator();
    }

    public final void setOperator(short cellOperator) {
        cellFormatHolder.setOperator(cellOperator);
    }

    /**
     * Takes row before column, the opposite of the column-then-row order used by CellFormat's
     * validation rule setters.
     */
    public final String getFormula1(int row, int col) throws Exception {
        return cellFormatHolder.getFirstText(row, col);
    }

    public final void setFormula1(String formula1, int row, int col) throws Exception {
        cellFormatHolder.setFirstFormula(formula1, row, col);
    }

    public final String getFormula2(int row, int col) throws Exception {
        return cellFormatHolder.getSecondText(row, col);
    }

    public final void setFormula2(String formula2, int row, int col) throws Exception {
        cellFormatHolder.setSecondFormula(formula2, row, col);
    }
}
