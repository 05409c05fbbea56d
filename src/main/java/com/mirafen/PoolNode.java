package com.mirafen;

import com.mirafen.util.CellContext;

/**
 * One formula cell's value as the grid last saw it, kept in a reused list so that the next pass
 * can tell which results changed.
 */
class PoolNode
{
	/**
	 * Made once per node and reused, so each pass overwrites it in place.
	 */
	final CellContext item = new CellContext();
	PoolNode next;
}
