package com.mirafen.util;

/**
 * A cell value. type gives its kind: 0 blank, 1 number, 2 text, 3 boolean, 4 error. Numbers,
 * booleans (1 or 0) and error codes are held in number, text in text.
 */
public class CellContext extends BaseValue
{
  public int type;
  public double number;
  public CharBuffer text;

  public CellContext()
  {
  }

  public CellContext(double value)
  {
    setNumber(value);
  }

  public CellContext(String value)
  {
    setText(value);
  }

  public final boolean isBlank()
  {
    return type == 0;
  }

  public final boolean isNumber()
  {
    return type == 1;
  }

  public final boolean isError()
  {
    return type == 4;
  }

  public boolean isEmpty()
  {
    return type == 0;
  }

  /**
   * A blank holds no value; every other type does.
   */
  public boolean hasValue()
  {
    return type != 0;
  }

  public void clearValue()
  {
    // The text buffer is kept so that beginText can reuse it.
    type = 0;
    number = 0;
  }

  public final void setEmpty()
  {
    clearValue();
  }

  public final void setNumber(double value)
  {
    type = 1;
    number = value;
  }

  public final void setValue(double value)
  {
    setNumber(value);
  }

  public final void setInt(int value)
  {
    setNumber(value);
  }

  public final double getNumber()
  {
    return number;
  }

  public final double getValue()
  {
    return number;
  }

  public final void setBoolean(boolean value)
  {
    type = 3;
    number = value ? 1 : 0;
  }

  public final boolean getBoolean()
  {
    // Any nonzero number counts as true, whatever the type.
    return number != 0;
  }

  public final boolean isTrue()
  {
    return number != 0;
  }

  /**
   * Error codes run from 1 (#NULL!) to 7 (#N/A) as in sheet.format.ParserBase.getErrorText.
   */
  public final void setError(int code)
  {
    type = 4;
    number = code;
  }

  public final short getErrorCode()
  {
    // The number is cast to short, so any fraction is dropped.
    return (short)number;
  }

  /**
   * Sets the error whose code a BIFF record stores: 0x00 #NULL!, 0x07 #DIV/0!, 0x0F #VALUE!,
   * 0x17 #REF!, 0x1D #NAME?, 0x24 #NUM!, 0x2A #N/A. An unknown code becomes #VALUE!.
   */
  public final void setErrorCode(int biffCode)
  {
    // 3 is #VALUE!, the result when no entry matches.
    int code = 3;
    // The search starts at 1 so that BIFF 0x00 maps to #NULL! (1) and never to the unused slot 0.
    for (int i = 1; i < biffErrorCodes.length; i++)
      if (biffErrorCodes[i] == biffCode)
        code = i;
    setError(code);
  }

  /**
   * The BIFF code of an error code; see setErrorCode.
   */
  public static final byte encodeShort(short code)
  {
    // Code 0 or a code out of range writes #VALUE!'s 0x0F.
    return code > 0 && code < biffErrorCodes.length ? biffErrorCodes[code] : biffErrorCodes[3];
  }

  /**
   * The array index is the error code. Slot 0 is unused.
   */
  private static final byte[] biffErrorCodes = { 0, 0x00, 0x07, 0x0F, 0x17, 0x1D, 0x24, 0x2A };

  /**
   * Makes this a text value and hands back its emptied buffer. An existing buffer is reused, and
   * capacity is then ignored.
   */
  public final CharBuffer beginText(int capacity)
  {
    // The buffer stays with this value across type changes, so earlier text can set its size.
    if (text == null)
      text = new CharBuffer(capacity);
    else
      text.flush2();
    type = 2;
    return text;
  }

  public final void setText(String value)
  {
    beginText(0).set(value);
  }

  public final void setText(CharBuffer value)
  {
    beginText(0).copy(value);
  }

