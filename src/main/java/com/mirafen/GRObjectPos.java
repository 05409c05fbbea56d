package com.mirafen;

/**
 * Position of a drawn object in sheet coordinates: columns from x1 to x2 and rows from y1 to y2,
 * each a cell index with the fraction of the cell past it. A line or arc flips its copy to show
 * the direction it is drawn in.
 */
public class GRObjectPos
{
	double x1;
	double y1;
	double x2;
	double y2;

	GRObjectPos(double x1, double y1, double x2, double y2)
	{
		this.x1 = x1;
		this.y1 = y1;
		this.x2 = x2;
		this.y2 = y2;
	}

	public final double getX1()
	{
		return x1;
	}

	public final double getY1()
	{
		return y1;
	}

	public final double getX2()
	{
		return x2;
	}

	public final double getY2()
	{
		return y2;
	}

	/**
	 * Swaps the left and right edges.
	 */
	final void flipHorizontal()
	{
		// After a flip x1 can be greater than x2, so a reader gets the edges in drawing order.
		double x = x1;
		x1 = x2;
		x2 = x;
	}

	/**
	 * Swaps the top and bottom edges.
	 */
	final void flipVertical()
	{
		double y = y1;
		y1 = y2;
		y2 = y;
	}
}
