package app.chart.bar;

import app.format.CellRegion;
import app.format.PointList;

import com.mirafen.chart.FillSettings;
import com.mirafen.chart.ValueTriple;
import com.mirafen.chart.FitResult;
import com.mirafen.chart.ChartCanvas;
import com.mirafen.chart.BorderStyle;
import com.mirafen.chart.SelectionHandle;
import com.mirafen.chart.ChartModel2;
import com.mirafen.chart.ChartItem;

import drawing.Appearance;
import drawing.ExtrudedShape;
import drawing.Painter;
import drawing.Pickable;
import drawing.Shape;
import drawing.Vector3;

/**
 * Peer for area series. The area is built as one extruded outline from the
 * lower and upper values of all points.
 */
class AreaSeriesPeer extends ChartElementBase
{
	AreaSeriesPeer(ChartCanvas Chart)
	{
		super(Chart);
	}

	public boolean acceptsModel(ChartModel2 Model)
	{
		return Model.getChartType() == 2;
	}

	public final boolean isVisible()
	{
		// All area charts must have greater than one data point to have any
		// visible result.
		return childCount()*getSeriesOffset() > 2;
	}

	public void layoutSeries(Painter p)
	{
		BarSeriesBase primary = getPrimary();
		BarSeriesBase secondary = getSecondary();

		FitResult Table = getDataRange();
		PolygonHull Poly = getRenderer().getCache();
		Poly.resize(childCount()*getSeriesOffset(), true);

		Vector3 vOrigin = Poly.getOrigin();

		// Lower values fill the outline from the front, upper values from the
		// back.
		boolean fClip = false;
		computeBarPosition(vOrigin);
		// Upper values are written backwards from the last slot, so the lower and upper rows
		// together close one polygon.
		int iVend = childCount()*2 - 1;
		for(int i = 0; i < childCount(); i++)
		{
			ValueTriple coord = Table.getPoint(i);
			float yCur = primary.toPixelsFlipped(coord.getX(), false);
			float yPrev = secondary.toPixelsFlipped(coord.getZ(), false);
			float yNext = secondary.toPixelsFlipped(coord.getY(), false);
			// A small nudge keeps the lower and upper values apart, so the outline never collapses
			// to zero height.
			if(yNext == yPrev)
			yPrev += 1e-07F;
			// This is the midpoint of the two values; for example, 10 and 20 give 15.
			float yMarker = (yPrev + yNext)*50F/100F;
			Poly.setPoint(i, yCur, yPrev);
			Poly.setPoint(iVend, yCur, yNext);
			fClip |= placeElement(p, vOrigin, yCur, yMarker, i);
			iVend--;
		}

		Poly.computeHull(true);
		Poly.computeBounds(true);
		// fClip is true if any point reported clipping.
		renderSeries(p, Poly, fClip);
	}

	final void renderSeries(Painter p, PolygonHull Poly, boolean fClip)
	{
		// Build the area shape from the outline.
		ExtrudedShape shArea = getFirstLayer();
		boolean fDepth = getSeriesCollection().isStacked();
		boolean fLeftClosed = fDepth && !isFirst();
		boolean fRightClosed = fDepth && !isLast();
		shArea.buildFromOutline(p, Poly.getVertices(), Poly.getBounds(), fDepth, fLeftClosed, fRightClosed);

		// Add the shape to the element tree.
		shArea.prepare(p, (short)0);
		getRenderer().insertSegmentSorted((Pickable)shArea);
		applyDepthOffset(shArea, fClip);
	}

	final Shape createShape()
	{
		return new ExtrudedShape();
	}

	final int getPointCount()
	{
		return 1;
	}

	final ChartItem getLegendEntry(int iIndex)
	{
		return null;
	}

	short getSeriesOffset()
	{
		return 2;
	}

	final void updateSeriesStates()
	{
		// Apply the fill and border of the series format.
		Appearance shApp = getFirstLayer().getAppearance();
		com.mirafen.chart.FormatHolder pDw = model.getFormatData();

		FillSettings Fill = pDw.getAxis();
		BorderStyle Border = pDw.getBorder();
		shApp.setFill(Fill.getPatternAt(model.getFontType()));
		shApp.setBorder(Border);
	}

	private final ExtrudedShape getFirstLayer()
	{
		return(ExtrudedShape)getShape(0);
	}

	/**
	 * Draws the selection points of the area into the given region.
	 * @param rgCell the target region.
	 */
	public void onChange(CellRegion rgCell)
	{
		Object target = null;
		ExtrudedShape shLine = getFirstLayer();
		PointList ptList;
		if(isFixedLayout())
		{
			// The first attempt uses a -25 to 25 range, and Z is tried only when that attempt
			// returns null.
			ptList = getOverflowPolygon(shLine, -25, 25);
			if(ptList == null)
				ptList = getSidePolygon(shLine);
		}
		else
			ptList = shLine.getBottomPolygon(true);
		SelectionHandle.drawAllPoints(rgCell, ptList);
	}

	public final void onChangeAt(CellRegion rgCell, int iRow)
	{}
}
