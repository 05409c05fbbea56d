/*
 * Formattable reporting a kind, mode, numeric value and dirty state.
 */
package com.mirafen.chart;

public interface ChartMetrics2 extends Formattable {
	int getKind();
	int getMode();
	double getValue();
	boolean isDirty();
}