  public final void setText(CharScanner value)
  {
    // The chars from pos up to limit are copied; the scanner is not moved.
    beginText(0).setChars(value.chars, value.pos, value.limit - value.pos);
  }

  public final void setString(String value)
  {
    setText(value);
  }

  public final String getText()
  {
    // Returns null for any other type, even when an old text buffer is still held.
    return type == 2 ? text.toString() : null;
  }

  public final void assign(CellContext from)
  {
    // Text is copied into this value's own buffer, so the two values share no chars. record is not
    // copied.
    if (from.type == 2)
      setText(from.text);
    type = from.type;
    number = from.number;
  }

  public final void copyFrom(CellContext from)
  {
    assign(from);
  }

  public void copy(BaseValue from, Scope scope)
  {
    assign((CellContext)from);
  }

  public Copyable duplicate2(Scope scope)
  {
    CellContext copy = new CellContext();
    copy.assign(this);
    return copy;
  }

  /**
   * Same type and the same value; text compares with case.
   */
  public final boolean sameAs(CellContext other)
  {
    if (type != other.type)
      return false;
    // Text is compared with case here, unlike compareTo.
    if (type == 2)
      return text.toString().equals(other.text.toString());
    // Two blanks are equal whatever their number.
    return type == 0 || number == other.number;
  }

  /**
   * Orders two values of the same type: text without case, the others by their number. Text
   * that other's text matches as a pattern, with '?' and '*' as wildcards, counts as equal, as a
   * criterion compares a cell with it.
   */
  public final int compareTo(CellContext other)
  {
    if (type == 2)
      return matchWildcard(new CharScanner().setSource(other.text), new CharScanner().setSource(text)) ? 0
          : text.compareTo(other.text);
    return number < other.number ? -1 : number > other.number ? 1 : 0;
  }

  /**
   * Values of different types order by their type code.
   */
  public int compareWith(BaseValue other, Scope scope)
  {
    CellContext value = (CellContext)other;
    if (type != value.type)
      return type < value.type ? -1 : 1;
    // Text is compared without case and without wildcards, unlike compareTo.
    if (type == 2)
      return text.compareTo(value.text);
    return compareTo(value);
  }

  /**
   * Reads a number constant written with '.' as its decimal point, as in a formula.
   */
  public final boolean parseNumber(CharScanner scanner)
  {
    // When this returns false, the value is left unchanged.
    if (!scanner.matchDecimal(0))
      return false;
    setNumber(scanner.number);
    return true;
  }

  /**
   * Reads typed text as a number (with the locale's decimal separator, a trailing '%' divides by
   * 100), TRUE or FALSE, or a date or time, which must take all of the text. fmt[0], where fmt is
   * given, receives the built-in format the text was written in: 9 or 10 for a percent, 11 for an
   * exponent, the date's or time's own; 0 otherwise. False leaves the value and the scanner as
   * they were.
   */
  public final boolean parse(ThreadContext tc, CharScanner scanner, short[] fmt)
  {
    // The start is kept so that every branch that fails can rewind to it.
    int start = scanner.pos;
    short format = 0;
    if (scanner.matchDecimal(1))
    {
      double value = scanner.number;
      // Only the chars the number took are searched for an exponent 'E'.
      for (int i = start; i < scanner.pos; i++)
        if (Character.toUpperCase(scanner.peekAt(i)) == 'E')
          format = 11;
      scanner.skipSpaces();
      if (scanner.matchChar('%'))
      {
        value /= 100;
        // For example, "50%" gives 0.5 and format 9, while "12.5%" gives 0.125 and format 10. A
        // percent replaces the exponent's 11.
        format = (short)(value == Math.rint(value * 100) / 100 ? 9 : 10);
        scanner.skipSpaces();
      }
      if (scanner.atEnd())
      {
        if (fmt != null)
          fmt[0] = format;
        setNumber(value);
        return true;
      }
      // The number did not take all of the text, so the parse goes back and tries the words.
      scanner.pos = start;
    }
    scanner.skipSpaces();
    int word = scanner.pos;
    if (scanner.matchIgnoreCase("TRUE") || scanner.matchIgnoreCase("FALSE"))
    {
      // The word's first letter tells which of the two words matched.
      boolean value = Character.toUpperCase(scanner.peekAt(word)) == 'T';
      scanner.skipSpaces();
      if (scanner.atEnd())
      {
        if (fmt != null)
          fmt[0] = 0;
        setBoolean(value);
        return true;
      }
    }
    // A word followed by other text also ends up here.
    scanner.pos = start;
    DateTimeValue dateTime = tc.dateTime;
    // fmt is passed on, so the date or time sets its own format.
    if (dateTime.parse(tc, scanner, fmt) && dateTime.isValid())
    {
      setNumber(dateTime.serial);
      return true;
    }
    scanner.pos = start;
    return false;
  }

