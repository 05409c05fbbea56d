/*
 * Hands out increasing ints, starting at zero, from one static counter shared by every instance.
 */
package com.mirafen.util;

public final class IdGenerator
extends FormatSetter
{

	private static int counter;

	public final int nextId  ()
	{
		return counter++;
	}

}
