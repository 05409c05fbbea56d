/*
 * Stores the four constructor flags in order alongside a HashMap; instantiate throws
 * IllegalAccessException for every class and id.
 */
package com.mirafen.util;

import java.util.HashMap;

public class RestrictedAccess 
{
	public RestrictedAccess(boolean flag0, boolean flag1, boolean flag2, boolean flag3) 
	{
		flags[0] = flag0;
		flags[1] = flag1;
		flags[2] = flag2;
		flags[3] = flag3;
	}

	private boolean flags[] = new boolean[4];

	private HashMap cache = new HashMap();

	// Instance creation is always denied.
	public final synchronized Object instantiate(Class c, int id) throws IllegalAccessException 
	{
		throw new IllegalAccessException();
	}
}
