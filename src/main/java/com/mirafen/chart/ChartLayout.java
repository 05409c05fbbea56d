/*
 * Lays out one cached rectangle per child and joins consecutive rectangle centres with lines,
 * using the same chain for hit testing. attachModel sizes rectCache to the child count, and every
 * later call reads it through getRect. prepare, handleEvent and checkHit all follow one walk: in
 * single-row mode only stacked values advance the rectangle index, and a non-stacked value breaks
 * the chain. render places each item from the category and value axes, and renderOverlay paints
 * shapes only for series that are not smoothed.
 */
package com.mirafen.chart;

import app.format.Canvas;
import app.format.CellRegion;
import app.format.Rectangle2;
import com.mirafen.util.ObjectList;

/* Keeps one rectangle per child in rectCache;
 * consecutive rectangles are joined by lines
 */
class ChartLayout 
extends AbstractSeriesGroup
{
	/**
	 * Indexed like the children; it must be sized by attachModel before getRect is used.
	 */
	private ObjectList rectCache;


	ChartLayout(ChartCanvas owner)
	{		
		super(owner);
		rectCache = new ObjectList(); 		
	}


	public final void drawChildren(Rectangle2 bounds)
	{
		super.drawChildren(bounds);
		// Each cached rectangle that meets the client area grows bounds by its position shifted by
		// the owner's shadow size.
		int horzOffset = owner.shadowWidth;
		int vertOffset = owner.shadowHeight;			
		Rectangle2 client = getBounds(); 
		Rectangle2 grope;
		int count = countChildren();
		while (count-- > 0)
		{			
			grope = getRect(count);
			if (grope.intersects(client))
			{
				grope.translate(horzOffset, vertOffset);
				bounds.union(grope);
				// The cached rectangle is shifted back because it stays in rectCache; for a shadow
				// of (3, 2), a rectangle at (10, 10) joins the union at (13, 12) and is then
				// restored to (10, 10).
				grope.translate(-horzOffset, -vertOffset);			
			}
		}
	}	


	public boolean acceptsModel(ChartModel2 model)
	{
		short type = model.getChartType();
		return type == 1 || type == 8; 
	}

	
	public final void prepare(Canvas canvas)
	{
		if (isSingleRow())
		{
			// Counts only stacked points, so rectangle indices stay compact: for stacked, stacked,
			// plain, stacked, the rectangles used are 0, 1 and 2.
			int candidateIndex = 0;
			int count = this.model.getPointCount();
			Rectangle2 last = getBounds(true);
			for (int i = 0; i < count; i ++)
			{
				if (getValue(i).isStacked())
				{
					last = layoutPair(canvas, last, candidateIndex++);
				}				
				else
				{
					// A null predecessor makes the next stacked rectangle start a new chain with
					// no line drawn into it.
					last = null;
				}
			}
		}
		else
		{
			// The starting predecessor comes from getBounds; when it is null, the first pair draws
			// no line.
			Rectangle2 last = getBounds(false);
			for (int i = 0; i < countChildren(); i ++)
			{
				last = layoutPair(canvas, last, i);
			}
		}
	}

	public final void attachModel(ChartModel2 model)
	{
		super.attachModel(model);
		int count = countChildren(); 
		// The count is read after super.attachModel has run, so the cache matches the child count
		// at that point.
		ChartCanvas.sizeItems(rectCache, count);
	}
			
	
	public void render(Canvas canvas)
	{
		AxisLayout2 xAxis = getCategoryAxis();
		AxisLayout2 yAxis = getValueAxis();
		FitResult result = getDataRange();
		ValueTriple current;
		for (int i = 0; i < countChildren(); i ++)
		{
			current = result.getPoint(i);
			int x = xAxis.valueToPosition(current.getX(), false);
			int y = yAxis.valueToPosition(current.getY(), false);
			paintItem(canvas, i, x, y);
			getItemAt(i).drawInCell(canvas, x, y, 0);			
		}
	}
	
	public final void paintItem(Canvas canvas, int position, int x, int y)
	{
		Rectangle2 rect = getRect(position);
		SeriesView series = getValue(position);
		// Smoothed series only get their rectangle set from the point; other series are laid out
		// with their patterns and point count.
		if (series.isSmoothed())
			ShapePainter.setBounds(rect,x,y);
		else
			ShapePainter.layoutCell(canvas, series.getPatterns(), rect, series.getPointCount(), x, y, -1); 
	}


	final void handleEvent(SelectionHandle event)
	{		
		Rectangle2 last;
		if (isSingleRow())
		{
			int secondIndex = 0;
			int count = this.model.getPointCount();
			last = getBounds(true);
			for (int i = 0; i < count; i ++)
			{
				if (getValue(i).isStacked())
				{
					// checkHit returns null once the event is dispatched, which ends the walk.
					if ((last = checkHit(event, last, secondIndex++)) == null)
						return;
				}				
				else
				{
					last = null;
				}
			}	
		}
		else
		{
			last = getBounds(false);
			for (int i = 0; i < countChildren(); i ++)
			{
				if ((last = checkHit(event, last, i)) == null)
					break;
			}
		}
	}


	final void onClick(SelectionHandle event)
	{			
		for (int i = 0; i < countChildren(); i ++)
		{
			// Only the first rectangle that contains the point receives the click.
			if (getRect(i).containsPoint(event.owner, event.anchorX))
			{
				dispatchToGroup(event, getChildAt(i));
				break;
			}
		}
	}


	final void renderOverlay(Canvas gc)
	{
		Rectangle2 bounds = getBounds(); 
		ShapePainter proxy = owner.getShapePainter();
		for (int i = 0; i < countChildren(); i ++)
		{
			Rectangle2 rc = getRect(i);
			if (rc.intersects(bounds))
			{
				SeriesView series = getValue(i);
				if (!series.isSmoothed())
				{
					proxy.paintShape(gc, series.getPatterns(), rc, series.getPointCount());					
				}
			}
		}
	}
	
	final Rectangle2 getRect(int index)
	{
		return (Rectangle2)rectCache.get2(index);
	}

	
	Rectangle2 getBounds(boolean aggregate)
	{
		return null;
	}
	
	final int getMinIndex(int index)
	{
		// A value that indexOfValue cannot find gives -1.
		int pos = indexOfValue(index); 
		if (pos != -1)
		{
			Rectangle2 rect = getRect(pos);
			return rect.centerY();
		}
		return pos; 
	}
	
	final int getMaxIndex(int what)
	{
		// Indexes at or past the child count give -1 instead of reading the cache.
		if (what >= countChildren())
			return -1;
		return getRect(what).centerY();
	}
	
	final int getBottomIndex(int index)
	{
		if (index >= countChildren())
			return -1;
		return getRect(index).centerX();
	}
	

	private Rectangle2 checkHit(SelectionHandle event, Rectangle2 last, int index)
	{
		Rectangle2 rect = getRect(index);
		if (last != null)
		{
			// A hit lies on the segment from the previous centre to this one, and that segment
			// belongs to the child at index.
			if (math.MathUtil.isNearSegmentDefault(last.centerX(), last.centerY(), rect.centerX(), rect.centerY(), event.owner, event.anchorX))
			{
				dispatchToGroup(event, getChildAt(index));
				return null;
			}
		}		
		return rect;
	}


	private boolean isSingleRow()
	{
		// Single-row mode applies when the data model's blankMode is 0.
		return getDataModel().seriesGroups.blankMode == 0; 
	}
	
	
	private Rectangle2 layoutPair(Canvas canvas, Rectangle2 last, int position)
	{
		Rectangle2 rect = getRect(position);
		if (last != null)
		{
			SeriesView series = getValue(position);
			paintValue(canvas, series);
			int x0 = last.centerX();
			int y0 = last.centerY();						
			// The line goes from the previous rectangle's centre to this one's centre, after the
			// series value has been painted.
			canvas.drawLine(x0, y0, rect.centerX(), rect.centerY());			
		}					
		return rect;
	}
	
	public void onChange(CellRegion event)
	{
		SelectionHandle.drawItems(event, rectCache);
	}

	public final void onChangeAt(CellRegion event, int position)
	{
		SelectionHandle.drawCenter(event, getRect(position));
	}

}
