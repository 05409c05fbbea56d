/*
 * Drives a 3D bar plot made of three bar peers (primary, secondary, tertiary) and three wall
 * styles. update() binds everything to the current model and recreates the primary peer when its
 * style flag no longer matches. layoutSegments() then scales the plot, lays the peers out against
 * shrinking insets until the bounds stop changing, and paints the peers' results. paintSegments()
 * draws in a fixed order: back walls, labels, layers, front walls, segments, events and
 * selections. The layoutCache hull is handed to series through getCache() and exists only for
 * versions 1 to 3.
 */
package app.chart.bar;

import app.format.Canvas;
import app.format.Margins;
import app.format.Rectangle2;

import com.mirafen.chart.ChartCanvas;
import com.mirafen.chart.SelectionHandle;
import com.mirafen.chart.LayoutFlags;
import com.mirafen.chart.ChartModel2;
import com.mirafen.chart.ChartElement4;
import com.mirafen.chart.ChartDataView2;
import com.mirafen.chart.SeriesGroup;

import drawing.Painter;
import drawing.PointPair;
import drawing.TransformBuilder;
import drawing.Vector3;
import drawing.ShapeList;

/**
 * Plot group for 3D bar charts with a primary, secondary and tertiary peer.
 */
public class BarChartRenderer extends AbstractPlotGroup
{
	/**
	 * Copied from the plot area's isLast() in update(). computeScale() uses it to force the
	 * stacked path and to apply the data view's weight to the depth.
	 */
	boolean autoScale;
	private BarSeriesBase primaryPeer;
	private BarSeriesBase secondaryPeer;
	private BarSeriesBase tertiaryPeer;
	private CellSeriesPoint normalStyle;
	private CellSeriesPoint highlightStyle;
	private CellSeriesPoint negativeStyle;
	/**
	 * Plot rectangle after the insets are taken off. layoutWithSpacing() compares it with a copy
	 * of its previous value to decide whether layout must run again.
	 */
	private Rectangle2 bounds;
	/**
	 * Created by ensureCache() for versions 1 to 3 and reset and nulled for any other version, so
	 * getCache() can return null.
	 */
	private PolygonHull layoutCache;

	public BarChartRenderer(ChartCanvas canvas)
	{
		super(canvas);
		// The secondary and tertiary peers stay fixed for the life of the renderer. The primary
		// peer is created later, in update(), from the header style.
		secondaryPeer = new ColumnSeries(this);
		tertiaryPeer = new AreaSeries(this);
		normalStyle = new CellSeriesPoint();
		highlightStyle = new CellSeriesPoint();
		negativeStyle = new CellSeriesPoint();
		bounds = new Rectangle2();
	}

	public final void collectBounds(Rectangle2 rcPlot)
	{
		super.collectBounds(rcPlot);
		primaryPeer.paintGraphics(rcPlot);
		secondaryPeer.paintGraphics(rcPlot);
		tertiaryPeer.paintGraphics(rcPlot);
	}

	public final boolean isSupported(short nType)
	{
		boolean fValid = nType == 2 ||
			nType == 4 ||
			nType == 0 ||
			nType == 1 ||
			nType == 3 ||
			nType == 13;
		// Types outside this list are rejected before usesExtension() is checked.
		return fValid && getModel().usesExtension();
	}

	/**
	 * Codes 0 and 4 share BarSeries, and any code not listed returns null.
	 */
	public final SeriesGroup createItem(short v)
	{
		switch(v)
		{
		case 1:
			return new BarChartPlot(canvas);
		case 2:
			return new AreaSeriesPeer(canvas);
		case 3:
			return new StepSeries(canvas);
		case 0:
		case 4:
			return new BarSeries(canvas);
		}
		return null;
	}

