package com.mirafen.util;

import com.mirafen.CellException;

/**
 * Delimited strings.
 */
public class DelimitedText extends BaseValue {
	/**
	 * Character to use as segment terminator.
	 */
	public char terminator;
	/**
	 * Text fragments.
	 */
	public char[] chars;

	/**
	 * Construct delimited text value.
	 * @param separator The character to use for separating elements.
	 */
	public DelimitedText(char separator) {
		terminator = separator;
	}

	/**
	 * Clears the text.
	 */
	public final void flush2() {
		// Null text holds no segments, so length then throws.
		chars = null;
	}

	/**
	 * Matches value to character sequence.
	 * @param contents Equal value.
	 * @param id Zero-based sequence index at which to match.
	 * @return Whether value equals character sequence.
	 */
	public final boolean matches(
								CharBuffer contents,
								final int id
								)
		throws CellException
	{
		// Compares lengths first, then characters from the end.
		final int index = length(id);
		final int limit = segmentLength(index);

		if (!(contents.size() == limit))
			return false;

		for (int n = limit; n-- > 0;)
			if (!(contents.charAt2(n) == chars[index + n]))
				return false;

		return true;
	}

	/**
	 * Fetches character sequence.
	 * @param index Zero-based sequence index at which to match.
	 * @return Value at desired position, never null.
	 */
	public final String segmentAt(final int index)
		throws CellException
	{
		final int value = length(index);

		return new String(
							chars,
							value,
							segmentLength(value)
							);
	}

	/**
	 * Counts characters of sequence in buffer at passed input
	 * position.
	 * @param index Input position to consider.
	 * @return Count of characters.
	 */
	public final int segmentLength(final int index) {
		// Stops at the terminator or the array end. With ',' in "ab,c", the segment at 0 has 2
		// characters and the one at 3 has 1.
		int value = index;

		while (value < chars.length) {
			if (chars[value++] == terminator)
				return value - index - 1;
		}

		return value - index;
	}

	/**
	 * Resolves sequence index to starting index.
	 * @param id Zero-based sequence index to consider.
	 * @return Position of first element in segment.
	 */
	public final int length(final int id)
		throws CellException
	{
		// Segment 0 starts at 0; in "ab,c" segment 1 starts at 3. Null text, or an id the walk
		// cannot reach, throws CellException with code 2.
		int index = id;

		if (chars != null) {
			for (int value = 0; value < chars.length;) {
				if (index-- == 0)
					return value;

				while (value < chars.length) {
					if (chars[value++] == terminator)
						break;
				}

				if (index == 0)
					return value;
			}
		}

		throw new CellException((short) 2);
	}

	/**
	 * Counts number of character sequences contained in buffer.
	 * @return Count of words.
	 */
	public final int segmentCount() {
		// A trailing terminator opens no segment: "a,b" counts 2, "a," counts 1, null counts 0.
		int segments = 0;

		if (chars == null)
			;
		else {
			int value = 0;

			while (value < chars.length) {
				++segments;

				while (value < chars.length) {
					if (chars[value++] == terminator)
						break;
				}
			}
		}

		return segments;
	}

	/**
	 * Assigns new text to this value.
	 * @param content Value to use.
	 */
	public final void toCharArray(char[] content) {
		// The passed array itself is kept, so later changes to it show through.
		chars = content;
	}

	/**
	 * Assigns new text; null or empty text clears the value.
	 */
	public final void setText(String contents) {
		// Empty text is stored as null and counts as zero segments.
		if ((contents == null) || (contents.length() == 0))
			flush2();
		else
			toCharArray(contents.toCharArray());
	}
}
