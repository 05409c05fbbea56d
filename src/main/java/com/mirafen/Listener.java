package com.mirafen;

import java.awt.Graphics;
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
		chart.paintBase(g);
	}

	final void onRefresh()
	{
		chart.repaint();
	}

	final void onBoundsChanged(int x, int y, int w, int h, int cx, int cy, int cw, int ch)
	{
		chart.setBounds(x, y, w, h);
	}
}