	public final void update()
	{
		super.update();
		LayoutFlags ptPlot = getPlotArea();
		autoScale = ptPlot.isLast();
		getSeriesState().configure(ptPlot.getEnd(), ptPlot.getCount(), ptPlot.isHorizontal(), vertical, true);
		// The version chooses the overlay flag, the render-state bounds and whether the layout
		// cache is kept. Only version 1 passes 0.35 in the fourth argument; versions 2 and 3 take
		// the overlay flag from whether the data view is stacked.
		switch(getVersion())
		{
		case 1:
			hasOverlay = false;
			getRenderState().setBounds(0, 0F, 1F, 0.35F, 1F);
			ensureCache();
			break;
		case 2:
		case 3:
			hasOverlay = getModel().getDataView().isStacked();
			getRenderState().setBounds(0, 0F, 0F, 1F, 1F);
			ensureCache();
			break;
		default:
		{
			hasOverlay = false;
			getRenderState().setBounds(0, 0F, 0F, 1F, 1F);
			clearLayoutCache();
		}
		}

		// Recreate the primary peer if it does not accept the series type.
		ChartElement4 peer = getModel();
		com.mirafen.chart.ChartElement2 bar = peer.getHeader(0);
		if(primaryPeer == null || !primaryPeer.acceptsFlag(bar.getStyle()))
			primaryPeer = createPeerFor(bar.getStyle());
		// Each peer is bound to the first entry of its source: header 0, item 0 and footer 0.
		primaryPeer.setModel(bar);
		secondaryPeer.setModel(peer.getItem(0));
		tertiaryPeer.setModel(peer.getFooter(0));
		// normalStyle is bound to the footers, while the highlight style uses the series source.
		normalStyle.bindPoint(peer.getFooters());
		highlightStyle.bindPoint(peer.getSeriesSource());
		// The negative style is filled from getSeriesSource(), the same source as the highlight style.
		negativeStyle.bindPoint(peer.getSeriesSource());
		// Runs after every setModel call so that each peer's flags come from its newly bound
		// model.
		primaryPeer.refreshFlags();
		secondaryPeer.refreshFlags();
		tertiaryPeer.refreshFlags();
	}

	private BarSeriesBase createPeerFor(short v)
	{
		switch(v)
		{
		case 3:
			return new AreaSeries(this);
		case 1:
			return new ColumnSeries(this);
		case 0:
		case 2:
			return new OrientedBarLayout(this);
		}
		return null;
	}

	public final boolean needsUpdate()
	{
		return !isOutside();
	}

	final PolygonHull getCache()
	{
		return layoutCache;
	}

	final void paintSegments(Painter p, SelectionHandle hnd)
	{
		// Wall styles are drawn twice, as back faces first and as overlays after the peer labels
		// and layers. Each peer's selection is drawn last.
		paintSeries(p, hnd, true);
		paintLabels(p, hnd);
		paintGroup(p, hnd, true);
		paintGroup(p, hnd, false);
		paintSeries(p, hnd, false);
		renderSegments(p, hnd);
		paintPrimary(p, hnd);
		paintOverlays(p, hnd);
	}

	final BarSeriesBase getPrimaryPeer(ChartModel2 Model)
	{
		return primaryPeer;
	}

	/**
	 * Returns the peer for a secondary series.
	 * @return the peer for a secondary series.
	 */
	final BarSeriesBase getSecondaryPeer()
	{
		return secondaryPeer;
	}

	final BarSeriesBase getSecondaryPeerFor(ChartModel2 Model)
	{
		return secondaryPeer;
	}

	final BarSeriesBase getTertiaryPeerFor(ChartModel2 Model)
	{
		return tertiaryPeer;
	}

	final CellSeriesPoint getStyle(BarSeriesBase bar)
	{
		// Only the secondary peer gets the highlight style; the primary and tertiary peers share
		// normalStyle.
		return isSecondary(bar) ? highlightStyle : normalStyle;
	}

	final CellSeriesPoint getLabelStyle(BarSeriesBase bar)
	{
		// Only the tertiary peer gets the highlight style for labels; the others use
		// negativeStyle.
		return isTertiary(bar) ? highlightStyle : negativeStyle;
	}

	final boolean usesHighlightStyle()
	{
		// Vertical layouts test the right face and others test the first side face. The result
		// decides whether paintSeries() draws normalStyle and whether OrientedBarLayout keeps its
		// labels.
		return (vertical ? normalStyle.getRightFace() : normalStyle.getFirstSideFace()).isVisible();
	}

