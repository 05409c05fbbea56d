/*
 * Holds a list of string items as one char array, with a single separator char between items. Each
 * lookup finds an item by scanning for separators from the start. Each edit builds a new array and
 * installs it through setChars. An empty list is a null array, and getValue returns the whole
 * joined text.
 */
package com.mirafen;

class DelimitedList extends com.mirafen.util.BaseValue
{
	char[] chars;
	char separator;

	DelimitedList(char delimiter)
	{
		separator = delimiter;
	}

	DelimitedList(DelimitedList delimList)
	{
		if (delimList.chars != null)
		{
			chars = new char[delimList.chars.length];
			System.arraycopy(delimList.chars, 0, chars, 0, chars.length);
		}
		separator = delimList.separator;
	}

	final void appendItem(String appendString) throws CellException
	{
		insertItem(getCount(), appendString);
	}

	private final void clearChars()
	{
		chars = null;
	}

	final void removeItem(int index) throws CellException
	{
		// Removing a middle item cuts it and the separator after it, so "a,b,c" without item 1
		// becomes "a,c".
		int end = findStart(index);
		int start = end;
		// the last item also drops the separator before it
		if (index != 0 && index == getCount() - 1)
		{
			start--;
		}
		while (end < chars.length && chars[end++] != separator) ;
		char[] newChars = new char[chars.length - (end - start)];
		System.arraycopy(chars, 0, newChars, 0, start);
		System.arraycopy(chars, end, newChars, start, chars.length - end);
		setChars(newChars);
	}

	final String getItem(int index) throws CellException
	{
		int offset = findStart(index);
		int length = itemLength(offset);
		return new String(chars, offset, length);
	}

	private final int itemLength(int offset)
	{
		int i;
		for (i = offset; i < chars.length && chars[i] != separator; i++) ;
		return i - offset;
	}

	/**
	 * Returns the offset of the first char of item index; throws CellException 2 when the list is
	 * empty or index is negative or past the last item.
	 */
	private final int findStart(int index) throws CellException
	{
		int i;
		int nItems;
		if (chars != null)
		{
			for (i = 0; i < chars.length; i++)
			{
				nItems = index--;
				if (nItems == 0)
				{
					return i;
				}
				while (i < chars.length && chars[i++] != separator) ;
				if (index == 0)
				{
					return i;
				}
			}
		}
		throw new CellException((short) 2);
	}

	final String getValue()
	{
		if (chars != null)
		{
			return new String(chars);
		}
		return "";
	}

	final int getCount()
	{
		int nItems = 0;
		if (chars != null)
		{
			// Each pass consumes one item and its separator, so "a,b" counts 2 and an empty array
			// counts 0.
			for (int i = 0; i < chars.length; nItems++)
			{
				while (i < chars.length && chars[i++] != separator) ;
			}
		}
		return nItems;
	}

	final void insertItem(int index, String insertString)
			throws CellException
	{
		int nItems = getCount();
		// index may equal the count, which appends.
		if (index < 0 || index > nItems)
		{
			throw new CellException((short) 2);
		}
		int oldLength = chars == null ? 0 : chars.length;
		int newStart = index >= nItems ? oldLength : findStart(index);
		int insertLength = insertString.length();
		// One extra char for the new separator, unless the list was empty.
		char[] newChars = new char[oldLength + insertLength
				+ (nItems > 0 ? 1 : 0)];
		if (newStart > 0)
		{
			System.arraycopy(chars, 0, newChars, 0, newStart);
		}
		int start = newStart;
		// Appending puts the separator before the new item, while any other insert puts it after;
		// "a,b" with "x" at 1 gives "a,x,b" and at 2 gives "a,b,x".
		if (index == nItems && nItems > 0)
		{
			newChars[start++] = separator;
		}
		insertString.getChars(0, insertLength, newChars, start);
		int end = start + insertLength;
		if (index < nItems)
		{
			newChars[end++] = separator;
		}
		if (oldLength > newStart)
		{
			System.arraycopy(chars, newStart, newChars, end, oldLength
					- newStart);
		}
		setChars(newChars);
	}

	private final void setChars(char[] value)
	{
		chars = value;
	}

	final void setItem(int index, String setString) throws CellException
	{
		// Replaces the item by removing it and inserting at the same index; a bad index throws
		// from removeItem before anything changes.
		removeItem(index);
		insertItem(index, setString);
	}

	/**
	 * Whether the item at index is the text, ignoring case.
	 */
	final boolean matches(com.mirafen.util.CharBuffer text, int index) throws CellException
	{
		return getItem(index).equalsIgnoreCase(text.toString());
	}

	final void setValue(String value)
	{
		// Null or empty text clears the list to no items.
		if (value == null || value.length() == 0)
		{
			clearChars();
		}
		else
		{
			setChars(value.toCharArray());
		}
	}
}
