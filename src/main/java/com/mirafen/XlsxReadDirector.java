/*
 * Reads an xlsx package into the workbook behind the view: the theme, the shared string table, the
 * style sheet, then the workbook part and each worksheet it lists. The parts must be read in this
 * order because later steps look up lists built earlier. Cells pick shared strings and cell
 * formats by position, conditional formats pick differential styles by position, and font, fill
 * and border colours are resolved against the palette and theme colours loaded first. Each reader
 * parses its part into the shared document field and clears it in a finally block; most failures
 * are printed or ignored, so the rest of the read goes on. Helpers at the end convert colours
 * between RGB and a 0..255 HSL scale so theme tints can be applied.
 */
package com.mirafen;

import com.mirafen.util.CellRecord;
import com.mirafen.util.CharBuffer;
import com.mirafen.util.CharScanner;
import com.mirafen.util.RangeParser;
import com.mirafen.zip.Tool;
import com.mirafen.zip.ZipPackageBuilder;

import java.awt.Color;
import java.io.IOException;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Fills the view's workbook from the package builder's parts; the list fields are lookup tables
 * for one read, indexed by the ids that styles.xml and sharedStrings.xml use.
 */
public class XlsxReadDirector extends XlsxDirector {
   /**
    * Holds the XML tree of the part being read; every reader that sets it resets it to null in its
    * finally block, so no parsed tree outlives its step.
    */
   private Document document = null;
   /**
    * Starts as an empty instance so readColor can still be called when the theme part is missing;
    * readTheme replaces it.
    */
   private ThemeColors themeColors = new ThemeColors();
   /**
    * Zero-based index of the sheet selected after loading, from the workbookView activeTab
    * attribute; readSheets selects it last.
    */
   private int activeTab;
   /**
    * Maps "1", "2", ... to external workbook file names in the order they are read;
    * resolveExternalRef uses it for defined names and formulas.
    */
   private Hashtable externalBookNames;
   /**
    * One slot per column holding the array formula whose range covers that column; reset for each
    * sheet and grown with resizeArray whenever a row or cell reaches past its end.
    */
   private SharedFormula[] sharedFormulas;
   /**
    * Indexed by the v value of cells of type s; each entry is a plain CharBuffer or, for rich
    * text, an app.format.CellFormat with font runs.
    */
   private ArrayList sharedStrings;
   /**
    * Fonts, fills, borders and cell formats are stored in document order, so fontId, fillId,
    * borderId and a cell's s attribute index them directly.
    */
   private ArrayList fonts;
   private ArrayList fills;
   private ArrayList borders;
   private ArrayList cellFormats;
   /**
    * Differential styles in dxf order; a conditional formatting rule's dxfId indexes this list.
    */
   private ArrayList dxfs;
   /**
    * Maps each numFmtId, kept as the string written in the file, to its formatCode.
    */
   private HashMap numberFormats;
   int sheetCount;

   public XlsxReadDirector(ZipPackageBuilder builder, View view) {
      super(builder, view);
      sharedStrings = new ArrayList();
      fonts = new ArrayList();
      fills = new ArrayList();
      borders = new ArrayList();
      cellFormats = new ArrayList();
      dxfs = new ArrayList();
      numberFormats = new HashMap();
      // Puts fixed colour values into palette slots 55 to 65 before any part is read;
      // readIndexedColors may later overwrite slots from 0 upward if the style sheet lists its own
      // indexed colours.
      view.getBook().getPalette().setColor(55, 9868950);
      view.getBook().getPalette().setColor(56, 13158);
      view.getBook().getPalette().setColor(57, 3381606);
      view.getBook().getPalette().setColor(58, 13056);
      view.getBook().getPalette().setColor(59, 3355392);
      view.getBook().getPalette().setColor(60, 10040064);
      view.getBook().getPalette().setColor(61, 10040166);
      view.getBook().getPalette().setColor(62, 3355545);
      view.getBook().getPalette().setColor(63, 3355443);
      view.getBook().getPalette().setColor(64, 0);
      view.getBook().getPalette().setColor(65, 16777215);
   }

   /**
    * Order matters: the theme feeds readColor, shared strings and styles must exist before cell
    * data indexes them, and readSheets reads the workbook part itself. Only readSheets lets a
    * CellException out; the catch prints it and returns normally, so a caller cannot tell a failed
    * read from a successful one.
    */
   public final void read() {
      try {
         readTheme();
         readSharedStrings();
         readStyles();
         readSheets();
      } catch (CellException e) {
         e.printStackTrace();
      }

   }

   /**
    * Any exception ends this step quietly and keeps whatever theme colours are already set, so
    * colours that name a theme index then resolve against those.
    */
   private void readTheme() {
      try {
         this.document = Tool.parse(this.packageBuilder.getPart("/xl/theme/theme1.xml"));
         Element root = this.document.getDocumentElement();
         // A fresh instance is made before loading so colours from an earlier load cannot remain
         // mixed in.
         this.themeColors = new ThemeColors();
         this.themeColors.load(root);
      } catch (Exception e) {
         return;
      } finally {
         this.document = null;
      }

   }

   /**
    * Turns each dxf into a CellStyle in document order, so a position in dxfs equals the dxfId
    * that readConditionalFormats looks up.
    */
   private void readDxfs(Element styleSheet) {
      Element dxfsElement = Tool.getChild(styleSheet, "dxfs");
      Tool.getAttribute(dxfsElement, "count");
      NodeList dxfList = Tool.getChildren(dxfsElement, "dxf");

      for (int i = 0; i < dxfList.getLength(); ++i) {
         // Each differential style is created against the book's first sheet.
         CellStyle style = new CellStyle(this.formula.getBook().getSheet(0));
         this.readDxf((Element) dxfList.item(i), style);
         this.dxfs.add(style);
      }

   }

   /**
    * Copies one dxf's font, fill and border parts onto the style. Each present element first turns
    * on the style's matching enable flag through the setters as they are named here, then sets
    * values. Colours are read only from the indexed attribute: an rgb or theme colour leaves
    * indexed null, parseInt(null) throws NumberFormatException, the catch swallows it, and the
    * flag stays on while the colour is left unset.
    */
   private void readDxf(Element dxf, CellStyle style) {
      Element font = Tool.getChild(dxf, "font");
      if (font != null) {
         style.setTopBorderColor(true);
         if (Tool.getChild(font, "b") != null) {
            style.setValueFormat(true);
            style.setBoldEnabled(true);
            style.setBoldValue(true);
         }

         if (Tool.getChild(font, "i") != null) {
            style.setValueFormat(true);
            style.setVerticalAlignment(true);
            style.setWordWrap(true);
         }

         if (Tool.getChild(font, "u") != null) {
            style.setColorEnabled(true);
            style.setBorderStyle((short) 1);
         }

         if (Tool.getChild(font, "strike") != null) {
            style.setStrikeoutEnabled(true);
            style.setUnderlineEnabled(true);
         }

         Element fontColor = Tool.getChild(font, "color");
         if (fontColor != null) {
            style.setWrapEnabled(true);
            String indexed = Tool.getAttribute(fontColor, "indexed");

            try {
               style.setIndentLevel(mapColorIndex(Integer.parseInt(indexed), 0));
            } catch (NumberFormatException e) {
            }
         }
      }

      // Only a patternFill child is read; a fill with any other child leaves the fill flags off.
      Element fill = Tool.getChild(dxf, "fill");
      if (fill != null) {
         Element patternFill = Tool.getChild(fill, "patternFill");
         if (patternFill != null) {
            style.setOutlineEnabled(true);
            style.setBgEnabled(true);
            String patternType = Tool.getAttribute(patternFill, "patternType");
            if (patternType != null) {
               // Unknown pattern names make parsePatternType throw NumberFormatException, which is
               // not caught here and ends readDxfs and the rest of readStyles.
               style.setHorizontalMode((byte) parsePatternType(patternType));
            } else {
               // Without a patternType the mode is 1, the value parsePatternType gives for
               // "solid".
               style.setHorizontalMode((byte) 1);
            }

            Element fgColor = Tool.getChild(patternFill, "fgColor");
            if (fgColor != null) {
               String indexed = Tool.getAttribute(fgColor, "indexed");

               try {
                  style.setGridEnabled(true);
                  style.setVerticalMode((byte) mapColorIndex(Integer.parseInt(indexed), 0));
               } catch (NumberFormatException e) {
               }
            }

            Element bgColor = Tool.getChild(patternFill, "bgColor");
            if (bgColor != null) {
               String indexed = Tool.getAttribute(bgColor, "indexed");

               try {
                  // For a mode 1 fill, bgColor goes to the same setter as fgColor and, being read
                  // second, replaces it; for every other mode it goes to the orientation setter
                  // instead.
                  if (style.getHorizontalMode() == 1) {
                     style.setGridEnabled(true);
                     style.setVerticalMode((byte) mapColorIndex(Integer.parseInt(indexed), 0));
                  } else {
                     style.setDataEnabled(true);
                     style.setOrientation((byte) mapColorIndex(Integer.parseInt(indexed), 0));
                  }
               } catch (NumberFormatException e) {
               }
            }
         }
      }

      Element border = Tool.getChild(dxf, "border");
      if (border != null) {
         style.setShrinkEnabled(true);
         // For each side, borderStyleIndex turns the style name into a number, with 0 for a
         // missing style or "none", and the number is stored as a byte on the object from
         // getBottomBorderColor.
         Element left = Tool.getChild(border, "left");
         if (left != null) {
            style.setHiddenEnabled(true);
            int lineStyle = borderStyleIndex(Tool.getAttribute(left, "style"));
            style.getBottomBorderColor().leftStyle = (byte) lineStyle;
         }

         Element leftColor = Tool.getChild(left, "color");
         if (leftColor != null) {
            String indexed = Tool.getAttribute(leftColor, "indexed");

            try {
               style.getBottomBorderColor().leftColor = (byte) mapColorIndex(Integer.parseInt(indexed), 0);
            } catch (NumberFormatException e) {
            }
         }

         Element right = Tool.getChild(border, "right");
         if (right != null) {
            style.setShadowEnabled(true);
            int lineStyle = borderStyleIndex(Tool.getAttribute(right, "style"));
            style.getBottomBorderColor().rightStyle = (byte) lineStyle;
         }

         Element rightColor = Tool.getChild(right, "color");
         if (rightColor != null) {
            String indexed = Tool.getAttribute(rightColor, "indexed");

            try {
               style.getBottomBorderColor().rightColor = (byte) mapColorIndex(Integer.parseInt(indexed), 0);
            } catch (NumberFormatException e) {
            }
         }

         Element top = Tool.getChild(border, "top");
         if (top != null) {
            style.setProtectedEnabled(true);
            int lineStyle = borderStyleIndex(Tool.getAttribute(top, "style"));
            style.getBottomBorderColor().topStyle = (byte) lineStyle;
         }

         Element topColor = Tool.getChild(top, "color");
         if (topColor != null) {
            String indexed = Tool.getAttribute(topColor, "indexed");

            try {
               style.getBottomBorderColor().topColor = (byte) mapColorIndex(Integer.parseInt(indexed), 0);
            } catch (NumberFormatException e) {
            }
         }

         Element bottom = Tool.getChild(border, "bottom");
         if (bottom != null) {
            style.setPrintEnabled(true);
            int lineStyle = borderStyleIndex(Tool.getAttribute(bottom, "style"));
            style.getBottomBorderColor().bottomStyle = (byte) lineStyle;
         }

         Element bottomColor = Tool.getChild(bottom, "color");
         if (bottomColor != null) {
            String indexed = Tool.getAttribute(bottomColor, "indexed");

            try {
               style.getBottomBorderColor().bottomColor = (byte) mapColorIndex(Integer.parseInt(indexed), 0);
            } catch (NumberFormatException e) {
            }
         }
      }

   }

