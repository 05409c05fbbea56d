package com.mirafen.chart;

import com.mirafen.util.Matcher2;

/**
 * Chart constants.
 */
public interface ChartConstants extends Matcher2 {
    /**
     * These shared groups are created once when the interface is loaded and are the same instances
     * everywhere they are used.
     */
    ConditionFormatImpl GROUP_NONE_A = new ConditionFormatImpl();
    ConditionFormatImpl GROUP_NONE_B = new ConditionFormatImpl();

    ConditionFormatImpl GROUP_NONE_C = new ConditionFormatImpl();

    /**
     * One shared render context per mode number from 0 to 11; the constant name matches the number
     * passed in.
     */
    RenderContext MODE_0 = new RenderContext((short) 0);

    RenderContext MODE_1 = new RenderContext((short) 1);

    RenderContext MODE_2 = new RenderContext((short) 2);

    RenderContext MODE_3 = new RenderContext((short) 3);

    RenderContext MODE_4 = new RenderContext((short) 4);

    RenderContext MODE_5 = new RenderContext((short) 5);

    RenderContext MODE_6 = new RenderContext((short) 6);

    RenderContext MODE_7 = new RenderContext((short) 7);

    RenderContext MODE_8 = new RenderContext((short) 8);

    RenderContext MODE_9 = new RenderContext((short) 9);

    RenderContext MODE_10 = new RenderContext((short) 10);

    RenderContext MODE_11 = new RenderContext((short) 11);
}
