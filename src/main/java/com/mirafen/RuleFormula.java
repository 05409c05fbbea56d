package com.mirafen;

import com.mirafen.util.BaseValue;
import formula2.Formula2;

/**
 * The first or the second formula of a sheet's validation (DVRecord) or conditional format
 * (ConditionFormatImpl), as the calc engine rewrites it when cells move and an undo step puts it
 * back. The engine counts its relative references from the first cell of the rule's first area,
 * and the rule as moved when that cell moves; a conditional format, whose area GridCell.moveRules
 * moves only whole, when the last cell of that area moves too.
 */
public final class RuleFormula implements NameTableSource
{
    private final AxisMetrics sheet;
    private final BaseValue rule;
    private final boolean second;
    private final int row;
    private final int col;
    private final int lastRow;
    private final int lastCol;

    /**
     * rule is a DVRecord or a ConditionFormatImpl, and first is its first area.
     */
    RuleFormula(AxisMetrics sheet, BaseValue rule, boolean second, CellArea first)
    {
        this.sheet = sheet;
        this.rule = rule;
        this.second = second;
        row = first.getFirstRow();
        col = first.getFirstCol();
        // A validation's last cell is its first cell, so only a move of that one cell counts for
        // it.
        lastRow = rule instanceof DVRecord ? row : first.getLastRow();
        lastCol = rule instanceof DVRecord ? col : first.getLastCol();
    }

    /** The row of the first cell of the rule's first area. */
    public final int getRow()
    {
        return row;
    }

    /** The column of the first cell of the rule's first area. */
    public final int getColumn()
    {
        return col;
    }

    /** The row of the last cell of a conditional format's first area; a validation's first row. */
    public final int getLastRow()
    {
        return lastRow;
    }

    /** The column of the last cell of a conditional format's first area; a validation's first column. */
    public final int getLastColumn()
    {
        return lastCol;
    }

    public final Formula2 getNameTable()
    {
        // Any rule that is no DVRecord is taken as a ConditionFormatImpl, and any other type
        // throws ClassCastException.
        if (rule instanceof DVRecord)
            return second ? ((DVRecord) rule).m_SecondFormula : ((DVRecord) rule).m_FirstFormula;
        return second ? ((ConditionFormatImpl) rule).secondFormula : ((ConditionFormatImpl) rule).firstFormula;
    }

    /**
     * Puts formula in place of the rule's formula and returns the formula it replaces.
     */
    public final Formula2 replaceNameTable(Formula2 formula)
    {
        // The old formula is read before the field changes, so the caller can put it back in an
        // undo step.
        Formula2 old = getNameTable();
        if (rule instanceof DVRecord && second)
            ((DVRecord) rule).m_SecondFormula = formula;
        else if (rule instanceof DVRecord)
            ((DVRecord) rule).m_FirstFormula = formula;
        else if (second)
            ((ConditionFormatImpl) rule).secondFormula = formula;
        else
            ((ConditionFormatImpl) rule).firstFormula = formula;
        return old;
    }

    public final AxisMetrics getSheet()
    {
        return sheet;
    }
}
