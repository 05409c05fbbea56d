package app.widgets;

import app.format.Canvas;

import java.awt.Graphics;

/** 
 * RangeSliderBar
 * A chooser model whose segments are drawn with the current start and end values
 */
public class RangeSliderBar extends BaseToken {
   private int start = 4, end = 5;
   private app.ui.Palette palette; 
 
   public RangeSliderBar(app.ui.Palette palette) { 
      super(5, 3, 30, 4);
      this.palette = palette; 
   }   
   
   // only cells whose style code (index + 51) stays within 64 are valid
   protected final int cellAt(int x, int y) {
      int cell = super.cellAt(x, y);
      if (cell + 51 <= 64)
         return cell;
      return -1;
   }
   public final void   paintCell(Graphics g,
                                 int index, int x, int y, int w, int h) {
      // Segments whose style code would pass 64 are skipped, matching cellAt.
      if (index + 51 <= 64) { 
         Canvas canvas = palette.createContainerPaintContext(this, g, palette, false);
         canvas.beginPaint(); canvas.setPenColor(index + 51, start, end);
         canvas.fillRect(x, y, w, h); palette.release(canvas);
      }
   }
   public final void   setBounds(int a, int b) { start = a; end = b; repaint(); }
   /**
    * Both single-bound setters route through setBounds so every change repaints.
    */
   public final void   setStart(int a)         { setBounds(a, end);   }
   public final void   setEnd(int a)           { setBounds(start, a); }

}
