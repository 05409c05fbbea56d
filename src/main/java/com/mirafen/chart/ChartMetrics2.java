package com.mirafen.chart;

public interface ChartMetrics2 extends Formattable {
	int getCount();
	int getSpacing();
	double getScale();
	boolean isReversed();
}