	final boolean isEmphasized(BarSeriesBase bar)
	{
		return isEmphasizedPeer(bar);
	}

	/**
	 * True only for the secondary peer with compact set, and only at the even view corners 2, 4, 6
	 * and 8. For example, corner 3 gives false.
	 */
	final boolean isEmphasizedPeer(BarSeriesBase bar)
	{
		if(isPrimary(bar))
			return false;
		else if(isSecondary(bar))
		{
			if(bar.compact)
			{
				short nCorner = quadrant(true);
				return nCorner == 2 || nCorner == 4 || nCorner == 6 || nCorner == 8;
			}
			else
				return false;
		}
		else
			return false;
	}

	private final boolean isPrimary(BarSeriesBase bar)
	{
		return bar == primaryPeer;
	}

	private final boolean isSecondary(BarSeriesBase bar)
	{
		return bar == secondaryPeer;
	}

	final boolean isTertiary(BarSeriesBase bar)
	{
		return bar == tertiaryPeer;
	}

	final void layoutSegments(Painter p)
	{
		// Scale the plot and compute the bounds of the series.
		computeScale(p);

		// Layout the peers.
		layoutPeers(p);

		layoutAllSeries(p);

		Canvas Canvas = p.getCanvas();
		primaryPeer.paintAll(Canvas);
		secondaryPeer.paintAll(Canvas);
		tertiaryPeer.paintAll(Canvas);

		// Active overlays are sorted into a left list (primary) and a right list (secondary and
		// tertiary). releaseLists(2) returns both lists taken by newList.
		if(canvas.isVisible())
		{
			com.mirafen.util.ObjectList insertionChartELeft = canvas.newList(0);
			com.mirafen.util.ObjectList insertionChartERight = canvas.newList(0);
			if(primaryPeer.overlay.isActive())
				insertionChartELeft.addItem(primaryPeer.overlay);
			if(secondaryPeer.overlay.isActive())
				insertionChartERight.addItem(secondaryPeer.overlay);
			if(tertiaryPeer.overlay.isActive())
				insertionChartERight.addItem(tertiaryPeer.overlay);
			canvas.layoutItems(Canvas, insertionChartELeft, insertionChartERight);
			canvas.releaseLists(2);
		}
	}

	final void layoutStyles(Painter p)
	{
		// Set the primary and secondary series fill patterns.
		super.layoutStyles(p);
		// ptSec holds the minimum corner and ptPrim the maximum, so quadSec covers the plane at
		// minimum y across the full x and z range. Vertical layouts swap which style draws that
		// plane and which draws the side plane.
		Vector3 ptSec = getMinCorner();
		Vector3 ptPrim = getMaxCorner();
		CellSeriesPoint quadPrim, quadSec;
		if(vertical)
		{
			quadPrim = highlightStyle;
			quadSec = normalStyle;
		}
		else
		{
			quadPrim = normalStyle;
			quadSec = highlightStyle;
		}
		quadSec.renderBox(p, ptSec.x, ptPrim.x, ptSec.y, ptSec.y, ptSec.z, ptPrim.z);
		short nCorner = quadrant(true);
		// Corners 1 to 4 put the side plane at minimum x and the others at maximum x. In the same
		// way, corners 3 to 6 put the negativeStyle plane at maximum z. For example, corner 5
		// gives maximum x and maximum z.
		float xCur = nCorner <= 4 ? ptSec.x : ptPrim.x;
		quadPrim.renderBox(p, xCur, xCur, ptSec.y, ptPrim.y, ptSec.z, ptPrim.z);

		float zCur = (nCorner >= 3 && nCorner <= 6) ? ptPrim.z : ptSec.z;
		negativeStyle.renderBox(p, ptSec.x, ptPrim.x, ptSec.y, ptPrim.y, zCur, zCur);
	}

	final void layoutBounds(Painter p, Rectangle2 rcsetCollectBounds)
	{
		super.layoutBounds(p, rcsetCollectBounds);
		normalStyle.drawAll(p);
		highlightStyle.drawAll(p);
		negativeStyle.drawAll(p);
	}