   /**
    * Turns a border style name into its number, ignoring case: the name is lowercased before
    * lookup, so the keys must stay lowercase. For example "mediumDashed" becomes "mediumdashed"
    * and gives 8. A name missing from the table makes get return null and parseInt throw
    * NumberFormatException.
    */
   private static int borderStyleIndex(String name) {
      if (name == null || name.equalsIgnoreCase("none")) {
         return 0;
      }

      // The table is rebuilt on every call; callers get a fresh lookup each time.
      HashMap styles = new HashMap();
      styles.put("none", "0");
      styles.put("thin", "1");
      styles.put("medium", "2");
      styles.put("dashed", "3");
      styles.put("dotted", "4");
      styles.put("thick", "5");
      styles.put("double", "6");
      styles.put("hair", "7");
      styles.put("mediumdashed", "8");
      styles.put("dashdot", "9");
      styles.put("mediumdashdot", "10");
      styles.put("dashdotdot", "11");
      styles.put("mediumdashdotdot", "12");
      styles.put("slantdashdot", "13");
      return Integer.parseInt((String) styles.get(name.toLowerCase()));
   }

   /**
    * Builds one CellFormatRecord per xf in cellXfs, in order, so a cell's s attribute indexes it;
    * this has to run after number formats, fonts, fills and borders, which readCellFormat looks up
    * by id.
    */
   private void readCellXfs(Element styleSheet) {
      NodeList xfList = Tool.getChildren(Tool.getChild(styleSheet, "cellXfs"), "xf");

      for (int i = 0; i < xfList.getLength(); ++i) {
         CellFormatRecord record = new CellFormatRecord();
         this.readCellFormat((Element) xfList.item(i), record);
         this.cellFormats.add(record);
      }

   }

   /**
    * Stores one side's style and indexed colour in the given slot; a missing style or "none"
    * leaves that slot as it was, and an rgb or theme colour is dropped because only indexed is
    * parsed.
    */
   private static void readBorderSide(Element side, BordersData data, int index) {
      Element color = Tool.getChild(side, "color");
      String style = Tool.getAttribute(side, "style");
      if (style != null && !style.equalsIgnoreCase("none")) {
         data.styles[index] = borderStyleIndex(style);
      }

      if (color != null) {
         String indexed = Tool.getAttribute(color, "indexed");

         try {
            data.colors[index] = mapColorIndex(Integer.parseInt(indexed), 0);
         } catch (NumberFormatException e) {
         }
      }

   }

   /**
    * Slots are 0 top, 1 bottom, 2 left, 3 right and 4 diagonal; readCellFormat reads slots 0 to 3
    * with exactly that meaning, so both must change together.
    */
   private void readBorders(Element styleSheet) {
      NodeList borderList = Tool.getChildren(Tool.getChild(styleSheet, "borders"), "border");

      for (int i = 0; i < borderList.getLength(); ++i) {
         BordersData data = new BordersData();
         Element border = (Element) borderList.item(i);
         readBorderSide(Tool.getChild(border, "left"), data, 2);
         readBorderSide(Tool.getChild(border, "right"), data, 3);
         readBorderSide(Tool.getChild(border, "top"), data, 0);
         readBorderSide(Tool.getChild(border, "bottom"), data, 1);
         readBorderSide(Tool.getChild(border, "diagonal"), data, 4);
         this.borders.add(data);
      }

   }

   /**
    * Each fill keeps its pattern number, 0 when patternType is absent, and its foreground and
    * background colours as palette indexes from readColor.
    */
   private void readFills(Element styleSheet) {
      NodeList fillList = Tool.getChildren(Tool.getChild(styleSheet, "fills"), "fill");

      for (int i = 0; i < fillList.getLength(); ++i) {
         FillPatternData data = new FillPatternData();
         Element patternFill = Tool.getChild((Element) fillList.item(i), "patternFill");
         String patternType = Tool.getAttribute(patternFill, "patternType");
         // Pattern names are matched case-sensitively by parsePatternType, so "solid" gives 1 but
         // "Solid" throws.
         data.pattern = patternType != null ? parsePatternType(patternType) : 0;
         Element fgColor = Tool.getChild(patternFill, "fgColor");
         if (fgColor != null) {
            try {
               data.fgColor = this.readColor(fgColor);
            } catch (NumberFormatException e) {
            }
         }

         Element bgColor = Tool.getChild(patternFill, "bgColor");
         if (bgColor != null) {
            try {
               data.bgColor = this.readColor(bgColor);
            } catch (NumberFormatException e) {
            }
         }

         this.fills.add(data);
      }

   }

   /**
    * Reads the fonts in order so fontId indexes them; the first font, if any, becomes the workbook
    * default with its name and its size in twips.
    */
   private void readFonts(Element styleSheet) {
      NodeList fontList = Tool.getChildren(Tool.getChild(styleSheet, "fonts"), "font");

      for (int i = 0; i < fontList.getLength(); ++i) {
         Element font = (Element) fontList.item(i);
         app.format.Style style = new app.format.Style();
         this.readFont(font, style);
         this.fonts.add(style);
      }

      if (this.fonts.size() >= 1) {
         app.format.Style first = (app.format.Style) this.fonts.get(0);
         this.formula.setDefaultFont(first.fontName, first.size);
      }

   }

   /**
    * Sets only the attributes present on the font element and never clears a flag, so a style
    * copied from the default keeps its bold, italic and other flags. A null element returns at
    * once, which leaves a rich text run without rPr equal to the default style.
    */
   protected final void readFont(Element font, app.format.Style style) {
      if (font == null) {
         return;
      }

      if (Tool.getChild(font, "b") != null) {
         style.bold = true;
      }

      if (Tool.getChild(font, "i") != null) {
         style.italic = true;
      }

      // Any u child counts as underline; its val is not read.
      if (Tool.getChild(font, "u") != null) {
         style.underline = true;
      }

      if (Tool.getChild(font, "strike") != null) {
         style.strikethrough = true;
      }

      if (Tool.getChild(font, "shadow") != null) {
         style.shadow = true;
      }

      Element size = Tool.getChild(font, "sz");
      // For example, sz val 11 becomes 220 twips, and a non-numeric val leaves the size unchanged.
      if (size != null) {
         String value = Tool.getAttribute(size, "val");

         try {
            // font size is stored in twips
            style.size = (int) (Double.parseDouble(value) * 20.0D);
         } catch (NumberFormatException e) {
         }
      } else {
         // A font without sz gets 200 twips, which is 10 points, even when the style was copied
         // from a default with another size.
         style.size = 200;
      }

      Element name = Tool.getChild(font, "name");
      if (name != null) {
         style.fontName = Tool.getAttribute(name, "val");
      }

      // rFont is read after name, so for a rich text run it wins when both are present.
      Element runFont = Tool.getChild(font, "rFont");
      if (runFont != null) {
         style.fontName = Tool.getAttribute(runFont, "val");
      }

      Element charset = Tool.getChild(font, "charset");
      if (charset != null) {
         String value = Tool.getAttribute(charset, "val");

         try {
            style.charset = Integer.parseInt(value);
         } catch (NumberFormatException e) {
         }
      }

      // readColor turns indexed, rgb, theme and tint into one palette index, so colorIndex always
      // refers to the book's palette.
      Element color = Tool.getChild(font, "color");
      if (color != null) {
         try {
            style.colorIndex = this.readColor(color);
         } catch (NumberFormatException e) {
            e.printStackTrace();
         }
      }

   }

   /**
    * Copies the style sheet's own indexed colour table into the palette, one rgbColor per slot
    * from 0 upward; this runs first in readStyles so that readColor's closest-colour searches see
    * the file's palette.
    */
   private void readIndexedColors(Element styleSheet) {
      Element colors = Tool.getChild(styleSheet, "colors");
      if (colors == null) {
         return;
      }

      Element indexedColors = Tool.getChild(colors, "indexedColors");
      if (indexedColors == null) {
         return;
      }

      NodeList colorList = Tool.getChildren(indexedColors, "rgbColor");

      for (int i = 0; i < colorList.getLength(); ++i) {
         String rgb = Tool.getAttribute((Element) colorList.item(i), "rgb");
         if (rgb != null) {
            // The value is ARGB hex; parsing it as a long and casting to int keeps the low 32
            // bits, so "FF000000" becomes 4278190080 and then -16777216.
            int value = (int) Long.parseLong(rgb, 16);
            this.formula.getBook().getPalette().setColor(i, value);
         }
      }

   }

   /**
    * Keeps the custom number formats; built-in ids are absent from numFmts and are resolved later
    * in readCellFormat.
    */
   private void readNumberFormats(Element styleSheet) {
      Element numFmts = Tool.getChild(styleSheet, "numFmts");
      if (numFmts == null) {
         return;
      }

      NodeList formatList = Tool.getChildren(numFmts, "numFmt");

      for (int i = 0; i < formatList.getLength(); ++i) {
         Element numFmt = (Element) formatList.item(i);
         String id = Tool.getAttribute(numFmt, "numFmtId");
         String formatCode = Tool.getAttribute(numFmt, "formatCode");
         // The key is the id string exactly as written, for example "164", and readCellFormat
         // looks it up with the xf's numFmtId string, so both must match as text.
         this.numberFormats.put(id, formatCode);
      }

   }

