package com.mirafen;

/**
 * One fill entry of an .xlsx style sheet: the pattern and its foreground and background color
 * indexes.
 */
public class FillPatternData {
   /**
    * pattern, fgColor and bgColor are stored just as read, with no check.
    */
   public int pattern;
   public int fgColor;
   public int bgColor;
}
