package com.mirafen;

import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;

/**
 * The behaviour a widget on a sheet (CheckBoxCell, JChart) hands its painting, mouse, refresh and
 * bounds to: the widget's own Swing behaviour, reached through its paintSuper/paintBase and
 * processMouseSuper; a choice made on a check box repaints the view it lies on.
 */
class Listener
{
	private final CheckBoxCell box;
	private final JChart chart;
	/** The part of the chart a view shows (onBoundsChanged), in its parent's coordinates. */
	private Rectangle clipBounds;

	Listener(CheckBoxCell box)
	{
		this.box = box;
		this.chart = null;
	}

	Listener(JChart chart)
	{
		this.box = null;
		this.chart = chart;
	}

	final void paintGraphics(Graphics g)
	{
		box.paintSuper(g);
	}

	final void handleMouse(MouseEvent e)
	{
		box.processMouseSuper(e);
	}

	final void handleAction(ActionEvent e)
	{
		if (box.getView() != null)
			box.getView().invalidateView();
	}

	final void refresh()
	{
		box.repaint();
	}

	final void setBoundsWithClip(int x, int y, int w, int h, int cx, int cy, int cw, int ch)
	{
		box.setBounds(x, y, w, h);
	}

	final void onPaint(Graphics g)
	{
		// With no clip set (a chart no view placed), the whole chart is painted, as ImageComponent
		// paints; bounds at (100,50) and clip (120,50,30,20) give clipRect(20,0,30,20).
		if (clipBounds != null)
			g.clipRect(clipBounds.x - chart.getX(), clipBounds.y - chart.getY(), clipBounds.width, clipBounds.height);
		chart.paintBase(g);
	}

	final void onRefresh()
	{
		chart.repaint();
	}

	final void onBoundsChanged(int x, int y, int w, int h, int cx, int cy, int cw, int ch)
	{
		clipBounds = new Rectangle(cx, cy, cw, ch);
		chart.setBounds(x, y, w, h);
	}
}
