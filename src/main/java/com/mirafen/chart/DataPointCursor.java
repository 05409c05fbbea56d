package com.mirafen.chart;

import app.format.Canvas;
import app.format.Point2;
import app.format.Rectangle2;

public class DataPointCursor extends Rectangle2
{
	private SeriesGroup2	owner;

	private int pointIndex;

	private int span;

	com.mirafen.util.CharBuffer labels;

	DataPointCursor(SeriesGroup2 owner)
	{
		this.owner = owner;
	}

	final void paint(Canvas g,TextBlock format)
	{
		if (labels != null)
			g.drawText(labels,this,format.getFormat());
	}

	/**
	 * Binds the cursor to point l and formats its label from row k; an empty result drops the
	 * label so paint draws nothing.
	 */
	final void setPoint(int k,int l)
	{
		pointIndex = l;

		ChartGroupBase plotmodel = getPlotModel();

		com.mirafen.util.FormulaWriter w = owner.lineSpec.getWriter();

		plotmodel.metrics.formatCell(k,pointIndex,w);

		if (w.length() > 0)
		{
			if (labels == null)
				labels = new com.mirafen.util.CharBuffer();

			labels.load(w);
		}
		else
			labels = null;

		int ai[] = plotmodel.sliceIndexes;

		if (ai != null)
		{
			// Level k 0 clears the point's level; a nonzero k is recorded only when a label was
			// produced, so unlabelled points keep their old level.
			if (k == 0)
				ai[pointIndex] = 0;
			else
				if (labels != null)
					ai[pointIndex] = k;
		}

		// Each new point starts covering only itself; advance may widen it.
		span = 1;
	}

	/**
	 * Grows span by the run of following points whose level is below k, stopping at the first
	 * equal or higher level or at the end of levels.
	 */
	final void advance(int k)
	{
		if (labels != null)
		{
			int ai[] = getPlotModel().sliceIndexes;

			// widen the label over the following points of a lower level
			for (int i = ai != null ? ai.length : 0,j = pointIndex + 1; j < i && ai[j] < k; j++)
				span++;
		}
	}

	final void layout(Canvas g)
	{
		ChartGroupBase plotmodel = getPlotModel();
		
		Point2 addpoint = owner.lineSpec.acquirePoint();
		
		int k = plotmodel.metrics.getPosition(pointIndex);

		int m = owner.layoutOffset;

		plotmodel.setAnchor(addpoint,k,span);

		int l = addpoint.x;

		int i1 = addpoint.y;
		
		// The pooled point is released only after its x and y are copied out, since the pool may
		// hand it out again.
		owner.lineSpec.releasePoint();

		// Horizontal plots push the label left or right of the anchor by the owner's offset;
		// vertical plots push it above or below. Reversal picks the side.
		if (plotmodel.compact)
		{
			if (plotmodel.reversed)
			{
				l += m;
			}
			else
				l -= m + width;

			i1 = g.subtractHalfScaled(i1,height,false);
		}
		else
		{
			l = g.subtractHalf(l,width,false);

			if (plotmodel.reversed)
			{
				i1 -= m + height;
			}
			else
				i1 += m;
		}

		setLocation(l,i1);
	}

	final void refresh()
	{
		ChartGroupBase plotmodel = getPlotModel();
		
		int k = plotmodel.metrics.getPosition(pointIndex);

		plotmodel.axis.computeSize(this,k,span);

		refWidth = width;

		refHeight = height;
	}

	/**
	 * Folds this label's size into the owner's running maximum, so every cursor must be measured
	 * before that maximum is used.
	 */
	final void measure(Canvas g,TextBlock format)
	{
		format.paint(g,this,labels);

		Point2 addpoint = owner.size;
		
		addpoint.x = Math.max(addpoint.x,width);
		
		addpoint.y = Math.max(addpoint.y,height);
	}

	private final ChartGroupBase getPlotModel()
	{
		return owner.owner;
	}

	/**
	 * The extent the axis gives this label for its span (refresh), kept apart from the measured
	 * size, so that SeriesGroup2 can hand the first label's extent to the others of the level.
	 */
	int refWidth;

	int refHeight;

	/**
	 * Takes the extent of another label of the same level instead of asking the axis again.
	 */
	final void matchExtent(int w,int h)
	{
		refWidth = w;

		refHeight = h;

		setSize(w,h);
	}
}
