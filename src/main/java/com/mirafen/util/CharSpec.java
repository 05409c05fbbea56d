/*
 * Holds four public mutable fields: a symbol character, a start, a length and flags.
 */
package com.mirafen.util;

public class CharSpec
{
  public char symbol;
  public int start;
  public int length;
  public int flags;
}
