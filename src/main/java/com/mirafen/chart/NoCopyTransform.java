/*
 * Rectangle whose two copy operations both throw UnsupportedOperationException, so copying it
 * through a Scope fails instead of producing a duplicate.
 */
package com.mirafen.chart;

import app.format.Rectangle2;
import com.mirafen.util.Copyable;
import com.mirafen.util.Scope;
import com.mirafen.util.TransientNode;

/**
 * Rectangle that does not support copying.
 */
public class NoCopyTransform extends Rectangle2 {
	public final TransientNode copyWith(Scope scope) {
		throw new UnsupportedOperationException();
	}

	public final void copy(Copyable src, Scope scope) {
		throw new UnsupportedOperationException();
	}
}
