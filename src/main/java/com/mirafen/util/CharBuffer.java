package com.mirafen.util;

public class CharBuffer extends BaseValue implements Copyable2
{

  public char
    buffer[];

  public int
    length;

  public CharBuffer (
  )
  {
    this (0);
  }

  public CharBuffer (
    char ch
  )
  {
    this (1);
    buffer [0] = ch;
    length = 1;
  }

  public CharBuffer (
    int capacity
  )
  {
    buffer = new char [capacity];
  }

  public CharBuffer (
    CharBuffer  value
  )
  {
    this (value.length);
    copy (value);
  }

  public CharBuffer (
    String s
  )
  {
    this ((s==null?0:s.length ()));
    set (s);
  }

  public CharBuffer (
    char  data [],
    int   offset,
    int   length
  )
  {
    this (length);
    setChars (data, offset, length);
  }

  public final void appendChar (
    char ch
  )
  {
    reserve (1);
    buffer[length ++] = ch;
  }

  public final void appendInt (
    int value
  )
  {
    reserve (11);
    if (value < 0)
    {
      value = -value;
      appendChar ('-');
    }
    int i, l;
    i = l = length;
    writeDigits (value, 1);
    reverse (i, length - l);
  }

  // Writes the digits in reverse order, padded with '0' up to nFill digits.
  private void writeDigits (
    int     value,
    int     nFill
  )
  {
    while (value != 0)
    {
      buffer[length ++] = (char) ('0' + value % 10);
      value /= 10;
      -- nFill;
    }
    while (nFill > 0)
    {
      buffer[length ++] = '0';
      -- nFill;
    }

  }

  public final void appendLong (
        long    value
  )
  {
    int i;
    if (value == (i = (int) value))
    {
      appendInt (i);
      return;
    }

    reserve (20);
    if (value < 0)
    {
      value = -value;
      appendChar ('-');
    }
    int l;
    i = l = length;
    writeDigits ((int)(value % 1000000000L), 9);
    value /= 1000000000L;
    writeDigits ((int)(value % 1000000000L), value >= 1000000000L ? 9 : 0);
    writeDigits ((int)(value / 1000000000L), 0);
    reverse (i, length - l);
  }

  public final void appendBuffer (
        CharBuffer      buffer
  )
  {
    appendChars (buffer.buffer, 0, buffer.length);
  }

  public final void appendFrom (
    CharScanner      buffer,
    int              n
  )
  {
    reserve (n);
    System.arraycopy (buffer.chars, buffer.pos, this.buffer, length, n);
    buffer.pos += n;
    length += n;
  }

  public final void appendString (
    String value
  )
  {
    int l = value.length ();
    reserve (l);
    value.getChars (0, l, buffer, length);
    length += l;
  }

  public final void appendSubstring (
        String value, int offset, int length
  )
  {
    reserve (length);
    value.getChars (offset, offset + length, buffer, this.length);
    this.length += length;
  }

  public final void appendBoolean (
    boolean   value,
    int     index
  )
  {
    appendString (value?"TRUE":"FALSE");
  }

  public final void appendBytes (
    byte[]    data,
    int       offset,
    int       length
  )
  {
    reserve (length);
    for (int b = 0; b < length; b ++)
    {
      buffer[this.length ++] = (char) (data[offset ++] & 0xFF);
    }
  }

  public final void appendChars (
    char[]    data,
    int       offset,
    int       length
  )
  {
    reserve (length);
    System.arraycopy (data, offset, buffer, this.length, length);
    this.length += length;
  }

  public final void appendChars (
        char[]  buffer
  )
  {
    reserve (buffer.length);
    System.arraycopy (buffer, 0, this.buffer, length, buffer.length);
    length += buffer.length;
  }

  public final void appendRange (
    int offset,
    int length
  )
  {
    reserve (length);
    System.arraycopy (buffer, offset, buffer, this.length, length);
    this.length += length;
  }

  public final void appendHex (
    int value,
    int nChars
  )
  {
    reserve (nChars);
    int oldLength = length;
    length += nChars;
    for (int i = length; -- i >= oldLength; )
    {
      buffer[i] = hexDigit (value);
      value >>>= 4;
    }
  }