	private void paintPrimary(Painter p, SelectionHandle hnd)
	{
		Canvas Canvas = p.getCanvas();
		primaryPeer.handleEvent(Canvas, hnd);
		secondaryPeer.handleEvent(Canvas, hnd);
		tertiaryPeer.handleEvent(Canvas, hnd);
	}

	private void paintLabels(Painter p, SelectionHandle hnd)
	{
		Canvas Canvas = p.getCanvas();
		primaryPeer.renderOverlay(Canvas, hnd);
		secondaryPeer.renderOverlay(Canvas, hnd);
		tertiaryPeer.renderOverlay(Canvas, hnd);
	}

	private void paintOverlays(Painter p, SelectionHandle hnd)
	{
		Canvas Canvas = p.getCanvas();
		primaryPeer.renderSelection(Canvas, hnd);
		secondaryPeer.renderSelection(Canvas, hnd);
		tertiaryPeer.renderSelection(Canvas, hnd);
	}

	private void paintGroup(Painter p, SelectionHandle hnd, boolean fSel)
	{
		Canvas Canvas = p.getCanvas();
		primaryPeer.renderLayers(Canvas, hnd, fSel);
		secondaryPeer.renderLayers(Canvas, hnd, fSel);
		tertiaryPeer.renderLayers(Canvas, hnd, fSel);
	}

	/**
	 * Paints the wall styles without a viewport and restores the viewport
	 * afterwards.
	 */
	private void paintSeries(Painter p, SelectionHandle hnd, boolean fBack)
	{
		// Occlusion is cleared while the walls draw and set back to the render state at the end.
		p.setOcclusion((ShapeList)null);
		// normalStyle is drawn only when its face tested by usesHighlightStyle() is visible; the
		// other two styles are always drawn.
		if(usesHighlightStyle())
		{
			if(fBack)
				normalStyle.render(p, hnd);
			else
				normalStyle.drawOverlay(p);
		}
		if(fBack)
		{
			highlightStyle.render(p, hnd);
			negativeStyle.render(p, hnd);
		}
		else
		{
			highlightStyle.drawOverlay(p);
			negativeStyle.drawOverlay(p);
		}
		p.setOcclusion(getRenderState());
	}

	private void applyInsets(Canvas Canvas, Margins ptInsets)
	{
		primaryPeer.overlay.measure(Canvas, ptInsets);
		secondaryPeer.overlay.measure(Canvas, ptInsets);
		tertiaryPeer.overlay.measure(Canvas, ptInsets);
	}

