package com.mirafen.util;

import com.mirafen.CellArea;
import com.mirafen.GridPoint;
import com.mirafen.PairListener;

/**
 * Parses cell and range references such as "A1" or "A1:B2".
 */
public class RangeParser {
	/**
	 * Buffer to examine.
	 */
	CharBuffer input;
	/**
	 * Current examination position.
	 */
	int position = 0;

	/**
	 * Match and extract range.
	 * @param source Character sequence to consider.
	 * @return Parsed area.
	 */
	public final CellArea parseRange(final String source)
		throws ParseException
	{
		// Parser state lives in fields, and each call starts over from position 0.
		position = 0;

		final CellArea area = new CellArea();

		input = new CharBuffer(source);

		// Letters come before digits: "A1", "A" or "1".
		boolean hasColumn = readColumnLetters(area, 0);
		boolean hasRow    = readRowNumber(area, 0);

		if ((position  < input.length) &&
			(input.buffer[position] == ':'))
		{
			// A colon with neither letters nor digits before it is rejected.
			if (!hasRow && !hasColumn)
				throw new ParseException();

			++position;

			// The second end needs the same parts as the first. "A:C" spans all rows 0 to
			// 1073741823, and "2:5" all columns 0 to 32767.
			if (hasColumn) {
				if (!readColumnLetters(area, 1))
					throw new ParseException();
			} else
				area.setColumns(0, 32767);

			if (hasRow) {
				if (!readRowNumber(area, 1))
					throw new ParseException();
			} else
				area.setRows(0, 1073741823);
		} else if (hasRow && hasColumn) {
			// A single cell becomes a one-cell range. A lone "A" or "1" without a colon is
			// rejected.
			area.setLastRow(area.getFirstRow());
			area.setLastCol(area.getFirstColumn());
		} else
			throw new ParseException();

		// Trailing characters, as in "A1x", are rejected.
		if (!(position == input.length))
			throw new ParseException();

		return area;
	}

	/**
	 * Match and extract point.
	 * @param source Character sequence to consider.
	 * @return Parsed point.
	 */
	public final GridPoint parseCell(final String source)
		throws ParseException
	{
		final GridPoint point = new GridPoint();

		input    = new CharBuffer(source);
		position = 0;

		// Short-circuit: the row is not read when letters are missing.
		if (!readColumnLetters(point, 0) ||
			!readRowNumber(point, 0) ||
			(position < input.length))
		{
			throw new ParseException();
		}

		return point;
	}

	/**
	 * Reads a row number.
	 * @param listener Receives parsing data.
	 * @param classOf Index of the reference end, 0 or 1.
	 * @return true if at least one digit is present at current
	 *          position.
	 */
	private boolean readRowNumber(
				final PairListener listener,
				final int classOf
				)
	{
		final int end = position;
		int number = 0;

		while (position < input.length) {
			final char next = input.buffer[position];

			if (!((next <= '9') && (next >= '0')))
				break;

			number = 10 * number + (next - '0');

			++position;
		}

		// Reported even without digits, as -1, so callers must check the return value. "1" gives
		// row 0.
		listener.setRowAt(classOf, number - 1);

		return (position > end);
	}

	/**
	 * Reads a column letter sequence.
	 * @param listener Receives parsing data.
	 * @param classOf Index of the reference end, 0 or 1.
	 * @return true if at least one letter is present at current
	 *          position.
	 */
	private boolean readColumnLetters(
								final PairListener listener,
								final int classOf
								)
	{
		final int end = position;
		int number = 0;

		while (position < input.length) {
			final char next = input.buffer[position];

			// Case-insensitive bijective base 26: "A" is 0, "Z" 25, "AA" 26.
			if ((next >= 'A') && (next <= 'Z'))
				number = 26 * number + (next - 'A') + 1;
			else if ((next >= 'a') && (next <= 'z'))
				number = 26 * number + (next - 'a') + 1;
			else
				break;

			++position;
		}

		// Reports -1 when no letters were read.
		listener.setColumnAt(classOf, number - 1);

		return (position > end);
	}
}
