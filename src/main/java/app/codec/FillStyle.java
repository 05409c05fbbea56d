/*
 * Describes one drawing style whose kind field says which attributes apply: a colour with width
 * and thickness, an image or generated 8x8 hatch tile, a font with offsets, or a rectangle. Each
 * constructor sets kind and only its own fields, leaving the rest at their defaults, and the
 * getters return them unchanged.
 */
package app.codec;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.ColorModel;
import java.awt.image.MemoryImageSource;

class FillStyle
{
   static final int FILL_COLOR = 1; // color with width and thickness
   static final int FILL_IMAGE = 2; // image or hatch pattern
   static final int FILL_TEXT  = 3; // font with offsets
   static final int FILL_RECT  = 5; // rectangle given by coordinates

   /**
    * Stores kind exactly as given, without checking it against the FILL_ constants.
    */
   FillStyle(Color fillColor, int kind)
   {
      color = fillColor;
      this.kind  = kind;
   }

   FillStyle(int thickness, int gray, Color fillColor)
   {
      color = fillColor;
      kind  = FILL_COLOR;
      width = thickness;
      // Values outside 0..127 become 1; e.g. gray 200 stores thickness 1, while gray 5 stores 5.
      this.thickness = (gray < 0 || gray > 127 ? 1 : gray);
   }

   FillStyle(Font reqFont, int bold, int xoff, int yoff)
   {
      font = reqFont;
      this.bold    = (bold != 0);
      offsetX      = xoff;
      offsetY      = yoff;
      kind         = FILL_TEXT;
   }

   FillStyle(Image img)
   {
      defaultImage = img;
      color = null;
      kind  = FILL_IMAGE;
   }

   /**
    * Builds two tiles of the same hatch: defaultImage on an opaque background and outImage on a
    * fully transparent one, which getImage(true) returns.
    */
   FillStyle(int style, Color foreground, Color background, Component localComponent)
   {
      color = foreground;
      hatchStyle = style;
      defaultImage    = createHatchImage(style, foreground, background, localComponent, false);
      outImage  = createHatchImage(style, foreground, background, localComponent, true);
      kind = FILL_IMAGE;
   }

   FillStyle(int left, int top, int width, int height)
   {
      // The third and fourth arguments are the right and bottom edges; e.g. (10, 20, 110, 70)
      // gives a 100 by 50 rectangle at (10, 20).
      bounds = new Rectangle(left, top, width - left, height - top);
      kind = FILL_RECT;
   }

   final Color getColor()       {return color;}
   final Image getImage(boolean shaded) {return shaded && outImage != null ? outImage : defaultImage;}
   final Font  getFont()        {return font;}
   final boolean isBold()       {return bold;}
   final int getWidth()         {return width;}
   final Rectangle getBounds()  {return bounds;}
   final int getKind()          {return kind;}
   final int getThickness()     {return thickness;}
   final int getOffsetY()       {return offsetY;}

   private final Image createHatchImage(int style, Color foreground, Color background, Component localComponent, boolean transparent)
   {
      // Each table lists pixel indices in the 8x8 tile, index i being row i/8 and column i%8, so
      // 36 is row 4, column 4; those pixels take the foreground colour.
      final int HATCH_POSITION0[]={32,33,34,35,36,37,38,39};
      final int HATCH_POSITION1[]={4,12,20,28,36,44,52,60};
      final int HATCH_POSITION2[]={0,9,18,27,36,45,54,63};
      final int HATCH_POSITION3[]={7,14,21,28,35,42,49,56};

      final int HATCH_POSITION4[]={32,33,34,35,36,37,38,39,4,12,20,28,44,52,60};
      final int HATCH_POSITION5[]={0,9,18,27,36,45,54,63,7,14,21,28,35,42,49,56};
      final int positions[][]={HATCH_POSITION0, HATCH_POSITION1, HATCH_POSITION2, HATCH_POSITION3, HATCH_POSITION4, HATCH_POSITION5};

      int pixels[] = new int[64];

      Image image = null;

      int backgroundValue = (transparent ? new Color(255,255,255,0).getRGB() : background.getRGB());

      for (int i=0; i < pixels.length; i++)
         pixels[i] = backgroundValue;

      try
      {
         // A style outside 0..5 makes positions[style] throw ArrayIndexOutOfBoundsException; it is
         // caught, the message is printed and null is returned.
         for (int j=0; j < positions[style].length; j++)
            pixels[positions[style][j]] = foreground.getRGB();

         image = localComponent.createImage(
                       new MemoryImageSource(8, 8, ColorModel.getRGBdefault(),
                                             pixels, 0, 8));
      }
      catch (ArrayIndexOutOfBoundsException e)
      {
         System.out.println("unknown hatchstyle found.");
      }

      return image;
   }

   private Color     color;
   private Image     defaultImage;
   private Image     outImage;
   private int       kind;
   private Font      font;
   private boolean   bold;
   private int       width;
   private int       thickness;
   private int       offsetX;
   private int       offsetY;
   private Rectangle bounds;
   private int       hatchStyle;
}
