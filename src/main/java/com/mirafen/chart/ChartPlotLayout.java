/*
 * Lays out the second plot of a split chart to the right of the owner ChartPlot. Marker count sets
 * the gap, and label count sets the height as a percent of the owner plot's width. When stacked,
 * slices become rectangles stacked in one bar, each as high as its share of formatter.scale.
 * Otherwise layoutBars does the work. Hit, change and dispatch calls are passed to the owner or
 * its points.
 */
package com.mirafen.chart;

import app.format.CellRegion;
import app.format.Canvas;
import app.format.PatternStyle;
import app.format.PointList;
import app.format.Rectangle2;

class ChartPlotLayout extends BarPlot
{

	private ChartPlot owner;

	private PatternStyle labelFormat;

	ChartPlotLayout(ChartCanvas chartcontext, ChartPlot view)
	{
		super(chartcontext,false);
		this.owner = view;
	}

	public final boolean acceptsModel(ChartModel2 td)
	{
		// Accepts only models of type 10.
		return td.getType() == 10;
	}

	public final int getStartAngle()
	{
		return owner.getStartAngle();
	}

	public final void dispatchToItem(SelectionHandle rd,DrawingObject ri)
	{
		owner.dispatchToItem(rd,ri);
	}

	public final void dispatchToGroup(SelectionHandle rd,ChartItem yi)
	{
		owner.dispatchToGroup(rd,yi);
	}

	public final void prepare(Canvas g)
	{
		// A zero or negative total has no slices, so only sector 0's outline is drawn, using
		// pattern 13 with the first point's axis color. The pattern style is made once and kept.
		if (formatter.scale > 0.0D)
		{
			super.prepare(g);
		}
		else
		{
			g.setColor(getValue(0).getData().getAxis().getSecondValue());
			if (labelFormat == null)
			{
				labelFormat = new PatternStyle();
				labelFormat.setPattern(13);
			}

			g.setPenPattern(labelFormat);

			if (isStacked())
			{
				ChartCanvas.drawBounds(g,(PointList) getSector(0));
			}
			else
			{
				ChartCanvas.drawBounds(g,getSector(0));
			}
		}
	}

	public final void render(Canvas g)
	{
		if (isStacked())
		{
			layoutHorizontal(g);
		}
		else
		{
			layoutVertical(g);
		}
	}

	private int getBarWidth()
	{
		return getSeriesCollection().getMarkerCount();
	}

	private int getBarHeight()
	{
		return getSeriesCollection().getLabelCount();
	}

	private void layoutHorizontal(Canvas g)
	{
		int barwidth = getBarWidth();
		int barheight = getBarHeight();
		formatter.paintLabels(g);

		Rectangle2 retval = formatter.bounds;
		Rectangle2 plotregion = owner.formatter.bounds;
		ChartElementGroup data = getLayoutHost();
		// The gap is a quarter of a percent per marker: right edge 300, width 200 and barwidth 100
		// give x = 300 + 200 * 100 / 400 = 350. Up to 100 the height is barheight percent of the
		// owner width, centered: 50 of 200 gives 100, starting at y + 50. Above 100 the host's
		// full height is used.
		int plotx = plotregion.right() + plotregion.width * barwidth / 400;
		retval.setBounds(
				plotx,
				barheight <= 100 ? plotregion.y
						+ (plotregion.width - plotregion.width * barheight / 100) / 2
						: data.y,
				data.right() - plotx - 1,
				barheight <= 100 ? plotregion.width * barheight / 100 : data.height);

		Rectangle2 cellrect = super.owner.newRect();
		FitResult ap = getDataRangeFor(false);

		int rectwidth = retval.width;
		int plotx2 = retval.x;
		int ploty = retval.y;
		double total = formatter.scale;
		if (total > 0.0D)
		{
			for (int i = 0; i < childCount(); i++)
			{
				// Each slice is as high as its share: Y 30 of total 60 in a bar of height 100
				// gives 50.
				double d2 = ap.getPoint(i).getY() / total;

				int rectheight = 0;

				// the last slice takes the remaining height so rounding leaves no gap
				if (i != childCount() - 1)
				{
					rectheight = (int) (retval.height * d2);
				}
				else
				rectheight = retval.bottom() - ploty;

				ScaledBounds nb1 = getSector(i);

				cellrect.setBounds(plotx2,ploty,rectwidth,rectheight);
				nb1.setBounds(cellrect);
				ploty += rectheight;
				RotatedLabel modelseries = getSeriesPoint(i);

				// The angle passed is measured from the slice's right-middle point to the bar's
				// center.
				drawSector(
						g,
						modelseries,
						nb1,
						LabelGeometry.angleDegrees(cellrect.right(),cellrect.centerY(),retval.centerX(),
								retval.centerY()));

				formatter.linkNeighbors(modelseries,i,modelseries.getFillType() != 9);
			}

			formatter.layoutLabelsSide(true);
		}
		else
		{
			// A zero total gives one sector that fills the whole bar.
			ScaledBounds nb = getSector(0);
			cellrect.setBounds(plotx2,ploty,rectwidth,retval.height);
			nb.setBounds(cellrect);
			drawSector(g,getSeriesPoint(0),nb,0.0D);
		}
		// The rectangle taken from newRect is given back once all slices are placed.
		super.owner.releaseRect();
	}

	private void layoutVertical(Canvas g)
	{
		int barwidth = getBarWidth();
		int barheight = getBarHeight();
		formatter.paintLabels(g);

		Rectangle2 retval = formatter.bounds;
		Rectangle2 plotregion = owner.formatter.bounds;
		ChartElementGroup data = getLayoutHost();
		// The divisor is 200 here, not 400, so the same marker count doubles the gap: 100 markers
		// on width 200 give 100 pixels.
		int plotx = plotregion.right() + plotregion.width * barwidth / 200;
		retval.setBounds(
				plotx,
				barheight <= 100 ? plotregion.y
						+ (plotregion.width - plotregion.width * barheight / 100) / 2
						: data.y,
				data.right() - plotx - 1,
				barheight <= 100 ? plotregion.width * barheight / 100 : data.height);
		layoutBars(g,false);
	}

	public final void onChange(CellRegion area)
	{
		updateAll(area,true);
	}

	public final void updateAll(CellRegion area,boolean flag)
	{
		// Stacked slices are marked at their midpoints one by one; otherwise the base class
		// handles the area.
		if (isStacked())
		{
			for (int i = childCount(); i-- > 0;)
			{
				SelectionHandle.drawMidPoint(area,pointAt(i));
			}
		}
		else
		super.onChange(area);
		// onChange passes true, so the owner is updated as well, and it is called with false.
		if (flag)
		{
			owner.updateAll(area,false);
		}
	}

	public final void onChangeAt(CellRegion area,int i)
	{
		// Stacked slices get an outline of point i; otherwise the base class handles it.
		if (isStacked())
			SelectionHandle.drawOutline(area,pointAt(i));
		else
			super.onChangeAt(area,i);
	}

	/**
	 * Whether the second plot is a bar (bar of pie) rather than a pie.
	 */
	private boolean isStacked()
	{
		return ((ChartElement5) getSeriesCollection()).isFilterEnabled();
	}
}
