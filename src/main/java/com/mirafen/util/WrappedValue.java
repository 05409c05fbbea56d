package com.mirafen.util;

/**
* Associates an object with a state.
*/

public class WrappedValue
extends FormatException
{
	private final Object value;

	public WrappedValue (Object value, FormatException context)
	{
		super (context);
		this.value = value;
	}

	public WrappedValue (Object value)
	{
		// Without an explicit state, each wrapped value gets its own new FormatException.
		this (value, new FormatException ());
	}
}
