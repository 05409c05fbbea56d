/*
 * Hands out increasing ids from one counter shared by every instance.
 */
package com.mirafen.chart;

import com.mirafen.util.FormatSetter;

public final class IdGenerator2 extends FormatSetter {
    private static int nextValue = 0;

    public final int nextId() {
        return nextValue++;
    }
}
