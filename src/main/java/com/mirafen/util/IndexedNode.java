package com.mirafen.util;

public class IndexedNode extends BaseValue
{

	/**
	 * Index state:
	 * <ul>
	 *   <li> i>=0 : current slot index
	 *   <li> i==-1: removed
	 *   <li> i==-2: removed, then marked stale
	 *   <li> i==-3: not yet assigned
	 * </ul>
	 */
	private int index = -3;

	public final int getIndex()
	{
		return index;
	}
	
	public final boolean isAssigned()
	{
		return index>=0;
	}

	public final boolean isRemoved()
	{
		return index == -1;
	}

	public final boolean isStale()
	{
		return index == -2;
	}
	
	public final void setIndex(int p_index)
	{
		index = p_index;	
	}
	
	public void remove()
	{
		index = -1;
	}
	
	public void markStale()
	{
		// Only a removed node can become stale; nodes that are assigned or not yet assigned are
		// left as they are.
		if (index == -1) index = -2;
	}

	public void invalidate() 
	{
		markStale();
	}
	
}