   /**
    * Builds the shared string table in si order. An item with a direct t child becomes plain text;
    * otherwise each r run becomes a FontRun whose style is the default style plus the run's rPr,
    * registered with the book. Any exception ends the loop quietly, so the list holds only the
    * items read before it.
    */
   private void readSharedStrings() {
      try {
         this.document = Tool.parse(this.packageBuilder.getPart("/xl/sharedStrings.xml"));
         NodeList items = Tool.getChildren(this.document.getDocumentElement(), "si");

         for (int i = 0; i < items.getLength(); ++i) {
            Element item = (Element) items.item(i);
            Element textElement = Tool.getChild(item, "t");
            if (textElement != null) {
               String text = Tool.getText(textElement);
               // Tool.getText supplies the item's text, so any markup inside t is not kept.
               this.sharedStrings.add(new CharBuffer(text));
            } else {
               NodeList runs = Tool.getChildren(item, "r");
               app.format.CellFormat richText = new app.format.CellFormat();
               app.format.FontRun[] textRuns = new app.format.FontRun[runs.getLength()];

               for (int j = 0; j < runs.getLength(); ++j) {
                  textRuns[j] = new app.format.FontRun();
                  Element run = (Element) runs.item(j);
                  Element runProperties = Tool.getChild(run, "rPr");
                  Workbook book = this.formula.getBook();
                  app.format.Style style = new app.format.Style();
                  style.copy(book.getDefaultStyle());
                  this.readFont(runProperties, style);
                  book.addStyle(style);
                  textRuns[j].font = style;
                  // Each run starts at the text length before its own text is appended: runs "ab"
                  // and "cd" start at 0 and 2.
                  textRuns[j].start = richText.length();
                  richText.appendString(Tool.getText(Tool.getChild(run, "t")));
               }

               // The runs are attached only after all the text is appended, so their start offsets
               // refer to the final string.
               richText.fill = new app.format.Fill(textRuns);
               this.sharedStrings.add(richText);
            }
         }
      } catch (Exception e) {
         return;
      } finally {
         this.document = null;
      }

   }

   /**
    * Keeps only worksheet and externalLink relationships of the workbook part, mapping each Id to
    * its Target, which is relative to /xl/. On any exception the trace is printed and the table is
    * returned with whatever was added so far.
    */
   private Hashtable readRelationships() {
      Hashtable relationships = new Hashtable();

      try {
         this.document = Tool.parse(this.packageBuilder.getPart("/xl/_rels/workbook.xml.rels"));
         NodeList list = Tool.getChildren(this.document.getDocumentElement(), "Relationship");

         for (int i = 0; i < list.getLength(); ++i) {
            Element relationship = (Element) list.item(i);
            String type = Tool.getAttribute(relationship, "Type");
            // The Type URIs are compared ignoring case, and relationships of any other type are
            // left out.
            if (type.equalsIgnoreCase("http://schemas.openxmlformats.org/officeDocument/2006/relationships/worksheet") || type.equalsIgnoreCase("http://schemas.openxmlformats.org/officeDocument/2006/relationships/externalLink")) {
               relationships.put(Tool.getAttribute(relationship, "Id"), Tool.getAttribute(relationship, "Target"));
            }
         }

         return relationships;
      } catch (Exception e) {
         e.printStackTrace();
         return relationships;
      } finally {
         this.document = null;
      }
   }

   /**
    * Reads a part's relationships of every type into an Id to Relationship map. It returns null
    * only when Tool.parse returns null; an exception is printed and the map filled so far is
    * returned.
    */
   private RelationshipMap readRelationsFile(String path) {
      RelationshipMap relations = new RelationshipMap();

      try {
         this.document = Tool.parse(this.packageBuilder.getPart(path));
         if (this.document == null) {
            return null;
         } else {
            NodeList list = Tool.getChildren(this.document.getDocumentElement(), "Relationship");

            for (int i = 0; i < list.getLength(); ++i) {
               Element relationship = (Element) list.item(i);
               String type = Tool.getAttribute(relationship, "Type");
               String id = Tool.getAttribute(relationship, "Id");
               String target = Tool.getAttribute(relationship, "Target");
               relations.put(id, new Relationship(target, type));
            }

            return relations;
         }
      } catch (Exception e) {
         e.printStackTrace();
         return relations;
      } finally {
         this.document = null;
      }
   }

   /**
    * Names the book's sheets and returns their part paths in the order the sheets element lists
    * them, then sets the active sheet, the external books and the defined names. Any exception is
    * printed and gives null, which makes readSheets read no sheet.
    */
   private String[] readWorkbook(Hashtable relationships) {
      int size = relationships.size();
      int count = 0;
      // Both arrays are sized by the number of kept relationships, worksheets plus external links,
      // and are trimmed to the real sheet count later.
      String[] names = new String[size];
      String[] paths = new String[size];
      int activeSheet = 0;

      try {
         this.document = Tool.parse(this.packageBuilder.getPart("/xl/workbook.xml"));
         Element root = this.document.getDocumentElement();
         NodeList sheets = Tool.getChildren(Tool.getChild(root, "sheets"), "sheet");

         for (int i = 0; i < sheets.getLength(); ++i) {
            Element sheet = (Element) sheets.item(i);
            String name = Tool.getAttribute(sheet, "name");
            String sheetId = Tool.getAttribute(sheet, "sheetId");
            String relationId = Tool.getAttribute(sheet, "r:id");
            int sheetIndex = Integer.parseInt(sheetId) - 1;
            names[i] = name;
            // A target such as "worksheets/sheet1.xml" becomes "/xl/worksheets/sheet1.xml"; the
            // sheet's position in the list decides its index.
            paths[i] = "/xl/" + relationships.get(relationId);

            ++count;
         }

         Element workbookView = Tool.getChild(Tool.getChild(root, "bookViews"), "workbookView");
         if (workbookView != null) {
            String activeTabValue = Tool.getAttribute(workbookView, "activeTab");
            if (activeTabValue != null) {
               this.activeTab = activeSheet = Integer.parseInt(activeTabValue);
            }
         }

         this.sheetCount = count;
         // An activeTab that is not below the sheet count resets the field to 0, so the selection
         // readSheets makes after all sheets are read stays in range.
         if (activeSheet >= count) {
            this.activeTab = 0;
         }

         String[] sheetPaths = new String[count];
         // The sheet count is set before naming, because naming goes through getSheet(i) for each
         // index.
         this.formula.setNumSheets(count);

         for (int i = 0; i < count; ++i) {
            this.formula.getBook().getSheet(i).setName(names[i]);
            sheetPaths[i] = paths[i];
         }

         this.formula.setSheet(activeSheet);
         Workbook book = this.formula.getBook();
         // External references are read before the defined names, because name text such as
         // "[1]Sheet1!$A$1" needs the book names to resolve.
         this.externalBookNames = this.readExternalReferences(root, relationships);
         Element definedNames = Tool.getChild(root, "definedNames");
         if (definedNames != null) {
            NodeList nameList = Tool.getChildren(definedNames, "definedName");

            for (int i = 0; i < nameList.getLength(); ++i) {
               Element definedName = (Element) nameList.item(i);
               String name = Tool.getAttribute(definedName, "name");
               // The built-in prefix is dropped, so "_xlnm.Print_Area" is stored as "Print_Area".
               if (name.startsWith("_xlnm.")) {
                  name = name.substring(6);
               }

               String text = Tool.getText(definedName);
               String value = this.resolveExternalRef(this.externalBookNames, text);
               this.formula.setDefinedName(name, value);
               // The name record is looked up after setDefinedName has created it; the optional
               // flags are copied only when their attributes are present.
               NameEntry nameRecord = book.findName(name);
               if (Tool.hasAttribute(definedName, "hidden")) {
                  nameRecord.setHidden(Tool.getBooleanAttribute(definedName, "hidden"));
               }

               if (Tool.hasAttribute(definedName, "function")) {
                  nameRecord.setFunction(Tool.getBooleanAttribute(definedName, "function"));
               }

               if (Tool.hasAttribute(definedName, "functionGroupId")) {
                  nameRecord.setFunctionGroupId(Tool.getIntAttribute(definedName, "functionGroupId"));
               }

               if (Tool.hasAttribute(definedName, "vbProcedure")) {
                  nameRecord.setVbProcedure(Tool.getBooleanAttribute(definedName, "vbProcedure"));
               }
            }
         }

         return sheetPaths;
      } catch (Exception e) {
         e.printStackTrace();
         return null;
      } finally {
         this.document = null;
      }
   }

   // replaces a numeric external book index like [1] with the external book's name
   private final String resolveExternalRef(Hashtable bookNames, String text) {
      // Only the first "[" and the first "]" are considered, and only an integer between them is
      // replaced. With bookNames {"1" to "data.xlsx"}, "[1]Sheet1!$A$1" becomes
      // "[data.xlsx]Sheet1!$A$1", while "Table[Col]" is returned unchanged.
      String result = "";
      int open = text.indexOf("[");
      int close = text.indexOf("]");
      String index = "";
      boolean numeric = false;
      if (open != -1 && close != -1 && open <= close) {
         try {
            index = text.substring(open + 1, close);
            Integer.parseInt(index);
            numeric = true;
         } catch (NumberFormatException e) {
         }
      }

      if (numeric) {
         String bookName = (String) bookNames.get(index);
         result = text.substring(0, open + 1) + bookName + text.substring(close);
      } else {
         result = text;
      }

      return result;
   }

   /**
    * Loads every external workbook the workbook part references. Each one is registered with the
    * calc engine's node and gets its own View with its sheet names. The returned table numbers the
    * books 1, 2, ... across all references in document order, which is the numbering that [n] in
    * formula text uses. Without an externalReferences element an empty table is returned and the
    * book is left as it was.
    */
   private Hashtable readExternalReferences(Element root, Hashtable relationships) throws CellException, IOException, ParserConfigurationException, SAXException {
      Element references = Tool.getChild(root, "externalReferences");
      if (references == null) {
         return new Hashtable();
      }

      Workbook book = this.formula.getBook();
      // The book and each external view share one group name, set here before the first external
      // view copies it.
      book.setGroup("NameGroup");
      formula2.RangeIterator externalBooks = book.getCalc().newNode(book, (short) 11);
      Hashtable bookNames = new Hashtable();
      NodeList referenceList = Tool.getChildren(references, "externalReference");
      int bookNumber = 1;

      for (int i = 0; i < referenceList.getLength(); ++i) {
         String target = (String) relationships.get(Tool.getAttribute((Element) referenceList.item(i), "r:id"));
         String partPath = "/xl/" + target;
         // 47 is the '/' character; the rels path is built from the part path, so
         // "externalLinks/externalLink1.xml" gives
         // "/xl/externalLinks/_rels/externalLink1.xml.rels".
         int slash = target.lastIndexOf(47);
         String relsPath = "/xl/" + target.substring(0, slash) + "/_rels/" + target.substring(slash + 1) + ".rels";
         NodeList externalBookList = Tool.getChildren(Tool.parse(this.packageBuilder.getPart(partPath)).getDocumentElement(), "externalBook");
         RelationshipMap relations = this.readRelationsFile(relsPath);

         for (int j = 0; j < externalBookList.getLength(); ++j) {
            Element externalBook = (Element) externalBookList.item(j);
            // The external book's r:id is resolved through the link part's own relationships, and
            // the target becomes the external file name.
            String fileName = relations.getTargetById(Tool.getAttribute(externalBook, "r:id"));
            NodeList sheetNameList = Tool.getChildren(Tool.getChild(externalBook, "sheetNames"), "sheetName");
            int length = sheetNameList.getLength();
            View externalView = new View();
            externalView.getBook().setFileName(fileName);
            externalView.setNumSheets(length);
            String[] sheetNames = new String[length];

            for (int k = 0; k < length; ++k) {
               sheetNames[k] = Tool.getAttribute((Element) sheetNameList.item(k), "val");
               externalView.setSheetName(k, sheetNames[k]);
            }

            externalView.getBook().setGroup(book.getGroup());
            externalBooks.addName(false, false, fileName, sheetNames);
            // The counter is not reset between externalReference elements, so numbers stay unique
            // across the whole workbook.
            bookNames.put(String.valueOf(bookNumber++), fileName);
         }
      }

      return bookNames;
   }

