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

    /**
     * Always 0 for this mapper, whatever the value.
     */
    final int zeroPosition(double value)
    {
        return 0;
    }

    final int getDefaultWidth()
    {
        return 20;
    }

    final int toPixel(double value)
    {
        return getPixelForIndex((int)value, true);
    }

    final int getLastPixel()
    {
        return getPixelForIndex(scale.getCount(), true);
    }

    /**
     * Normalises the value to a fraction of the axis length and rounds it to a pixel. Vertical
     * axes count upward from the bottom unless reversed. For example, a fraction of 0.25 on length
     * 200 with bottom 300 gives 250.
     */
    final int scaleToPixel(double value, boolean clamp)
    {
        // Adding 0.5 before the int cast rounds non-negative results to the nearest pixel.
        int i = (int)(scale.normalize(value, clamp) * getLength() + 0.5D);
        if (vertical)
        {
            i = reversed ? bounds.top + i : bounds.bottom - i;
            if (clamp)
            {
                i = MathUtil.clamp(bounds.top, i, bounds.bottom);
            }
        }
        else
        {
            i = reversed ? bounds.right - i : bounds.left + i;
            if (clamp)
                i = MathUtil.clamp(bounds.left, i, bounds.right);
        }
        return i;
    }

    final int getPixelAt(int index, int series)
    {
        return getPixelForIndex(index, true);
    }

    final int getPixelForIndex(int index, boolean fromPoint)
    {
        // fromPoint chooses between the first point's value at this index and the category value
        // at this index.
        return scaleToPixel(fromPoint ? scale.getPoint(0, index).getValue() : scale.getCategoryValues().valueAt(index), true);
    }

    final int toPixelValue(double value)
    {
        return scaleToPixel(value, true);
    }
}
