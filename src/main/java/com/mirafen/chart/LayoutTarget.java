package com.mirafen.chart;

import app.format.Canvas;

/**
 * Positions and counts are in layout units; toDisplay maps them for display.
 */
public interface LayoutTarget
{
   boolean isReady(Canvas canvas);

   int getPosition();

   int getSize();

   int toDisplay(int value);

   int getCount();

   void layoutAt(Canvas canvas, int position);

   boolean isEmptyLayout();

   void paintTo(Canvas canvas);

   void onUpdate(Canvas canvas);

   void setRange(int start, int end);
}