  public final void appendPaddedInt (
    int value,
    int nChars
  )
  {
    reserve (2);
    if (value < 0)
    {
      value = -value;
      buffer[length ++] = '-';
    }
    int i, l;
    i = l = length;
    buffer[length ++] = (char) ('0' + value % 10);
    -- nChars;
    while ((value /= 10) != 0)
    {
      insertChar ((char) ('0' + value % 10), i);
      -- nChars;
    }
    if (nChars > 0) insertRepeated2 ('0', i, nChars);
  }

  public final char charAt2 (
    int index
  )
  {
    return (index < length ? buffer[index] : '\u0000');
  }


  public final void removeControlChars (
  )
  {
    int i, k = 0;
    for (i = 0; i < length; i ++)
    {
      if (isPrintable (buffer[i]))
      {
        buffer[k ++] = buffer[i];
      }
    }
    length = k;
  }

  public void flush2 (
  )
  {
    length = 0;
  }

  private int compareChars (
        CharBuffer cf
  )
  {
    char t1, t2;
    int  l = length;
    if (l > cf.length) l = cf.length;
    for (int c = 0; c < l; c ++)
    {
      t1 = buffer[c];
      t1 = (t1 >= 'a' && t1 <= 'z') || t1 > 255 ? Character.toUpperCase (buffer[c]) : buffer[c];
      t2 = cf.buffer[c];
      t2 = (t2 >= 'a' && t2 <= 'z') || t2 > 255 ? Character.toUpperCase (cf.buffer[c]) : cf.buffer[c];
      if (t1 < t2)
      {
        return -1;
      }
      if (t1 > t2)
      {
        return 1;
      }
    }

    if (length < cf.length)
    {
      return -1;
    }
    else if (length <= cf.length)
    {
      return 0;
    }
    return 1;
  }

  public final int compareTo (
    CharBuffer cf
  )
  {
    return compareChars (cf);
  }

  public final int compareTo (
        CharBuffer  cf,
        boolean   safe
  )
  {
    return compareChars (cf);
  }

  public final void appendEscaped (
    String string,
    boolean  sqlMode
  )
  {
    int     length = string.length ();
    for (int i = 0; i < length; i ++)
    {
      char ch = string.charAt (i);
      appendChar (ch);
      if (ch == '\'')
      {
        appendChar (ch);
      }
    }
  }

  public final void copy (
    CharBuffer value
  )
  {
    length = value.length;
    if (length > buffer.length)
    {
      buffer  = new char [length];
    }
    if (length != 0)
    {
      System.arraycopy (value.buffer, 0, buffer, 0, length);
    }
  }

  /**
   *    Cut a range of chars from another character span.
   *    This char span will receive the cut chars and other character
   *    span will have the range omitted.
   *    @param      cf    Other character span.
   *    @param      iPos  0-based start position in other string.
   *    @param      iPos2 0-based insertion position in this string.
   *    @param      n     Number of chars to be copied.
   */
  public final void cut (
        CharBuffer  cf,
        int       iPos,
        int       iPos2,
        int       n
  )
  {
    insertChars (cf.buffer, iPos, iPos2, n);
    cf.delete (iPos, n);
  }

  public final void delete (
    int start, int count
  )
  {
    if (length > start + count)
    {
      System.arraycopy (buffer, start + count, buffer, start, length - count - start);
    }
    length -= count;
  }

  public final void dropLast (
  )
  {
    length --;
  }

  public boolean copyFrom (
    CharBuffer value
  )
  {
    if (length != value.length)
    {
      return false;
    }

    for (int i = 0; i < length; i ++)
    {
      if (buffer[i] != value.buffer[i])
      {
        return false;
      }
    }

    return true;
  }

  public boolean equalsString (
    String name
  )
  {
    int t = name.length ();
    if (length != t)
    {
      return false;
    }

    for (int i = 0; i < length; i ++)
    {
      if (buffer[i] != name.charAt (i) )
      {
        return false;
      }
    }

    return true;
  }

  public final boolean equalsIgnoreCase (
        CharBuffer other
  )
  {
    if (length != other.length)
    {
      return false;
    }

    for (int i = 0; i < length; i ++)
    {
      if (Character.toUpperCase (buffer[i]) != Character.toUpperCase (other.buffer[i]))
      {
        return false;
      }
    }

    return true;
  }

  public final void ensureCapacity (int capacity)
  {
    capacity += length;
    if (capacity <= buffer.length) return;
    int newSize = length + (length / 2) + 256;
    reserve (capacity > newSize ? capacity : newSize);
  }

