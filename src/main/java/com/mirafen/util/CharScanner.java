package com.mirafen.util;

/**
 * Scanner over a char array with a position, an exclusive limit and a mark
 * for backtracking. Works on the array without copying it.
 */
public class CharScanner extends BaseValue implements Copyable2 
{
	public int		pos;
	public int		mark;			// Saved position for restoreMark()
	public int		limit;			// exclusive
	public char[]	chars;
	public int		intValue;
	public short	shortValue;
	public double	number;

	boolean shared;
	public CharScanner peer;

	// Bind scanner to a char array, zero-copy
	public final void setChars(final char[] p_chars, final int p_pos, final int p_limit) 
	{
		shared = false;
		chars = p_chars;
		pos = p_pos;
		limit = p_limit;
	}

	public final CharScanner setSource(final CharBuffer p_buffer) 
	{
		shared = false;
		chars = p_buffer.buffer;
		pos = 0;
		limit = p_buffer.length;
		return this;
	}

	// Reuses the own array when it is large enough, else takes a copy of the string
	public final void setText(final String p_string) 
	{
		final int length = p_string.length();
		// shared is set only by setText, so only an array that setText copied is overwritten in
		// place; arrays bound by setChars, setSource or copyFrom are never written to.
		if (!shared || this.chars.length < length) 
		{
			setChars(p_string.toCharArray(), 0, p_string.length());
			shared = true;
		}
		else 
		{
			this.pos = 0;
			this.limit = length;
			p_string.getChars(0, length, this.chars, 0);
		}
	}

	// Current character without advancing, '\0' at end
	public final char peek()
	{
		if (pos < limit) return chars[pos];
		return '\0';
	}

	// Advance and return current character, '\0' at end
	public final char next() 
	{
		if (pos < limit) return chars[pos++];
		return '\0';
	}

	/**
	 * Offset may be negative; any index outside 0..limit-1 yields '\0', including positions before
	 * the start of the array.
	 */
	public final char peekRelative(int offset)
	{
		int idx = pos + offset;
		if (idx >= 0 && idx < limit) return chars[idx];
		return '\0';
	}

	// Lookahead at absolute position, '\0' if out of bounds
	public final char peekAt(int index)
	{
		if (index >= 0 && index < limit) return chars[index];
		return '\0';
	}

	// Advance by n positions
	public final void skip(int n)
	{
		// No bounds check, so pos may pass limit or go negative; atEnd() and remaining() then
		// report accordingly.
		pos += n;
	}

	// True if scanner has reached the end
	public final boolean atEnd()
	{
		return pos >= limit;
	}

	// Characters remaining
	public final int remaining()
	{
		return limit - pos;
	}

	// Check if current character equals target (without advancing)
	public final boolean peekIs(char target)
	{
		return pos < limit && chars[pos] == target;
	}

	// Check if upcoming characters match the expected char array (case-insensitive)
	// Advances pos past the match on success, leaves unchanged on failure
	public final boolean matchWord(final CharBuffer p_word) {
		final int length = p_word.size();
		// An empty word never matches. On success mark holds the old pos, so restoreMark() undoes
		// the match.
		if (length == 0 || pos + length > limit) return false;
		for (int i = 0; i < length; i++) {
			final char a = Character.toUpperCase(p_word.charAt2(i));
			final char b = Character.toUpperCase(chars[pos + i]);
			if (a != b) return false;
		}
		mark = pos;
		pos += length;
		return true;
	}

	public final boolean matchIgnoreCase(final String p_word) {
		final int length = p_word.length();
		if (length == 0 || pos + length > limit) return false;
		for (int i = 0; i < length; i++) {
			final char a = Character.toUpperCase(p_word.charAt(i));
			final char b = Character.toUpperCase(chars[pos + i]);
			if (a != b) return false;
		}
		mark = pos;
		pos += length;
		return true;

	}

