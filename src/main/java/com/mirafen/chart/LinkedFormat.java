package com.mirafen.chart;

/**
 * The format of a part drawn for each point of a series in a hit area of its own (an error bar):
 * its series and its index among the series' parts, and whether its inner marks (the caps) are
 * drawn too.
 */
interface LinkedFormat extends Formattable
{
  boolean isLinked();

  /**
   * The series' index; getItemIndex gives the part's index within that series.
   */
  int getGroupIndex();

  int getItemIndex();
}
