package com.mirafen.util;

/**
 * List of IndexedNode values that keeps each node's index in step
 * with its slot in the list.
 */
public class NodeList2 extends ObjectList
{
	/**
	 * Node list whose slot positions are mirrored in each node's index.
	 */
	public NodeList2() 
	{
	}

	/**
	 * The capacity argument is ignored.
	 */
	public NodeList2(int capacity) 
	{
	}

	public Copyable duplicate2(Scope p_scope)
	{
		NodeList2 copy = new NodeList2();
		copy.copy(this, p_scope);
		return copy;
	}

	/**
	 * Compact out removed IndexedNode entries from p_index onward.
	 * Entries before p_index are left as-is.
	 */
	public final void removeDead(int p_index)
	{
		int dst = p_index;
		int size = this.size;
		for (int src = p_index; src < size; src++) 
		{
			// Surviving entries shift down in order; every source slot is cleared first so no
			// duplicate reference stays behind.
			IndexedNode node = (IndexedNode) items[src];
			items[src] = null;
			if (null != node && !node.isRemoved()) 
				items[dst++] = node;
		}
		release2();
	}

	// Pull entry at row from p_other into this list and return resolved index.
	public final int resolveAt(NodeList2 p_other, int p_row, Scope p_scope) 
	{
		IndexedNode node = (IndexedNode) p_other.items[p_row];
		return node.isRemoved() ? findSlot(node, p_scope) : node.getIndex();
	}

	// Find an equivalent entry, or append a duplicate of the node.
	// Sets the node's index to the found/appended position.
	public final int findSlot(IndexedNode p_node, Scope p_scope) 
	{
		// Searches from the end; a match reuses that row, otherwise a duplicate of the node is
		// appended.
		for (int row = size; --row >= 0;) 
		{
			BaseValue value = items[row];
			if (null != value && value.equalsWithContext(p_node, p_scope))
			{
				p_node.setIndex(row);
				return row;
			}
		}
		int index = append2((BaseValue) p_node.duplicate2(p_scope));
		p_node.setIndex(index);
		return index;
	}

	// Return the index of an equivalent entry, else put the node into the lowest empty slot or append it
	public final int indexOfOrAdd(IndexedNode p_node)
	{
		int result = -1;
		// The loop runs backward, so result holds the lowest empty slot once it finishes.
		for (int row = size; --row >= 0;)
		{
			BaseValue value = items[row];
			if (null == value)
				result = row;
			else
				if (value.equalsValue(p_node)) return row;
		}
		if (result == -1) return append2(p_node);
		items[result] = p_node;
		return result;
	}
	
	// Return true if any remaining entries live at >= p_index
	public final boolean hasLiveAt(int p_index) 
	{
		// True when some entry at or past p_index is removed or null.
		return (countLiveBefore(p_index) < size);
	}

	// Reindex entries below p_size, mark the rest removed
	public final void truncate(int p_size) 
	{
		reindexRange(0, p_size);
		releaseAll(p_size, size);
	}
	
	// Sync up the index of all contents
	public final void reindexAll() 
	{
		reindexRange(0, size);
	}
	
	// Set index on all non-null entries in range
	private void reindexRange(int p_from, int p_to)
	{
		for (int i = p_from; i < p_to; i++) 
		{
			IndexedNode node = (IndexedNode) items[i];
			if (null != node) node.setIndex(i);
		}
	}
	
	// remove() is called on all entries
	public final void releaseAll()
	{
		releaseAll(0, size);
	}

	// remove() is called on all entries in range
	private void releaseAll(int p_from, int p_to)
	{
		for (int i = p_from; i < p_to; i++) 
		{
			IndexedNode node = (IndexedNode) items[i];
			if (null != node) node.remove();
		}
	}

	/**
	 * Reindex entries up to p_row, then give the live entries past p_row
	 * consecutive indices. Returns the next free index.
	 */
	public final int countLiveBefore(int p_row)
	{
		int row;
		// Reindex the entries before p_row:
		for (row = 0; row < p_row; row++) 
			if (null != items[row]) ((IndexedNode) items[row]).setIndex(row);
		// Number the remaining live entries:
		int out = p_row;
		for (int length = size; row < length; row++) 
		{
			IndexedNode node = (IndexedNode) items[row];
			if (null != node && !node.isRemoved()) 	
			{
				node.setIndex(out++);
			}
		}
		return out;
	}

	public final void setAt(int p_index, BaseValue p_value)
	{
		items[p_index] = p_value;
	}

}
