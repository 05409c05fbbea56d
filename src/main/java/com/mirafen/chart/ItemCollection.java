package com.mirafen.chart;

import com.mirafen.util.ObjectArrayList;

/**
 * The drawing objects of one series group taken together (all the points of a series, as a
 * selection or as legend entries), with the group they come from.
 */
class ItemCollection
{
	private SeriesGroup owner;

	private ObjectArrayList list = new ObjectArrayList(DrawingObject.class);

	final void setOwner(SeriesGroup owner)
	{
		this.owner = owner;
	}

	final SeriesGroup getOwner()
	{
		return owner;
	}

	final ObjectArrayList getList()
	{
		return list;
	}
}
