package app.sheet;

/**
 * Range error whose message codes come from the constants below.
 */
public class RangeException extends com.mirafen.util.StyleUnits {

	public static final com.mirafen.util.ErrorCode ERR_NOT_ALLOWED = 
		new com.mirafen.util.ErrorCode( 1073741853 );
	
	public static final com.mirafen.util.ErrorCode ERR_BAD_PARAM = 
		new com.mirafen.util.ErrorCode( 1073741848,(short)4 );
	
	public static final com.mirafen.util.ErrorCode ERR_MISSING = 
		new com.mirafen.util.ErrorCode( 1073741841,(short)7 );
	
	public RangeException( com.mirafen.util.ErrorCode msg ) {
		super( msg );
	}
	

	/** A fill target that is not the source's size nor a whole number of its tiles. */
	public static final com.mirafen.util.ErrorCode SIZE_MISMATCH =
		new com.mirafen.util.ErrorCode( 0,(short)2 );

}
