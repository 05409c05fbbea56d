/*
 * Adds no members; all of its behaviour comes from LinkBase.
 */
package com.mirafen.chart;

public final class ChartUtilLink extends com.mirafen.util.LinkBase {

}
