package com.mirafen.util;

/**
 * Unchecked carrier of a checked exception, which stays its cause.
 */
public class WrappedException extends RuntimeException
{
	/**
	 * The checked exception is kept as getCause() for callers to unwrap.
	 */
	public WrappedException (Throwable cause)
	{
		super (cause);
	}
}
