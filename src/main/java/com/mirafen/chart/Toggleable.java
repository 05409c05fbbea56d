/*
 * Declares a single query that reports whether the implementing object is active.
 */
package com.mirafen.chart;

public interface Toggleable {

    boolean isActive();
}