   /**
    * Reads the style sheet in dependency order: the indexed colours first, so that the palette
    * searches in readColor see them; then number formats, fonts, fills and borders, which cellXfs
    * looks up by id; and dxfs last. The first exception is printed and skips every later step.
    */
   private void readStyles() {
      try {
         this.document = Tool.parse(this.packageBuilder.getPart("/xl/styles.xml"));
         Element root = this.document.getDocumentElement();
         this.readIndexedColors(root);
         this.readNumberFormats(root);
         this.readFonts(root);
         this.readFills(root);
         this.readBorders(root);
         this.readCellXfs(root);
         this.readDxfs(root);
      } catch (Exception e) {
         e.printStackTrace();
         return;
      } finally {
         this.document = null;
      }

   }

   private void readSheets() throws CellException {
      // The relationships must be read first because readWorkbook turns each sheet's r:id into its
      // part path.
      String[] paths = this.readWorkbook(this.readRelationships());
      if (paths == null) {
         return;
      }

      for (int i = 0; i < paths.length; ++i) {
         // Each sheet is made current before it is read, because every sheet reader works on
         // formula.getSheet().
         this.formula.setSheet(i);
         this.readSheet(i, paths[i]);
      }

      // Selecting the active tab and saving window info come last, after every sheet has been read
      // and made current in turn.
      this.formula.setSheet(this.activeTab);
      this.formula.saveWindowInfo();
   }

   /**
    * Reads one worksheet part; an exception in any step prints its trace and skips the remaining
    * steps for that sheet only.
    */
   private void readSheet(int index, String path) {
      try {
         // The array formula slots are per sheet, so ranges from one sheet cannot leak into the
         // next.
         this.sharedFormulas = new SharedFormula[0];
         int slash = path.lastIndexOf("/");
         // For "/xl/worksheets/sheet1.xml" the relationships come from
         // "/xl/worksheets/_rels/sheet1.xml.rels"; hyperlinks and the drawing use them.
         RelationshipMap relations = this.readRelationsFile(path.substring(0, slash) + "/_rels" + path.substring(slash) + ".rels");
         this.document = Tool.parse(this.packageBuilder.getPart(path));
         Element root = this.document.getDocumentElement();
         // The sheet format is read before the cell data, because rows take the default row height
         // as their starting height.
         this.readSheetFormat(Tool.getChild(root, "sheetFormatPr"));
         this.readSheetData(Tool.getChild(root, "sheetData"));
         this.readHyperlinks(Tool.getChild(root, "hyperlinks"), relations);
         this.readColumns(Tool.getChild(root, "cols"));
         this.readMergeCells(Tool.getChild(root, "mergeCells"));
         // Conditional formats come after readStyles in the overall order, since their rules index
         // the dxfs list.
         this.readConditionalFormats(root);
         this.readDataValidations(root);
         this.readDrawing(Tool.getChild(root, "drawing"), relations, path, index);
      } catch (Exception e) {
         e.printStackTrace();
         return;
      } finally {
         this.document = null;
      }

   }

   /**
    * The sheet's drawing part: its pictures, rectangles and ovals (with a solid fill's colour)
    * become the sheet's drawing objects, each at the cells its anchor names.
    */
   private void readDrawing(Element drawing, RelationshipMap relations, String path, int index) throws Exception {
      if (drawing == null || relations == null) {
         return;
      }

      // The r:id target is resolved against the sheet's path, so "../drawings/drawing1.xml" next
      // to "/xl/worksheets/sheet1.xml" becomes "/xl/drawings/drawing1.xml".
      String part = java.net.URI.create(path).resolve(relations.getTargetById(Tool.getAttribute(drawing, "r:id"))).getPath();
      Document document = Tool.parse(this.packageBuilder.getPart(part));
      if (document == null) {
         return;
      }

      int slash = part.lastIndexOf("/");
      RelationshipMap media = this.readRelationsFile(part.substring(0, slash) + "/_rels" + part.substring(slash) + ".rels");
      AxisMetrics sheet = this.formula.getSheetAt(index);
      // Only twoCellAnchor children are read; each anchor yields at most one object, and anchors
      // of any other kind get none.
      NodeList anchors = Tool.getChildren(document.getDocumentElement(), "twoCellAnchor");
      for (int i = 0; i < anchors.getLength(); ++i) {
         Element anchor = (Element) anchors.item(i);
         Element picture = Tool.getChild(anchor, "pic");
         Element shape = Tool.getChild(anchor, "sp");
         // Shape properties come from the picture if there is one, otherwise from the shape.
         Element properties = Tool.getChild(picture != null ? picture : shape, "spPr");
         String geometry = Tool.getAttribute(Tool.getChild(properties, "prstGeom"), "prst");
         GRObject object;
         if (picture != null) {
            Element blip = Tool.getChild(Tool.getChild(picture, "blipFill"), "blip");
            // The image part is found through the drawing's own relationships from the blip's
            // r:embed and resolved against the drawing's path; a picture without them is skipped.
            java.io.InputStream in = media == null || blip == null ? null : this.packageBuilder.getPart(java.net.URI.create(part).resolve(media.getTargetById(Tool.getAttribute(blip, "r:embed"))).getPath());
            if (in == null) {
               continue;
            }

            java.io.ByteArrayOutputStream image = new java.io.ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // The stream is copied in 8192-byte blocks until read returns zero or -1.
            for (int count = in.read(buffer); count > 0; count = in.read(buffer)) {
               image.write(buffer, 0, count);
            }

            // The object starts at placeholder cells 0, 0, 1, 1; the anchor's from and to markers
            // overwrite its position below.
            object = sheet.addObject(GRObject.ePicture, 0, 0, 1, 1);
            object.setImage(image.toByteArray());
         } else if (shape != null && ("rect".equals(geometry) || "ellipse".equals(geometry))) {
            object = sheet.addObject("ellipse".equals(geometry) ? GRObject.eOval : GRObject.eRectangle, 0, 0, 1, 1);
            Element color = Tool.getChild(Tool.getChild(properties, "solidFill"), "srgbClr");
            if (color != null) {
               // A solid fill's srgbClr val is hex RGB, so "FF0000" sets the pattern foreground to
               // 16711680.
               object.setPattern((short) 1);
               object.setPatternFG(Integer.parseInt(Tool.getAttribute(color, "val"), 16));
            }
         } else {
            continue;
         }

         Element from = Tool.getChild(anchor, "from");
         Element to = Tool.getChild(anchor, "to");
         // Each marker is located on its axis, and the axis's offset field, left by that call,
         // becomes the matching fraction; the column values go to the top and bottom fields and
         // the row values to left and right, as CellBounds names them.
         CellBounds cells = object.m_pos;
         cells.setTopCell(locate(sheet.columnAxis, from, "col"));
         cells.topFrac = (short) sheet.columnAxis.offset;
         cells.setLeftCell(locate(sheet.rowAxis, from, "row"));
         cells.leftFrac = (short) sheet.rowAxis.offset;
         cells.setBottomCell(locate(sheet.columnAxis, to, "col"));
         cells.bottomFrac = (short) sheet.columnAxis.offset;
         cells.setRightCell(locate(sheet.rowAxis, to, "row"));
         cells.rightFrac = (short) sheet.rowAxis.offset;
      }
   }

   // a marker's cell and offset in it (EMU, 635 to a twip) located on the axis: its index, and the offset it keeps
   private static int locate(AxisMetrics.Axis axis, Element marker, String name) {
      // The text of the col or row child is the zero-based cell index. Its Off sibling is divided
      // by 635 and added to the cell's start, so col 2 with colOff 6350 is 10 twips into column 2.
      // axis.locate then sets index and offset from that position.
      int cell = Integer.parseInt(Tool.getText(Tool.getChild(marker, name)).trim());
      axis.locate(axis.getPosition(cell, 0) + Long.parseLong(Tool.getText(Tool.getChild(marker, name + "Off")).trim()) / 635L);
      return axis.index;
   }

   /**
    * Applies the sheet-wide default row height and column width to the current sheet; without a
    * sheetFormatPr nothing changes.
    */
   private void readSheetFormat(Element sheetFormat) throws CellException {
      if (sheetFormat == null) {
         return;
      }

      AxisMetrics metrics = this.formula.getSheetAt(this.formula.getSheet());
      // The default height is set only when customHeight is present. defaultRowHeight is in
      // points, so 15 becomes 300 twips, and the second argument is the negation of customHeight.
      if (Tool.hasAttribute(sheetFormat, "customHeight")) {
         int rowHeight = metrics.getDefaultRowHeight();
         if (Tool.hasAttribute(sheetFormat, "defaultRowHeight")) {
            rowHeight = (int) (Tool.getDoubleAttribute(sheetFormat, "defaultRowHeight") * 20.0D);
         }

         metrics.setDefaultRowHeight(rowHeight, !Tool.getBooleanAttribute(sheetFormat, "customHeight"));
      }

      if (Tool.hasAttribute(sheetFormat, "defaultColWidth")) {
         // defaultColWidth is in characters and is stored in 1/256 units, so 8.43 becomes 2158.
         metrics.setDefaultColumnWidth((int) (Tool.getDoubleAttribute(sheetFormat, "defaultColWidth") * 256.0D));
      }

   }

