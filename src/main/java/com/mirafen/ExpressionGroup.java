package com.mirafen;

import com.mirafen.util.BaseValue;

/**
 * Group of workbooks; groups can be merged.
 */
public class ExpressionGroup extends BaseValue
{
    // PUBLIC ATTRIBUTES
    public Workbook[] parsers;
    public short state;
    public boolean changed;
    public CellRef2 leftOperand;
    public CellRef2 rightOperand;
    public CellRef2 thirdOperand;

    /**
     * Initialise group with single workbook.
     */
    public ExpressionGroup(Workbook s)
    {
        parsers = new Workbook[1];
        parsers[0] = s;
    }

    /**
     * Append the workbooks of the group that < b > belongs to.
     */
    public final void addParsers(Workbook b)
    {
        // Every workbook in b's group is moved into this group and repointed at it.
        Workbook[] se = b.events.parsers;
        
        // Make new array.
        Workbook[] pe = parsers;
        // If b is already in this group, its workbooks are appended a second time.
        parsers = new Workbook[pe.length + se.length];
        System.arraycopy(pe,0,parsers,0,pe.length);
        
        // Append new and configure.
        for(int i = 0; i < se.length; i++)
        {
            Workbook t = se[i];
            parsers[pe.length + i] = t;
            t.events = this;
        }
        
        // Reset state
        state = (short)0;
        changed = true;
    }
    
    /**
     * @return true if group contains < b >.
     */
    public final boolean containsParser(Workbook b)
    {
        // Membership is by identity, not equals.
        int i = parsers.length;
        while(i-- > 0) if(parsers[i] == b) return true;
        return false;
    }
    
}