	// Like matchWord, but a word ending in a name character must not run on into another one
	public final boolean matchKeyword(final CharBuffer p_word)
	{
		final int length = p_word.size();
		if (length == 0 || pos + length > limit) return false;
		final char next = peekRelative(length);
		// The boundary check only applies when the word itself ends in a digit, letter or '_'; a
		// word like "<=" may be followed directly by a name character.
		if (((next>='0' && next<='9') || Character.isLetter(next)) || next=='_')
		{
			char end = p_word.charAt2(length-1);
			if (((end>='0' && end<='9') || Character.isLetter(end)) || end=='_')
				return false;
		}
		for (int i = 0; i < length; i++) 
		{
			final char a = Character.toUpperCase(p_word.charAt2(i));
			final char b = Character.toUpperCase(chars[pos + i]);
			if (a != b) return false;
		}
		mark = pos;
		pos += length;
		return true;
	}

	// Advance pos by p_offset, call matchKeyword, restore pos if no match
	public final boolean matchAhead(final CharBuffer p_word, int p_offset) {
		// Prevent pos from going negative
		if (pos + p_offset < 0) p_offset = -pos;
		pos += p_offset;
		if (matchKeyword(p_word)) return true;
		pos -= p_offset;
		return false;
	}

	public final boolean matchKeywordText(final String p_word) {
		int length = p_word.length();
		if (length == 0 || pos + length > limit) return false;
		final char next = peekRelative(length);
		if (((next>='0' && next<='9') || Character.isLetter(next)) || next=='_')
		{
			char end = p_word.charAt(length-1);
			if (((end>='0' && end<='9') || Character.isLetter(end)) || end=='_')
				return false;
		}
		for (int i = 0; i < length; i++) {
			final char a = Character.toUpperCase(p_word.charAt(i));
			final char b = Character.toUpperCase(chars[pos + i]);
			if (a != b) return false;
		}
		mark = pos;
		pos += length;
		return true;
	}

	// Skip whitespace characters
	public final void skipWhitespace()
	{
		while (pos < limit) 
		{
			char c = chars[pos];
			if (c == ' ' || c == '\t' || c == '\r' || c == '\n')
				pos++;
			else
				return;
		}
	}

	// Skip spaces only
	public final void skipSpaces()
	{
		while (pos < limit && chars[pos] == ' ')
			pos++;
	}

	// Match a single character at current position
	// Advances pos on success, leaves unchanged on failure
	public final boolean matchChar(final char p_char)
	{
		if (pos < limit && chars[pos] == p_char) 
		{
			pos++;
			return true;
		}
		return false;
	}

	// Advance pos by one without checking current char
	public final void advance()
	{
		pos++;
	}

	// Step back one position
	public final void retreat()
	{
		pos--;
	}

	// Match a sequence of digits (no advance on failure)
	// Advances pos past the digits on success
	public final boolean matchDigits()
	{
		if (pos < limit) 
		{
			char c = chars[pos];
			if (c >= '0' && c <= '9') 
			{
				// Pre-increment: the first digit was already checked, so the loop starts at the
				// next character.
				while (++pos < limit) 
				{
					c = chars[pos];
					if (!(c >= '0' && c <= '9')) break;
				}
				return true;
			}
		}
		return false;
	}

	// Restore pos to the last saved mark
	public final void restoreMark()
	{
		pos = mark;
	}

	// Return a String of the remaining characters
	public final String toString()
	{
		return new String(chars, pos, limit - pos);
	}

	// Reset position to start
	public final void rewind()
	{
		pos = 0;
	}

	// Release buffer reference
	public void flush2()
	{
		chars = null;
		pos = limit = 0;
		shared = false;
	}

	// Compare two scanners for equality (case-insensitive), lengths must match
	public final boolean sameAs(final CharScanner p_other) 
	{
		int length = limit - pos;
		if (length != p_other.limit - p_other.pos)
			return false;
		// Compares from the last character back to the first; equal lengths were already checked,
		// so an empty pair is equal.
		while (length-- != 0) 
		{
			if (Character.toUpperCase(chars[pos + length]) != Character.toUpperCase(p_other.chars[p_other.pos + length]))
				return false;
		}
		return true;
	}

