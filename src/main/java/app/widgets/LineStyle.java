package app.widgets;

/** 
 * LineStyle
 * The color a StylePreview draws its sample line in
 */
class LineStyle {
   /**
    * Set only by the constructor and never changed afterwards.
    */
   private int color;

   LineStyle(int color) { this.color = color; }

   final int getColor() { return color; }
}