  public final int indexOf (
    int         start,
    CharBuffer    value
  )
  {
    int n = value.size ();
    for (; start + n <= size (); ++ start)
    {
      int i;
      for (i = 0; i != n && buffer[start + i] == value.buffer[i]; ++ i);
      if (i == n) return start;
    }
    return -1;
  }

  public final int indexOf (
    int     start,
    char    c
  )
  {
    for (int i = start; i < length; i ++)
    {
      if (buffer[i] == c)
      {
        return i;
      }
    }
    return -1;
  }

  /**
   *    Matches the filter, from its position m on, against this span from
   *    position start on. '*' matches any run of chars, '?' one char and
   *    '~' takes the next filter char literally.
   *    Returns the start of the match or -1; if len is given, len[0]
   *    receives the length of the match.
   */
  public final int matchWildcard (
    int start, CharBuffer filter, int m, boolean safe, int len []
  )
  {
    int
      pos = start,
      length = size(),
      n = m,
      mLength = filter.size(),
      beginMatch = -1;

    matching:
    while (true)
    {
      if (n >= mLength)
      {
        beginMatch = start;
        break;
      }
      switch ( filter.buffer[n] ) 
      {
        case '*':
          if (n >= mLength - 1)
          {
            beginMatch = start;
            break matching;
          }
          if (matchWildcard (pos, filter, n + 1, safe, len) >= 0)
          {
            beginMatch = start;
            if (len != null)
            {
              pos += len[0];
            }
            break matching;
          }
          if (pos >= length)
          {
            break matching;
          }
          start ++;
          pos = start;
          n = m;
          continue;

        case '?':
          if (pos >= length)
          {
            break matching;
          }
          ++ pos;
          ++ n;
          continue;

        case '~':
          if (n >= mLength - 1)
          {
            break matching;
          }
          ++ n;
          break;

        default:
          break;
      }
      if (pos >= length)
      {
        break;
      }
      if (safe
            ?  Character.toUpperCase (filter.buffer[n]) == Character.toUpperCase (buffer[pos])
            :      filter.buffer[n] == buffer[pos])
      {
        ++ pos;
        ++ n;
        continue;
      }
      start ++;
      pos = start;
      n = m;
    }
    if (len != null)
    {
      len[0] = pos - beginMatch;
    }
    return beginMatch;
  }

  public final void toBytes (
    byte[]      buffer
  )
  {
    for (int i = 0; i < length; i ++)
    {
      buffer[i] = (byte) this.buffer[i];
    }
  }

  public final char[] toCharArray (
  )
  {
    char[] ret = new char [length];
    System.arraycopy (buffer, 0, ret, 0, length);
    return ret;
  }

  public final char lastChar (
  )
  {
    return length > 0 ? buffer[length - 1] : 0;
  }

  public final int size (
  )
  {
    return length;
  }

  public final void reserve (
        int nFreeChars
  )
  {
    if (length + nFreeChars > buffer.length)
    {
      char[] chars = new char[length + nFreeChars];
      if (length > 0) System.arraycopy (buffer, 0, chars, 0, length);
      buffer = chars;
    }
  }

  private static final char hexDigit (
    int nibble
  )
  {
    if ((nibble %= 16) < 0)
    {
      nibble = -nibble;
    }
    if (nibble < 10)
    {
      return (char) ('0' + nibble);
    }
    return (char) ('A' + nibble - 10);
  }

  public final void setChar (
    char value
  )
  {
    length = 1;
    if (length > buffer.length)
    {
      buffer  = new char [length];
    }
    buffer[0] = value;
  }

  public final void assign (
        CharBuffer set
  )
  {
    setChars (set.buffer, 0, set.length);
  }

  public final CharBuffer set (
    String value
  )
  {
    length = (value==null ? 0 : value.length ());
    if (length > buffer.length)
    {
      buffer  = new char [length];
    }
    if (length != 0)
    {
   		value.getChars (0, length, buffer, 0);
    }
    return this;
  }

  public final void setBytes (
    byte[]    data,
    int       offset,
    int       length
  )
  {
    this.length = 0;
    appendBytes (data, offset, length);
  }

