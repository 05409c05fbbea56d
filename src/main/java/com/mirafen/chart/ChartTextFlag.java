package com.mirafen.chart;

import app.format.TextFormat;

/**
 * Text format that also carries a flag under its own key.
 */
public interface ChartTextFlag extends TextFormat 
{
	/**
	 * One key shared by all implementations; ChartBoolFlag sets it whenever its flag value is
	 * assigned.
	 */
	public static final FlagKey FLAG_KEY = new FlagKey();
}
