/*
 * Records the state and hit points of a SelectionHandle and replays them to it later. readFrom
 * stores the state as type and files the two hit points under left, top, right or bottom according
 * to that state. writeTo reads the same fields back by the same table and passes them to execute
 * along with the visible flag.
 */
package com.mirafen.chart;

import com.mirafen.util.StyleUnits;

public class AnchorPosition
{
    public AnchorPosition()
    {
        reset();
    }

    final void reset()
    {
        visible = false;
        type = 0;
        // Minus one marks an edge with no stored position. writeTo also sends minus one for any
        // point its state does not use.
        bottom = -1;
        right = -1;
        top = -1;
        left = -1;
    }

    final void readFrom(SelectionHandle handle)
    {
        // Both hit points are read for every state, so the array must hold at least two entries.
        // Fields that the state does not set keep their earlier values.
        int points[] = handle.getHitPoints();
        int i = points[0];
        int j = points[1];
        switch (type = handle.getState())
        {
            case 5: // '\005'
            case 6: // '\006'
            case 7: // '\007'
            case 8: // '\b'
                left = i;
                bottom = j;
                break;

            case 9: // '\t'
            case 10: // '\n'
                bottom = i;
                break;

            case 11: // '\013'
            case 12: // '\f'
                top = i;
                bottom = j;
                break;

            case 19: // '\023'
                right = i;
                bottom = j;
                break;

            case 22: // '\026'
                bottom = i;
                break;
        }
    }

    final void writeTo(SelectionHandle handle) throws StyleUnits
    {
        // Only states that CopyUtil accepts as anchor states can be written back; any other stored
        // type throws StyleUnits before the handle is touched.
        if(!CopyUtil.isAnchorState(type))
            throw new StyleUnits();
        int i = -1;
        int j = -1;
        switch (type)
        {
            case 5: // '\005'
            case 6: // '\006'
            case 7: // '\007'
            case 8: // '\b'
                i = left;
                j = bottom;
                break;

            case 9: // '\t'
            case 10: // '\n'
                i = bottom;
                break;

            case 11: // '\013'
            case 12: // '\f'
                i = top;
                j = bottom;
                break;

            case 19: // '\023'
                i = right;
                j = bottom;
                break;

            case 22: // '\026'
                i = bottom;
                break;
        }
        handle.execute(type, i, j, visible);
    }

    final void setVisible(boolean value)
    {
        visible = value;
    }

    private short type;
    private int left;
    private int top;
    private int right;
    private int bottom;
    private boolean visible;
}
