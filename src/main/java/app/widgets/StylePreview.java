/*
 * A label reading Sample, sized 100 by 60, that draws a horizontal line in the fill style's color
 * after its normal painting.
 */
package app.widgets;

import app.format.Canvas;

import java.awt.Dimension;
import java.awt.Graphics;

/** 
 * StylePreview
 * Shows a sample line drawn with a style
 */
class StylePreview extends javax.swing.JLabel {
   LineStyle fillStyle;
   app.ui.Palette palette; 
   private final LineStyle textStyle;

   StylePreview(LineStyle text, LineStyle fill, app.ui.Palette palette) { 
      super("Sample"); textStyle=text; fillStyle=fill; this.palette = palette; 
      Dimension d = new Dimension(100, 60); setPreferredSize(d); setMinimumSize(d);
   }

   public final void paint(Graphics g) {
      super.paint(g);
      Canvas canvas = palette.createContainerPaintContext(this, g, palette, false);
      canvas.setColor(fillStyle.getColor());
      // The line runs from 5 pixels inside each side, 4 pixels below the vertical centre, so at a
      // height of 60 it sits at y 34.
      Dimension d = getSize(); int y = d.height/2 + 4;
      canvas.moveTo(5, y);
      canvas.lineTo(d.width-5, y);
      // The paint context goes back to the palette once the line is drawn.
      palette.release(canvas);
   } 

}
