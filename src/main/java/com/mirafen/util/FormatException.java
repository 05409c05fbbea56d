package com.mirafen.util;

/**
 * Base of the library's checked exceptions; thrown alone when data is not in the expected format.
 */
public class FormatException extends Exception
{
	/**
	 * Carries no cause or message; the type alone tells the failure.
	 */
	public FormatException ()
	{
	}

	public FormatException (Throwable cause)
	{
		super (cause);
	}
}
