package com.mirafen.util;

/**
 * One digit area of a number being formatted (integer, fraction or exponent): the digits still
 * to be written and the count of digit placeholders left in the format.
 */
public class FormatFlags
extends CharScanner
{
	public boolean fractional;
	public boolean grouping;
	public int count;

	/**
	 * Starts with no digits; setDigits gives them.
	 */
	public final void prepare()
	{
		setChars(null, 0, 0);
	}

	public final void setDigits(CharBuffer digits)
	{
		setSource(digits);
	}

	public final char nextDigit()
	{
		return next();
	}

	/**
	 * True when no digit is left other than '0'.
	 */
	public final boolean isZero()
	{
		for (int i = pos; i < limit; i++)
			if (chars[i] != '0')
				return false;
		return true;
	}
}