	// Match p_text as a keyword only if it uses up the rest of the input; restore the mark otherwise
	public final boolean matchAndSkip(final String p_text) 
	{
		boolean result = matchKeywordText(p_text);
		// A keyword match that leaves input behind is undone, so "SUM" matches only when nothing
		// follows it.
		if (result && pos < limit)
		{
			result = false;
			restoreMark();
		}
		return result;
	}

	// Find first occurrence of char from current position, or -1
	public final int indexOf(char p_char)
	{
		for (int i = pos; i < limit; i++) 
		{
			if (chars[i] == p_char)
				return i;
		}
		return -1;
	}

	// Shallow copy: share the same array reference
	public final void copyFrom(CharScanner p_src) 
	{
		// copyFrom clears shared, so a later setText copies rather than writing into the source
		// scanner's array.
		chars = p_src.chars;
		pos = p_src.pos;
		limit = p_src.limit;
		shared = false;
	}
	
	// Consume an optionally signed integer: [-+]?[0-9]+
	public final boolean matchInt()
	{
		final int start = pos;
		// next() returns '\0' at the end, and that character fails the sign and digit checks, so
		// empty input falls through to the restore.
		char c = next();
		boolean negative = c == '-';
		if (negative) c = next();
		else if (c == '+')
			c = next();
		if (c >= '0' && c <= '9') 
		{
			intValue = c - '0';
			// intValue is not checked for overflow: more than ten digits wrap around silently.
			while ((c = next()) >= '0' && c <= '9') 
				intValue = intValue * 10 + (c - '0');
			// Steps back over the non-digit that stopped the loop, unless the loop stopped at the
			// end, where next() did not advance.
			if (c != 0 )
				pos--;
			if (negative) intValue = -intValue;
			return true;
		}
		pos = start;
		return false;
	}

	public final boolean matchShort()
	{
		if (matchInt()) 
		{
			// shortValue is set even when out of range; the method returns false when the cast
			// changes the value, e.g. 40000. A failed range check leaves pos after the digits.
			shortValue = (short) intValue;
			if ((short) intValue == intValue) return true;
		}
		return false;
	}

