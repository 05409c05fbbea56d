package com.mirafen.util;

/**
* Associates an object with a state.
*/

public class WrappedValue
extends SheetState
{
	private final Object value;

	public WrappedValue (Object value, SheetState context)
	{
		super (context);
		this.value = value;
	}

	public WrappedValue (Object value)
	{
		// Without an explicit state, each wrapped value gets its own new SheetState.
		this (value, new SheetState ());
	}
}
