package com.mirafen.chart;

import app.format.CellRegion;

public class ChartItem implements ChartItem2
{

	public SeriesView view;
	public SeriesGroup group;

	/**
	 * Creates the item's drawing object through the group right away, so drawing is set for this
	 * constructor.
	 */
	public ChartItem(SeriesGroup Advanced)
	{
		this.group = Advanced;

		drawing = this.group.createItem(this);
		
	}

	DrawingObject drawing;

	private final int findIndex()
	{

		return group.getChildList().indexOf(this);
	}

	/**
	 * The drawing is re-owned only when it exists; the view must not be null.
	 */
	final void setParent(SeriesView view, boolean fromSaved)
	{
		this.view = view;

		if (drawing != null)
			drawing.setOwner(this.view.getPlotInfo(), fromSaved);

	}

	/**
	 * This constructor leaves group and view null until bind is called.
	 */
	ChartItem()
	{
		this.drawing = new DrawingObject();
	}

	final void bind(SeriesGroup Advanced, SeriesView view)
	{
		this.group = Advanced;
		this.view = view;

		this.drawing.attach(this, this.view.getPlotInfo());

	}

	/**
	 * Deletes the group this item belongs to.
	 */
	public void delete()
	{
		group.delete();
	}

	/**
	 * @param bounds
	 *  The rectangle to repaint
	 */
	public void visit(CellRegion bounds)
	{
		int index = findIndex();
		if (index != -1)
			group.onChangeAt(bounds, index);
	}

	/**
	 * Fills in the axis id and lets the group fill in its indices.
	 */

	public void fillPoints(int[] bounds)
	{
		bounds[1] = view.getAxisId();
		group.getIndexInto(bounds);

	}

	/**
	 * Gets the series view this item belongs to.
	 */
	public Object getTarget()
	{
		return view;
	}

	public boolean isDisplayed()
	{
		return true;
	}

	public short getType()
	{
		return 11;
	}
}
