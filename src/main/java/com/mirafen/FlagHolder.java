package com.mirafen;

/**
 * Read-only access to three status flags.
 */
interface FlagHolder
{
	boolean isDirty();
	boolean isReadOnly();
	boolean isActive();
}
