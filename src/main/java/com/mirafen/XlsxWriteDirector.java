/*
 * Builds an .xlsx package from the view's workbook by adding XML parts to the zip builder. write()
 * first seeds index 0 of the font, fill, border and cell format tables, plus the second fill. It
 * then makes each sheet current in turn and writes its part, which fills the shared string, style,
 * number format and dxf tables as cells and rules are met. Only after every sheet does it write
 * the workbook, styles and shared strings parts from those tables, and then the relationship
 * parts. The view's active sheet is restored even when a sheet fails.
 */
package com.mirafen;

import com.mirafen.zip.ZipPackageBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Writes the view's workbook as .xlsx parts, the mirror of XlsxReadDirector: the package and
 * workbook relationships, the workbook (sheets, active tab, defined names), the styles (number
 * formats, fonts, fills, borders, cell formats, the conditional formats' styles), the shared
 * strings, and per sheet its rows, cells, formulas, column widths, merges, conditional formats,
 * data validations and hyperlinks.
 */
public class XlsxWriteDirector extends XlsxDirector {
   /**
    * Namespaces of the main, relationship and package parts; newPart declares the relationship one
    * under the r prefix so r:id attributes can use it.
    */
   public static final String NS_MAIN = "http://schemas.openxmlformats.org/spreadsheetml/2006/main";
   public static final String NS_RELATIONSHIPS = "http://schemas.openxmlformats.org/officeDocument/2006/relationships";
   public static final String NS_PACKAGE = "http://schemas.openxmlformats.org/package/2006/relationships";
   /**
    * Prefix of every SpreadsheetML content type, completed per part, as in CONTENT_TYPE +
    * "styles+xml".
    */
   private static final String CONTENT_TYPE = "application/vnd.openxmlformats-officedocument.spreadsheetml.";
   /**
    * Indexed by the model's border style code; code 0 and codes past the end write a side with no
    * style attribute.
    */
   private static final String[] BORDER_STYLES = { "none", "thin", "medium", "dashed", "dotted", "thick", "double", "hair", "mediumDashed", "dashDot", "mediumDashDot", "dashDotDot", "mediumDashDotDot", "slantDashDot" };
   /**
    * Indexed by the model's pattern code; 0 gives no fill and 17, gray125, fills the second fill
    * entry that write() adds.
    */
   private static final String[] PATTERNS = { "none", "solid", "mediumGray", "darkGray", "lightGray", "darkHorizontal", "darkVertical", "darkDown", "darkUp", "darkGrid", "darkTrellis", "lightHorizontal", "lightVertical", "lightDown", "lightUp", "lightGrid", "lightTrellis", "gray125", "gray0625" };
   /**
    * Indexed by the model's horizontal alignment; styleIndex drops 0 (general), so only indexes
    * 1..6 are ever written.
    */
   private static final String[] HORIZONTAL = { "general", "left", "center", "right", "fill", "justify", "centerContinuous" };
   /**
    * Indexed by the model's vertical alignment; styleIndex drops index 2 (bottom), so only top and
    * center reach the file.
    */
   private static final String[] VERTICAL = { "top", "center", "bottom" };
   /**
    * An error code n of 1..7 is written as entry n - 1; writeCell writes any other code as #N/A.
    */
   private static final String[] ERRORS = { "#NULL!", "#DIV/0!", "#VALUE!", "#REF!", "#NAME?", "#NUM!", "#N/A" };
   // a validation's operator from 0 on, a conditional format's from 1 on
   private static final String[] OPERATORS = { "between", "notBetween", "equal", "notEqual", "greaterThan", "lessThan", "greaterThanOrEqual", "lessThanOrEqual" };
   /**
    * Indexed by the validation's type; out-of-range types are written as none.
    */
   private static final String[] VALIDATION_TYPES = { "none", "whole", "decimal", "list", "date", "time", "textLength", "custom" };
   /**
    * Indexed by the validation's error style; out-of-range values are written as stop.
    */
   private static final String[] ERROR_STYLES = { "stop", "warning", "information" };
   /**
    * Namespaces of a drawing part; addDrawingElement picks the second for names that begin with
    * "a:".
    */
   private static final String NS_DRAWING = "http://schemas.openxmlformats.org/drawingml/2006/spreadsheetDrawing";
   private static final String NS_DRAWING_MAIN = "http://schemas.openxmlformats.org/drawingml/2006/main";
   // the pictures written so far, which name the media parts
   private int pictureCount;
   /**
    * The shared strings in index order; stringIndex keeps this list and stringIndexes in step,
    * each text mapping to its position in the list.
    */
   private ArrayList sharedStrings = new ArrayList();
   private HashMap stringIndexes = new HashMap();
   // each table maps the entry's key to its index and keeps the entries in index order
   private HashMap fontIndexes = new HashMap();
   private ArrayList fonts = new ArrayList();
   private HashMap fillIndexes = new HashMap();
   private ArrayList fills = new ArrayList();
   private HashMap borderIndexes = new HashMap();
   private ArrayList borders = new ArrayList();
   private HashMap formatIndexes = new HashMap();
   private ArrayList cellFormats = new ArrayList();
   /**
    * Maps each custom number format code to its numFmtId, handed out from 164 in the order the
    * codes are first met.
    */
   private HashMap numberFormats = new HashMap();
   // the conditional formats' rules, whose styles are the dxf entries in this order
   private ArrayList dxfs = new ArrayList();

   public XlsxWriteDirector(ZipPackageBuilder builder, View view) {
      super(builder, view);
   }

   /**
    * Seeds the default style entries, writes each sheet with the view switched to it, then the
    * workbook, styles, shared strings and relationship parts.
    */
   public final void write() throws Exception {
      // The active sheet is read before the loop changes it, so it can be restored and written as
      // the workbook's active tab.
      int count = this.formula.getNumSheets();
      int activeSheet = this.formula.getSheet();
      RelationshipMap relations = new RelationshipMap();
      // Holds each sheet's relationship id, in sheet order, for the workbook's sheet elements.
      String[] sheetIds = new String[count];
      // the first font, fill and cell format are the defaults; Excel reserves the second fill
      this.fonts.add(new Object[] { this.formula.getDefaultFontName(), new Integer(this.formula.getDefaultFontSize()), Boolean.FALSE, Boolean.FALSE, Boolean.FALSE, Boolean.FALSE, null });
      // Registered by hand with the same key tableIndex would build, so that a later identical
      // entry maps to index 0.
      this.fontIndexes.put(key((Object[]) this.fonts.get(0)), new Integer(0));
      // A fill entry holds the pattern code and the foreground and background colours, with null
      // colours writing no color element; pattern 0 makes this the no-fill entry at index 0.
      this.fillIndex(new Object[] { new Integer(0), null, null });
      this.fillIndex(new Object[] { new Integer(17), null, null });
      // A border entry holds top, bottom, left and right as style and colour pairs; all nulls
      // write four empty sides.
      this.borderIndex(new Object[8]);
      // A cell format entry holds numFmtId, fontId, fillId, borderId, the horizontal and vertical
      // alignment names and the wrap flag; this all-default one is index 0, which writeCell leaves
      // out of the s attribute.
      this.addCellFormat(new Object[] { new Integer(0), new Integer(0), new Integer(0), new Integer(0), null, null, Boolean.FALSE });

      try {
         for (int i = 0; i < count; ++i) {
            // Must come before writeSheet, because the view calls it makes, such as getCellFormat
            // and getHyperlink, take no sheet and work on the current one.
            this.formula.setSheet(i);
            // Sheet relationships are added first, so with the map numbering them in order, sheet
            // i gets rId(i + 1); the target is relative to the workbook's folder.
            sheetIds[i] = relations.addRelationship(new Relationship("worksheets/sheet" + (i + 1) + ".xml", NS_RELATIONSHIPS + "/worksheet"));
            this.writeSheet(i, "/xl/worksheets/sheet" + (i + 1) + ".xml");
         }
      } finally {
         // Restores the caller's sheet even when writing a sheet throws.
         this.formula.setSheet(activeSheet);
      }

      // Added after the sheets, so with three sheets styles follows as rId4 and shared strings as
      // rId5.
      relations.addRelationship(new Relationship("styles.xml", NS_RELATIONSHIPS + "/styles"));
      relations.addRelationship(new Relationship("sharedStrings.xml", NS_RELATIONSHIPS + "/sharedStrings"));
      // These parts come after the sheet loop, since only then do the string, style, number format
      // and dxf tables hold every entry the sheets used.
      this.writeWorkbook(sheetIds, activeSheet);
      this.writeStyles();
      this.writeSharedStrings();
      this.writeRelations("/xl/_rels/workbook.xml.rels", relations);
      // The package-level relationships name the workbook part as the main document.
      RelationshipMap packageRelations = new RelationshipMap();
      packageRelations.addRelationship(new Relationship("xl/workbook.xml", NS_RELATIONSHIPS + "/officeDocument"));
      this.writeRelations("/_rels/.rels", packageRelations);
   }

   /**
    * The child takes its parent's namespace, so every element added under a part's root shares the
    * root's namespace.
    */
   private static Element addElement(Element parent, String name) {
      Element element = parent.getOwnerDocument().createElementNS(parent.getNamespaceURI(), name);
      parent.appendChild(element);
      return element;
   }

   /**
    * Each part gets its own DOM document from the package builder, rooted in the main namespace.
    */
   private Element newPart(String name) throws Exception {
      Document document = this.packageBuilder.newDocument();
      Element root = document.createElementNS(NS_MAIN, name);
      root.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:r", NS_RELATIONSHIPS);
      document.appendChild(root);
      return root;
   }

   // the relationships as the reader keeps them: the target under getId, the type under getTarget
   private void writeRelations(String path, RelationshipMap relations) throws Exception {
      Document document = this.packageBuilder.newDocument();
      Element root = document.createElementNS(NS_PACKAGE, "Relationships");
      document.appendChild(root);
      // Looks each relationship up as "rId" + i for i from 1 to size, so the map must hold exactly
      // the ids rId1 through that count, and they are written in id order.
      for (int i = 1; i <= relations.size(); ++i) {
         String id = "rId" + i;
         Relationship relation = (Relationship) relations.getRelationships().get(id);
         Element element = addElement(root, "Relationship");
         element.setAttribute("Id", id);
         element.setAttribute("Type", relation.getTarget());
         element.setAttribute("Target", relation.getId());
         // Only external relationships, which writeHyperlink makes, carry TargetMode.
         if (relation.isExternal()) {
            element.setAttribute("TargetMode", "External");
         }
      }

      // Relationship parts are passed with no content type, unlike every other part.
      this.packageBuilder.addPart(path, null, document);
   }

   private void writeWorkbook(String[] sheetIds, int activeSheet) throws Exception {
      Element root = this.newPart("workbook");
      // activeTab is the zero-based index the view uses for its sheets.
      addElement(addElement(root, "bookViews"), "workbookView").setAttribute("activeTab", String.valueOf(activeSheet));
      Element sheets = addElement(root, "sheets");
      for (int i = 0; i < sheetIds.length; ++i) {
         Element sheet = addElement(sheets, "sheet");
         sheet.setAttribute("name", this.formula.getSheetName(i));
         // sheetId is simply the one-based position; the relationship id links the sheet to its
         // part.
         sheet.setAttribute("sheetId", String.valueOf(i + 1));
         sheet.setAttributeNS(NS_RELATIONSHIPS, "r:id", sheetIds[i]);
      }

      // Defined names are numbered from 1: getDefinedName(i) gives the name and
      // getDefinedName(name) its formula text.
      int count = this.formula.getDefinedNameCount();
      if (count > 0) {
         Element definedNames = addElement(root, "definedNames");
         for (int i = 1; i <= count; ++i) {
            String name = this.formula.getDefinedName(i);
            Element definedName = addElement(definedNames, "definedName");
            definedName.setAttribute("name", name);
            // The stored text's leading "=" is dropped, since the file keeps formulas without it.
            definedName.setTextContent(withoutEquals(this.formula.getDefinedName(name)));
         }
      }

      this.packageBuilder.addPart("/xl/workbook.xml", CONTENT_TYPE + "sheet.main+xml", root.getOwnerDocument());
   }

   /**
    * Null passes through unchanged; "=A1+1" becomes "A1+1", and text without "=" is kept as is.
    */
   private static String withoutEquals(String text) {
      return text != null && text.startsWith("=") ? text.substring(1) : text;
   }

   /**
    * The children are added in the order the worksheet schema requires: format, columns, data,
    * merges, conditional formats, validations, hyperlinks and drawing.
    */
   private void writeSheet(int index, String path) throws Exception {
      AxisMetrics sheet = this.formula.getSheetAt(index);
      Element root = this.newPart("worksheet");
      RelationshipMap relations = new RelationshipMap();
      Element sheetFormat = addElement(root, "sheetFormatPr");
      // Row heights are kept in twips and written in points, so 300 becomes 15.0.
      sheetFormat.setAttribute("defaultRowHeight", String.valueOf(sheet.getDefaultRowHeight() / 20.0D));
      // Column widths are kept in 1/256 of a character, so 2048 becomes 8.0.
      sheetFormat.setAttribute("defaultColWidth", String.valueOf(sheet.getDefaultColumnWidth() / 256.0D));
      int lastRow = sheet.getLastRow();
      int lastCol = sheet.getLastCol();
      Element cols = null;
      // At least the first 256 columns are checked even when the data ends earlier, so hidden or
      // resized empty columns still get a col element.
      for (int col = 0; col <= Math.max(lastCol, 255); ++col) {
         int width = sheet.getShownColumnWidthChars(col);
         if (sheet.isColHidden(col) || width != sheet.getDefaultColumnWidth()) {
            if (cols == null) {
               // The cols element is only created once some column needs it, so a sheet with
               // default columns has none.
               cols = addElement(root, "cols");
            }

            // Each column gets its own col element with min equal to max; neighbouring equal
            // columns are not joined into a run.
            Element column = addElement(cols, "col");
            column.setAttribute("min", String.valueOf(col + 1));
            column.setAttribute("max", String.valueOf(col + 1));
            column.setAttribute("width", String.valueOf(width / 256.0D));
            column.setAttribute("customWidth", "1");
            if (sheet.isColHidden(col)) {
               column.setAttribute("hidden", "1");
            }
         }
      }

      Element sheetData = addElement(root, "sheetData");
      Map links = new IdentityHashMap();
      for (int row = 0; row <= lastRow; ++row) {
         // Every row up to the last gets an element at first, and is removed below when it has
         // nothing to say.
         Element rowElement = addElement(sheetData, "row");
         rowElement.setAttribute("r", String.valueOf(row + 1));
         // A hidden row writes no height, even when its height differs from the default.
         if (sheet.isRowHidden(row)) {
            rowElement.setAttribute("hidden", "1");
         } else if (sheet.getRowHeight(row) != sheet.getDefaultRowHeight()) {
            rowElement.setAttribute("ht", String.valueOf(sheet.getRowHeight(row) / 20.0D));
            rowElement.setAttribute("customHeight", "1");
         }

         for (int col = 0; col <= lastCol; ++col) {
            String reference = this.formula.formatRCNr(row, col, false);
            HLinkRecord link = this.formula.getHyperlink(reference);
            // A link is seen once for every cell of its range; the identity map keeps each record
            // once, so a link over A1:B2 yields one hyperlink element.
            if (link != null) {
               links.put(link, link);
            }

            CellRef2 cell = sheet.cellAt(row, col);
            // Only cells that hold a record get a c element; formatted empty cells are not
            // written.
            if (cell != null) {
               this.writeCell(addElement(rowElement, "c"), cell, index, row, col, reference);
            }
         }

         // A row with no cells, not hidden and of default height is dropped from sheetData.
         if (!rowElement.hasChildNodes() && !rowElement.hasAttribute("hidden") && !rowElement.hasAttribute("ht")) {
            sheetData.removeChild(rowElement);
         }
      }

      if (sheet.merges.size > 0) {
         Element mergeCells = addElement(root, "mergeCells");
         for (int i = 0; i < sheet.merges.size; ++i) {
            CellArea area = (CellArea) sheet.merges.items[i];
            addElement(mergeCells, "mergeCell").setAttribute("ref", this.formula.formatRCNr(area.getFirstRow(), area.getFirstColumn(), area.getLastRow(), area.getLastColumn(), false));
         }
      }

      // Priorities run from 1 across all of the sheet's blocks in order, so blocks of two rules
      // and one rule get 1, 2 and 3.
      int priority = 0;
      for (int i = 0; i < sheet.conditionRules.length; ++i) {
         Element formatting = addElement(root, "conditionalFormatting");
         formatting.setAttribute("sqref", this.sqref(sheet.conditionRanges[i]));
         for (int j = 0; j < sheet.conditionRules[i].length; ++j) {
            // The first area of the block is passed so the rule's formulas are written relative to
            // its first cell.
            this.writeRule(addElement(formatting, "cfRule"), sheet.conditionRules[i][j], ++priority, sheet.conditionRanges[i][0]);
         }
      }

      if (sheet.validations.size > 0) {
         Element validations = addCount(root, "dataValidations", sheet.validations.size);
         for (int i = 0; i < sheet.validations.size; ++i) {
            this.writeValidation(addElement(validations, "dataValidation"), (DVRecord) sheet.validations.items[i]);
         }
      }

      if (!links.isEmpty()) {
         Element hyperlinks = addElement(root, "hyperlinks");
         // The identity map's iteration order is unspecified, so the hyperlink elements need not
         // follow sheet order.
         Iterator iterator = links.keySet().iterator();
         while (iterator.hasNext()) {
            this.writeHyperlink(addElement(hyperlinks, "hyperlink"), (HLinkRecord) iterator.next(), relations);
         }
      }

      // Called after the hyperlinks, so the drawing's relationship id follows theirs in this
      // sheet's map.
      String drawing = this.writeDrawing(sheet, index);
      if (drawing != null) {
         addElement(root, "drawing").setAttributeNS(NS_RELATIONSHIPS, "r:id", relations.addRelationship(new Relationship(drawing, NS_RELATIONSHIPS + "/drawing")));
      }

      this.packageBuilder.addPart(path, CONTENT_TYPE + "worksheet+xml", root.getOwnerDocument());
      // The rels part sits beside the sheet in a _rels folder: /xl/worksheets/sheet1.xml gets
      // /xl/worksheets/_rels/sheet1.xml.rels.
      if (relations.size() > 0) {
         int slash = path.lastIndexOf('/');
         this.writeRelations(path.substring(0, slash) + "/_rels" + path.substring(slash) + ".rels", relations);
      }
   }

   // an element of a drawing part, in the namespace its prefix names
   private static Element addDrawingElement(Element parent, String name) {
      Element element = parent.getOwnerDocument().createElementNS(name.startsWith("a:") ? NS_DRAWING_MAIN : NS_DRAWING, name);
      parent.appendChild(element);
      return element;
   }

   /**
    * The sheet's pictures, rectangles and ovals as a drawing part, each anchored to its cells, with
    * the pictures' images as media parts; the part's path from the sheet, or null when it has none.
    */
   private String writeDrawing(AxisMetrics sheet, int index) throws Exception {
      // The drawing is built before it is known whether any object qualifies; it is only added as
      // a part when one does.
      Document document = this.packageBuilder.newDocument();
      Element root = document.createElementNS(NS_DRAWING, "xdr:wsDr");
      // Declares the a and r prefixes that the names of the shape, picture and relationship
      // attributes use.
      root.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:a", NS_DRAWING_MAIN);
      root.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:r", NS_RELATIONSHIPS);
      document.appendChild(root);
      // The drawing's own relationships, one for each picture's media part.
      RelationshipMap relations = new RelationshipMap();
      // Ids are taken by pre-increment, so the first shape gets 2, and an id still at 1 after the
      // loop means no shape was written.
      int id = 1;
      for (GRObject object = sheet.getFirstObject(); object != null; object = object.getNextObject()) {
         boolean picture = object.getType() == GRObject.ePicture;
         // Pictures without image bytes are skipped, as is every other type of object but
         // rectangles and ovals.
         if (picture ? object.getImage() == null : object.getType() != GRObject.eRectangle && object.getType() != GRObject.eOval) {
            continue;
         }

         Element anchor = addDrawingElement(root, "xdr:twoCellAnchor");
         CellBounds cells = object.m_pos;
         this.writeMarker(addDrawingElement(anchor, "xdr:from"), sheet, cells.getFirstColumn(), cells.topFrac, cells.getFirstRow(), cells.leftFrac);
         this.writeMarker(addDrawingElement(anchor, "xdr:to"), sheet, cells.getLastColumn(), cells.bottomFrac, cells.getLastRow(), cells.rightFrac);
         Element shape = addDrawingElement(anchor, picture ? "xdr:pic" : "xdr:sp");
         Element names = addDrawingElement(shape, picture ? "xdr:nvPicPr" : "xdr:nvSpPr");
         Element name = addDrawingElement(names, "xdr:cNvPr");
         name.setAttribute("id", String.valueOf(++id));
         // An unnamed object is named from its order: the first written becomes "Picture 1" or
         // "Shape 1".
         name.setAttribute("name", object.getName() != null ? object.getName() : (picture ? "Picture " : "Shape ") + (id - 1));
         addDrawingElement(names, picture ? "xdr:cNvPicPr" : "xdr:cNvSpPr");
         if (picture) {
            byte[] image = object.getImage();
            // The format is told by the image's header bytes: PNG data has "PNG" at bytes 1..3 and
            // BMP data starts with "BM", and anything else is taken as JPEG.
            boolean png = image.length > 3 && image[1] == 'P' && image[2] == 'N' && image[3] == 'G';
            boolean bmp = image.length > 1 && image[0] == 'B' && image[1] == 'M';
            // pictureCount is a field shared across sheets, so media names stay unique in the
            // package: image1, image2 and so on.
            String media = "media/image" + (++this.pictureCount) + (png ? ".png" : bmp ? ".bmp" : ".jpeg");
            this.packageBuilder.addPart("/xl/" + media, png ? "image/png" : bmp ? "image/bmp" : "image/jpeg", image);
            Element fill = addDrawingElement(shape, "xdr:blipFill");
            // The target is relative to /xl/drawings/, so "../media/image1.png" reaches
            // /xl/media/image1.png.
            addDrawingElement(fill, "a:blip").setAttributeNS(NS_RELATIONSHIPS, "r:embed", relations.addRelationship(new Relationship("../" + media, NS_RELATIONSHIPS + "/image")));
            addDrawingElement(addDrawingElement(fill, "a:stretch"), "a:fillRect");
         }

         Element properties = addDrawingElement(shape, "xdr:spPr");
         Element geometry = addDrawingElement(properties, "a:prstGeom");
         geometry.setAttribute("prst", object.getType() == GRObject.eOval ? "ellipse" : "rect");
         addDrawingElement(geometry, "a:avLst");
         // Only shapes with a non-zero pattern get a solid fill, in the pattern's foreground
         // colour; pictures never do.
         if (!picture && object.getPattern() != 0) {
            addDrawingElement(addDrawingElement(properties, "a:solidFill"), "a:srgbClr").setAttribute("val", hex(object.getPatternFG()));
         }

         // The anchor's schema ends with a clientData element, so it is added after the shape.
         addDrawingElement(anchor, "xdr:clientData");
      }

      if (id == 1) {
         return null;
      }

      // The drawing is numbered by sheet index, so each sheet's drawing has its own path.
      String path = "/xl/drawings/drawing" + (index + 1) + ".xml";
      this.packageBuilder.addPart(path, "application/vnd.openxmlformats-officedocument.drawing+xml", document);
      if (relations.size() > 0) {
         this.writeRelations("/xl/drawings/_rels/drawing" + (index + 1) + ".xml.rels", relations);
      }

      // Strips "/xl" and prefixes "..", making the path relative to the worksheets folder:
      // /xl/drawings/drawing1.xml becomes ../drawings/drawing1.xml.
      return ".." + path.substring(3);
   }

   /**
    * Six uppercase hex digits of the low 24 bits; or-ing in 0x1000000 keeps the leading zeros, so
    * 0xFF becomes "10000ff" and then "0000FF".
    */
   private static String hex(int rgb) {
      String digits = Integer.toHexString(rgb & 0xFFFFFF | 0x1000000).toUpperCase();
      return digits.substring(1);
   }

   // a cell and the offset into it in EMU (635 to a twip)
   private void writeMarker(Element marker, AxisMetrics sheet, int col, int colFraction, int row, int rowFraction) {
      addDrawingElement(marker, "xdr:col").setTextContent(String.valueOf(col));
      // The offset is the fraction's position minus the cell's start, in twips, times 635: an
      // offset of 100 twips is written as 63500.
      addDrawingElement(marker, "xdr:colOff").setTextContent(String.valueOf((sheet.columnAxis.getPosition(col, colFraction) - sheet.columnAxis.getPosition(col, 0)) * 635L));
      addDrawingElement(marker, "xdr:row").setTextContent(String.valueOf(row));
      addDrawingElement(marker, "xdr:rowOff").setTextContent(String.valueOf((sheet.rowAxis.getPosition(row, rowFraction) - sheet.rowAxis.getPosition(row, 0)) * 635L));
   }

   // a link into the workbook is a location; a file (type 2) or URL is an external relationship
   private void writeHyperlink(Element hyperlink, HLinkRecord record, RelationshipMap relations) throws CellException {
      RangeRef range = record.getRange();
      // The link's whole range is written as its ref, so one element covers every cell it spans.
      hyperlink.setAttribute("ref", this.formula.formatRCNr(range.getRow1(), range.getCol1(), range.getRow2(), range.getCol2(), false));
      if (record.getLinkType() == 4) {
         hyperlink.setAttribute("location", record.getAddress());
      } else {
         // Spaces are escaped for the target, so "my file.xlsx" becomes "my%20file.xlsx".
         String target = record.getAddress().replaceAll(" ", "%20");
         if (record.getLinkType() == 2) {
            target = "../" + target;
         }

         // Marked external so writeRelations adds TargetMode="External"; the element only holds
         // the relationship's id.
         hyperlink.setAttributeNS(NS_RELATIONSHIPS, "r:id", relations.addRelationship(new Relationship(target, NS_RELATIONSHIPS + "/hyperlink", true)));
      }

      if (record.getDescription() != null) {
         hyperlink.setAttribute("display", record.getDescription());
      }

      if (record.getScreenTip() != null) {
         hyperlink.setAttribute("tooltip", record.getScreenTip());
      }
   }

   // the areas as sqref lists them, apart by spaces
   private String sqref(CellArea[] areas) throws CellException {
      // Two areas come out as, for example, "A1:B2 D4:E5", in the order given.
      StringBuffer sqref = new StringBuffer();
      for (int i = 0; i < areas.length; ++i) {
         sqref.append(i > 0 ? " " : "").append(this.formula.formatRCNr(areas[i].getFirstRow(), areas[i].getFirstColumn(), areas[i].getLastRow(), areas[i].getLastColumn(), false));
      }

      return sqref.toString();
   }

   // a rule compares the cell's value (type 1) or tests its formula (type 2); its formulas are
   // written from the first cell of its first area, where XlsxReadDirector parses them, and its
   // style becomes a dxf entry
   private void writeRule(Element rule, ConditionFormatImpl condition, int priority, CellArea first) {
      rule.setAttribute("type", condition.getConditionType() == 2 ? "expression" : "cellIs");
      // The dxf id is taken as the list's size before the rule is added, so it matches the index
      // writeStyles gives this rule's dxf; the list runs across all sheets.
      rule.setAttribute("dxfId", String.valueOf(this.dxfs.size()));
      this.dxfs.add(condition);
      rule.setAttribute("priority", String.valueOf(priority));
      // A value rule's operator n of 1..8 is written as OPERATORS[n - 1], so 3 gives "equal";
      // formula rules and operators out of that range get no operator.
      if (condition.getConditionType() != 2 && condition.getOperator() > 0 && condition.getOperator() <= OPERATORS.length) {
         rule.setAttribute("operator", OPERATORS[condition.getOperator() - 1]);
      }

      String[] formulas = { condition.getFirstText(first.getFirstRow(), first.getFirstColumn()), condition.getSecondText(first.getFirstRow(), first.getFirstColumn()) };
      // Stops at the first null, so a second formula is only written when the first exists.
      for (int i = 0; i < formulas.length && formulas[i] != null; ++i) {
         addElement(rule, "formula").setTextContent(formulas[i]);
      }
   }

   // the validation's type, operator, error style, box texts and areas; its formulas from the first
   // cell of its first area
   private void writeValidation(Element validation, DVRecord record) throws CellException {
      int type = record.getType();
      // Each code out of its table's range falls back to the table's first entry.
      validation.setAttribute("type", VALIDATION_TYPES[type >= 0 && type < VALIDATION_TYPES.length ? type : 0]);
      validation.setAttribute("errorStyle", ERROR_STYLES[record.getErrorStyle() >= 0 && record.getErrorStyle() < ERROR_STYLES.length ? record.getErrorStyle() : 0]);
      // Validation operators count from 0, so 0 is "between"; this differs from writeRule's
      // one-based operators.
      validation.setAttribute("operator", OPERATORS[record.getOperator() >= 0 && record.getOperator() < OPERATORS.length ? record.getOperator() : 0]);
      validation.setAttribute("showErrorMessage", "1");
      String[] names = { "error", "errorTitle", "prompt", "promptTitle" };
      String[] texts = { record.getErrorBoxText(), record.getErrorBoxTitle(), record.getPromtBoxText(), record.getPromtBoxTitle() };
      for (int i = 0; i < names.length; ++i) {
         // Null and empty texts are left out rather than written as empty attributes.
         if (texts[i] != null && texts[i].length() > 0) {
            validation.setAttribute(names[i], texts[i]);
         }
      }

      // With a formula present the validation needs at least one area, since its formulas are
      // taken at areas[0]'s first cell.
      CellArea[] areas = new CellArea[record.getAreaCount()];
      for (int i = 0; i < areas.length; ++i) {
         areas[i] = record.getArea(i);
      }

      validation.setAttribute("sqref", this.sqref(areas));
      if (record.getFormula1() != null) {
         addElement(validation, "formula1").setTextContent(record.getFormula1(areas[0].getFirstRow(), areas[0].getFirstColumn()));
      }

      if (record.getFormula2() != null) {
         addElement(validation, "formula2").setTextContent(record.getFormula2(areas[0].getFirstRow(), areas[0].getFirstColumn()));
      }
   }

   // types as the model keeps them: 1 number, 2 text, 3 logical, 4 error (its code counts from
   // #NULL! as 1); a formula keeps its last result beside its text
   private void writeCell(Element cell, CellRef2 record, int sheet, int row, int col, String reference) throws CellException {
      cell.setAttribute("r", reference);
      // The cell's format is turned into a cellXfs index through the shared tables; index 0, the
      // default, needs no s attribute.
      int style = this.styleIndex(this.formula.getCellFormat(row, col, row, col));
      if (style != 0) {
         cell.setAttribute("s", String.valueOf(style));
      }

      // A cell holding a context is treated as a formula; its text goes in f and its last result
      // still goes in v below.
      boolean isFormula = record.getContext() != null;
      if (isFormula) {
         addElement(cell, "f").setTextContent(withoutEquals(this.formula.getFormula(sheet, row, col)));
      }

      String value = null;
      switch (record.type) {
      case 1:
         // Numbers use Java's double text, so 3 is written as "3.0".
         value = String.valueOf(record.number);
         break;
      case 2:
         String text = record.text.toString();
         // A formula's text result is written inline as str; plain text goes to the shared string
         // table and v holds its index.
         if (isFormula) {
            cell.setAttribute("t", "str");
            value = text;
         } else {
            cell.setAttribute("t", "s");
            value = String.valueOf(this.stringIndex(text));
         }
         break;
      case 3:
         cell.setAttribute("t", "b");
         // Any non-zero number counts as true.
         value = record.number != 0.0D ? "1" : "0";
         break;
      case 4:
         cell.setAttribute("t", "e");
         int code = record.getErrorCode();
         // A code of 2 gives "#DIV/0!"; 0, negative codes and codes past 7 give "#N/A".
         value = code > 0 && code <= ERRORS.length ? ERRORS[code - 1] : ERRORS[6];
         break;
      default:
         break;
      }

      // Other types write no value, so a formula cell of such a type keeps only its f element.
      if (value != null) {
         addElement(cell, "v").setTextContent(value);
      }
   }

   /**
    * The first time a text is seen it gets the next index; repeats reuse it, so "a", "b", "a" give
    * 0, 1, 0.
    */
   private int stringIndex(String text) {
      Integer index = (Integer) this.stringIndexes.get(text);
      if (index == null) {
         index = new Integer(this.sharedStrings.size());
         this.sharedStrings.add(text);
         this.stringIndexes.put(text, index);
      }

      return index.intValue();
   }

   /**
    * Joins the values' text, each followed by '|', so { 0, null } gives "0|null|"; entries whose
    * key text matches share one index.
    */
   private static String key(Object[] values) {
      StringBuffer key = new StringBuffer();
      for (int i = 0; i < values.length; ++i) {
         key.append(values[i]).append('|');
      }

      return key.toString();
   }

   /**
    * Returns the index of an entry with the same key, or appends this entry and returns its new
    * position, so indexes follow first use.
    */
   private static int tableIndex(HashMap indexes, ArrayList entries, Object[] entry) {
      String key = key(entry);
      Integer index = (Integer) indexes.get(key);
      if (index == null) {
         index = new Integer(entries.size());
         entries.add(entry);
         indexes.put(key, index);
      }

      return index.intValue();
   }

   private int fillIndex(Object[] fill) {
      return tableIndex(this.fillIndexes, this.fills, fill);
   }

   private int borderIndex(Object[] border) {
      return tableIndex(this.borderIndexes, this.borders, border);
   }

   private int addCellFormat(Object[] format) {
      return tableIndex(this.formatIndexes, this.cellFormats, format);
   }

   // the cell format's font, fill, border, number format and alignment, each shared by index
   private int styleIndex(CellFormat format) {
      // The font entry carries the colour as an Integer, so addColor writes a color element for
      // every font this method registers.
      int font = tableIndex(this.fontIndexes, this.fonts, new Object[] { format.getFontName(), new Integer(format.getFontSize()), Boolean.valueOf(format.isFontBold()), Boolean.valueOf(format.isFontItalic()), Boolean.valueOf(format.isFontUnderline()), Boolean.valueOf(format.isFontStrikeout()), new Integer(format.getFontColor()) });
      int fill = 0;
      // Patterns 1..18 get a fill entry; 0 and out-of-range codes use fill 0, the no-fill entry.
      if (format.getPattern() > 0 && format.getPattern() < PATTERNS.length) {
         fill = this.fillIndex(new Object[] { new Integer(format.getPattern()), new Integer(format.getPatternFG()), new Integer(format.getPatternBG()) });
      }

      // Every format registers its border entry, even when no side has a style.
      int border = this.borderIndex(new Object[] { new Integer(format.getTopBorder()), new Integer(format.getTopBorderColor()), new Integer(format.getBottomBorder()), new Integer(format.getBottomBorderColor()), new Integer(format.getLeftBorder()), new Integer(format.getLeftBorderColor()), new Integer(format.getRightBorder()), new Integer(format.getRightBorderColor()) });
      int numberFormat = 0;
      String code = format.getNumberFormat();
      // An empty code or General keeps numFmtId 0; each new custom code gets the next id, so the
      // first is 164 and the second 165.
      if (code != null && code.length() > 0 && !code.equalsIgnoreCase("General")) {
         Integer id = (Integer) this.numberFormats.get(code);
         if (id == null) {
            id = new Integer(164 + this.numberFormats.size());
            this.numberFormats.put(code, id);
         }

         numberFormat = id.intValue();
      }

      int horizontal = format.getHorizontalAlignment();
      int vertical = format.getVerticalAlignment();
      // Horizontal 0 and vertical 2 are stored as null, so formats differing only in these
      // defaults share an entry and write no alignment element.
      return this.addCellFormat(new Object[] { new Integer(numberFormat), new Integer(font), new Integer(fill), new Integer(border), horizontal > 0 && horizontal < HORIZONTAL.length ? HORIZONTAL[horizontal] : null, vertical >= 0 && vertical < VERTICAL.length && vertical != 2 ? VERTICAL[vertical] : null, Boolean.valueOf(format.isWordWrap()) });
   }

   private static void addColor(Element parent, String name, Object rgb) {
      if (rgb != null) {
         // The 24-bit colour is written as ARGB with full alpha, so 0xFF0000 becomes "FFFF0000"; a
         // null colour writes nothing.
         String hex = Integer.toHexString(((Integer) rgb).intValue() & 0xFFFFFF | 0x1000000).substring(1).toUpperCase();
         addElement(parent, name).setAttribute("rgb", "FF" + hex);
      }
   }

   private static Element addCount(Element root, String name, int count) {
      Element element = addElement(root, name);
      element.setAttribute("count", String.valueOf(count));
      return element;
   }

   private void writeStyles() throws Exception {
      // The parts are added in the order the stylesheet schema requires: number formats, fonts,
      // fills, borders, cell formats and then dxfs.
      Element root = this.newPart("styleSheet");
      if (!this.numberFormats.isEmpty()) {
         Element numFmts = addCount(root, "numFmts", this.numberFormats.size());
         // The hash map gives the formats in no fixed order; each carries its own numFmtId, so the
         // order does not matter.
         Iterator iterator = this.numberFormats.entrySet().iterator();
         while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry) iterator.next();
            Element numFmt = addElement(numFmts, "numFmt");
            numFmt.setAttribute("numFmtId", entry.getValue().toString());
            numFmt.setAttribute("formatCode", (String) entry.getKey());
         }
      }

      Element fontsElement = addCount(root, "fonts", this.fonts.size());
      for (int i = 0; i < this.fonts.size(); ++i) {
         Object[] font = (Object[]) this.fonts.get(i);
         Element fontElement = addElement(fontsElement, "font");
         String[] flags = { "b", "i", "u", "strike" };
         for (int flag = 0; flag < flags.length; ++flag) {
            // Slots 2 to 5 of a font entry are the bold, italic, underline and strikeout flags, in
            // the order of the names.
            if (Boolean.TRUE.equals(font[2 + flag])) {
               addElement(fontElement, flags[flag]);
            }
         }

         // The size is kept in twentieths of a point, so 200 is written as 10.0.
         addElement(fontElement, "sz").setAttribute("val", String.valueOf(((Integer) font[1]).intValue() / 20.0D));
         addColor(fontElement, "color", font[6]);
         addElement(fontElement, "name").setAttribute("val", (String) font[0]);
      }

      Element fillsElement = addCount(root, "fills", this.fills.size());
      for (int i = 0; i < this.fills.size(); ++i) {
         Object[] fill = (Object[]) this.fills.get(i);
         Element patternFill = addElement(addElement(fillsElement, "fill"), "patternFill");
         patternFill.setAttribute("patternType", PATTERNS[((Integer) fill[0]).intValue()]);
         addColor(patternFill, "fgColor", fill[1]);
         addColor(patternFill, "bgColor", fill[2]);
      }

      Element bordersElement = addCount(root, "borders", this.borders.size());
      String[] sides = { "left", "right", "top", "bottom" };
      // Each side's style sits at this slot of the border entry and its colour at the next slot:
      // left 4 and 5, right 6 and 7, top 0 and 1, bottom 2 and 3.
      int[] slots = { 4, 6, 0, 2 };
      for (int i = 0; i < this.borders.size(); ++i) {
         Object[] border = (Object[]) this.borders.get(i);
         Element borderElement = addElement(bordersElement, "border");
         for (int side = 0; side < sides.length; ++side) {
            Element sideElement = addElement(borderElement, sides[side]);
            // The null slots of the default border read as style 0, so its sides are written
            // empty.
            int style = border[slots[side]] == null ? 0 : ((Integer) border[slots[side]]).intValue();
            if (style > 0 && style < BORDER_STYLES.length) {
               sideElement.setAttribute("style", BORDER_STYLES[style]);
               addColor(sideElement, "color", border[slots[side] + 1]);
            }
         }

         addElement(borderElement, "diagonal");
      }

      Element cellXfs = addCount(root, "cellXfs", this.cellFormats.size());
      for (int i = 0; i < this.cellFormats.size(); ++i) {
         Object[] format = (Object[]) this.cellFormats.get(i);
         Element xf = addElement(cellXfs, "xf");
         String[] names = { "numFmtId", "fontId", "fillId", "borderId" };
         for (int j = 0; j < names.length; ++j) {
            // The first four slots of a cell format entry are the ids, written in the order of the
            // names.
            xf.setAttribute(names[j], format[j].toString());
         }

         xf.setAttribute("applyNumberFormat", "1");
         xf.setAttribute("applyFont", "1");
         xf.setAttribute("applyFill", "1");
         xf.setAttribute("applyBorder", "1");
         // The alignment element is only written when a horizontal or vertical name or wrapping is
         // set.
         if (format[4] != null || format[5] != null || Boolean.TRUE.equals(format[6])) {
            xf.setAttribute("applyAlignment", "1");
            Element alignment = addElement(xf, "alignment");
            if (format[4] != null) {
               alignment.setAttribute("horizontal", (String) format[4]);
            }

            if (format[5] != null) {
               alignment.setAttribute("vertical", (String) format[5]);
            }

            if (Boolean.TRUE.equals(format[6])) {
               alignment.setAttribute("wrapText", "1");
            }
         }
      }

      // The dxfs element is only written when some sheet had conditional format rules.
      if (!this.dxfs.isEmpty()) {
         Element dxfsElement = addCount(root, "dxfs", this.dxfs.size());
         for (int i = 0; i < this.dxfs.size(); ++i) {
            writeDxf(addElement(dxfsElement, "dxf"), (CellStyle) this.dxfs.get(i));
         }
      }

      this.packageBuilder.addPart("/xl/styles.xml", CONTENT_TYPE + "styles+xml", root.getOwnerDocument());
   }

   // the parts a rule's style sets, as XlsxReadDirector.readDxf reads them back: the font's flags
   // and colour, the pattern with its colours (a solid fill's in bgColor), and the border sides;
   // colours by palette index
   private static void writeDxf(Element dxf, CellStyle style) {
      // The font element is only written when getTopBorderColor() is true; within it each flag
      // needs both of its tests to be true.
      if (style.getTopBorderColor()) {
         Element font = addElement(dxf, "font");
         if (style.getValueFormat() && style.isBoldValue()) {
            addElement(font, "b");
         }

         if (style.getValueFormat() && style.getWordWrap()) {
            addElement(font, "i");
         }

         if (style.isColorEnabled() && style.getBorderStyle() != 0) {
            addElement(font, "u");
         }

         if (style.isStrikeoutEnabled() && style.isUnderlineEnabled()) {
            addElement(font, "strike");
         }

         if (style.isWrapEnabled()) {
            // The font colour is written by palette index, taken from getIndentLevel().
            addElement(font, "color").setAttribute("indexed", String.valueOf(style.getIndentLevel()));
         }
      }

      int pattern = style.getHorizontalMode();
      // The pattern comes from getHorizontalMode(); only codes 1..18 with isOutlineEnabled() write
      // a fill.
      if (style.isOutlineEnabled() && pattern > 0 && pattern < PATTERNS.length) {
         Element patternFill = addElement(addElement(dxf, "fill"), "patternFill");
         patternFill.setAttribute("patternType", PATTERNS[pattern]);
         if (style.isGridEnabled()) {
            // A solid fill (code 1) writes its first colour as bgColor and other patterns as
            // fgColor, matching how readDxf reads it.
            addElement(patternFill, pattern == 1 ? "bgColor" : "fgColor").setAttribute("indexed", String.valueOf(style.getVerticalMode()));
         }

         // The second colour is only written for patterns other than solid, whose one colour
         // already went to bgColor.
         if (style.isDataEnabled() && pattern != 1) {
            addElement(patternFill, "bgColor").setAttribute("indexed", String.valueOf(style.getOrientation()));
         }
      }

      // Each of the four sides is written only when its flag is set; a side gets a style only for
      // a code in range, but always a color.
      if (style.isShrinkEnabled()) {
         Element border = addElement(dxf, "border");
         app.format.BorderSpec spec = style.getBottomBorderColor();
         String[] sides = { "left", "right", "top", "bottom" };
         boolean[] used = { style.isHiddenEnabled(), style.isShadowEnabled(), style.isProtectedEnabled(), style.isPrintEnabled() };
         int[] styles = { spec.leftStyle, spec.rightStyle, spec.topStyle, spec.bottomStyle };
         int[] colors = { spec.leftColor, spec.rightColor, spec.topColor, spec.bottomColor };
         for (int side = 0; side < sides.length; ++side) {
            if (used[side]) {
               Element sideElement = addElement(border, sides[side]);
               if (styles[side] > 0 && styles[side] < BORDER_STYLES.length) {
                  sideElement.setAttribute("style", BORDER_STYLES[styles[side]]);
               }

               addElement(sideElement, "color").setAttribute("indexed", String.valueOf(colors[side]));
            }
         }
      }
   }

   private void writeSharedStrings() throws Exception {
      Element root = this.newPart("sst");
      // uniqueCount is the number of distinct entries, since stringIndex adds each text only once.
      root.setAttribute("uniqueCount", String.valueOf(this.sharedStrings.size()));
      for (int i = 0; i < this.sharedStrings.size(); ++i) {
         Element text = addElement(addElement(root, "si"), "t");
         String value = (String) this.sharedStrings.get(i);
         text.setTextContent(value);
         // Text with leading or trailing whitespace is marked xml:space="preserve" so readers keep
         // it, as " a" or "a " would be.
         if (!value.equals(value.trim())) {
            text.setAttributeNS("http://www.w3.org/XML/1998/namespace", "xml:space", "preserve");
         }
      }

      this.packageBuilder.addPart("/xl/sharedStrings.xml", CONTENT_TYPE + "sharedStrings+xml", root.getOwnerDocument());
   }
}
