package com.mirafen;

/**
 * A range of cells handed across View's public methods: from its first row and column to its last
 * row and column.
 */
public class RangeRef extends CellArea
{
    /**
     * Adds no state to CellArea; the constructors only pass their arguments on.
     */
    public RangeRef()
    {
    }

    public RangeRef(int row, int col)
    {
        super(row, col);
    }

    public RangeRef(int row1, int col1, int row2, int col2)
    {
        super(row1, col1, row2, col2);
    }

    public RangeRef(CellArea range)
    {
        super(range);
    }
}
