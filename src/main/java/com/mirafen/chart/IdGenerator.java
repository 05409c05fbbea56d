/*
 * Hands out increasing ids, starting at 0, from one static counter shared by every instance.
 */
package com.mirafen.chart;

import com.mirafen.util.FormatSetter;

public final class IdGenerator extends FormatSetter
{

    public IdGenerator()
    {
    }

    public final int allocateId()
    {
        return counter++;
    }

    private static int counter = 0;
}
