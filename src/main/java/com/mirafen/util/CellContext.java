package com.mirafen.util;

/**
 * A cell value. type gives its kind: 0 blank, 1 number, 2 text, 3 boolean, 4 error. Numbers,
 * booleans (1 or 0) and error codes are held in number, text in text.
 */
public class CellContext extends BaseValue implements Copyable2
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

  public final boolean isText()
  {
    return type == 2;
  }

  public final boolean isBoolean()
  {
    return type == 3;
  }

  public final boolean isError()
  {
    return type == 4;
  }

  public boolean isEmpty()
  {
    return type == 0;
  }

  public void clearValue()
  {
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
    return number != 0;
  }

  public final void setError(int code)
  {
    type = 4;
    number = code;
  }

  public final int getErrorCode()
  {
    return (int)number;
  }

  /**
   * Text is copied into this value's own buffer, so the caller's buffer may be reused.
   */
  public final CharBuffer getTextBuffer()
  {
    if (text == null)
      text = new CharBuffer();
    else
      text.flush2();
    type = 2;
    return text;
  }

  public final void setText(String value)
  {
    getTextBuffer().set(value);
  }

  public final void setText(CharBuffer value)
  {
    getTextBuffer().copy(value);
  }

  public final void setString(String value)
  {
    setText(value);
  }

  public final String getText()
  {
    return type == 2 ? text.toString() : null;
  }

  public final void assign(CellContext from)
  {
    type = from.type;
    number = from.number;
    if (type == 2)
      setText(from.text);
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
   * Same type and, for text, the same characters; numbers, booleans and errors by their number.
   */
  public final boolean sameAs(CellContext other)
  {
    if (type != other.type)
      return false;
    if (type == 2)
      return text.compareTo(other.text) == 0;
    return type == 0 || number == other.number;
  }

  public int compareWith(BaseValue other, Scope scope)
  {
    CellContext value = (CellContext)other;
    if (type != value.type)
      return type < value.type ? -1 : 1;
    if (type == 2)
      return text.compareTo(value.text);
    return number < value.number ? -1 : number > value.number ? 1 : 0;
  }

  /**
   * Reads the eight bytes of an IEEE double, low byte first, as a number.
   */
  public final void readText(byte[] bytes)
  {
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
    long bits = Double.doubleToLongBits(number);
    for (int i = 0; i < 8; i++, bits >>>= 8)
      buffer[offset + i] = (byte)bits;
  }
}
