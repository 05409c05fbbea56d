/*
 * Carries only a source object, through EventObject's constructor.
 */
package com.mirafen.chart;

import java.util.EventObject;

public class ChartEvent extends EventObject {

    public ChartEvent(Object source) {
        super(source);
    }
}
