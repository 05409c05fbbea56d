/*
 * Wraps a short chart option value as a ShortKey.
 */
package com.mirafen.chart;

public final class ChartOption extends com.mirafen.util.ShortKey {

	public ChartOption(short option) {
		super(option);
	}

}
