/*
 * Per-thread scope holding two handle tables and a parent link. currentScope takes one from a
 * thread-local pool; pushFrame and popFrame mark and roll back the long table, through which
 * lookups and registrations go.
 */
package com.mirafen.util;

public class Scope extends BaseValue
{

	private Scope parent;
	
	private static ThreadLocal current = new Token2();

	private final HandleTable longs = new HandleTable(null);
	private final HandleTable ints = new HandleTable(null);
	
	public final boolean isPending()
	{
		return false;
	}
	
	public final boolean isLocked()
	{
		return false;
	}
	
	// Takes a scope from the current thread's pool, or creates one
	public final static Scope currentScope()
	{
		// A null from the pool falls back to a newly created Scope.
		Scope result = ((ItemPool) current.get()).acquire();
		if (result==null) result = new Scope();
		return result;
	}
	
	public final boolean isBusy()
	{
		// Both checks always return false, so this is always false.
		return (isPending() || isLocked());
	}

	public final void pushFrame()
	{
		longs.mark();
	}

	public final void popFrame()
	{
		longs.rollback();
	}

	public final boolean hasLong(long p_value)
	{
		return longs.isCurrent(p_value);
	}
	
	public final Handle lookup(long p_key, Handle p_value)
	{
		return longs.lookup(p_key, p_value);
	}
	
	public final long register(Handle p_key, Handle p_value)
	{
		return longs.register(p_key, p_value);
	}
	public final int sizeInts()
	{
		return ints.size();
	}
	
	/**
	 * Static accessors give package code access to the private parent link.
	 */
	static final Scope parentOf(Scope p_self)
	{
		return p_self.parent;
	}
	
	static final Scope setParent(Scope p_self, Scope p_scope)
	{
		return p_self.parent = p_scope;
	}

}
