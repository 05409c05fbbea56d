/*
 * Maps a chooser's cell positions to palette indices and back, so a selection can be read as a
 * Color, a palette index or RGB bytes. Ordinary cells start at palette index 8. An optional first
 * label stands for firstIndex and an optional last label stands for lastIndex. paletteIndex turns
 * a cell code into an index, while setColor, setIndexFromRgb and selectIndex go the other way,
 * undoing the same offset of 8 and the one-cell shift a first label adds. Colors come from the UI
 * palette when one is set, otherwise from the color map.
 */
package app.widgets;

import app.format.Palette;

import java.awt.Color;
import java.awt.Graphics;

/** 
 * ColorSelector
 * Chooses a color from a palette, with optional labelled first and last entries
 */
public class ColorSelector extends BaseToken {
   private app.ui.Palette  palette; 
   private Palette    colorMap; 
   private int        firstIndex = 0, lastIndex;

   /**
    * Needs a non-null palette, since init reads the color map from it.
    */
   public ColorSelector(app.ui.Palette palette) {
      super(8, 7,  14, 14, 4, 4, "Automatic", null); 
      init(palette);
   }   
   /**
    * Built with no labels and no UI palette, so colorAt returns null and paintCell reads colors
    * straight from the color map.
    */
   public ColorSelector(Palette colorMap) {
	  this (null,0,null,0); 
      this.colorMap = colorMap;
   }   
   public ColorSelector(String a, int a1, String b, int b1) {
      super(8, 7,  14, 14, 4, 4, a, b);
      firstIndex=a1;lastIndex=b1;
   }   
   public final Color   colorAt(int rel) {  
      int index = paletteIndex(rel);
      // Index 72 is the highest accepted, and codes that resolve to -1 also fall through to null.
      if (palette != null && index >= 0 && index < 73)
         return palette.getColor(index);
      return null;
   }
   public final Palette getColorMap()    { return colorMap; }
   // token colors start at palette index 8
   private int        paletteIndex(int code) {
      // With a first label, code 0 gives firstIndex, code 1 gives 8 and code 3 gives 10. Without
      // one, code 3 gives 11.
      if (firstLabel != null && code == 0)
         return firstIndex;
      // With a last label, the final cell or any code past it resolves to lastIndex.
      if (lastLabel != null && code >= getCount()-1)
         return lastIndex;
      if (firstLabel != null) code--;
      return (code >= 0) ?
          8 + code : -1;
   }
 // Properties
   public final int     getBlue2()             { return getRgb() & 0xff;             }
   public final Color   getColor()             { return colorAt(getCurrent());       }
   /**
    * Splits the packed value from getRgb into bytes: 0x336699 gives red 51, green 102 and blue
    * 153.
    */
   public final int     getGreen()             { return (getRgb() >> 8) & 0xff;      }
   public final int     getIndex()             { return paletteIndex(getCurrent());  }
   public final int     getRed()               { return (getRgb() >> 16) & 0xff;     }
   public final int     getRgb()               { return colorMap.getColor(getIndex());  } 

   public final void    paintCell(Graphics g,
                                    int code, int x, int y, int len, int thick) {
      Color color = (palette == null) ? new Color(colorMap.getColor(8 + code)) :
                                        palette.getColor(8 + code);
      // A disabled selector shows each cell one step darker.
      if (!isEnabled())
         color = color.darker();
      g.setColor(color); g.fillRect(x, y, len, thick); 
   }
   
   public final void    init(app.ui.Palette p) {
      palette = p; colorMap = palette.getPalette();
   }
   public final void    setFirstIndex(int index) {
      firstIndex = index;
      // If the current cell already resolves to the new first index, it is reselected so that it
      // lands on the labelled cell 0.
      if (index == getIndex())
         selectIndex(firstIndex);
   }
   public final void    setIndexValue(int index) {
      colorMap.resetColor(index);  repaint();
   }
   public final void    reset()                  { colorMap.restoreDefaults(); repaint(); }
   public final void    setComponents(int index, int red, int green, int blue) {
      colorMap.setColorComponents(index, red, green, blue);
      repaint();
   }
   public final void    setColor(Color c) {   
      int rgb = (c.getRed() << 16) | (c.getGreen() << 8) | c.getBlue();
      // Searches from index 8 and then removes the offset: a closest index of 10 becomes cell 2,
      // or cell 3 when a first label holds cell 0.
      int code = colorMap.findClosestIndex(rgb, 8) - 8;
      if (firstLabel != null) code++;
      super.setCurrent(code);
   }
   public final void    selectIndex(int index) {
      if (firstLabel != null && firstIndex == index) {
         super.setCurrent(0);  
         return;
      }
      if (lastLabel != null && lastIndex == index) {
         super.setCurrent(getCount()-1);  return;
      }
      // Indices 8 to 63 map directly to cells. Any other index is matched by its actual color when
      // a UI palette exists, and is otherwise ignored.
      if (index >= 8 &&  index <= 63) {
        index -= 8;
        if (firstLabel != null)
           index++;
        super.setCurrent(index);
      } else if (palette != null)
         setColor(palette.getColor(index));
   }
   public final void    setIndexFromRgb(int rgb) {
      int code = colorMap.findClosestIndex(rgb, 8) - 8;
      if (firstLabel != null) code++;
      super.setCurrent(code);
   }

}
