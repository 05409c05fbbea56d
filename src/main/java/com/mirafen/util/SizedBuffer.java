/*
 * Checked exception that carries the given ErrorCode, which getCode reads its code from.
 */
package com.mirafen.util;

public class SizedBuffer extends CodeException
{
	public SizedBuffer (ErrorCode config)
	{
		super (config);
	}
}
