/*
 * Exception carrying one of two error codes; the no-argument constructor uses SMALL_UNIT.
 */
package com.mirafen.util;

public class StyleUnits extends CodeException {
	public static final ErrorCode SMALL_UNIT =
		new ErrorCode( 2 );
	public static final ErrorCode LARGE_UNIT =
		new ErrorCode( 25 );

public StyleUnits() {
	this( SMALL_UNIT );
}
public StyleUnits( ErrorCode fillStyle ) {
	super( fillStyle );
}

}
