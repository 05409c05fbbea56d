package com.mirafen;

import com.mirafen.zip.Tool;

import java.awt.Color;
import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The colors of a workbook theme (xl/theme/theme1.xml), in the order of its color scheme: dk1,
 * lt1, dk2, lt2, accent1..6, hlink, folHlink.
 */
public class ThemeColors {
   private ArrayList colors = new ArrayList();

   /**
    * Reads the color scheme under the theme's root element.
    */
   public final void load(Element theme) {
      // The list is emptied first, so a theme without clrScheme leaves no colors, and getColor
      // then gives black.
      colors.clear();
      Element scheme = Tool.getChild(Tool.getChild(theme, "themeElements"), "clrScheme");
      if (scheme == null) {
         return;
      }

      // Each element child gives one color in document order, so list indices follow the scheme's
      // order.
      for (Node node = scheme.getFirstChild(); node != null; node = node.getNextSibling()) {
         if (node.getNodeType() != Node.ELEMENT_NODE) {
            continue;
         }

         Element color = Tool.getChild((Element) node, "srgbClr");
         String value = Tool.getAttribute(color, "val");
         // An entry without srgbClr takes its sysClr's lastClr instead.
         if (color == null) {
            value = Tool.getAttribute(Tool.getChild((Element) node, "sysClr"), "lastClr");
         }

         // The value is RRGGBB in hex, so FF0000 gives red. A missing value gives black, and text
         // that is not hex throws NumberFormatException out of load.
         colors.add(new Color(value == null ? 0 : Integer.parseInt(value, 16)));
      }
   }

   /**
    * Returns the color a cell format's theme index names; the index counts light before dark
    * (0 lt1, 1 dk1, 2 lt2, 3 dk2), the scheme dark before light. Black where the theme has none.
    */
   public final Color getColor(int index) {
      // Indices 0 and 1 swap, as do 2 and 3: index 0 (lt1) reads scheme entry 1. A negative index
      // stays negative and gives black.
      if (index < 4) {
         index ^= 1;
      }

      return index >= 0 && index < colors.size() ? (Color) colors.get(index) : Color.black;
   }
}
