/*
 * Restricted access tied to one class, passing flags true, false, false, true to its base.
 */
package com.mirafen.util;

public class ClassAccess extends RestrictedAccess 
{
	public ClassAccess(Class c) 
	{
		super(true, false, false, true);
		targetClass = c;
	}

	private Class targetClass;
}
