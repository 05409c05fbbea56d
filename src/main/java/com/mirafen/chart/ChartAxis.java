/*
 * Maps positions along a chart axis to pixels inside the drawn bounds, sizes tick label cells,
 * sets label flags by orientation, and paints. When the layout is selected, paint first estimates
 * a label interval, then keeps widening it until the first series reports a gap of at least the
 * canvas limit. The context's compact flag selects the vertical direction and reversed flips the
 * origin, and toPixel, getPixelSpan and computeSize all depend on both.
 */
package com.mirafen.chart;

import math.MathUtil;
import app.format.CellFormat3;
import app.format.Rect;
import app.format.Rectangle2;
import app.format.Canvas;

public class ChartAxis extends ChartElement
{
	
	public ChartAxis(ChartGroupBase group)
	{
		super(group);

	}

	final int getSpacing(int span)
	{
		return 0;
	}

	/**
	 * The absolute difference of two mapped pixels, so a reversed axis still yields a positive
	 * span.
	 */
	final int getPixelSpan(double primaryPos, int additionalSpan)
	{
		return Math.abs(toPixel(primaryPos + additionalSpan)
				- toPixel(primaryPos));
	}

	/**
	 * Scales relativePos by the context total, adds half the layout mode so the division rounds,
	 * then divides by the mode. Example: pos 2, total 100, mode 10 gives (200 + 5) / 10 = 20, so
	 * x1 + 20 on a plain horizontal axis. A vertical axis counts up from y2 unless reversed.
	 */
	final int toPixel(double relativePos)
	{
		Rect bounds = getDrawState();
		int reference_size = getLayoutInfo().getMode();
		int margin = reference_size/2;
		int value = (int)((relativePos * context.getTotal() + margin) / reference_size);
		if (context.compact)
		{
			return context.reversed ? bounds.y1 + value
					: bounds.y2 - value;

		}
		else
		{
			return context.reversed ? bounds.x2 - value
					: bounds.x1 + value;
		}

	}

	final void paint(Canvas canvas)
	{
		ChartMetrics offset = getLayoutInfo();
		ChartCanvas layoutInfo = getCanvas();
		int limit = (context.compact) ? layoutInfo.verticalLimit
				: layoutInfo.horizontalLimit;
		int interval = 1;
		// Starting interval: item count divided by (span / limit + 1), rounded up and clamped to
		// 1..31999. Example: 100 items, span 500, limit 100 gives 500 / 100 + 1 = 6 and ceil(100 /
		// 6) = 17.
		if (offset.isSelected())
		{
			offset.setSlotCount(interval);

			int span = Math.max(0, context.getTotal());

			interval = MathUtil.clampInt(1, (int)Math.ceil((double)offset.getItemCount()
					/ (span / limit + 1)), 31999);

		}
		// widen the interval until the labels fit
		while (true)
		{
			offset.setSlotCount(interval);
			offset.compute();
			paintDirect(canvas);

			if (context.firstSeries().computeMinGap() >= limit)
				return;

			interval++;
		}

	}

	final void apply(TextBlock label)
	{
		CellFormat3 format = label.getFormat();
		long formatBit = 0;

		boolean retvalue = true;

		// Pattern type 0 and types 1 to 3 get different mask bits per orientation; any other type
		// falls back to 8192 with the flag passed as false.
		if (context.compact)
		{
			switch (format.getPatternType())
			{
				case 0:
					formatBit = 33554432L;
					break;
				case 1:
				case 2:
				case 3:
					formatBit = 8192L;
					break;
				default:
					retvalue = false;
					formatBit = 8192L;
					break;
			}
		}
		else
		{
			switch (format.getPatternType())
			{
				case 0:
					formatBit = 32768L;
					break;
				case 1:
				case 2:
				case 3:
					formatBit = 16777216L;
					break;
				default:
					retvalue = false;
					formatBit = 8192L;
					break;
			}

		}

		// Bold is written only when the border is not standard or the text settings are custom,
		// while wrap always follows the border test.
		boolean parallel = format.isStandardBorder();

		if (!parallel || context.getTextSettings().isCustom())
			format.setBold(parallel);

		format.setWrapText(parallel);
		label.setMask(formatBit, retvalue);

	}

	/**
	 * The extent along the axis comes from the pixel span and the extent across it comes from the
	 * label area; both are floored at 1.
	 */
	final void computeSize(Rectangle2 labels, int rowColCount, int offset)
	{
		int pixelSize = getPixelSpan(rowColCount, offset);
		int w, h;
		if (context.compact)
		{
			w = getLabelArea().getWidth();
			h = pixelSize;

		}
		else
		{
			w = pixelSize;
			h = getLabelArea().getHeight();
		}
		labels.width = Math.max(1, w);
		labels.height = Math.max(1, h);

	}

	/**
	 * The room a tick label may take across the axis: the chart's drawing range.
	 */
	final Rectangle2 getLabelArea()
	{
		return getCanvas().getBounds();
	}
}
