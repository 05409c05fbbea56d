package com.mirafen.chart;

import app.format.Canvas;
import app.format.CellFormat3;
import app.format.Point2;
import app.format.Rectangle2;

/**
 * Renderer that repeats the layout with a decreasing density until the
 * content fits.
 */
public class AutoFitRenderer extends ChartElement {
	public AutoFitRenderer(ChartGroupBase parent) {
		super(parent);
	}

	final int getSpacing(int width) {
		int minWidth = width / 2;
		// Half the width, rounded down, plus the canvas minimum; e.g. width 101 and minSize 4 give
		// 54.
		return minWidth + getCanvas().minSize;
	}

	// Lays out and draws until the layout has no smaller size left or the
	// first series holds at least the required number of items.
	final void paint(Canvas canvas) {
		ChartMetrics layout = getLayoutInfo();

		// Starts at size 10 and steps down after each pass that is too sparse.
		int i = 10;
		ChartCanvas metrics = getCanvas();
		boolean compact = context.compact;
		boolean appInited = context.isLayoutReady();
		do {
			layout.setSlotCount(i);
			layout.compute();

			paintDirect(canvas);

			i = layout.getMode();
			// Stops once the layout reports no size above 1, even if the content still does not
			// fit.
			if( i <= 1 ) {
				return;
			}

			int minCount;
			if( appInited ) {
				Point2 cs = context.firstSeries().size;
				// The required count is half the series height in compact mode, otherwise half its
				// width but at least minItemSize, e.g. width 30 and minItemSize 20 give 20.
				minCount = compact ? cs.y * 50 / 100 : Math.max(cs.x * 50 / 100, metrics.minItemSize);
			} else {
				// Before layout is ready the count check always passes, so one pass is done.
				minCount = 0;
			}

			if( context.firstSeries().computeMinGap() >= minCount) {
				break;
			}

			// Steps one below the size reported by the layout.
			i--;
		} while( true );
	}

	final void apply(TextBlock rc) {
		CellFormat3 cf = rc.getFormat();
		long flags = context.compact ? 0x2000 : 0x8000;

		cf.setBold(false);
		rc.setMask(flags, false);
	}

	final void computeSize(Rectangle2 bounds, int index, int orientation) {
	}
}