	// Consume an optionally signed decimal number with an optional exponent.
	// Leading spaces and tabs are skipped; p_decimal is the decimal separator.
	public final boolean matchNumber(final char p_decimal) 
	{
		// This local mark shadows the field and scans ahead without moving pos; pos changes only
		// on success.
		int mark = pos;
		char c = peekAt(mark);
		while (c==' ' || c=='\t') 
			c = peekAt(++mark);

		final boolean negative = '-'==c;
		if (negative || '+'==c) 
			c = peekAt(++mark);

		int length = 0;

		// Must start with a digit, or with the decimal separator followed by a digit
		if (!(c >= '0' && c <= '9')) 
		{
			if (c != p_decimal) return false;
			final char next = peekAt(mark + 1);
			if (!(next >= '0' && next <= '9')) return false;
		}

		int scale = 0;

		// Skip all immediate zeroes
		while (c == '0') c = peekAt(++mark);

		// Now pick up any digits, keeping at most 17 significant ones
		long value = 0;
		if (c >= '0' && c <= '9') 
		{
			value = c - '0';
			while (true) 
			{
				++length;
				++mark;
				c = peekAt(mark);
				if (!(c >= '0' && c <= '9')) break;
				// Digits past 17 are dropped and counted in scale instead, e.g. 20 digits leave
				// value with 17 digits and scale 3.
				if (length < 17)
					value = value * 10 + (c - '0');
				else
					scale++;
			}
		}

		// If there's a decimal point, pick up any fractional digits
		if (c == p_decimal) 
		{
			final int endOfInt = mark + 1;
			do 
			{
				++mark;
				c = peekAt(mark);
			} while (c >= '0' && c <= '9');

			// Remove trailing zeroes on the right side of the decimal
			int endOfFrac;
			// Trailing fractional zeros are trimmed so "1.500" adds only the digits 5 and scale
			// -1.
			for (endOfFrac = mark - 1; endOfFrac >= endOfInt && peekAt(endOfFrac) == '0'; endOfFrac--);

			// Pick up the fractional digits while there is room for them
			for (int index = endOfInt; index <= endOfFrac && length < 17;) 
			{
				c = peekAt(index++);
				if (c == '0') 
				{
					// Zeros before the first significant digit only lower the scale: "0.05" gives
					// value 5 and scale -2.
					if (length != 0) 
					{
						value *= 10;
						length++;
					}
				}
				else 
				{
					value = value * 10 + (c - '0');
					length++;
				}
				scale--;
			}
		}

		// If it has a trailing exponent (e.g. "E+123"), parse that too
		c = peekAt(mark);
		if (c == (char) 69 || c == (char) 101) 
		{
			mark++;
			c = peekAt(mark);
			boolean negExp = ('-'==c);
			if (negExp || '+'==c) 
				c = peekAt(++mark);
			// A lone 'E' with no exponent digits makes the whole number fail rather than stop
			// before it.
			if (!(c >= '0' && c <= '9'))
				return false;
			int exp = c - '0';
			for (++mark; (c = peekAt(mark)) >= '0' && c <= '9'; ++mark) 
				exp = exp * 10 + (c - '0');
			if (negExp) exp = -exp;
			scale += exp;
		}

		// Not a number when directly followed by a letter, the decimal separator, '!', '\\' or ':'
		if (Character.isLetter(c) || c == p_decimal || c == '!' || c == '\\' || c == ':') return false;

		if (convertToDouble(value, scale, negative))
		{
			pos = mark;
			return true;
		}
		return false;
	}

	// Scale the digits into number; false if the result is not finite
	private boolean convertToDouble(final long a, final int scale, final boolean negative)
	{
		number = math.MathUtil.scaleByPowerOfTen(negative ? (double) -a : (double) a, scale);

		// The result is rejected when it overflows to an infinity, e.g. "1E400".
		return number > Double.NEGATIVE_INFINITY && number < Double.POSITIVE_INFINITY;
	}

	// Consume hex digits into intValue; pos is unchanged when there are none
	public final boolean matchHex() 
	{
		boolean result = false;
		final int start = pos;
		int value = 0;
		intValue = 0;
		char c;
		while (true) 
		{
			c = next();
			// Uppercase and lowercase hex digits are both accepted. Overflow past eight digits is
			// not checked.
			if (c <= '9' && c >= '0')
				value = value * 0x10 + (c - '0');
			else if (c <= 'F' && c >= 'A')
				value = value * 0x10 + (c - 'A' + 10);
			else if (c > 'f' || c < 'a')
				break;
			else
				value = value * 0x10 + (c - 'a' + 10);
			result = true;
		}

		if (result)
		{
			// Steps back over the terminating character unless the end of input was reached.
			if (c != 0)
				pos--;
			intValue = value;
		}
		else
			pos = start;
		return result;
	}

	public final boolean matchHexRange(int min, int max) 
	{
		final int start = pos;
		// Failing the range check also restores pos, unlike matchShort.
		if (matchHex() && intValue >= min && intValue <= max) return true;
		pos = start;
		return false;
	}
	
	public final boolean matchIntRange(int min, int max) 
	{
		final int start = pos;
		if (matchInt() && intValue >= min && intValue <= max) return true;
		pos = start;
		return false;
	}

	// Match a number with '.' as decimal separator when the low byte of flags is 0,
	// else with the separator of the current format symbols
	public final boolean matchDecimal(int flags) 
	{
		// A low byte of 0 uses '.', any other value uses the locale separator.
		char p_decimal = (flags&255)==0 ? '.' : sheet.format.ParserBase.current().decimalSeparator;

		return this.matchNumber(p_decimal);
	}

}