   /**
    * Builds one DVRecord per dataValidation on the current sheet and adds each to the sheet
    * metrics.
    */
   private void readDataValidations(Element worksheet) throws CellException {
      Element validations = Tool.getChild(worksheet, "dataValidations");
      if (validations == null) {
         return;
      }

      AxisMetrics metrics = this.formula.getSheetAt(this.formula.getSheet());
      WindowInfo windowInfo = new WindowInfo();
      String disablePrompts = Tool.getAttribute(validations, "disablePrompts");
      if (disablePrompts != null) {
         windowInfo.setFlagBit1(disablePrompts.equalsIgnoreCase("true"));
      }

      String xWindow = Tool.getAttribute(validations, "xWindow");
      if (xWindow != null) {
         windowInfo.setWindowLeft(Integer.parseInt(xWindow));
      }

      String yWindow = Tool.getAttribute(validations, "yWindow");
      if (yWindow != null) {
         windowInfo.setWindowTop(Integer.parseInt(yWindow));
      }

      NodeList validationList = Tool.getChildren(validations, "dataValidation");

      // The list is walked from last to first, so records are added to the metrics in reverse
      // document order.
      for (int index = validationList.getLength(); index > 0; --index) {
         DVRecord record = new DVRecord(metrics);
         Element validation = (Element) validationList.item(index - 1);
         String sqref = Tool.getAttribute(validation, "sqref");
         String type = Tool.getAttribute(validation, "type");
         Tool.getAttribute(validation, "allowBlank");
         String error = Tool.getAttribute(validation, "error");
         String errorStyle = Tool.getAttribute(validation, "errorStyle");
         String errorTitle = Tool.getAttribute(validation, "errorTitle");
         String operator = Tool.getAttribute(validation, "operator");
         String prompt = Tool.getAttribute(validation, "prompt");
         String promptTitle = Tool.getAttribute(validation, "promptTitle");
         Tool.getAttribute(validation, "showDropDown");
         Tool.getAttribute(validation, "showErrorMessage");
         Tool.getAttribute(validation, "showInputMessage");
         Element formula1 = Tool.getChild(validation, "formula1");
         Element formula2 = Tool.getChild(validation, "formula2");
         // sqref is a space-separated list, so "A1:A10 C1" puts two ranges into one region.
         String[] refs = sqref.split(" ");
         CellRegion2 spans = new CellRegion2();

         for (int i = 0; i < refs.length; ++i) {
            RangeRef range = this.formula.formulaToRangeRef(refs[i]);
            spans.addRange(range.getRow1(), range.getCol1(), range.getRow2(), range.getCol2());
         }

         // the formulas count their relative references from the first cell of the first range
         RangeRef first = this.formula.formulaToRangeRef(refs[0]);
         String formulaText1 = Tool.getText(formula1);
         String formulaText2 = Tool.getText(formula2);
         record.add(spans);
         record.setType(this.parseValidationType(type));
         record.setErrorBoxText(error);
         record.setErrorBoxTitle(errorTitle);
         record.setPromtBoxText(prompt);
         record.setPromtBoxTitle(promptTitle);
         record.setErrorStyle(this.parseErrorStyle(errorStyle));
         record.setOperator(this.parseOperator(operator));
         if (formulaText1 != null) {
            record.m_FirstFormula = record.parseFormula(formulaText1, first.getRow1(), first.getCol1());
         }

         if (formulaText2 != null) {
            record.m_SecondFormula = record.parseFormula(formulaText2, first.getRow1(), first.getCol1());
         }

         metrics.addValidation(record);
      }

   }

   /**
    * A missing operator means between, the xlsx default; an unknown name gives -1.
    */
   private int parseOperator(String operator) {
      if (operator == null) {
         return DVRecord.eBetween;
      } else if (operator.equalsIgnoreCase("between")) {
         return DVRecord.eBetween;
      } else if (operator.equalsIgnoreCase("notBetween")) {
         return DVRecord.eNotBetween;
      } else if (operator.equalsIgnoreCase("equal")) {
         return DVRecord.eEqual;
      } else if (operator.equalsIgnoreCase("notEqual")) {
         return DVRecord.eNotEqual;
      } else if (operator.equalsIgnoreCase("greaterThan")) {
         return DVRecord.eGreater;
      } else if (operator.equalsIgnoreCase("lessThan")) {
         return DVRecord.eLess;
      } else if (operator.equalsIgnoreCase("greaterThanOrEqual")) {
         return DVRecord.eGreaterOrEqual;
      } else {
         return operator.equalsIgnoreCase("lessThanOrEqual") ? DVRecord.eLessOrEqual : -1;
      }
   }

   /**
    * A missing errorStyle means stop; an unknown value gives -1.
    */
   private int parseErrorStyle(String errorStyle) {
      if (errorStyle == null) {
         return DVRecord.eStop;
      } else if (errorStyle.equalsIgnoreCase("stop")) {
         return DVRecord.eStop;
      } else if (errorStyle.equalsIgnoreCase("warning")) {
         return DVRecord.eWarning;
      } else {
         return errorStyle.equalsIgnoreCase("information") ? DVRecord.eInfo : -1;
      }
   }

   /**
    * A missing type, "none" and any unknown type give eAny; "list" maps to eUser and "custom" to
    * eFormula.
    */
   private int parseValidationType(String type) {
      if (type == null) {
         return DVRecord.eAny;
      } else if (type.equalsIgnoreCase("none")) {
         return DVRecord.eAny;
      } else if (type.equalsIgnoreCase("whole")) {
         return DVRecord.eInteger;
      } else if (type.equalsIgnoreCase("decimal")) {
         return DVRecord.eDecimal;
      } else if (type.equalsIgnoreCase("list")) {
         return DVRecord.eUser;
      } else if (type.equalsIgnoreCase("date")) {
         return DVRecord.eDate;
      } else if (type.equalsIgnoreCase("time")) {
         return DVRecord.eTime;
      } else if (type.equalsIgnoreCase("textLength")) {
         return DVRecord.eTextLength;
      } else {
         return type.equalsIgnoreCase("custom") ? DVRecord.eFormula : DVRecord.eAny;
      }
   }

   /**
    * Reads each conditionalFormatting block of the sheet into ConditionFormatImpl rules with their
    * differential styles, and adds them with their ranges to the current sheet's metrics.
    */
   private void readConditionalFormats(Element worksheet) throws CellException {
      if (worksheet == null) {
         return;
      }

      AxisMetrics metrics = this.formula.getSheetAt(this.formula.getSheet());
      NodeList formattings = Tool.getChildren(worksheet, "conditionalFormatting");

      for (int i = 0; i < formattings.getLength(); ++i) {
         Element formatting = (Element) formattings.item(i);
         String sqref = Tool.getAttribute(formatting, "sqref");
         NodeList rules = Tool.getChildren(formatting, "cfRule");
         // the rules' formulas count from the first cell of the first range
         RangeRef first = this.formula.formulaToRangeRef(sqref.split(" ")[0]);
         ConditionFormatImpl[] conditions = new ConditionFormatImpl[rules.getLength()];
         // a rule without a differential format discards the whole block
         boolean complete = true;

         for (int j = 0; j < conditions.length; ++j) {
            Element rule = (Element) rules.item(j);
            String type = Tool.getAttribute(rule, "type");
            // dxfId indexes the dxfs list, which readStyles must already have filled; an
            // out-of-range id throws and ends the rest of this sheet's read.
            String dxfId = Tool.getAttribute(rule, "dxfId");
            if (dxfId == null) {
               complete = false;
               break;
            }

            String operator = Tool.getAttribute(rule, "operator");
            String firstFormula = null;
            String secondFormula = null;
            NodeList formulaList = Tool.getChildren(rule, "formula");

            for (int k = 0; k < formulaList.getLength(); ++k) {
               Element formulaElement = (Element) formulaList.item(k);
               // Only the first two formula children are kept, as the rule's first and second
               // formulas.
               if (k == 0) {
                  firstFormula = Tool.getText(formulaElement);
               } else if (k == 1) {
                  secondFormula = Tool.getText(formulaElement);
               }
            }

            CellStyle style = (CellStyle) this.dxfs.get(Integer.parseInt(dxfId));
            conditions[j] = new ConditionFormatImpl(metrics, style);
            conditions[j].setConditionType(this.parseCfType(type));
            if (operator != null) {
               conditions[j].setOperator(this.parseCfOperator(operator));
            }

            if (firstFormula != null) {
               conditions[j].setFirstFormula(firstFormula, first.getRow1(), first.getCol1());
            }

            if (secondFormula != null) {
               conditions[j].setSecondFormula(secondFormula, first.getRow1(), first.getCol1());
            }

            // The rule's style is passed to equalsValue as a cell format once the rule has its
            // type, operator and formulas.
            conditions[j].equalsValue(style.toCellFormat());
         }

         // Ranges are parsed and the rules stored only for a complete block; after an early break
         // the array still holds null for the unread rules, so it is never stored.
         if (complete) {
            String[] refs = sqref.split(" ");
            CellArea[] spans = new CellArea[refs.length];

            for (int j = 0; j < refs.length; ++j) {
               RangeRef range = this.formula.formulaToRangeRef(refs[j]);
               spans[j] = new CellArea(range.getRow1(), range.getCol1(), range.getRow2(), range.getCol2());
            }

            metrics.setConditionalFormats(conditions, spans);
         }
      }

   }

   /**
    * Gives 1 to 8 for the known operator names and 0 for any other; the caller checks for null
    * first, because equalsIgnoreCase is called on the argument.
    */
   private short parseCfOperator(String operator) {
      if (operator.equalsIgnoreCase("between")) {
         return 1;
      } else if (operator.equalsIgnoreCase("equal")) {
         return 3;
      } else if (operator.equalsIgnoreCase("greaterThan")) {
         return 5;
      } else if (operator.equalsIgnoreCase("greaterThanOrEqual")) {
         return 7;
      } else if (operator.equalsIgnoreCase("lessThan")) {
         return 6;
      } else if (operator.equalsIgnoreCase("lessThanOrEqual")) {
         return 8;
      } else if (operator.equalsIgnoreCase("notBetween")) {
         return 2;
      } else {
         return (short) (operator.equalsIgnoreCase("notEqual") ? 4 : 0);
      }
   }

   /**
    * cellIs gives 1, expression gives 2, and any other type gives 0.
    */
   private short parseCfType(String type) {
      if (type.equalsIgnoreCase("cellIs")) {
         return 1;
      } else {
         return (short) (type.equalsIgnoreCase("expression") ? 2 : 0);
      }
   }

