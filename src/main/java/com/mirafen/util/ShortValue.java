package com.mirafen.util;

/**
 * Immutable-named short holder.
 */
public final class ShortValue extends ShortHolder
{
	public ShortValue(short p_value)
	{
		super(p_value);
	}
}
