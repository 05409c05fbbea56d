/*
 * A StyleBase built from an ErrorCode. It uses the shared DEFAULT_INFO instance when no code is
 * given.
 */
package com.mirafen.util;

public class DefaultStyle
extends StyleBase
{

	public static final ErrorCode DEFAULT_INFO = new ErrorCode (1073741828, (short) 35);

	public DefaultStyle  (ErrorCode info)
	{
		super (info);
	}

	public DefaultStyle  ()
	{
		this (DEFAULT_INFO);
	}

}
