/*
 * Paints the inherited content, then the image. Once a fill color has been set, it also draws a 16
 * by 4 bar centred just above the bottom edge.
 */
package app.widgets;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;

/** 
 * ImagePanel
 * Draws an image with an optional color bar below it
 */
public class ImagePanel extends FormatSpec {
   private Image image; private short style; 
   private Color fillColor;  
   private boolean drawImage;
   
   public ImagePanel(Image image) { this.image = image; style = 0; drawImage=false; }

   // FormatSpec
   public final void paint(Graphics g) {
      super.paint(g);
      Dimension d = getSize();
      if (image != null) {
         // Style 0 draws the image at its natural size at 3,3. Any other style stretches it to
         // leave a one-pixel border.
         if (style == 0)
            g.drawImage(image, 3, 3, this); 
         else
            g.drawImage(image, 1, 1, d.width - 2, d.height - 2, this); 
      }
      if (drawImage) {
         g.setColor(fillColor);
         // On a 40-pixel-wide panel the bar starts at x 12.
         g.fillRect((d.width-16)/2, d.height-5,16, 4);
      }
   }
   
   public final void setFillColor(Color fillColor_) {
	   fillColor=fillColor_; drawImage=true;
   }

}
