package com.mirafen.util;

public class NullArrayStrategy implements ArrayStrategy 
{
	public final ArrayStrategy resolve()
	{
		return this;
	}
	
	public final int mapIndex(int m_index, int m_mod, Scope p_scope) 
	{ 
		return m_index; 
	}

	/** @see ArrayStrategy#moveElements(Object[], Object[], int, ObjectArrayList, int, Scope) */
	public final void moveElements(Object[] p_from, Object[] p_to, int p_length, ObjectArrayList p_list, int p_mod, Scope p_scope) 
	{
		// Moving elements is not supported; copying is plain.
		throw new UnsupportedOperationException();
	}

	/** Copies the first p_length entries of p_from into p_to. */
	public final void copyElements(Object[] p_from, Object[] p_to, int p_length, ObjectArrayList p_list, int p_mod, Scope p_scope) 
	{
		// p_list, p_mod and p_scope are not used; throws if p_length exceeds either array.
		System.arraycopy(p_from, 0, p_to, 0, p_length);
	}
	
	private static Class[] EMPTY_CLASSES = new Class[0];
}
