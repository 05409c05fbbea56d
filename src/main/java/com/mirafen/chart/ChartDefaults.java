/*
 * Declares an empty final class that adds nothing to ObjectBase.
 */
package com.mirafen.chart;

public final class ChartDefaults extends com.mirafen.util.ObjectBase {
}
