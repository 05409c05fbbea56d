package com.mirafen.util;

/**
 * Holds one short value.
 */
public class ShortHolder
{
	/**
	 * Fixed at construction.
	 */
	public final short value;

	public ShortHolder(short p_value)
	{
		value = p_value;
	}
}
