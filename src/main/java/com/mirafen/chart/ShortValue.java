/*
 * Wraps an int index as a ShortKey, narrowing it to short.
 */
package com.mirafen.chart;

import com.mirafen.util.ShortKey;

public final class ShortValue extends ShortKey {

	public ShortValue(int index) {
		super((short)index);
	}
 
}
