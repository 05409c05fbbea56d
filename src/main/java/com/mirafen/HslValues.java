package com.mirafen;

/**
 * Hue, saturation and lightness of a color, each on a 0..255 scale, as the .xlsx reader tints
 * theme colors with them.
 */
public class HslValues {
   public double hue;
   public double saturation;
   public double lightness;

   /**
    * Hue, saturation and lightness all start at 0.
    */
   public HslValues(XlsxReadDirector director) {
   }
}
