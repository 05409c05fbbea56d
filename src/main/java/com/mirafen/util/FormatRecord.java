/*
 * An ObjectBase marker whose isCurrent is true only when a scope is given and that scope's
 * sizeInts equals the stored generation.
 */
package com.mirafen.util;

public class FormatRecord
extends ObjectBase
implements Marker2
{

	private int generation;

	public FormatRecord  ()
	{
	}

	protected FormatRecord (FormatRecord record, Scope scope)
	{
		super (record, scope);
	}

	protected final boolean isCurrent  (Scope scope)
	{
		return scope != null && generation == scope.sizeInts ();
	}

}
