package com.mirafen.chart;

/**
 * What one change of a chart model touched, handed to each ChartListener. The type is a set of
 * flag bits: the model sends 0x1 for a grid shown or hidden, 0x3 for a scale that turns automatic,
 * 0xC0 for a series moved to another slot, 0x600 for a new size, style or layout, and adds 0x800
 * when everything is to be rebuilt (0xE00 marks it all dirty).
 */
public class ChangeBatch
{
    private ChartCore chart;
    private int type;
    private int first;
    private int last;
    private int position;

    ChangeBatch(ChartCore chart)
    {
        this.chart = chart;
    }

    final void setType(int type)
    {
        this.type = type;
    }

    /**
     * The points touched, for a change of a series' range.
     */
    final void setRange(int first, int last)
    {
        this.first = first;
        this.last = last;
    }

    final void setPosition(int position)
    {
        this.position = position;
    }

    public final boolean changesAxis()
    {
        // Each test reads one bit, so combined types answer several: 0x3 is true here and in
        // clearsCache, 0xC0 in changesSeries and changesData.
        return (type & 0x1) != 0;
    }

    public final boolean clearsCache()
    {
        return (type & 0x2) != 0;
    }

    public final boolean changesTitle()
    {
        return (type & 0x4) != 0;
    }

    public final boolean changesText()
    {
        return (type & 0x8) != 0;
    }

    public final boolean changesFont()
    {
        return (type & 0x10) != 0;
    }

    public final boolean changesOverlay()
    {
        return (type & 0x20) != 0;
    }

    public final boolean changesSeries()
    {
        return (type & 0x40) != 0;
    }

    public final boolean changesData()
    {
        return (type & 0x80) != 0;
    }

    public final boolean changesFormat()
    {
        return (type & 0x100) != 0;
    }

    public final boolean repaintsAll()
    {
        return (type & 0x200) != 0;
    }

    public final boolean changesLayout()
    {
        return (type & 0x400) != 0;
    }

    public final boolean changesAll()
    {
        // With the full 0xE00, repaintsAll and changesLayout are true as well.
        return (type & 0x800) != 0;
    }
}
