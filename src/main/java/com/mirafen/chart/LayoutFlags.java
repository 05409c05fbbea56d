/*
 * Declares only getters: four boolean flags and six integer measures.
 */
package com.mirafen.chart;

public interface LayoutFlags {
   boolean isFirst();

   boolean isLast();

   boolean isHorizontal();

   boolean isReversed();

   int getIndex();

   int getCount();

   int getStart();

   int getEnd();

   int getSpan();

   int getOffset();
}
