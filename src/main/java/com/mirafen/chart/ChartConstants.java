/*
 * Declares shared chart constants, all implicitly public static final: three separately built
 * format instances and twelve typed keys for the short values 0 through 11.
 */
package com.mirafen.chart;

import com.mirafen.util.Matcher2;

/**
 * Chart constants.
 */
public interface ChartConstants extends Matcher2 {
    /**
     * Each field is created once, when the interface is first initialized, so every user of the
     * constant shares that single object.
     */
    ConditionFormatImpl GROUP_NONE_A = new ConditionFormatImpl();
    ConditionFormatImpl GROUP_NONE_B = new ConditionFormatImpl();

    ConditionFormatImpl GROUP_NONE_C = new ConditionFormatImpl();

    /**
     * The cast passes the value as a short, and each key's value matches the number in its name.
     */
    TypedKey MODE_0 = new TypedKey((short) 0);

    TypedKey MODE_1 = new TypedKey((short) 1);

    TypedKey MODE_2 = new TypedKey((short) 2);

    TypedKey MODE_3 = new TypedKey((short) 3);

    TypedKey MODE_4 = new TypedKey((short) 4);

    TypedKey MODE_5 = new TypedKey((short) 5);

    TypedKey MODE_6 = new TypedKey((short) 6);

    TypedKey MODE_7 = new TypedKey((short) 7);

    TypedKey MODE_8 = new TypedKey((short) 8);

    TypedKey MODE_9 = new TypedKey((short) 9);

    TypedKey MODE_10 = new TypedKey((short) 10);

    TypedKey MODE_11 = new TypedKey((short) 11);
}