   /**
    * Reads every row and cell of the current sheet. For each cell, a formula is compiled first,
    * then the inline string or v value is read. If the cell has no formula of its own, an array
    * formula covering its column can supply one. The value is set by cell type, and the cell's
    * format index is applied last. sharedFormulaList keeps compiled shared formulas by si, and
    * arrayFormulas keeps array ranges so covered cells are not compiled again.
    */
   private void readSheetData(Element sheetData) throws CellException, com.mirafen.util.ParseException {
      AxisMetrics metrics = this.formula.getSheetAt(this.formula.getSheet());
      Workbook book = this.formula.getBook();
      RangeParser parser = new RangeParser();
      ArrayList sharedFormulaList = new ArrayList();
      HashMap arrayFormulas = new HashMap();
      NodeList rows = Tool.getChildren(sheetData, "row");

      for (int i = 0; i < rows.getLength(); ++i) {
         Element row = (Element) rows.item(i);
         int lastColumn = 0;
         int rowHeight = metrics.getDefaultRowHeight();
         int outlineLevel = 0;
         int rowStyle = 0;
         // The r attribute is 1-based, so every row call below uses rowNumber - 1.
         int rowNumber = Tool.getIntAttribute(row, "r");
         boolean collapsed = Tool.getBooleanAttribute(row, "collapsed");
         boolean customFormat = Tool.getBooleanAttribute(row, "customFormat");
         boolean customHeight = Tool.getBooleanAttribute(row, "customHeight");
         boolean hidden = Tool.getBooleanAttribute(row, "hidden");
         if (Tool.hasAttribute(row, "ht")) {
            rowHeight = (int) (Tool.getDoubleAttribute(row, "ht") * 20.0D);
         }

         if (Tool.hasAttribute(row, "outlineLevel")) {
            outlineLevel = Tool.getIntAttribute(row, "outlineLevel");
         }

         if (Tool.hasAttribute(row, "s")) {
            rowStyle = Tool.getIntAttribute(row, "s");
         }

         if (rowNumber >= 0) {
            if (Tool.hasAttribute(row, "spans")) {
               // spans such as "1:5" are parsed only to find the last column, which sizes the row
               // storage and the array formula slots before any cell is stored.
               CellArea span = parser.parseRange(Tool.getAttribute(row, "spans"));
               span.normalize();
               lastColumn = span.getCol2();
            }

            CellRowRange rowRange = metrics.getRowRange(rowNumber - 1);
            rowRange.ensureCells(lastColumn + 1, false);
            if (rowNumber == 326) {
               int debugRow = 0;
            }

            // The row style is looked up and added to the book's formats on every row, but its
            // index is used only when the row has custom properties.
            CellFormatRecord rowFormat = (CellFormatRecord) this.cellFormats.get(rowStyle);
            int rowFormatIndex = book.cellFormats.addFormat(rowFormat);
            // Row properties are written only for rows that differ from the default; the fourth
            // argument says whether the height equals the sheet default.
            if (customHeight || customFormat || hidden || collapsed || outlineLevel != 0) {
               metrics.setRowProperties(rowNumber - 1, rowNumber - 1, !customHeight, metrics.getDefaultRowHeight() == rowHeight, rowHeight, rowFormatIndex, outlineLevel, collapsed, hidden);
            }

            if (this.sharedFormulas.length <= lastColumn) {
               this.sharedFormulas = (SharedFormula[]) resizeArray(this.sharedFormulas, lastColumn + 1);
            }

            NodeList cells = Tool.getChildren(row, "c");

            for (int j = 0; j < cells.getLength(); ++j) {
               Element cell = (Element) cells.item(j);
               String reference = Tool.getAttribute(cell, "r");
               String type = Tool.getAttribute(cell, "t");
               String style = Tool.getAttribute(cell, "s");
               GridPoint point = parser.parseCell(reference);
               // A cell past the spans still gets a column slot here, because the slot is read
               // before the cell's value is stored.
               if (this.sharedFormulas.length <= point.getColumn()) {
                  this.sharedFormulas = (SharedFormula[]) resizeArray(this.sharedFormulas, point.getColumn() + 1);
               }

               // A cell without a t attribute is numeric (3), matching what parseCellType returns
               // for "n".
               int cellType = 3;
               if (type != null) {
                  cellType = this.parseCellType(type);
               }

               int formatId = 0;
               if (style != null) {
                  formatId = Integer.parseInt(style);
               }

               // The cell's xf index, 0 without s, is mapped to the book's own format table, whose
               // index can differ from the file's.
               int formatIndex = book.cellFormats.addFormat((CellFormatRecord) this.cellFormats.get(formatId));
               double value = Double.NaN;
               boolean hasValue = false;
               CellRef2 record = null;
               CharBuffer text = new CharBuffer();
               Element formulaElement = Tool.getChild(cell, "f");
               if (formulaElement != null) {
                  try {
                     record = this.readFormula(metrics, formulaElement, sharedFormulaList, point, arrayFormulas);
                  } catch (Exception e) {
                     e.printStackTrace();
                  }
               }

               Element inlineString = Tool.getChild(cell, "is");
               if (inlineString != null) {
                  text = new CharBuffer(Tool.getText(inlineString));
                  hasValue = true;
               }

               Element valueElement = Tool.getChild(cell, "v");
               if (valueElement != null) {
                  hasValue = true;
                  // Boolean, inline string, number and shared string values are all parsed as
                  // doubles; for a shared string the double is the index into sharedStrings, and
                  // for booleans it is 0 or 1.
                  switch (cellType) {
                  case 0:
                  case 2:
                  case 3:
                  case 4:
                     value = Tool.getDoubleValue(valueElement);
                     break;
                  case 1:
                     value = this.parseErrorCode(Tool.getText(valueElement));
                     break;
                  case 5:
                     text = new CharBuffer(Tool.getText(valueElement));
                     break;
                  default:
                     hasValue = false;
                  }
               }

               if (record == null) {
                  // A cell without its own formula checks its column's array formula: inside the
                  // range it gets a cell bound to that formula, and outside it the slot is cleared
                  // so later rows stop checking it.
                  SharedFormula shared = this.sharedFormulas[point.getColumn()];
                  if (shared != null) {
                     if (!shared.contains(point)) {
                        this.sharedFormulas[point.getColumn()] = null;
                     } else {
                        record = book.getCalc().newFormulaCell(metrics, point.getRow(), point.getColumn(), shared.formula);
                     }
                  }
               }

               if (hasValue) {
                  if (record == null) {
                     record = new CellRef2(metrics, formatIndex);
                  }

                  switch (cellType) {
                  case 0:
                     record.setBoolean(value != 0.0D);
                     break;
                  case 1:
                     // The error code is shifted by one, so "#DIV/0!" gives 1 from parseErrorCode
                     // and is stored as 2.
                     record.setError((short) ((int) value + 1));
                     break;
                  case 3:
                     record.setNumber(value);
                     break;
                  case 4:
                     // For example, v = 3 picks the fourth shared string; a rich text entry keeps
                     // its font runs through setRichText.
                     CharBuffer sharedString = (CharBuffer) this.sharedStrings.get((int) value);
                     if (sharedString instanceof app.format.CellFormat) {
                        record.setRichText((app.format.CellFormat) sharedString);
                     } else {
                        record.setText(sharedString);
                     }
                     break;
                  case 2:
                  case 5:
                     record.setText(text);
                     break;
                  default:
                     break;
                  }
               }

               // Cells with neither a value nor a formula still get a record, so a styled empty
               // cell keeps its format.
               if (record == null) {
                  record = new CellRef2(metrics, formatIndex);
               } else {
                  record.setStyle(formatIndex);
               }

               rowRange.setIndex(point.getColumn());
               rowRange.setCell(point.getColumn(), record);
            }
         }
      }

   }

   /**
    * Makes a copy of the given length with the same component type, so the caller's cast to
    * SharedFormula[] holds; the elements are copied up to the shorter length, and any added slots
    * are null.
    */
   public static final Object[] resizeArray(Object[] source, int length) {
      Object[] result = (Object[]) Array.newInstance(source.getClass().getComponentType(), length);
      System.arraycopy(source, 0, result, 0, Math.min(source.length, length));
      return result;
   }

   /**
    * Compiles a cell's f element into a formula cell. A shared formula whose si was already
    * compiled reuses it, and a cell inside an earlier array range gets null. The master of a
    * shared group has its text compiled and stored under si. An array master has its range
    * recorded, is compiled with the extra array flag, and fills the array formula slots for its
    * columns. Text containing "#REF" is not compiled.
    */
   private CellRef2 readFormula(AxisMetrics metrics, Element formulaElement, ArrayList sharedFormulaList, GridPoint point, Map arrayFormulas) throws CellException, com.mirafen.util.ParseException {
      CellArea range = null;
      int sharedIndex = -1;
      // Without a t attribute the formula is normal (2).
      int formulaType = 2;
      RangeParser parser = new RangeParser();
      Workbook book = this.formula.getBook();
      CalcEngine operands = book.getCalc();
      String ref = Tool.getAttribute(formulaElement, "ref");
      if (ref != null) {
         range = parser.parseRange(ref);
      }

      if (Tool.hasAttribute(formulaElement, "si")) {
         sharedIndex = Tool.getIntAttribute(formulaElement, "si");
      }

      if (Tool.hasAttribute(formulaElement, "t")) {
         formulaType = this.parseFormulaType(Tool.getAttribute(formulaElement, "t"));
      }

      // When si is not in the list yet, the method falls through and compiles this cell's own text
      // as the group's master.
      if (formulaType == 3 && sharedIndex < sharedFormulaList.size()) {
         Object shared = sharedFormulaList.get(sharedIndex);
         return shared != null ? operands.newFormulaCell(metrics, point.getRow(), point.getColumn(), (formula2.Formula2) shared) : null;
      }

      String text = Tool.getText(formulaElement);
      boolean standalone = true;
      if (formulaType != 0) {
         Iterator iterator = arrayFormulas.keySet().iterator();

         while (iterator.hasNext()) {
            if (((CellArea) iterator.next()).contains(point.getRow(), point.getColumn())) {
               standalone = false;
            }
         }
      } else {
         // The array range is recorded before compiling, so any later cell inside it returns null
         // through the check below.
         arrayFormulas.put(new CellArea(range), text);
      }

      // cells inside an already read array formula take no formula of their own
      if (!standalone) {
         return null;
      }

      String resolved = this.resolveExternalRef(this.externalBookNames, text);
      // Text with a "#REF" error gives no formula cell; the caller then keeps only the cell's
      // value.
      if (resolved != null && resolved.indexOf("#REF") == -1) {
         // The scanner borrowed from the book's lock is handed back right after compiling.
         CharScanner scanner = book.getLock().obtainText(resolved);
         int flags = 12288;
         if (formulaType == 0) {
            flags |= 16384;
         }

         flags |= 4194304;
         formula2.Formula2 parsed = operands.compileQuery(scanner, book, metrics, point.getRow(), point.getColumn(), flags, 0);
         book.getLock().release(scanner);
         if (formulaType == 3) {
            // The list is padded with nulls up to si, so si 2 on an empty list gives [null, null,
            // parsed].
            while (sharedFormulaList.size() <= sharedIndex) {
               sharedFormulaList.add(null);
            }

            sharedFormulaList.set(sharedIndex, parsed);
         }

         if (formulaType == 0) {
            // The array formula is placed over its whole range, and each column from col1 to col2
            // points to it, so readSheetData can give covered cells a formula cell.
            parsed.setLocation(operands, range.getRow1(), range.getCol1(), range.getRow2(), range.getCol2());
            SharedFormula arrayFormula = new SharedFormula(parsed, range);
            if (this.sharedFormulas.length <= range.getCol2()) {
               this.sharedFormulas = (SharedFormula[]) resizeArray(this.sharedFormulas, range.getCol2() + 1);
            }

            for (int column = range.getCol1(); column <= range.getCol2(); ++column) {
               this.sharedFormulas[column] = arrayFormula;
            }
         }

         return parsed != null ? operands.newFormulaCell(metrics, point.getRow(), point.getColumn(), parsed) : null;
      }

      return null;
   }

