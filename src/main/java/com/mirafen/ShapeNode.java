package com.mirafen;

import app.format.Margins;
import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;

/**
 * One drawn object as laid out in one grid view. The view keeps these in a list, built again on
 * each layout; the object keeps the nodes of every view it is shown in. offset is the object's
 * pixel rectangle, bounds the same grown for the selection handles, and clip the part of it the
 * view may pick. A control object (button, drop-down, check box) gives its node a component.
 */
class ShapeNode
{
	ShapeNode next;
	/** The next node of the same object, in another view. */
	ShapeNode nextHandle;
	final GRObject object;
	final CellGridView view;
	Component component;
	Object ref;
	final Margins offset = new Margins();
	final Margins bounds = new Margins();
	final Rectangle clip = new Rectangle();
	int scale = 100;

	ShapeNode(CellGridView view, GRObject object, int left, int top, int right, int bottom)
	{
		this.view = view;
		this.object = object;
		setBounds(left, top, right, bottom);
		// The node is in the object's list before onAttach runs. A CellException there is printed,
		// and the node stays built and listed.
		object.addHandle(this);
		try {
			object.onAttach(this);
		} catch (CellException e) {
			e.printStackTrace();
		}
	}

	final void setBounds(int left, int top, int right, int bottom)
	{
		offset.set(left, top, right, bottom);
		// The clip starts as the whole object and is cut to the scrolling area below.
		clip.setBounds(left, top, right - left, bottom - top);
		// the part inside the grid's scrolling area (from the grid line it shares with the headers
		// or frozen panes, which an object on the first column or row has as its edge, up to the
		// grid's bounds, not under the tab bar or scroll bars): a component (a chart's JChart, a
		// hit target) paints only that part
		Rectangle.intersect(clip, new Rectangle(view.colAxis.frozenEnd, view.rowAxis.frozenEnd, view.bounds.right - view.colAxis.frozenEnd, view.bounds.bottom - view.rowAxis.frozenEnd), clip);
		// A FocusAware component gets both its bounds and its clip; other components get only the
		// bounds.
		if (component instanceof FocusAware) {
			((FocusAware) component).setBoundsWithClip(left, top, right - left, bottom - top, clip.x, clip.y, clip.width, clip.height);
		} else if (component != null) {
			component.setBounds(left, top, right - left, bottom - top);
		}
	}

	/**
	 * Narrows g, the graphics of the node's control (a button, check box or drop-down), to the
	 * node's clip, so that it paints only its part inside the grid's area.
	 */
	final void clip(java.awt.Graphics g)
	{
		// The clip is in view pixels while g's origin is the node's top-left: a node at left 100
		// with clip x 120 clips from x 20.
		g.clipRect(clip.x - offset.left, clip.y - offset.top, clip.width, clip.height);
	}

	/** The view's zoom, which a chart component draws its chart at. */
	final void setScale(int scale)
	{
		this.scale = scale;
		if (component instanceof JChart) {
			((JChart) component).setFrameIndex(scale);
		}
	}

	final void setVisible(boolean flag)
	{
		if (component != null) {
			component.setVisible(flag);
		}
	}

	final int getWidth()
	{
		return offset.width();
	}

	final int getHeight()
	{
		return offset.height();
	}

	/**
	 * The width and height the object is drawn at, from its own top-left corner.
	 */
	final int originX()
	{
		return offset.width();
	}

	final int originY()
	{
		return offset.height();
	}

	/**
	 * Takes the node's component out of the view it was placed in.
	 */
	final void detach()
	{
		if (component != null) {
			Container parent = component.getParent();
			if (parent != null) {
				parent.remove(component);
			}
			// Cleared so that later setBounds and setVisible calls leave the removed component
			// alone.
			component = null;
		}
	}

	/**
	 * The node's rectangle grown for the selection handles, when its object is selected in the
	 * view: the view inverts it with the selected cells. False, and rect untouched, otherwise.
	 */
	final boolean getBounds(Margins rect)
	{
		// A view with no host shows no selected objects.
		if (view.host == null || !view.host.getSelection().getSelectionState(object)) {
			return false;
		}
		rect.copy(bounds);
		return true;
	}

	/**
	 * The object's anchor that the view may put it back to (SheetView.setViewport, bit 256), or
	 * null when there is none.
	 */
	CellBounds savedState;
}
