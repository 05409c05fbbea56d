package com.mirafen.util;

/**
 * An error as exceptions carry it: the id of its message and its error code.
 */
public class ErrorCode
{
	public final int id;
	public final short code;

	/**
	 * id picks the message and code is the error code; both are fixed once set.
	 */
	public ErrorCode (int id, short code)
	{
		this.id = id;
		this.code = code;
	}

	/**
	 * Code 0 for errors known only by their message id.
	 */
	public ErrorCode (int id)
	{
		this (id, (short) 0);
	}
}
