package com.mirafen;

import com.mirafen.zip.ZipPackageBuilder;

/**
 * The base of the .xlsx reader and writer: the zip package the parts come from or go to, and the
 * view whose workbook is read or written.
 */
public class XlsxDirector {
   protected ZipPackageBuilder packageBuilder;
   protected View formula;

   public XlsxDirector(ZipPackageBuilder builder, View view) {
      this.packageBuilder = builder;
      this.formula = view;
   }

   /**
    * Maps a color index of the file to the workbook palette, which keeps the file's numbering for
    * 8..65: indexes 0..7 repeat 8..15, and one past the palette (automatic) becomes the system
    * foreground (kind 0) or background (kind 1), 64 or 65.
    */
   public static final int mapColorIndex(int index, int kind) {
      // Indexes 0..7 move up by eight and 8..65 stay. For example, 3 gives 11, 40 stays 40, and 66
      // gives 65 for kind 1.
      if (index >= 0 && index < 8) {
         return index + 8;
      } else if (index < 0 || index > 65) {
         return kind == 0 ? 64 : 65;
      } else {
         return index;
      }
   }
}
