package app.chart.bar;

import app.format.Canvas;
import app.format.Margins;
import app.format.Rectangle2;

import com.mirafen.chart.RD;
import com.mirafen.chart.SF;
import com.mirafen.chart.TD;
import com.mirafen.chart.VB;
import com.mirafen.chart.WB;
import com.mirafen.chart.XD;

import drawing.Painter;
import drawing.PointPair;
import drawing.TransformBuilder;
import drawing.Vector3;
import drawing.Viewport;

/**
 * Plot group for 3D bar charts with a primary, secondary and tertiary peer.
 */
public class BarChartRenderer extends AbstractPlotGroup
{
	boolean autoScale;
	private BarSeriesBase primaryPeer;
	private BarSeriesBase secondaryPeer;
	private BarSeriesBase tertiaryPeer;
	private CellSeriesPoint normalStyle;
	private CellSeriesPoint highlightStyle;
	private CellSeriesPoint negativeStyle;
	private Rectangle2 bounds;
	private PolygonHull layoutCache;


	public final void I(Rectangle2 rcPlot)
	{
		super.I(rcPlot);
		primaryPeer.I(rcPlot);
		secondaryPeer.I(rcPlot);
		tertiaryPeer.I(rcPlot);
	}

	public final boolean I(short nType)
	{
		boolean fValid = nType == 2 ||
			nType == 4 ||
			nType == 0 ||
			nType == 1 ||
			nType == 3 ||
			nType == 13;
		// Types outside this list are rejected before A() is checked.
		return fValid && A();
	}

	public final XD Z(short v)
	{
		switch(v)
		{
		case 1:
			return new BarChartPlot(S);
		case 2:
			return new AreaSeriesPeer(S);
		case 3:
			return new StepSeries(S);
		case 0:
		case 4:
			return new BarSeries(S);
		}
		// A type not handled here returns null.
		return null;
	}

