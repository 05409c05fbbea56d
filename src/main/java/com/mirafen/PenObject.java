/*
 * Draws an oval filling the given width and height, reserves half the pen weight as pixel margins
 * around it, and hit-tests the handles, when selected, before the ellipse.
 */
package com.mirafen;

import com.mirafen.util.Scope;

public class PenObject
	extends GRRectangle
{
	private app.format.Margins		cachedMargins;
	public PenObject(AxisMetrics metrics)
	{
		super(metrics);
	}
	final GRObject createCopy(AxisMetrics newWorkBook,Scope scope)
	{
		PenObject obj = new PenObject(newWorkBook);
		obj.copy(this, scope);
		return obj;
	}
	final void layoutHandle(CellGridView view,ShapeNode handle,int width,int height,app.format.Margins bounds)
	{
		view.painter.setPen(lineStyle);
		view.painter.setPenPattern(fillStyle);
		view.painter.drawOval(0, 0, width, height);
	}
	final void clearBounds(app.format.Canvas graphics,app.format.Margins bounds)
	{
		int lineWidth = getPen().getWeight();
		// Half the pen weight in pixels, rounded: 5 pixels gives 2.5 + 0.5, truncated to 3.
		int lineW = (int) (graphics.toPixelX(lineWidth) / 2.0 + 0.5);
		int lineH = (int) (graphics.toPixelY(lineWidth) / 2.0 + 0.5);
		bounds.left = lineW;
		bounds.top = lineH;
		bounds.right = lineW;
		bounds.bottom = lineH;
	}
	final app.format.Margins getBoundsAt(app.format.Canvas graphics,int start_x,int start_y)
	{
		if (cachedMargins == null)
			cachedMargins = new app.format.Margins();
		// One instance is reused, so each call overwrites the previous result.
		clearBounds(graphics,cachedMargins);
		// Zero margins on every side return null.
		if (cachedMargins.left == 0 && cachedMargins.top == 0 && cachedMargins.right == 0 && cachedMargins.bottom == 0)
			return null;
		return cachedMargins;
	}
	public final short getType()
	{
		return 3;
	}
	final boolean hitTest(CellEditor view,int width,int height,int x,int y,boolean selected,report.ViewState tracker)
	{
		hitKind = 8;
		boolean hit = (selected && hitHandle(view,width,height,x,y,tracker));
		// Otherwise a point counts only within three pixels outside the box.
		if (!hit)
			if (x >= -3 &&
				x < width + 3 &&
				y >= -3 &&
				y < height + 3)
			{
				hit = hitEllipse(width,height,x,y,fillStyle.getPattern() == 0);
			}
		return hit;
	}
	final void setClipRect(CellEditor view,app.format.Canvas graphics,int width,int height)
	{
		int x = 0;
		int y = 0;
		// A negative size moves the origin to the far corner: width -40 gives x -40 and width 40.
		if (width < 0)
		{
			x = width;
			width = -width;
		}
		if (height < 0)
		{
			y = height;
			height = -height;
		}
		graphics.drawOval(x, y, width, height);
	}
}
