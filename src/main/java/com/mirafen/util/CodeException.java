package com.mirafen.util;

/**
 * Exception carrying an error code.
 */
public class CodeException extends FormatException
{
	/**
	 * Set once at construction; every constructor fills it, so it is never null.
	 */
	public final ErrorCode errorCode;

	public CodeException (ErrorCode errorCode)
	{
		this.errorCode = errorCode;
	}

	/**
	 * The code goes under message id 0.
	 */
	public CodeException (short code)
	{
		this (new ErrorCode (0, code));
	}

	/**
	 * Wraps a caught failure as a general error (code 1), keeping it as the cause.
	 */
	public CodeException (Throwable cause)
	{
		super (cause);
		// 1 is the general error code; the message id stays 0.
		this.errorCode = new ErrorCode (0, (short) 1);
	}

	/**
	 * Taken from errorCode, so it is the same value whichever constructor was used.
	 */
	public final short getCode ()
	{
		return errorCode.code;
	}
}
