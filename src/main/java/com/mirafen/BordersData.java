package com.mirafen;

/**
 * One border entry of an .xlsx style sheet: line style and color index per side (0 top, 1 bottom,
 * 2 left, 3 right, 4 diagonal).
 */
public class BordersData {
   /**
    * Indexed by side as above, so both arrays hold five entries.
    */
   public int[] styles = new int[5];
   public int[] colors = new int[5];
}
