package com.mirafen.chart;

import app.format.Canvas;
import app.format.Rectangle2;

/**
 * The area a pie plot group (the 2-D SeriesCollection, the 3-D pie plot) lays its pies out in, with
 * the state of its passes: the measure pass takes the area from the group, the layout pass marks
 * it laid out, and an update asks for a new layout.
 */
public class RenderState
{
	private ChartElementGroup owner;

	private Rectangle2 bounds = new Rectangle2();

	private boolean drawn;

	public RenderState(ChartElementGroup owner)
	{
		this.owner = owner;
	}

	/**
	 * After an update nothing is drawn until the next layout pass.
	 */
	public final void reset()
	{
		// The bounds are kept, so isEmpty does not change here.
		drawn = false;
	}

	/**
	 * Measure pass: the group's own rectangle, as layoutItems left it, is the pie area.
	 */
	public final void markPainted()
	{
		// Each measure pass overwrites the area.
		bounds.setFrom(owner);
	}

	/**
	 * Layout pass. A chart laid out without a measure pass takes the group's rectangle here.
	 */
	public final void markDrawn()
	{
		drawn = true;
		// Only an empty area is filled, so the result of a measure pass stands.
		if (bounds.isEmpty())
		{
			bounds.setFrom(owner);
		}
	}

	/**
	 * True once laid out since the last update, with an area to draw in.
	 */
	public final boolean isDirty()
	{
		return drawn && !bounds.isEmpty();
	}

	public final boolean isEmpty()
	{
		return bounds.isEmpty();
	}

	/**
	 * The chart lays its parts out itself (ChartCanvas.visible), so the pie area follows the labels
	 * and the plot follows the pie.
	 */
	public final boolean isActive()
	{
		return owner.canvas.visible;
	}

	public final boolean isEnabled()
	{
		return owner.isEnabled();
	}

	public final Rectangle2 getBounds()
	{
		return bounds;
	}

	/**
	 * Sets the layout's bounds to the pie square: the area, less room for the widest and tallest
	 * visible label when the chart lays itself out (the labels are measured by paintLabels
	 * before), as a square on its shorter side, centred on the longer one.
	 */
	public final void applyLayout(LabelLayout layout, Canvas canvas)
	{
		Rectangle2 area = layout.bounds;
		// The square is built in the layout's bounds; this object's area stays unchanged.
		area.setFrom(bounds);
		if (isActive())
		{
			int labelWidth = 0;
			int labelHeight = 0;
			for (int i = 0, count = layout.labelCount(); i < count; i++)
			{
				DrawingObject label = layout.group.getItemAt(i);
				if (label.isVisible())
				{
					labelWidth = Math.max(labelWidth, label.width);
					labelHeight = Math.max(labelHeight, label.height);
				}
			}
			// The labels must already be measured, or the sizes taken here are stale.
			area.inflate(-labelWidth, -labelHeight);
		}
		int side = Math.min(area.width, area.height);
		// For a 400 by 300 area at the origin: side 300, square at (50, 0). Half of an odd side
		// rounds down.
		area.setBounds(area.centerX() - side / 2, area.centerY() - side / 2, side, side);
	}
}
