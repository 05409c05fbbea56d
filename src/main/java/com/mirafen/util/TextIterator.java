/*
 * Implements java.text.CharacterIterator over the characters from beginIndex up to, but not
 * including, endIndex. currentIndex is the position. The CharBuffer constructor stores the
 * buffer's array reference, so the iterator reads that array directly. next is the only method
 * that uses lastIndex, and every mutator keeps currentIndex between beginIndex and endIndex.
 */
package com.mirafen.util;

import java.text.CharacterIterator;

public class TextIterator
extends BaseValue
implements CharacterIterator
{

	char[] chars;

	int beginIndex;

	int endIndex;

	int lastIndex;

	int currentIndex;

	public TextIterator  (CharBuffer charBuffer)
	{
		this (charBuffer.buffer, 0, charBuffer.length, 0);
	}

	protected TextIterator (char[] chars, int beginIndex, int endIndex, int currentIndex)
	{
		this.chars = chars;
		this.beginIndex = beginIndex;
		this.endIndex = endIndex;
		// Precomputed for next. It must be kept in step with endIndex, as copy does.
		this.lastIndex = endIndex - 1;
		this.currentIndex = currentIndex;
	}

	/**
	 * Takes over the other iterator's array reference and its position. An argument that is not a
	 * TextIterator throws ClassCastException.
	 */
	public final void copy  (Copyable copyable, Scope scope)
	{
		TextIterator other = (TextIterator) copyable;
		this.chars = other.chars;
		this.beginIndex = other.beginIndex;
		this.lastIndex = other.lastIndex;
		this.endIndex = other.endIndex;
		this.currentIndex = other.currentIndex;
	}

	public final char first  ()
	{
		currentIndex = beginIndex;
		// On an empty range the index still moves to beginIndex, but DONE is returned.
		return beginIndex < endIndex ? chars[beginIndex] : DONE;
	}

	public final char last  ()
	{
		currentIndex = endIndex;
		// On an empty range the index stays at endIndex, which equals beginIndex.
		return beginIndex < endIndex ? chars[--currentIndex] : DONE;
	}

	public final char current  ()
	{
		return currentIndex < endIndex ? chars[currentIndex] : DONE;
	}

	public final char next  ()
	{
		// The index never moves past endIndex. At the end, next moves it to endIndex and returns
		// DONE.
		if (currentIndex < lastIndex)
		{
			return chars[++currentIndex];
		}
		else
		{
			currentIndex = endIndex;
			return DONE;
		}
	}

	public final char previous  ()
	{
		// At beginIndex, this returns DONE and leaves the index unchanged.
		return currentIndex > beginIndex ? chars[--currentIndex] : DONE;
	}

	/**
	 * endIndex itself is accepted and returns DONE. For example, with begin 0 and end 3,
	 * setIndex(3) gives DONE and setIndex(4) throws.
	 */
	public final char setIndex  (int index)
	{
		if (index < beginIndex || index > endIndex)
		{
			throw new IllegalArgumentException();
		}
		currentIndex = index;
		return index < endIndex ? chars[currentIndex] : DONE;
	}

	public final int getBeginIndex  ()
	{
		return beginIndex;
	}

	public final int getEndIndex  ()
	{
		return endIndex;
	}

	public final int getIndex  ()
	{
		return currentIndex;
	}

	/**
	 * The new iterator shares the array and always starts at beginIndex, whatever this iterator's
	 * position.
	 */
	public final TransientNode cloneFor  (Scope scope)
	{
		return new TextIterator (chars, beginIndex, endIndex, beginIndex);
	}

	public final Object clone  ()
	{
		try
		{
			return super.clone ();
		}
		catch (CloneNotSupportedException e)
		{
			// Gives null instead of propagating CloneNotSupportedException.
			return null;
		}
	}

}
