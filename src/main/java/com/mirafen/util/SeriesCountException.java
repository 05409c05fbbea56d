package com.mirafen.util;

/**
 * Thrown when the chart data does not hold the number of series that a chart type needs (a
 * high-low-close stock chart needs three): the selection is inappropriate for that chart.
 */
public class SeriesCountException extends CodeException {
	/**
	 * Message id 35 with code 0; every instance shares this one ErrorCode.
	 */
	public static final ErrorCode WRONG_SELECTION =
		new ErrorCode( 35 );

public SeriesCountException() {
	super( WRONG_SELECTION );
}

}
