/*
 * Adds copying to ColorBuffer: duplicate makes a blank instance, and copy fills it from the master
 * through ColorBuffer, ignoring scope.
 */
package com.mirafen.chart;

import com.mirafen.util.Copyable;
import com.mirafen.util.Scope;
import com.mirafen.util.TransientNode;

public class DefaultFormat extends ColorBuffer {

    public final TransientNode duplicate(Scope scope) {
        return new DefaultFormat();
    }

    public final void copy(Copyable master, Scope scope) {
        super.copy((DefaultFormat) master);
    }
}
