package com.mirafen;

/**
 * The fill that a view's settings give the cells behind drawing objects: none once cleared.
 */
public class DrawAttributes
{
	ObjectProperties owner;
	/**
	 * -1 stands for no fill; reset and clearFill both restore it.
	 */
	public int fill = -1;

	public DrawAttributes(ObjectProperties owner)
	{
		this.owner = owner;
	}

	public final void reset()
	{
		fill = -1;
	}

	public final void copy(DrawAttributes from)
	{
		fill = from.fill;
	}

	public final void clearFill()
	{
		fill = -1;
	}
}
