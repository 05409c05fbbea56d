/*
 * Holds the drawing settings of a chart: pixel size, the data range it maps from, colours, margins
 * and several FillStyle objects built in the constructor. toPixelX and toPixelY convert data
 * coordinates into pixel coordinates.
 */
package app.codec;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;

class ChartLayout implements Cloneable
{
   ChartLayout(int pw, int ph, int minX, int minY)
   {
      pixelWidth  = pw;
      rangeX      = (short)pw;
      pixelHeight = ph;
      rangeY      = (short)ph;

      this.minX     = (short)minX;
      this.minY     = (short)minY;

      // FillStyle's rectangle constructor takes right and bottom edges and subtracts left and top
      // itself, so the rectangle spans minX..minX+rangeX by minY..minY+rangeY.
      plotBounds = new FillStyle(this.minX, this.minY, this.minX + rangeX, this.minY + rangeY);

      axisStyle    = new FillStyle(0, 1, Color.black);
      borderStyle  = new FillStyle(Color.white, 2);
      titleStyle   = new FillStyle(Color.white, 6);
      legendStyle  = new FillStyle(Color.white, 4);
      labelFont    = new FillStyle(new Font("Courier", Font.PLAIN, 12), 0, 0, 0);
   }

   final int toPixelY(short y)
   {
      // Scales linearly with integer division, which truncates; e.g. with rangeY set to 100,
      // pixelHeight 400 and minY 0, y = 25 gives 25*400/100 = 100. A rangeY of 0 throws
      // ArithmeticException.
      return (y-minY)*pixelHeight / rangeY;
   }

   final int toPixelX(short x)
   {
      return (x-minX)*pixelWidth / rangeX;
   }

   /**
    * Object.clone copies fields shallowly, so the copy shares the FillStyle, Color and Graphics
    * objects with the original.
    */
   public final Object clone()
   {
      try
      {
         return super.clone();
      }
      catch (CloneNotSupportedException e)
      {
         return null;
      }
   }

   public FillStyle axisStyle;
   public FillStyle borderStyle;
   public FillStyle titleStyle;
   public FillStyle legendStyle;
   public FillStyle plotBounds;
   public FillStyle labelFont;

   private int pixelWidth;
   private int pixelHeight;

   public Color foreground  = Color.black;
   public Color background  = Color.white;
   
   public int offsetX = 0;
   public int offsetY = 0;   

   public short rangeX = 1;
   public short rangeY = 1;
   public short minX = 0;
   public short minY = 0;

   public int marginX = 0;
   public int marginY = 0;
   public int lineWidth = 2;
   public Graphics graphics;
}
