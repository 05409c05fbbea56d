/*
 * Shared chart style constants that implementing classes can name unqualified: five change-event
 * generators, five line dash options built from short codes, three expression defaults, and four
 * weight keys built from 0, 15, 30 and 45.
 */
package com.mirafen.chart;

import com.mirafen.util.Matcher2;

public interface ChartStyleConstants extends Matcher2
{
   /**
    * Each constant is its own instance, created once when the interface is initialized.
    */
   IdGenerator2 MODE_CHANGED = new IdGenerator2();
   IdGenerator2 PATTERN_CHANGED = new IdGenerator2();
   IdGenerator2 COLOR_CHANGED = new IdGenerator2();
   IdGenerator2 WEIGHT_CHANGED = new IdGenerator2();
   IdGenerator2 FLAG_CHANGED = new IdGenerator2();
   ChartOption SOLID = new ChartOption((short)0x1);
   ChartOption DOT = new ChartOption((short)0x6);
   ChartOption DASH = new ChartOption((short)0x3);
   ChartOption DASH_DOT = new ChartOption((short)0x7);
   ChartOption DASH_DOT_DOT = new ChartOption((short)0x8);
   ChartDefaults DEFAULT_EXPR = new ChartDefaults();
   ChartDefaults CUSTOM_EXPR = new ChartDefaults();
   ChartDefaults PER_CELL_EXPR = new ChartDefaults();
   TypedKey HAIRLINE = new TypedKey((short)0);
   TypedKey NARROW = new TypedKey((short)15);
   TypedKey MEDIUM = new TypedKey((short)30);
   TypedKey WIDE = new TypedKey((short)45);
}
