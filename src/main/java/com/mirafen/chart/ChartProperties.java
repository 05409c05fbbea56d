/*
 * Shares constants through an interface that extends Matcher2: five IdGenerator instances, eleven
 * TypedKey constants built from short codes 1 to 11, and three ChartDefaults instances. As
 * interface fields they are static and final, so each is a single instance shared by every
 * implementer.
 */
package com.mirafen.chart;

import com.mirafen.util.Matcher2;

public interface ChartProperties extends Matcher2 {

    IdGenerator GROUP_ID = new IdGenerator();

    IdGenerator POINT_ID = new IdGenerator();

    IdGenerator AXIS_ID = new IdGenerator();

    IdGenerator LABEL_ID = new IdGenerator();

    IdGenerator SERIES_ID = new IdGenerator();

    TypedKey STYLE_1 = new TypedKey((short) 1);

    TypedKey STYLE_2 = new TypedKey((short) 2);

    TypedKey STYLE_3 = new TypedKey((short) 3);

    TypedKey STYLE_4 = new TypedKey((short) 4);

    TypedKey STYLE_5 = new TypedKey((short) 5);

    TypedKey STYLE_6 = new TypedKey((short) 6);

    TypedKey STYLE_7 = new TypedKey((short) 7);

    TypedKey STYLE_8 = new TypedKey((short) 8);

    TypedKey STYLE_9 = new TypedKey((short) 9);

    TypedKey STYLE_10 = new TypedKey((short) 10);

    TypedKey STYLE_11 = new TypedKey((short) 11);

    ChartDefaults FILL_NONE = new ChartDefaults();

    ChartDefaults FILL_INDEXED = new ChartDefaults();

    ChartDefaults FILL_GRADIENT = new ChartDefaults();
}
