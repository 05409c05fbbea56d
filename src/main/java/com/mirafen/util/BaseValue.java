/*
 * Collects static helpers for growing and copying arrays, comparing byte and boolean arrays,
 * matching '?' and '*' patterns, reading the running Java version and throwing coded exceptions,
 * beside a base value type. equalsValue, equalsWithContext and compareValues all reach
 * compareWith, which calls compareValue; both return 0 here, so a subclass overrides one of them
 * to tell values apart. The static block builds the shared CharBuffer and default Style and sets
 * both DPI fields to 96.
 */
package com.mirafen.util;

import java.io.File;
import java.lang.reflect.Array;

public class BaseValue implements TransientNode
{
  public static final CharBuffer sharedRegistry;
  public static int screenDpiX;
  public static int screenDpiY;
  public static final app.format.Style defaultFont;

  /**
   * Returns values itself when it already has at least minLength slots; otherwise allocates
   * currentLength + growBy slots of elementType, not minLength, and copies the old elements in. A
   * null values counts as length 0. Example: length 4, minLength 5, growBy 8 gives a 12-slot
   * array.
   */
  public static final Object[] growArray(Class elementType, Object[] values, int minLength, int growBy)
  {
    int currentLength = values != null ? values.length : 0;
    if (minLength > currentLength)
	{
      Object[] newValues = (Object[])Array.newInstance(elementType, currentLength + growBy);
      if (currentLength > 0)
	  {
        System.arraycopy(values, 0, newValues, 0, currentLength);
	  }

      values = newValues;
	}

    return values;
  }

  /**
   * Null gives null; otherwise a separate array with equal contents, so later writes to one do not
   * show in the other.
   */
  public static final boolean[] copyBooleans(boolean[] source)
  {
    if (source == null)
	{
      return null;
	}

    int length = source.length;
    boolean[] copy = new boolean[length];
    System.arraycopy(source, 0, copy, 0, length);
    return copy;
  }

  public static final void deleteFile(String filePath)
  {
    File file = new File(filePath);
    // The boolean result of File.delete is discarded, so the caller cannot tell whether the file
    // was removed.
    file.delete();
  }

  public boolean equalsValue(BaseValue other)
  {
    return compareValues(other) == 0;
  }

  public final boolean equalsWithContext(BaseValue other, Scope scope)
  {
    return compareWith(other, scope) == 0;
  }

  public boolean isEmpty()
  {
    return false;
  }

  public void clearValue()
  {
  }

  public static final boolean bytesEqual(byte[] first, byte[] second)
  {
    // Two nulls count as equal; one null or different lengths count as unequal.
    if (first == null)
      return second == null;
    if (second == null || first.length != second.length)
	{
      return false;
	}

    // Walks from the last index down; counter holds the index before the decrement, so counter 0
    // means every slot matched. Length 2 compares [1], then [0], then returns true; empty arrays
    // return true at once.
    int i = first.length;
    do
	{
      int counter = i;
      i--;
      if (counter <= 0)
	  {
        return true;
	  }
	}
    while (first[i] == second[i]);

    return false;
  }

  public static final boolean booleansEqual(boolean[] first, boolean[] second)
  {
    if (first == null)
      return second == null;
    if (second == null || first.length != second.length)
	{
      return false;
	}

    int i = first.length;
    do
	{
      int counter = i;
      i--;
      if (counter <= 0)
	  {
        return true;
	  }
	}
    while (first[i] == second[i]);

    return false;
  }

  public static sheet.format.ParserBase platformInstance()
  {
    return sheet.format.ParserBase.current();
  }

  /**
   * Reads at most two dot-separated fields of java.version, taking the first digit run in each, or
   * 0 when there is none or it does not parse. For "1.8.0_292" it takes 1 and 8, so the result is
   * true.
   */
  public static final boolean isJava12OrLater()
  {
    int[] items = new int[2];
    int currentIndex = 0;
    int version = 0;
    String versionString = System.getProperty("java.version");
    StringBuffer currentToken = new StringBuffer();

    while ((version = versionString.indexOf('.')) != -1 && currentIndex < 2)
	{
      String s = versionString.substring(0, version);

      for (int i = 0; i < s.length(); i++)
	  {
        if (Character.isDigit(s.charAt(i)))
		{
          currentToken.append(s.charAt(i));
		}
        else if (currentToken.length() > 0)
		{
          break;
		}

	  }

      try
	  {
        if (currentToken.length() > 0)
          items[currentIndex] = Integer.parseInt(new String(currentToken));
        else
          items[currentIndex] = 0;
	  }
      catch (Exception e)
	  {
        items[currentIndex] = 0;
	  }

      currentToken.setLength(0);
      currentIndex++;
      versionString = versionString.substring(version + 1);
	}

    // Reads the text after the last dot, or the whole string when it has no dot, so "11" still
    // fills items[0].
    if (currentIndex < 2 && versionString.length() > 0)
	{
      for (int i = 0; i < versionString.length(); i++)
	  {
        if (Character.isDigit(versionString.charAt(i)))
		{
          currentToken.append(versionString.charAt(i));
		}
        else if (currentToken.length() > 0)
		{
          break;
		}

	  }

      try
	  {
        if (currentToken.length() > 0)
          items[currentIndex] = Integer.parseInt(new String(currentToken));
        else
          items[currentIndex] = 0;
	  }
      catch (Exception e)
	  {
        items[currentIndex] = 0;
	  }
	}

    // Requires a major above 1, or a major above 0 and a minor above 1. "17" gives 17 and 0, so the
    // result is true.
    return (items[0] > 1) || ((items[0] > 0) && (items[1] > 1));
  }

