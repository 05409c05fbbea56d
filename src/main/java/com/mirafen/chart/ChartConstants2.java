/*
 * Adds one shared IdGenerator, created once, to the cell format constants.
 */
package com.mirafen.chart;

import com.mirafen.util.CellFormat;
import com.mirafen.util.IdGenerator;

public interface ChartConstants2 extends CellFormat
{
	public static final IdGenerator DEFAULTS = new IdGenerator();

}
