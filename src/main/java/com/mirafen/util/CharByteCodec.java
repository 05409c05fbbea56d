/*
 * Converts between single bytes and chars through a 256-entry char table that a subclass fills in.
 * buildReverseTable must run after charTable is set and before decodeRaw, because decodeRaw reads
 * only the reverse table. encodeRaw reads charTable directly.
 */
package com.mirafen.util;

public abstract class CharByteCodec extends CharsetDecoder
{
  protected char[] charTable;

  private byte[][] reverseTable;

  public CharByteCodec (
  )
  {
    // There are 64 blocks of 1024 entries, which together span all 65536 char values.
    reverseTable = new byte[64][];
  }

  protected final void buildReverseTable (
  )
  {
    int hi, low;
    for (int i = 0; i < 256; i ++)
    {
      if (charTable[i] != 0)
      {
        // For example, char 233 gives hi 0 and low 233.
        hi = charTable[i] >> 10;
        low  = charTable[i] & 1023;
        if (reverseTable[hi] == null)
        {
          reverseTable[hi] = new byte [1024];
        }
        reverseTable[hi][low] = (byte) i;
      }
    }
  }

  public final int decodeRaw (
    byte[]    convBuffer,
    CharBuffer  capStr2,
    int       iStart,
    int       nChars,
    byte      bDefault
  )
  {
    if (convBuffer == null)
    {
      return nChars;
    }

    if (convBuffer.length < nChars)
    {
      return -1;
    }

    /* Two-level lookup: the high bits of a char select a block of 1024
     * entries, which is only allocated where the table has chars.
     */

    char c;
    int hi;
    byte b1 = 0;
    for (int i = 0; i < nChars; i ++)
    {
      c = capStr2.charAt2 (iStart + i);
      hi = c >> 10;
      // A zero entry means the char has no byte, so such chars get bDefault.
      if (reverseTable[hi] != null && (b1 = reverseTable[hi][c & 1023]) != 0 || c == 0)
      {
        convBuffer[i] = b1;
      }
      else
      {
        convBuffer[i] = bDefault;
      }
    }
    return nChars;
  }

  public final CharBuffer encodeRaw (
    CharBuffer  result, byte[] sourceBuffer, int offset, int nChars, char replaceChar
  )
  {
    if (result == null)
    {
      result = new CharBuffer (nChars);
    }

    // This sets the result length to nChars and grows the array if needed.
    result.setLength (nChars);

    char c;

    for (int i = 0; i < nChars; i ++)
    {
      int o = ((int) sourceBuffer [offset + i]) & 255;
      c = charTable[o];
      // A zero table entry marks an unmapped byte, except byte 0, which stays char 0.
      if (c == 0 && o != 0)
      {
        c = replaceChar;
      }
      result.buffer[i] = c;
    }
    return result;
  }
}
