package com.mirafen;

import app.format.Point2;

/**
 * One point of a polygon being drawn, in the view's pixels, linked to the point drawn after it.
 */
final class PathNode extends Point2
{
	/**
	 * Links the points in the order they were drawn.
	 */
	PathNode next;

	PathNode(int x, int y)
	{
		super(x, y);
	}
}