	/**
	 * Computes the scaling of the plot and applies the transformation.
	 * @param p the paint object.
	 */
	private void computeScale(Painter p)
	{
		LayoutFlags ptPlot = getPlotArea();
		ChartDataView2 DataGrid = getModel().getDataView();

		int iMajorDim;
		int iMinorDim;
		int iMajorVal;
		boolean fStacked = autoScale || DataGrid.isStacked();
		int iDepthDim = DataGrid.countVisible();
		// In both branches stacking collapses the depth count to 1. Example for the non-compact,
		// unstacked path: 10 items and 4 visible series give iMajorVal = max((10+4-1)/2, 1) = 6.
		if(getWorkbook().hasVaryingColors())
		{
			// Compute the series extent.
			iMajorDim = getWorkbook().getMaxPointCount();
			iMajorVal = iMajorDim;
			iMinorDim = iDepthDim;
			if(fStacked)
				iMinorDim = 1;
			else
				iMajorVal = (iMajorVal + iMinorDim)/2;
		}
		else
		{
			// Compute the series count.
			iMajorDim = primaryPeer.metrics.getItemCount();
			iMajorVal = iMajorDim;
			iMinorDim = iDepthDim;
			if(primaryPeer.compact)
			{
				if(fStacked)
					iMinorDim = 1;
				else
					iMajorVal = (iMajorVal + iMinorDim)/2;
			}
			else if(fStacked)
			{
				iMinorDim = 1;
				iMajorVal = Math.max(iMajorVal - 1, 1);
			}
			else
			{
				iMajorVal = Math.max((iMajorVal + iMinorDim - 1)/2, 1);
			}
		}

		// Version 13 drops one depth slot before the ratios are taken.
		if(getVersion() == 13)
			--iMinorDim;
		// Each extent is a half size relative to the largest dimension. Continuing the example:
		// iMaxVal 10 gives fMajor 0.5, fMajor2 0.3 and fMinor 0.2.
		int iMaxVal = Math.max(iMajorDim, iMinorDim);
		float fMajor = iMajorDim*0.5F/iMaxVal;
		float fMajor2 = iMajorVal*0.5F/iMaxVal;
		float fMinor = iMinorDim*0.5F/iMaxVal;

		// These plot-setting scales apply only when the plot is not reversed. Reversed plots are
		// refit inside layoutWithSpacing() instead.
		if(!ptPlot.isReversed())
		{
			if(autoScale)
			{
				float fExt = DataGrid.getWeight()/100F;
				fMinor *= (iMinorDim + ptPlot.getSpan()/100F)/(iDepthDim + fExt);
			}
			if(ptPlot.isFirst())
				fMajor2 *= (float)width/height;
			else
				fMajor2 *= ptPlot.getStart()/100F;
			fMinor *= ptPlot.getIndex()/100F;
		}

		// Swap the major dimensions if the plot is not horizontal.
		if(!vertical)
		{
			float fTemp = fMajor;
			fMajor = fMajor2;
			fMajor2 = fTemp;
		}
		// The three values become half extents, and the axis runs from -f to +f on each
		// coordinate.
		applyTransform(p, fMajor, fMajor2, fMinor);
	}

	private void clearInsets(Canvas Canvas)
	{
		primaryPeer.overlay.measureIfActive(Canvas);
		secondaryPeer.overlay.measureIfActive(Canvas);
		tertiaryPeer.overlay.measureIfActive(Canvas);
	}

	private void ensureCache()
	{
		if(layoutCache == null)
			layoutCache = new PolygonHull();
	}

	private void clearLayoutCache()
	{
		if(layoutCache != null)
		{
			layoutCache.reset();
			layoutCache = null;
		}
	}

	private void layoutPeers(Painter p)
	{
		// The first call, with null insets, resets the layout. The secondary and tertiary peers
		// then add their needs to ptInsets, and the bounds are laid out again.
		Canvas Canvas = p.getCanvas();
		Margins ptInsets = canvas.newMargins();

		layoutWithSpacing(p, null);
		secondaryPeer.refresh(Canvas);
		secondaryPeer.measure(Canvas, ptInsets);
		tertiaryPeer.refresh(Canvas);
		tertiaryPeer.measure(Canvas, ptInsets);
		layoutWithSpacing(p, ptInsets);

		primaryPeer.refresh(Canvas);
		if(vertical)
		{
			// Compute the label margins of the primary peer.
			Margins ptLabelMargins = canvas.newMargins();
			primaryPeer.measure(Canvas, ptLabelMargins);
			// Only label room beyond the current insets counts. For example, a left label margin
			// of 30 against a left inset of 20 gives 10 and forces another layout.
			int iLabelLeft = Math.max(0, ptLabelMargins.left - ptInsets.left);
			int iLabelRight = Math.max(0, ptLabelMargins.right - ptInsets.right);
			canvas.releaseMargin();

			// Layout the bounds again if the labels need more room.
			if(iLabelLeft > 0 || iLabelRight > 0)
			{
				primaryPeer.measure(Canvas, ptInsets);
				layoutWithSpacing(p, ptInsets);
				primaryPeer.refresh(Canvas);
			}
		}

		primaryPeer.measure(Canvas, ptInsets);
		layoutWithSpacing(p, ptInsets);
		// The second call returns true only if the bounds still moved after the previous pass; in
		// that case every active overlay is measured again.
		if(layoutWithSpacing(p, ptInsets))
			clearInsets(Canvas);
		canvas.releaseMargin();

		primaryPeer.applyOffset(p);
		secondaryPeer.applyOffset(p);
		tertiaryPeer.applyOffset(p);
	}