  public final void setChars (
    char[]  value,
    int     offset,
    int     length
  )
  {
    this.length = length;
    if (this.length > buffer.length)
    {
      this.buffer  = new char [this.length];
    }
    if (this.length != 0)
    {
      System.arraycopy (value, offset, buffer, 0, this.length);
    }
  }

  public final void insertChar (
    char value, int offset
  )
  {
    reserve (1);
    if (offset < length)  // Not writing at last position.
    {
      System.arraycopy (buffer, offset, buffer, offset + 1, length - offset);
    }
    buffer[offset] = value;
    length ++;
  }

  public final void insertRepeated (
    char value, int here, int number
  )
  {
    reserve (number);
    if (here < length)  // Not writing at last position.
    {
      System.arraycopy (buffer, here, buffer, here + number, length - here);
    }
    while (number -- > 0)
    {
      buffer[here ++] = value;
      length ++;
    }
  }

  public final void insertChars (
    char[]  value, int offset, int pos, int nChars
  )
  {
    reserve (nChars);
    if (pos < length)
    {
      System.arraycopy (buffer, pos, buffer, pos + nChars, length - pos);
    }
    System.arraycopy (value, offset, buffer, pos, nChars);
    length += nChars;
  }

  public static final boolean isPrintable (
    char ch
  )
  {
    return ((ch >= 9 && ch <= 13) || (ch >= 32 && ch <= 126))
      || (ch >= 130 && ch <= 140)
      || (ch >= 145 && ch <= 156)
      || (ch >= 159 && ch < 255 );
  }

  public final void left (
        int   len
  )
  {
    if (len >= length)
    {
      return;
    }
    length = len;
  }

  public final void substring (
        int   offs,
        int   len
  )
  {
    if (offs > length)
    {
      offs = length;
    }
    if (offs + len > length)
    {
      len = length - offs;
    }
    if (len > 0)
    {
      System.arraycopy (buffer, offs, buffer, 0, len);
    }
    length = len;
  }

  public static final boolean isDelimiter (
        char ch
  )
  {
    return (ch < '0' || ch > '9') && ! Character.isLetter (ch) && ch != '_'
           && ch != '.' && ch != ':' && ch != '[' && ch != ']';
  }

  public static final boolean containsNonIdentifierChar (
        String s
  )
  {
    boolean found = false;

    if (s != null)
    {
      int i = s.length ();
      // Scans from the last char backwards until a non-identifier char is found.
      while (i -- > 0 && ! (found = isDelimiter (s.charAt (i))))
      {}
      return found;
    }
    return found;
  }

  public final void capitalizeWords (
  )
  {
    boolean capitalize = false;
    for (int i = 0; i < length; i ++)
    {
      if (capitalize)
      {
        buffer[i] = Character.toLowerCase (buffer[i]);
      }
      else
      {
        buffer[i] = Character.toUpperCase (buffer[i]);
      }
      capitalize = Character.isLetter (buffer[i]);
    }
  }

  public final void appendRepeated (
        char ch, int number
  )
  {
    reserve (number);
    while (number -- > 0)
    {
      buffer[length ++] = ch;
    }
  }

  public final void insertRepeated2 (
        char ch, int pos, int number
  )
  {
    reserve (number);
    if (pos < length)
    {
      System.arraycopy (buffer, pos, buffer, pos + number, length - pos);
    }
    length += number;
    while (number -- > 0)
    {
      buffer[pos ++] = ch;
    }
  }

  public final void replaceRange (
    int offset, int nChars, CharBuffer cf
  )
  {
    if (offset > length) offset = length;
    if (offset + nChars > length) nChars = length - offset;
    replaceRange (cf.buffer, 0, cf.size (), offset, nChars);
  }

  public final void replaceRange (
    char[]  chars,
    int offs1, int nChars1,
    int offs2, int nChars2
  )
  {
    int nChanges = nChars1 - nChars2;
    if (nChanges != 0)
    {
      reserve (nChanges);
      System.arraycopy (
        buffer, offs2 + nChars2, buffer, offs2 + nChars1, length - (offs2 + nChars2)
      );
      length += nChanges;
    }
    System.arraycopy (chars, offs1, buffer, offs2, nChars1);
  }

  // Reverses the n chars starting at iPos.
  public final void reverse (
    int     iPos,
    int     n
  )
  {
    char t;
    int     k = iPos + n;
    for (; -- k > iPos; iPos ++)
    {
      t = buffer[iPos];
      buffer[iPos] = buffer[k];
      buffer[k] = t;
    }
  }

