/*
 * Holds a cell rectangle on one AxisMetrics, optionally paired with a second AxisMetrics and a
 * single row and column, tagged by kind and sub-kind codes. Instances come only from the three
 * static create methods: each calls the private constructor for the owner and rectangle, then
 * fills the remaining fields and so decides the kind code.
 */
package com.mirafen;

public final class CellRangeSpec
{
    public static final CellRangeSpec create(short code, AxisMetrics s, int row1, int col1, int row2, int col2)
    {
        // Kind 0x0002 carries only the rectangle, so the second owner, position and flags keep
        // their defaults of null, 0 and false.
        CellRangeSpec dir = new CellRangeSpec((short)0x0002, s, row1, col1, row2, col2);
        dir.subKind = code;
        return dir;
    }
    
    public static final CellRangeSpec create(short code, AxisMetrics s, int beginRow, int beginCol, int endRow, int endCol,
        AxisMetrics range, int firstRow, int firstCol, boolean y)
    {
        // Kind is 0x0001 when y is true, else 0x0000.
        CellRangeSpec ks = new CellRangeSpec(y ? (short)0x0001 : (short)0x0000, s, beginRow, beginCol, endRow, endCol);
        ks.subKind = code;
        ks.ownerTwo = range;
        ks.rowTwo = firstRow;
        ks.colTwo = firstCol;
        ks.flagTwo = false;
        ks.flagOne = false;
        return ks;
    }
    
    public static final CellRangeSpec create(AxisMetrics metrics, int beginRow, int beginCol, int endRow, int endCol, 
        AxisMetrics p, int row1, int col1, boolean ss, boolean eBlockRepresentations)
    {
        // Kind is always 0x0001 here, with subKind left at 0.
        CellRangeSpec dvs = new CellRangeSpec((short)0x0001, metrics, beginRow, beginCol, endRow, endCol);
        dvs.ownerTwo = p;
        dvs.rowTwo = row1;
        dvs.colTwo = col1;
        dvs.flagOne = ss;
        dvs.flagTwo = eBlockRepresentations;
        return dvs;
    }
    
    /**
     * Returns a String representation of this object.
     * @return a String representation of this object.
     */
    public final String toString()
    {
    	return super.toString();
    }
    
    private CellRangeSpec(short kind, AxisMetrics owner, int beginRow, int beginCol, int endRow, int endCol)
    {
        this.kind = kind;
        this.owner = owner;
        this.firstRow = beginRow;
        this.firstCol = beginCol;
        this.lastRow = endRow;
        this.lastCol = endCol;
    }

    private short kind;
    private short subKind;
    private boolean flagOne;
    private boolean flagTwo;
    private AxisMetrics owner;
    private int firstRow;
    private int firstCol;
    private int lastRow;
    private int lastCol;
    private AxisMetrics ownerTwo;
    private int rowTwo;
    private int colTwo;
    
}
