package com.mirafen.util;

public class StyleUnits extends CodeException {
	/**
	 * These are shared constant instances; the default constructor uses SMALL_UNIT.
	 */
	public static final CellRecordRef SMALL_UNIT =
		new CellRecordRef( 2 );
	public static final CellRecordRef LARGE_UNIT =
		new CellRecordRef( 25 );

public StyleUnits() {
	this( SMALL_UNIT );
}
public StyleUnits( CellRecordRef fillStyle ) {
	super( fillStyle );
}

}
