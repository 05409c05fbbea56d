package com.mirafen.chart;

import app.format.Canvas;
import app.format.CellFormat3;
import app.format.Rectangle2;
import com.mirafen.util.CharBuffer;

/**
 * The text format of one level of category labels (SeriesGroup2): the axis' label format itself
 * at the root level, a copy of it at the deeper levels, which change it; the labels of the level
 * (DataPointCursor) are measured and drawn with it.
 */
final class FormatCache
{
	private CellFormat3 format;

	private CellFormat3 copy;

	/** Takes the axis' label format as it is. */
	final void fill(CellFormat3 source)
	{
		format = source;
	}

	/** Returns a copy of the axis' label format for the level to change, and uses it. */
	final CellFormat3 derive(CellFormat3 source)
	{
		if (copy == null)
			copy = new CellFormat3();

		copy.copy(source, null);

		format = copy;

		return copy;
	}

	final CellFormat3 current()
	{
		return format;
	}

	/**
	 * Sets the box's width and height to those of the text in this format, drawing nothing (the
	 * measuring options of the text layout); a label without text takes no room.
	 */
	final void measure(Canvas canvas, Rectangle2 box, CharBuffer text)
	{
		if (text == null)
		{
			box.width = 0;
			box.height = 0;
			return;
		}

		canvas.drawText(text, box, format, 0x2000L);
	}
}