  public final void right (
    int n
  )
  {
    if (n < length)
    {
      System.arraycopy (buffer, length - n, buffer, 0, n);
      length = n;
    }
  }

  public final int replaceAll (
    CharBuffer toReplace, CharBuffer replaceWith, int maxTimes
  )
  {
    int iPos = 0, nc = 0;
    for (;;)
    {
      iPos = indexOf (iPos, toReplace);
      if (iPos < 0) break;
      if (maxTimes > 1)
      {
        -- maxTimes;
        iPos += toReplace.size ();
        continue;
      }
      replaceRange (iPos, toReplace.size (), replaceWith);
      ++ nc;
      if (maxTimes != 0) break;
      iPos += replaceWith.size ();
    }
    return nc;
  }

  public final void toLowerCase (
  )
  {
    for (int i = 0; i < length; i ++)
    {
      buffer[i] = Character.toLowerCase (buffer[i]);
    }
  }

  public final String toString (
  )
  {
    return new String (buffer, 0, length);
  }

  public final void toUpperCase (
  )
  {
    for (int i = 0; i < length; i ++)
    {
      buffer[i] = Character.toUpperCase (buffer[i]);
    }
  }

  public final void collapseSpaces (
  )
  {
    int  k = 0;
    boolean spaces = true;
    for (int i = 0; i < length; ++ i)
    {
      if ((buffer[k] = buffer[i]) == ' ')
      {
        if (!spaces)
        {
          ++ k;
          spaces = true;
        }
      }
      else
      {
        ++ k;
        spaces = false;
      }
    }
    if (spaces && k > 0) -- k;
    length = k;
  }

  public final boolean hasWideChars (
  )
  {
    boolean result = false;
    for (int i = 0; i < length; i ++)
    {
      if ((buffer[i] & 0xFF00) != 0)
      {
        result = true;
        break;
      }
    }
    return result;
  }

  public boolean equals (
        Object obj
  )
  {
    if (obj == null)
    {
      return false;
    }
    if (obj.getClass () != CharBuffer.class)
    {
      return obj.equals (this);
    }
    return copyFrom ((CharBuffer) obj);
  }

  // Nibble table of a CRC-16 style hash.
  protected static int
    hashTable [] =
    { 0x0000, 0xCC01, 0xD801, 0x1400, 0xF001, 0x3C00, 0x2800, 0xE401,
      0xA001, 0x6C00, 0x7800, 0xB401, 0x5000, 0x9C01, 0x8801, 0x4400 };

  public int hashCode (
  )
  {
    int  j, k;

    for (j = 0, k = 0; k < length; ++ k)
    {
      char c = buffer[k];
      int b = (c >> 8) & 0xFF;
      for (int i = 0; i < 2; ++ i)
      {
        j = ((j >> 4) & 0xFFF) ^ hashTable [j & 0xF] ^ hashTable [b & 0xF];
        j = ((j >> 4) & 0xFFF) ^ hashTable [j & 0xF] ^ hashTable [(b >> 4) & 0xF];
        b = c & 0xFF;
      }
    }
    return j | (length << 16);
  }

  public final void setLength (
    int length
  )
  {
    this.length = length;
    if (length > buffer.length)
    {
      buffer = new char [length];
    }
  }

  public final void append (
    CharArrayKey key
  )
  {
    reserve (key.chars.length);
    System.arraycopy (key.chars, 0, buffer, length, key.chars.length);
    length += key.chars.length;
  }

  public final int length (
  )
  {
    return size ();
  }

  public final void append (
    char ch
  )
  {
    appendChar (ch);
  }

  public final void append (
    int value
  )
  {
    appendInt (value);
  }

  public final void appendText (
    String value
  )
  {
    appendString (value);
  }

  public final void appendText (
    CharBuffer value
  )
  {
    appendBuffer (value);
  }

  public final void load (
    CharBuffer value
  )
  {
    copy (value);
  }

  public final void clear (
  )
  {
    length = 0;
  }

  public void reset (
  )
  {
    length = 0;
  }

  public final int compareText (
    CharBuffer cf
  )
  {
    return compareChars (cf);
  }

  public final boolean matches (
    CharBuffer value
  )
  {
    return copyFrom (value);
  }

  public final void append (
    String value
  )
  {
    appendString (value);
  }

}
