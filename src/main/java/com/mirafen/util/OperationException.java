package com.mirafen.util;

/**
 * Thrown when the program refuses an edit, such as one on a protected sheet.
 */
public class OperationException extends CodeException
{
	/**
	 * Message id only; its error code is 0.
	 */
	public static final ErrorCode DENIED = new ErrorCode (0x4000000E);

	public OperationException (ErrorCode errorCode)
	{
		super (errorCode);
	}
}