   /**
    * array gives 0, dataTable 1, normal 2 and shared 3; any other value is treated as array.
    */
   private final int parseFormulaType(String type) {
      if (type.equalsIgnoreCase("array")) {
         return 0;
      } else if (type.equalsIgnoreCase("dataTable")) {
         return 1;
      } else if (type.equalsIgnoreCase("normal")) {
         return 2;
      } else {
         return type.equalsIgnoreCase("shared") ? 3 : 0;
      }
   }

   /**
    * Strips '#', '/', '!' and '?' before matching, so "#DIV/0!" becomes "DIV0" and gives 1, and
    * "#N/A" becomes "NA" and gives 6; an unknown code also gives 6.
    */
   private final int parseErrorCode(String code) {
      code = code.replaceAll("[#/!?]", "");
      if (code.equalsIgnoreCase("NULL")) {
         return 0;
      } else if (code.equalsIgnoreCase("DIV0")) {
         return 1;
      } else if (code.equalsIgnoreCase("VALUE")) {
         return 2;
      } else if (code.equalsIgnoreCase("REF")) {
         return 3;
      } else if (code.equalsIgnoreCase("NAME")) {
         return 4;
      } else if (code.equalsIgnoreCase("NUM")) {
         return 5;
      } else if (code.equalsIgnoreCase("NA")) {
         return 6;
      }

      return 6;
   }

   /**
    * b gives 0, e 1, inlineStr 2, n 3, s 4 and str 5; an unknown type is treated as numeric.
    */
   private final int parseCellType(String type) {
      if (type.equalsIgnoreCase("b")) {
         return 0;
      } else if (type.equalsIgnoreCase("e")) {
         return 1;
      } else if (type.equalsIgnoreCase("inlineStr")) {
         return 2;
      } else if (type.equalsIgnoreCase("n")) {
         return 3;
      } else if (type.equalsIgnoreCase("s")) {
         return 4;
      } else {
         return type.equalsIgnoreCase("str") ? 5 : 3;
      }
   }

   /**
    * Adds one hyperlink record per element to the current sheet: a location makes it type 4 with
    * that address, and otherwise the relationship target becomes the address.
    */
   private void readHyperlinks(Element hyperlinks, RelationshipMap relations) throws CellException {
      if (hyperlinks == null) {
         return;
      }

      NodeList linkList = Tool.getChildren(hyperlinks, "hyperlink");

      for (int i = 0; i < linkList.getLength(); ++i) {
         Element hyperlink = (Element) linkList.item(i);
         String ref = Tool.getAttribute(hyperlink, "ref");
         String relationId = Tool.getAttribute(hyperlink, "r:id");
         String tooltip = Tool.getAttribute(hyperlink, "tooltip");
         String display = Tool.getAttribute(hyperlink, "display");
         String location = Tool.getAttribute(hyperlink, "location");
         HLinkRecord record = new HLinkRecord();
         if (location != null) {
            record.setLinkType(4);
            record.setAddress(location);
         } else if (relationId != null) {
            // "%20" is the only escape decoded; other percent escapes stay in the address.
            String target = relations.getTargetById(relationId).replaceAll("%20", " ");
            if (target.startsWith("..")) {
               // A relative target is cut after its last "..", so "../docs/a b.pdf" becomes
               // "docs/a b.pdf" with type 2; other targets get type 1.
               target = target.substring(target.lastIndexOf("..") + 3);
               record.setLinkType(2);
            } else {
               record.setLinkType(1);
            }

            record.setAddress(target);
         }

         if (display != null) {
            record.setDescription(display);
         }

         if (tooltip != null) {
            record.setScreenTip(tooltip);
         }

         record.setRange(this.formula.formulaToRangeRef(ref));
         this.formula.addHyperlink(record);
      }

   }

   /**
    * Applies each col element's width, style, outline level, collapsed and hidden flags to its
    * column range on the current sheet.
    */
   private void readColumns(Element cols) throws CellException {
      if (cols == null) {
         return;
      }

      AxisMetrics metrics = this.formula.getSheetAt(this.formula.getSheet());
      Workbook book = this.formula.getBook();
      NodeList columnList = Tool.getChildren(cols, "col");

      for (int i = 0; i < columnList.getLength(); ++i) {
         Element column = (Element) columnList.item(i);
         int outlineLevel = 0;
         int style = 0;
         // The default width is turned into characters so that both cases are scaled back by 256
         // in the same way, so width 9.14 is stored as 2339.
         double width = metrics.getDefaultColumnWidth() / 256.0D;
         int min = Tool.getIntAttribute(column, "min");
         int max = Tool.getIntAttribute(column, "max");
         boolean hidden = Tool.getBooleanAttribute(column, "hidden");
         Tool.getBooleanAttribute(column, "bestFit");
         boolean collapsed = Tool.getBooleanAttribute(column, "collapsed");
         Tool.getBooleanAttribute(column, "customWidth");
         if (Tool.hasAttribute(column, "outlineLevel")) {
            outlineLevel = Tool.getIntAttribute(column, "outlineLevel");
         }

         if (Tool.hasAttribute(column, "style")) {
            style = Tool.getIntAttribute(column, "style");
         }

         if (Tool.hasAttribute(column, "width")) {
            width = Tool.getDoubleAttribute(column, "width");
         }

         // Outline levels above 7 are clamped to 7.
         if (outlineLevel > 7) {
            outlineLevel = 7;
         }

         // min and max are 1-based and inclusive, and an element with either one missing or zero
         // is skipped.
         if (min > 0 && max > 0) {
            CellFormatRecord format = (CellFormatRecord) this.cellFormats.get(style);
            metrics.setColumnProperties(min - 1, max - 1, false, (int) (width * 256.0D), book.cellFormats.addFormat(format), outlineLevel, collapsed, hidden);
         }
      }

   }

   /**
    * Merges each ref range by selecting it and merging under the formula's lock; the lock is
    * released in a finally block even when the merge throws.
    */
   private void readMergeCells(Element mergeCells) throws CellException {
      if (mergeCells == null) {
         return;
      }

      NodeList mergeList = Tool.getChildren(mergeCells, "mergeCell");

      for (int i = 0; i < mergeList.getLength(); ++i) {
         String ref = Tool.getAttribute((Element) mergeList.item(i), "ref");
         if (ref != null) {
            this.formula.setSelection(ref);
            this.formula.getLock();

            try {
               this.formula.mergeCell();
            } finally {
               this.formula.releaseLock();
            }
         }
      }

   }

   /**
    * Sets the alignment on the record only when an alignment child exists; vertical and horizontal
    * names outside the listed ones leave the record's values as they were.
    */
   private void readAlignment(Element xf, CellFormatRecord record) {
      Element alignment = Tool.getChild(xf, "alignment");
      if (alignment == null) {
         return;
      }

      record.hasAlignment = true;
      String vertical = Tool.getAttribute(alignment, "vertical");
      String horizontal = Tool.getAttribute(alignment, "horizontal");
      Tool.getAttribute(alignment, "indent");
      String wrapText = Tool.getAttribute(alignment, "wrapText");
      Tool.getAttribute(alignment, "shrinkToFit");
      String textRotation = Tool.getAttribute(alignment, "textRotation");
      if (vertical != null) {
         if (vertical.equalsIgnoreCase("Top")) {
            record.verticalAlignment = 0;
         } else if (vertical.equalsIgnoreCase("Center")) {
            record.verticalAlignment = 1;
         } else if (vertical.equalsIgnoreCase("Bottom")) {
            record.verticalAlignment = 2;
         }
      }

      if (horizontal != null) {
         if (horizontal.equalsIgnoreCase("General")) {
            record.setHorizontalAlignment((short) 0);
         } else if (horizontal.equalsIgnoreCase("Left")) {
            record.setHorizontalAlignment((short) 1);
         } else if (horizontal.equalsIgnoreCase("Center")) {
            record.setHorizontalAlignment((short) 2);
         } else if (horizontal.equalsIgnoreCase("Right")) {
            record.setHorizontalAlignment((short) 3);
         } else if (horizontal.equalsIgnoreCase("Fill")) {
            record.setHorizontalAlignment((short) 4);
         } else if (horizontal.equalsIgnoreCase("Justify")) {
            record.setHorizontalAlignment((short) 5);
         } else if (horizontal.equalsIgnoreCase("Across")) {
            record.setHorizontalAlignment((short) 6);
         }
      }

      // The presence of wrapText turns word wrap on; the attribute's value is not read.
      if (wrapText != null) {
         record.wordWrap = true;
      }

      if (textRotation != null) {
         record.rotation = (short) this.convertRotation(Integer.parseInt(textRotation));
      }

   }

   // maps the xlsx text rotation (91..180 means downward) to the internal value
   private int convertRotation(int rotation) {
      // Values 0..90 pass unchanged and 91..180 become 90 minus the value, so 135 becomes -45;
      // 255, vertical text, becomes 91, and any other value above 180 becomes 0.
      int result;
      if (rotation > 90) {
         if (rotation > 180) {
            if (rotation == 255) {
               result = 91;
            } else {
               result = 0;
            }
         } else {
            result = 90 - rotation;
         }
      } else {
         result = rotation;
      }

      return result;
   }