	public final void I()
	{
		super.I();
		SF ptPlot = p();
		autoScale = ptPlot.Z();
		q().I(ptPlot.A(), ptPlot.J(), ptPlot.C(), Z, true);
		switch(G())
		{
		case 1:
			L = false;
			o().I(0, 0F, 1F, 0.35F, 1F);
			// Types 1 to 3 keep a polygon cache, and every other type frees it.
			ensureCache();
			break;
		case 2:
		case 3:
			L = V().Z();
			o().I(0, 0F, 0F, 1F, 1F);
			ensureCache();
			break;
		default:
		{
			L = false;
			o().I(0, 0F, 0F, 1F, 1F);
			clearLayoutCache();
		}
		}

		// Recreate the primary peer if it does not accept the series type.
		VB peer = M();
		com.mirafen.chart.F_2 bar = peer.C(0);
		// The peer is replaced only when its type no longer matches, so an existing peer is reused
		// across updates.
		if(primaryPeer == null || !primaryPeer.I(bar.G()))
			primaryPeer = createPeerFor(bar.G());
		primaryPeer.I(bar);
		secondaryPeer.I(peer.B(0));
		tertiaryPeer.I(peer.D(0));
		normalStyle.I(peer.F());
		highlightStyle.I(peer.N());
		// The negative style is filled from N(), the same source as the highlight style.
		negativeStyle.I(peer.N());
		primaryPeer.i();
		secondaryPeer.i();
		tertiaryPeer.i();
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

	public final boolean Z()
	{
		return !x();
	}

	final PolygonHull getCache()
	{
		return layoutCache;
	}

	final void paint(Painter p, RD hnd)
	{
		// Order matters: the back walls are painted first, then the labels and groups, and the
		// front walls after them.
		paintSeries(p, hnd, true);
		paintLabels(p, hnd);
		paintGroup(p, hnd, true);
		paintGroup(p, hnd, false);
		paintSeries(p, hnd, false);
		C(p, hnd);
		paintPrimary(p, hnd);
		paintOverlays(p, hnd);
	}

	final BarSeriesBase getPrimaryPeer(TD Model)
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

	final BarSeriesBase getSecondaryPeerFor(TD Model)
	{
		return secondaryPeer;
	}

	final BarSeriesBase getTertiaryPeerFor(TD Model)
	{
		return tertiaryPeer;
	}

	final CellSeriesPoint getStyle(BarSeriesBase bar)
	{
		return isSecondary(bar) ? highlightStyle : normalStyle;
	}

	final CellSeriesPoint getLabelStyle(BarSeriesBase bar)
	{
		return isTertiary(bar) ? highlightStyle : negativeStyle;
	}

	final boolean usesHighlightStyle()
	{
		return (Z ? normalStyle.E() : normalStyle.S()).F();
	}

	final boolean isEmphasized(BarSeriesBase bar)
	{
		return isEmphasizedPeer(bar);
	}

	final boolean isEmphasizedPeer(BarSeriesBase bar)
	{
		if(isPrimary(bar))
			return false;
		else if(isSecondary(bar))
		{
			if(bar.K_3)
			{
				short nCorner = I(true);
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

	final void layoutAll(Painter p)
	{
		// Scale the plot and compute the bounds of the series.
		computeScale(p);

		// Layout the peers.
		layoutPeers(p);

		C(p);

		Canvas Canvas = p.I();
		primaryPeer.C(Canvas);
		secondaryPeer.C(Canvas);
		tertiaryPeer.C(Canvas);

		if(S.k())
		{
			com.mirafen.util.ObjectList insertionChartELeft = S.I();
			com.mirafen.util.ObjectList insertionChartERight = S.I();
			if(primaryPeer.F.J())
				insertionChartELeft.J(primaryPeer.F);
			if(secondaryPeer.F.J())
				insertionChartERight.J(secondaryPeer.F);
			if(tertiaryPeer.F.J())
				insertionChartERight.J(tertiaryPeer.F);
			S.I(Canvas, insertionChartELeft, insertionChartERight);
			S.I(2);
		}
	}

	final void layoutStyles(Painter p)
	{
		// Set the primary and secondary series fill patterns.
		super.layoutStyles(p);
		Vector3 ptSec = v();
		Vector3 ptPrim = u();
		CellSeriesPoint quadPrim, quadSec;
		if(Z)
		{
			quadPrim = highlightStyle;
			quadSec = normalStyle;
		}
		else
		{
			quadPrim = normalStyle;
			quadSec = highlightStyle;
		}
		quadSec.I(p, ptSec.x, ptPrim.x, ptSec.y, ptSec.y, ptSec.z, ptPrim.z);
		short nCorner = I(true);
		float xCur = nCorner <= 4 ? ptSec.x : ptPrim.x;
		quadPrim.I(p, xCur, xCur, ptSec.y, ptPrim.y, ptSec.z, ptPrim.z);

		float zCur = (nCorner >= 3 && nCorner <= 6) ? ptPrim.z : ptSec.z;
		negativeStyle.I(p, ptSec.x, ptPrim.x, ptSec.y, ptPrim.y, zCur, zCur);
	}

	final void layoutBounds(Painter p, Rectangle2 rcsetCollectBounds)
	{
		super.layoutBounds(p, rcsetCollectBounds);
		normalStyle.F(p);
		highlightStyle.F(p);
		negativeStyle.F(p);
	}

	private void paintPrimary(Painter p, RD hnd)
	{
		Canvas Canvas = p.I();
		primaryPeer.I(Canvas, hnd);
		secondaryPeer.I(Canvas, hnd);
		tertiaryPeer.I(Canvas, hnd);
	}

	private void paintLabels(Painter p, RD hnd)
	{
		Canvas Canvas = p.I();
		primaryPeer.Z(Canvas, hnd);
		secondaryPeer.Z(Canvas, hnd);
		tertiaryPeer.Z(Canvas, hnd);
	}

	private void paintOverlays(Painter p, RD hnd)
	{
		Canvas Canvas = p.I();
		primaryPeer.C(Canvas, hnd);
		secondaryPeer.C(Canvas, hnd);
		tertiaryPeer.C(Canvas, hnd);
	}

	private void paintGroup(Painter p, RD hnd, boolean fSel)
	{
		Canvas Canvas = p.I();
		primaryPeer.I(Canvas, hnd, fSel);
		secondaryPeer.I(Canvas, hnd, fSel);
		tertiaryPeer.I(Canvas, hnd, fSel);
	}

	/**
	 * Paints the wall styles without a viewport and restores the viewport
	 * afterwards.
	 */
	private void paintSeries(Painter p, RD hnd, boolean fBack)
	{
		p.I((Viewport)null);
		if(usesHighlightStyle())
		{
			if(fBack)
				normalStyle.I(p, hnd);
			else
				normalStyle.C(p);
		}
		if(fBack)
		{
			highlightStyle.I(p, hnd);
			negativeStyle.I(p, hnd);
		}
		else
		{
			highlightStyle.C(p);
			negativeStyle.C(p);
		}
		p.I(o());
	}

	private void applyInsets(Canvas Canvas, Margins ptInsets)
	{
		primaryPeer.F.I(Canvas, ptInsets);
		secondaryPeer.F.I(Canvas, ptInsets);
		tertiaryPeer.F.I(Canvas, ptInsets);
	}

	/**
	 * Computes the scaling of the plot and applies the transformation.
	 * @param p the paint object.
	 */
	private void computeScale(Painter p)
	{
		SF ptPlot = p();
		WB DataGrid = V();

		int iMajorDim;
		int iMinorDim;
		int iMajorVal;
		boolean fStacked = autoScale || DataGrid.Z();
		int iDepthDim = W();
		if(E().k())
		{
			// Compute the series extent.
			iMajorDim = E().O();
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
			iMajorDim = primaryPeer.C.G();
			iMajorVal = iMajorDim;
			iMinorDim = iDepthDim;
			if(primaryPeer.M)
			{
				if(fStacked)
					iMinorDim = 1;
				else
					iMajorVal = (iMajorVal + iMinorDim)/2;
			}
			else if(fStacked)
			{
				iMinorDim = 1;
				// The max call keeps the value at 1 or more, so a single category never yields 0.
				iMajorVal = Math.max(iMajorVal - 1, 1);
			}
			else
			{
				iMajorVal = Math.max((iMajorVal + iMinorDim - 1)/2, 1);
			}
		}

		if(G() == 13)
			--iMinorDim;
		int iMaxVal = Math.max(iMajorDim, iMinorDim);
		// Each value is halved relative to the larger dimension, so the larger one maps to 0.5;
		// for example, 4 and 2 give 0.5 and 0.25.
		float fMajor = iMajorDim*0.5F/iMaxVal;
		float fMajor2 = iMajorVal*0.5F/iMaxVal;
		float fMinor = iMinorDim*0.5F/iMaxVal;

		if(!ptPlot.B())
		{
			if(autoScale)
			{
				float fExt = DataGrid.Q()/100F;
				fMinor *= (iMinorDim + ptPlot.E()/100F)/(iDepthDim + fExt);
			}
			if(ptPlot.I())
				fMajor2 *= Z ? ((float)ZI/CI) : ((float)CI/ZI);
			else
				fMajor2 *= ptPlot.S()/100F;
			fMinor *= ptPlot.D()/100F;
		}

		// Swap the major dimensions if the plot is not horizontal.
		if(!Z)
		{
			float fTemp = fMajor;
			fMajor = fMajor2;
			fMajor2 = fTemp;
		}
		applyTransform(p, fMajor, fMajor2, fMinor);
	}

	private void clearInsets(Canvas Canvas)
	{
		primaryPeer.F.Z(Canvas);
		secondaryPeer.F.Z(Canvas);
		tertiaryPeer.F.Z(Canvas);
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
			layoutCache.I();
			layoutCache = null;
		}
	}

	private void layoutPeers(Painter p)
	{
		Canvas Canvas = p.I();
		Margins ptInsets = S.C();

		// The first pass resets the layout with no insets, so the secondary and tertiary peers
		// measure against the full bounds.
		layoutWithSpacing(p, null);
		secondaryPeer.Z(Canvas);
		secondaryPeer.I(Canvas, ptInsets);
		tertiaryPeer.Z(Canvas);
		tertiaryPeer.I(Canvas, ptInsets);
		layoutWithSpacing(p, ptInsets);

		primaryPeer.Z(Canvas);
		if(Z)
		{
			// Compute the label margins of the primary peer.
			Margins ptLabelMargins = S.C();
			primaryPeer.I(Canvas, ptLabelMargins);
			int iLabelLeft = Math.max(0, ptLabelMargins.left - ptInsets.left);
			int iLabelRight = Math.max(0, ptLabelMargins.right - ptInsets.right);
			S.A();

			// Layout the bounds again if the labels need more room.
			if(iLabelLeft > 0 || iLabelRight > 0)
			{
				primaryPeer.I(Canvas, ptInsets);
				layoutWithSpacing(p, ptInsets);
				primaryPeer.Z(Canvas);
			}
		}

		primaryPeer.I(Canvas, ptInsets);
		layoutWithSpacing(p, ptInsets);
		// The second call only reports whether the bounds still changed after the pass before it;
		// when they did, the peer insets are cleared.
		if(layoutWithSpacing(p, ptInsets))
			clearInsets(Canvas);
		S.A();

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
		Rectangle2 rcsetCollectBounds = S.Z(bounds);
		// Any previous insets are removed first, so repeated calls never shrink the bounds
		// cumulatively.
		bounds.A(this);
		boolean fReset = ptInsets == null;

		if(!fReset)
		{
			Canvas Canvas = p.I();
			Margins ptInsetsOld = S.C();
			applyInsets(Canvas, ptInsetsOld);
			bounds.inset(ptInsetsOld);

			S.A();
			bounds.inset(ptInsets);
		}

		// A reset always counts as changed, so the bars are laid out even when the bounds are
		// equal.
		boolean fChanged = fReset ||!rcsetCollectBounds.sameBounds(bounds);
		if(fChanged)
		{
			layoutBounds(p, bounds);

			// Rescale up to three times to fit the new bounds.
			if(p().B())
			{
				for(int i = 0;
					i < 3 && !x(); i++)
				{
					Z(rcsetCollectBounds);
					// A zero width or height in the collected bounds gives an infinite or NaN
					// scale.
					float fWidth = (float)bounds.width/rcsetCollectBounds.width;
					float fHeight = (float)bounds.height/rcsetCollectBounds.height;
					Vector3 pt = u();
					applyTransform(p, fWidth*pt.x, fHeight*pt.y, pt.z);

					layoutBounds(p, bounds);
				}
			}

			primaryPeer.layoutBars(p, fReset);
			secondaryPeer.layoutBars(p, fReset);
			tertiaryPeer.layoutBars(p, fReset);
		}

		S.E();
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
		PointPair pt = t();
		pt.setStart(-fX, -fY, -fZ);
		pt.setEnd(fX, fY, fZ);
		// The styles depend on the corners just set and must be laid out before the transform is
		// rebuilt.
		layoutStyles(p);

		layoutTransform();
	}

	/**
	 * Rebuilds the transformation from the plot corners and the plot settings.
	 */
	private void layoutTransform()
	{
		SF ptPlot = p();
		TransformBuilder table = q();

		table.popAll();
		table.applyRotation();

		Vector3 ptPrim = v();
		Vector3 ptSec = u();
		float fSpan0 = ptSec.x + ptSec.z;
		// The max call keeps the divisor at 1 or more, so F() values of 0 or below give 100.
		float fSpan1 = 100F/Math.max(ptPlot.F(), 1);
		// The translation pushes the scene back along z in proportion to the x and z extent.
		table.translate(0F, 0F,-(fSpan0*fSpan1));

		table.orientBetween(ptPrim, ptSec, fSpan1);

		table.pushTranslate();
		table.pushRotation();
	}
}
