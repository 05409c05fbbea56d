package com.mirafen.chart;

import imaging.Observer;

/**
 * Marker interface with no extra members.
 */
public interface ChartListener2 extends Observer
{
}