  /**
   * Writes the value as the General format shows it: a number to 15 digits with the locale's
   * decimal separator, text as it is, TRUE or FALSE, an error's text; a blank writes nothing.
   */
  public final void render(CharBuffer out, ThreadContext tc)
  {
    switch (type)
    {
      case 1:
        // Mode 1 is the one used by the General format.
        tc.rounded.formatTo(number, out, 1);
        break;
      case 2:
        out.appendBuffer(text);
        break;
      case 3:
        out.appendBoolean(number != 0, 0);
        break;
      case 4:
        out.appendString(platformInstance().getErrorText((short)number));
        break;
    }
  }

  /**
   * Writes the value as text, where a format has no section for it; mode is passed on to the
   * number's digits as in RoundedValue.writeTo.
   */
  public final void writeText(CharBuffer out, ThreadContext tc, int mode)
  {
    if (type == 1)
      tc.rounded.formatTo(number, out, mode);
    else
      render(out, tc);
  }

  /**
   * Formats by the General format into writer; false for a blank, which writes nothing.
   */
  public final boolean formatTo(FormulaWriter writer, ThreadContext tc)
  {
    render(writer, tc);
    return type != 0;
  }

  /**
   * Reads the eight bytes of an IEEE double, low byte first, as a number.
   */
  public final void readText(byte[] bytes)
  {
    // The bytes are read from the last to the first, so byte 0 ends up lowest. For example, 00 00
    // 00 00 00 00 F0 3F reads as 1.0.
    long bits = 0;
    for (int i = 8; --i >= 0;)
      bits = bits << 8 | (bytes[i] & 0xFF);
    setNumber(Double.longBitsToDouble(bits));
  }

  /**
   * Writes number as the eight bytes of an IEEE double, low byte first.
   */
  public final void writeText(byte[] buffer, int offset)
  {
    // doubleToLongBits writes every NaN as the one standard NaN.
    long bits = Double.doubleToLongBits(number);
    for (int i = 0; i < 8; i++, bits >>>= 8)
      buffer[offset + i] = (byte)bits;
  }

  /**
   * Makes the value a number where it is one: a boolean or blank counts as its number, text is
   * read as typed text (see parse). False for an error and for text that reads as no number.
   */
  public final boolean toNumber(ThreadContext tc)
  {
    if (type == 2)
    {
      CharScanner scanner = tc.obtainFrom(text);
      // On success, parse has already replaced the text with a number, a boolean or a date serial.
      boolean read = parse(tc, scanner, null);
      // The scanner is handed back to tc whether or not the parse succeeded.
      tc.release(scanner);
      if (!read)
        return false;
    }
    if (type == 4)
      return false;
    // A boolean or a blank keeps its number, so TRUE becomes 1 and a blank becomes 0.
    type = 1;
    return true;
  }

  /**
   * The number format the value came with (a chart's category cell keeps its cell's format), or
   * null for the general format.
   */
  public CellRecord record;

  public final CellRecord getRecord()
  {
    return record;
  }
}
