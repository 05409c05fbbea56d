/*
 * Checked exception that hands its ErrorCode unchanged to CodeException, where getCode reads it.
 */
package com.mirafen.util;

public class StyleBase extends CodeException
{
	public StyleBase (ErrorCode info)
	{
		super (info);
	}
}