	/**
	 * Lays out the plot bounds reduced by the given insets.
	 * @param ptInsets the insets, or null to reset the layout.
	 * @return true if the bounds were laid out again.
	 */
	private boolean layoutWithSpacing(Painter p, Margins ptInsets)
	{
		// The old bounds are copied before bounds is rebuilt from this group's rectangle. The
		// overlay insets measured now are removed, followed by the given insets.
		Rectangle2 rcsetCollectBounds = canvas.newRectFrom(bounds);
		bounds.setFrom(this);
		boolean fReset = ptInsets == null;

		if(!fReset)
		{
			Canvas Canvas = p.getCanvas();
			Margins ptInsetsOld = canvas.newMargins();
			applyInsets(Canvas, ptInsetsOld);
			bounds.inset(ptInsetsOld);

			canvas.releaseMargin();
			bounds.inset(ptInsets);
		}

		// A reset always counts as a change, so the peers are laid out at least once per
		// layoutPeers() pass.
		boolean fChanged = fReset ||!rcsetCollectBounds.sameBounds(bounds);
		if(fChanged)
		{
			layoutBounds(p, bounds);

			// Rescale up to three times to fit the new bounds.
			if(getPlotArea().isReversed())
			{
				// Up to three rounds while the plot is not outside. Each round scales the maximum
				// corner by the ratio of the bounds to the rectangle fitBounds() leaves in the
				// copy. For example, a width of 400 against 500 turns an x half extent of 0.5 into
				// 0.4.
				for(int i = 0;
					i < 3 && !isOutside(); i++)
				{
					fitBounds(rcsetCollectBounds);
					float fWidth = (float)bounds.width/rcsetCollectBounds.width;
					float fHeight = (float)bounds.height/rcsetCollectBounds.height;
					Vector3 pt = getMaxCorner();
					applyTransform(p, fWidth*pt.x, fHeight*pt.y, pt.z);

					layoutBounds(p, bounds);
				}
			}

			// fReset reaches each peer's updateVisibility(); OrientedBarLayout only recomputes its
			// flags when it is true.
			primaryPeer.layoutBars(p, fReset);
			secondaryPeer.layoutBars(p, fReset);
			tertiaryPeer.layoutBars(p, fReset);
		}

		// Returns the rectangle taken by newRectFrom at the top of the method.
		canvas.releaseRect();
		return fChanged;
	}

	/**
	 * Applies the scaling and then updates the styles and the transformation.
	 * @param p the paint object.
	 * @param fX the x-axis scaling.
	 * @param fY the y-axis scaling.
	 * @param fZ the z-axis scaling.
	 */
	private void applyTransform(Painter p, float fX, float fY, float fZ)
	{
		PointPair pt = getAxisRight();
		pt.setStart(-fX, -fY, -fZ);
		pt.setEnd(fX, fY, fZ);
		// layoutStyles() and layoutTransform() both read the corners, so the axis must be set
		// before either runs.
		layoutStyles(p);

		layoutTransform();
	}

	/**
	 * Rebuilds the transformation from the plot corners and the plot settings.
	 */
	private void layoutTransform()
	{
		LayoutFlags ptPlot = getPlotArea();
		TransformBuilder table = getSeriesState();

		// The builder is cleared each time, so repeated calls never stack transformations.
		table.popAll();
		table.applyRotation();

		Vector3 ptPrim = getMinCorner();
		Vector3 ptSec = getMaxCorner();
		float fSpan0 = ptSec.x + ptSec.z;
		// The max call keeps the divisor at 1 or more, so getOffset() values of 0 or below give 100.
		float fSpan1 = 100F/Math.max(ptPlot.getOffset(), 1);
		// The scene moves back by the x plus z extent, scaled by 100 over the offset. For example,
		// an offset of 50 with max x 0.5 and max z 0.2 translates z by -(0.7*2) = -1.4.
		table.translate(0F, 0F,-(fSpan0*fSpan1));

		table.applyPerspective(ptPrim, ptSec, fSpan1);

		table.pushTranslate();
		table.pushRotation();
	}
}
