/*
 * Maps data values to pixels linearly along the plot bounds. Index-based placement goes through
 * the same mapping with clamping turned on.
 */
package com.mirafen.chart;

import math.MathUtil;

class LinearAxisMapper extends AxisLayout2
{

    LinearAxisMapper(PlotAreaLayout data)
    {
        super(data);
    }

    public final boolean acceptsFlag(short flag)
    {
        return flag == 1;
    }

    public final ChartElement createAxis()
    {
        return new AutoFitRenderer(this);
    }

    final int valueToOffset(double value)
    {
        return 0;
    }

    final int lengthInPixels()
    {
        return 20;
    }

    final int valueToEdge(double value)
    {
        return positionFor((int)value, true);
    }

    final int extent()
    {
        return positionFor(metrics.getMode(), true);
    }

    final int valueToPosition(double value, boolean clamp)
    {
        // The measured fraction times getTotal is rounded to the nearest pixel. It is then
        // measured from x1, or back from x2 when reversed; when compact is set, it runs from y2,
        // or from y1 when reversed. Example: fraction 0.25, total 200 and x1 10 give 60. With
        // clamp set, the result is kept inside the bounds.
        int i = (int)(metrics.measure(value, clamp) * getTotal() + 0.5D);
        if (compact)
        {
            i = reversed ? bounds.y1 + i : bounds.y2 - i;
            if (clamp)
            {
                i = MathUtil.clampInt(i, bounds.y1, bounds.y2);
            }
        }
        else
        {
            i = reversed ? bounds.x2 - i : bounds.x1 + i;
            if (clamp)
                i = MathUtil.clampInt(i, bounds.x1, bounds.x2);
        }
        return i;
    }

    final int offsetFor(int index, int series)
    {
        return positionFor(index, true);
    }

    final int positionFor(int index, boolean fromPoint)
    {
        return valueToPosition(fromPoint ? metrics.getCell(0, index).getValue() : metrics.getBorder().valueAt(index), true);
    }

    final int clampValue(double value)
    {
        return valueToPosition(value, true);
    }
}