  public static final int min(int a, int b)
  {
    return a < b ? a : b;
  }

  /**
   * Returns exactly length slots, copying min(length, source.length) elements and leaving the rest
   * 0: {5, 6} with length 4 gives {5, 6, 0, 0}, with length 1 gives {5}.
   */
  public static final int[] copyInts(int[] source, int length)
  {
    int[] copy = new int[length];
    System.arraycopy(source, 0, copy, 0, length >= source.length ? source.length : length);
    return copy;
  }

  public void release2()
  {
  }

  // Case-insensitive match of a pattern containing '?' and '*' against text;
  // on failure both scanners are moved back to where they started.
  public static final boolean matchWildcard(CharScanner pattern, CharScanner text)
  {
    // Each recursive call saves its own positions, so a failed attempt after '*' leaves both
    // scanners where that attempt began.
    int saved = pattern.pos;
    int saved1 = text.pos;

	do
    {
      char a = pattern.next();
      a = Character.toUpperCase(a);
      int before = text.pos;
      char b = text.next();
      b = Character.toUpperCase(b);

      if (a == '?')
      {
        if (b == '\0')
        {
          break;
        }
      }
      else if (a == '*')
      {
        // Stepping text back lets '*' match zero characters; a '*' ending the pattern matches the
        // rest at once, otherwise the remaining pattern is tried at each text position. Example:
        // "A*C" against "abc" fails at 'b', then matches at 'c'.
        text.pos = before;
        if (pattern.peek() == '\0')
        {
          return true;
        }

        while (!text.atEnd())
        {
          if (matchWildcard(pattern, text))
          {
            return true;
          }

          text.advance();
        }
        break;
      }
      else
      {
        if (a != b)
		 break;

        // Equal '\0' on both sides means pattern and text ended together, which is the success
        // case for literals.
        if (a == '\0')
        {
          return true;
        }
      }
    }
    while (true);

    pattern.pos = saved;
    text.pos = saved1;
    return false;
  }

  public int compareValue(Copyable Copyable)
  {
    return 0;
  }

  public int compareWith(Copyable Copyable, ItemState state)
  {
    return 0;
  }

  public boolean equalsValue(Copyable Copyable)
  {
    return false;
  }

  public void flush2()
  {
  }

  public TransientNode copyWith(Scope scope)
  {
    return null;
  }

  public TransientNode cloneFor(Scope scope)
  {
    return copyWith(scope);
  }

  public void copy(Copyable Copyable, Scope scope)
  {
  }

  public Copyable duplicate2(Scope scope)
  {
    return null;
  }

  public final int compareValues(BaseValue other)
  {
    return compareWith(other, (Scope)null);
  }

  public int compareWith(BaseValue other, Scope scope)
  {
    return compareValue(other);
  }

  public void copy(BaseValue object, Scope scope)
  {
  }

  public static final void throwCode(short cSRet)
    throws CodeException
  {
    throw new CodeException(cSRet);
  }

  /**
   * Resizes with resize(newSize, true); when growing, each slot from oldSize up gets a fresh empty
   * ObjectList while older slots keep their contents. Example: size 2 to 5 fills slots 2, 3 and 4.
   */
  public static final void ensureSize(ObjectList list, Class itemType, int newSize)
  {
    int oldSize = list.getSize();
	if (oldSize == newSize)
	{
      return;
	}

    list.resize(newSize, true);

    for (int i = oldSize; i < newSize; i++)
	{
      list.set(i, new ObjectList());
	}

  }

  public static final void throwDefault()
    throws CodeException
  {
    throwCode((short)37);
  }

  public static final boolean checkFailure()
    throws CodeException
  {
    // throwDefault always throws CodeException, so this method never returns normally.
    throwDefault();
	return false;
  }

  public static final void throwUnsupported()
    throws StyleUnits
  {
    throw new StyleUnits();
  }

  static
  {
    defaultFont = new app.format.Style("SansSerif", 200, false, false);

	  sharedRegistry = new CharBuffer();

    // Both DPI fields are non-final, so 96 is only a starting value other code may overwrite.
    screenDpiX = 96;
    screenDpiY = 96;
  }
}
