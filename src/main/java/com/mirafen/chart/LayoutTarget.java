package com.mirafen.chart;

import app.format.Canvas;

/**
 * What SizeBalancer fits: items whose sizes shrink, in steps, until the content no longer overflows.
 */
public interface LayoutTarget
{
   boolean hasOverflow(Canvas canvas);

   int getFitPercent();

   int getMinimumSize();

   int getItemSize(int value);

   int getItemCount();

   void adjustSize(Canvas canvas, int position);

   boolean isAutoSized();

   void draw(Canvas canvas);

   void refresh(Canvas canvas);

   void setItemSize(int start, int end);
}