   /**
    * Fills the record from one xf. A number format is applied whenever numFmtId is not 0. Font,
    * fill and border are applied only when the matching apply attribute is "1" or "true".
    * Alignment is read when either applyNumberFormat or applyAlignment is set. Each part marks its
    * has flag so that unset parts can be told apart.
    */
   private CellFormatRecord readCellFormat(Element xf, CellFormatRecord record) {
      Workbook book = this.formula.getBook();
      String numFmtId = Tool.getAttribute(xf, "numFmtId");
      String fontId = Tool.getAttribute(xf, "fontId");
      String fillId = Tool.getAttribute(xf, "fillId");
      String borderId = Tool.getAttribute(xf, "borderId");
      String applyNumberFormat = Tool.getAttribute(xf, "applyNumberFormat");
      String applyFont = Tool.getAttribute(xf, "applyFont");
      String applyFill = Tool.getAttribute(xf, "applyFill");
      String applyBorder = Tool.getAttribute(xf, "applyBorder");
      String applyAlignment = Tool.getAttribute(xf, "applyAlignment");
      if (numFmtId != null && !numFmtId.equalsIgnoreCase("0")) {
         record.hasNumberFormat = true;
         String formatCode = (String) this.numberFormats.get(numFmtId);
         int id = Integer.parseInt(numFmtId);
         // A built-in id has no numFmt entry, so ids 1 to 49 take the parser's own pattern; other
         // unknown ids end up with number format 0.
         if (formatCode == null && id > 0 && id < 50) {
            // a built-in format: its pattern, where the parser knows one, becomes one of the book's
            formatCode = sheet.format.ParserBase.current().getNumberFormat(id);
         }
         if (formatCode != null && formatCode.length() > 0) {
            CellRecord numberFormat = new CellRecord(0, false);
            // The pattern text is parsed into a CellRecord, and the book's index for the added
            // format is what the record stores.
            numberFormat.parse(book.getLock().obtainFrom(new CharBuffer(formatCode)), 768);
            record.setNumberFormat(book.addFormat(numberFormat).getIndex());
         } else {
            record.setNumberFormat(0);
         }
      }

      if (applyFont != null && applyFont.matches("1|true") && fontId != null) {
         record.hasFont = true;
         app.format.Style font = (app.format.Style) this.fonts.get(Integer.parseInt(fontId));
         // A font whose colorIndex is 4 is set to 0 in the fonts list entry itself, so every later
         // xf using that font sees 0 as well.
         if (font.colorIndex == 4) {
            font.colorIndex = 0;
         }

         record.setFontIndex(book.addStyle(font));
      }

      if (applyFill != null && applyFill.matches("1|true") && fillId != null) {
         record.hasBackground = true;
         FillPatternData fill = (FillPatternData) this.fills.get(Integer.parseInt(fillId));
         record.setFill(fill.pattern, fill.fgColor, fill.bgColor);
      }

      if (applyBorder != null && applyBorder.matches("1|true") && borderId != null) {
         record.hasBorders = true;
         book.getPalette();
         BordersData border = (BordersData) this.borders.get(Integer.parseInt(borderId));
         // Only sides with a nonzero style are copied, each with its colour passed through
         // mapColorIndex; the slot numbers follow the order set in readBorders.
         if (border.styles[0] != 0) {
            record.borders.topStyle = (byte) border.styles[0];
            record.borders.topColor = (byte) mapColorIndex(border.colors[0], 0);
         }

         if (border.styles[1] != 0) {
            record.borders.bottomStyle = (byte) border.styles[1];
            record.borders.bottomColor = (byte) mapColorIndex(border.colors[1], 0);
         }

         if (border.styles[2] != 0) {
            record.borders.leftStyle = (byte) border.styles[2];
            record.borders.leftColor = (byte) mapColorIndex(border.colors[2], 0);
         }

         if (border.styles[3] != 0) {
            record.borders.rightStyle = (byte) border.styles[3];
            record.borders.rightColor = (byte) mapColorIndex(border.colors[3], 0);
         }
      }

      if (applyNumberFormat != null && applyNumberFormat.matches("1|true")) {
         this.readAlignment(xf, record);
      } else if (applyAlignment != null && applyAlignment.matches("1|true")) {
         this.readAlignment(xf, record);
      }

      return record;
   }

   /**
    * Pattern names are matched case-sensitively, for example "gray125" gives 17; an unknown name
    * makes parseInt(null) throw NumberFormatException.
    */
   private static int parsePatternType(String patternType) {
      HashMap patterns = new HashMap();
      patterns.put("none", "0");
      patterns.put("solid", "1");
      patterns.put("mediumGray", "2");
      patterns.put("darkGray", "3");
      patterns.put("lightGray", "4");
      patterns.put("darkHorizontal", "5");
      patterns.put("darkVertical", "6");
      patterns.put("darkDown", "7");
      patterns.put("darkUp", "8");
      patterns.put("darkGrid", "9");
      patterns.put("darkTrellis", "10");
      patterns.put("lightHorizontal", "11");
      patterns.put("lightVertical", "12");
      patterns.put("lightDown", "13");
      patterns.put("lightUp", "14");
      patterns.put("lightGrid", "15");
      patterns.put("lightTrellis", "16");
      patterns.put("gray125", "17");
      patterns.put("gray0625", "18");
      return Integer.parseInt((String) patterns.get(patternType));
   }

   /**
    * Returns a palette index. The indexed value is used first, rgb replaces it, and theme replaces
    * both; rgb and theme are mapped to the closest palette entry. A tint is then applied to the
    * exact RGB if there is one, otherwise to the palette colour at the index, and the result is
    * matched again. A parse error prints its trace and returns the index found so far.
    */
   private final int readColor(Element colorElement) {
      int colorIndex = 0;
      String indexed = Tool.getAttribute(colorElement, "indexed");
      String rgb = Tool.getAttribute(colorElement, "rgb");
      String theme = Tool.getAttribute(colorElement, "theme");
      String tint = Tool.getAttribute(colorElement, "tint");

      try {
         if (indexed != null) {
            colorIndex = Integer.parseInt(indexed);
         }

         int rgbValue = -1;
         if (rgb != null) {
            // The hex is parsed as a long and cast, so an ARGB value with a high alpha byte still
            // fits in an int.
            rgbValue = (int) Long.parseLong(rgb, 16);
            colorIndex = this.formula.getBook().getPalette().findClosestIndex(rgbValue, 8);
         }

         if (theme != null) {
            rgbValue = this.themeColors.getColor(Integer.parseInt(theme)).getRGB();
            colorIndex = this.formula.getBook().getPalette().findClosestIndex(rgbValue, 8);
         }

         if (tint != null) {
            double tintValue = Double.parseDouble(tint);
            this.formula.getBook().getPalette().getRed(colorIndex);
            this.formula.getBook().getPalette().getGreen(colorIndex);
            this.formula.getBook().getPalette().getBlue(colorIndex);
            // Without rgb or theme the tint starts from the palette colour at the indexed slot.
            int baseColor = this.formula.getBook().getPalette().getColor(colorIndex);
            if (rgbValue != -1) {
               baseColor = rgbValue;
            }

            int tinted = this.applyTint(new Color(baseColor), tintValue).getRGB();
            colorIndex = this.formula.getBook().getPalette().findClosestIndex(tinted, 8);
         }
      } catch (NumberFormatException e) {
         e.printStackTrace();
      }

      return colorIndex;
   }

   // negative tint darkens, positive tint lightens the color
   public final Color applyTint(Color color, double tint) {
      // The lightness is scaled on the 0..255 HSL scale: tint -0.25 turns 200 into 150, and tint
      // 0.4 turns 100 into 100 * 0.6 + 255 * 0.4 = 162.
      HslValues hsl = new HslValues(this);
      toHsl(color, hsl);
      if (tint < 0.0D) {
         hsl.lightness *= 1.0D + tint;
      }

      if (tint > 0.0D) {
         hsl.lightness = hsl.lightness * (1.0D - tint) + (255.0D - 255.0D * (1.0D - tint));
      }

      // toRgb takes lightness before saturation, and the arguments are passed in that order.
      return toRgb(hsl.hue, hsl.lightness, hsl.saturation);
   }

   // hue, saturation and lightness all use a 0..255 scale
   public static final void toHsl(Color color, HslValues hsl) {
      // Computes lightness as the rounded mean of the largest and smallest channel: for 255 and 0
      // it gives (255 * 255 + 255) / 510 = 128.
      hsl.hue = 0.0D;
      hsl.lightness = 0.0D;
      hsl.saturation = 0.0D;
      int red = color.getRed();
      int green = color.getGreen();
      int blue = color.getBlue();
      int min = Math.min(red, Math.min(green, blue));
      int max = Math.max(red, Math.max(green, blue));
      double delta = (double) (max - min);
      double sum = (double) (max + min);
      hsl.lightness = (sum * 255.0D + 255.0D) / 510.0D;
      if (max == min) {
         hsl.saturation = 0.0D;
         // A grey has saturation 0 and is given hue 170 by convention, and toRgb ignores hue for
         // saturation 0.
         hsl.hue = 170.0D;
      } else {
         if (hsl.lightness <= 127.0D) {
            hsl.saturation = (delta * 255.0D + sum / 2.0D) / sum;
         } else {
            hsl.saturation = (delta * 255.0D + (510.0D - sum) / 2.0D) / (510.0D - sum);
         }

         // 42 is one sixth and 85 one third of the 255 hue circle, so the hue is measured from
         // whichever channel is largest.
         double redPart = ((max - red) * 42 + delta / 2.0D) / delta;
         double greenPart = ((max - green) * 42 + delta / 2.0D) / delta;
         double bluePart = ((max - blue) * 42 + delta / 2.0D) / delta;
         if (red == max) {
            hsl.hue = bluePart - greenPart;
         } else if (green == max) {
            hsl.hue = 85.0D + redPart - bluePart;
         } else {
            hsl.hue = 170.0D + greenPart - redPart;
         }

         // Hue wraps back into 0..255, and saturation and lightness are clamped to the same range
         // below.
         if (hsl.hue < 0.0D) {
            hsl.hue += 255.0D;
         }

         if (hsl.hue > 255.0D) {
            hsl.hue -= 255.0D;
         }
      }

      if (hsl.saturation < 0.0D) {
         hsl.saturation = 0.0D;
      }

      if (hsl.saturation > 255.0D) {
         hsl.saturation = 255.0D;
      }

      if (hsl.lightness < 0.0D) {
         hsl.lightness = 0.0D;
      }

      if (hsl.lightness > 255.0D) {
         hsl.lightness = 255.0D;
      }

   }

   /**
    * Rebuilds RGB from the 0..255 HSL scale: saturation 0 gives a grey with all channels equal to
    * the lightness, and otherwise upper and lower bounds are spread over the three channels a
    * third of the circle apart.
    */
   public static final Color toRgb(double hue, double lightness, double saturation) {
      int red = 0;
      int green = 0;
      int blue = 0;
      if (saturation == 0.0D) {
         blue = (int) (lightness * 255.0D / 255.0D);
         red = blue;
         green = blue;
      } else {
         double upper;
         if (lightness <= 127.0D) {
            upper = (lightness * (255.0D + saturation) + 127.0D) / 255.0D;
         } else {
            upper = lightness + saturation - (lightness * saturation + 127.0D) / 255.0D;
         }

         // lower mirrors upper around the lightness, so the channels average back to it.
         double lower = 2.0D * lightness - upper;
         red = (int) ((hueToComponent(lower, upper, hue + 85.0D) * 255.0D + 127.0D) / 255.0D);
         green = (int) ((hueToComponent(lower, upper, hue) * 255.0D + 127.0D) / 255.0D);
         blue = (int) ((hueToComponent(lower, upper, hue - 85.0D) * 255.0D + 127.0D) / 255.0D);
      }

      if (red < 0) {
         red = 0;
      }

      if (green < 0) {
         green = 0;
      }

      if (blue < 0) {
         blue = 0;
      }

      if (green > 255) {
         red = 255;
      }

      if (green > 255) {
         green = 255;
      }

      if (blue > 255) {
         blue = 255;
      }

      return new Color(red, green, blue);
   }

   /**
    * Wraps the hue into 0..255, then returns a value that rises from lower to upper below 42,
    * stays at upper until 127, falls back until 170, and stays at lower after that.
    */
   public static final double hueToComponent(double lower, double upper, double hue) {
      if (hue < 0.0D) {
         hue += 255.0D;
      }

      if (hue > 255.0D) {
         hue -= 255.0D;
      }

      if (hue < 42.0D) {
         return lower + ((upper - lower) * hue + 21.0D) / 42.0D;
      } else if (hue < 127.0D) {
         return upper;
      } else {
         return hue < 170.0D ? lower + ((upper - lower) * (170.0D - hue) + 21.0D) / 42.0D : lower;
      }
   }
}
