/*
 * Tests .xlsx and Excel 2003 XML workbooks through View, checked against Apache POI's XSSF reader.
 * Several tests reuse XlsFileTest's builders and checks, so the expectations used for .xls are
 * asserted for .xlsx as well. They also use CellFormatsTest's helpers, which add rules and count
 * red pixels painted in a cell. This is why views that are measured get a size before reading. XML
 * inputs are written as literal strings into the test folder.
 */
package com.mirafen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.ComparisonOperator;
import org.apache.poi.ss.usermodel.DataValidationConstraint.OperatorType;
import org.apache.poi.ss.usermodel.DataValidationHelper;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.CellRangeAddressList;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.xssf.usermodel.XSSFConditionalFormattingRule;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFSheetConditionalFormatting;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.mirafen.util.TrialSwitch;
import com.mirafen.zip.ZipPackageBuilder;

/**
 * .xlsx and Excel 2003 XML files through View: a file made by another program opened into the
 * model; a workbook saved as .xlsx and read back by the program's reader and by another program,
 * also with a validation and a conditional format; relative rule formulas read and written from the rule's
 * first cell; a hidden column's own width kept through .xls and .xlsx;
 * an XML spreadsheet opened, its column of an inch laid out and written as an inch; a damaged
 * package refused with the code's own error.
 */
public class XlsxFileTest {
    /**
     * Each test gets its own folder, so two tests can both use the name relative.xlsx without
     * clashing.
     */
    @TempDir
    File folder;

    /**
     * Runs once for the class; every test here runs with the switch off.
     */
    @BeforeAll
    static void trialOff() {
        TrialSwitch.off();
    }

    /**
     * Turns the switch back on after the last test of the class.
     */
    @AfterAll
    static void trialOn() {
        TrialSwitch.on();
    }

    @Test
    void fileMadeByAnotherProgramReadsIntoTheModel() throws Exception {
        // POI's XSSFWorkbook receives the same content that XlsFileTest writes as .xls. The .xlsx
        // reader must produce the model that the shared check expects.
        File file = new File(folder, "other.xlsx");
        try (XSSFWorkbook book = new XSSFWorkbook()) {
            XlsFileTest.writeOtherProgramsBook(book, file);
        }
        View view = new View();
        view.readXLSX(file.getPath());
        XlsFileTest.checkOtherProgramsBook(view);
    }

    @Test
    void workbookSavedAsXlsxReadsBack() throws Exception {
        String name = new File(folder, "book.xlsx").getPath();
        // Code 16 writes .xlsx where 11 writes .xls.
        XlsFileTest.makeBook().write(name, (short) 16);
        View copy = new View();
        // The workbook is put in reading mode first. The read director then loads the zip package
        // straight into copy, without going through View.read.
        copy.getSSView().getWorkbook().setReading(true);
        new XlsxReadDirector(new ZipPackageBuilder(name), copy).read();
        XlsFileTest.checkBook(copy);
        try (XSSFWorkbook book = new XSSFWorkbook(new FileInputStream(name))) {
            XlsFileTest.checkBook(book);
        }
        // a file that cannot be written is a write error, not a quiet success
        String missing = new File(folder, "no such folder/book.xlsx").getPath();
        // The parent folder does not exist, so opening the file fails, and write must raise
        // UNABLE_TO_WRITE_FILE.
        assertEquals(CellException.UNABLE_TO_WRITE_FILE, assertThrows(CellException.class, () -> copy.write(missing, (short) 16)).getError());
    }

    @Test
    void validationAndConditionalFormatSavedAsXlsxReadBack() throws Exception {
        String name = new File(folder, "rules.xlsx").getPath();
        View view = new View();
        view.setNumber(0, 0, 50);
        // Adds a validation and a conditional format at row 9, column 1 (B10). POI then reads the
        // rule's first formula as 10 and the validation's region as B10.
        CellFormatsTest.rules(view, 0, 0, 9, 1);
        view.writeXLSX(name);
        try (XSSFWorkbook book = new XSSFWorkbook(new FileInputStream(name))) {
            assertEquals("10", book.getSheetAt(0).getSheetConditionalFormatting().getConditionalFormattingAt(0).getRule(0).getFormula1());
            assertEquals("B10", book.getSheetAt(0).getDataValidations().get(0).getRegions().getCellRangeAddress(0).formatAsString());
        }
        View copy = new View();
        // redIn counts red pixels painted in a cell, so the view needs a size to paint. More than
        // 10 in A1 means the rule read back applies to the 50 stored there.
        copy.setSize(400, 200);
        copy.readXLSX(name);
        // The validation is an integer one, with 10 as its second bound.
        assertEquals(DVRecord.eInteger, copy.getValidation(9, 1).getType());
        assertEquals("10", copy.getValidation(9, 1).getFormula2());
        assertTrue(CellFormatsTest.redIn(copy, 0, 0) > 10);
    }

    @Test
    void relativeRuleFormulasOfAnotherProgramCountFromTheRulesFirstCell() throws Exception {
        File file = new File(folder, "relative.xlsx");
        try (XSSFWorkbook book = new XSSFWorkbook()) {
            XSSFSheet sheet = book.createSheet();
            // Pairs of reference and value: D2=20, D3=1, E6=5, E7=100, B5=15, B6=15.
            String[] cells = { "D2", "20", "D3", "1", "E6", "5", "E7", "100", "B5", "15", "B6", "15" };
            for (int i = 0; i < cells.length; i += 2) {
                CellReference at = new CellReference(cells[i]);
                // getRow returns null for a row not yet made. B6 and E6 share row 5, so the
                // existing row is reused rather than replaced.
                XSSFRow row = sheet.getRow(at.getRow()) == null ? sheet.createRow(at.getRow()) : sheet.getRow(at.getRow());
                row.createCell(at.getCol()).setCellValue(Double.parseDouble(cells[i + 1]));
            }
            XSSFSheetConditionalFormatting formats = sheet.getSheetConditionalFormatting();
            // The rule "less than D2" covers B5:B6, and its formula counts from B5. At B6 it
            // therefore means D3. Counted from A1 instead, B5 would compare with E6=5 and would
            // not turn red.
            XSSFConditionalFormattingRule lessThanD2 = formats.createConditionalFormattingRule(ComparisonOperator.LT, "D2");
            lessThanD2.createPatternFormatting().setFillBackgroundColor(IndexedColors.RED.index);
            formats.addConditionalFormatting(new CellRangeAddress[] { CellRangeAddress.valueOf("B5:B6") }, lessThanD2);
            DataValidationHelper helper = sheet.getDataValidationHelper();
            // An integer between 1 and D2 is allowed on B5 (row 4, column 1). Seen from B5, D2 is
            // 20, so 10 is accepted.
            sheet.addValidationData(helper.createValidation(helper.createIntegerConstraint(OperatorType.BETWEEN, "1", "D2"), new CellRangeAddressList(4, 4, 1, 1)));
            try (FileOutputStream out = new FileOutputStream(file)) {
                book.write(out);
            }
        }
        View view = new View();
        view.setSize(400, 200);
        view.readXLSX(file.getPath());
        // B5: 15 < D2 = 20, so the cell is red.
        assertTrue(CellFormatsTest.redIn(view, 4, 1) > 10);
        // B6: 15 < D3 = 1 is false, so no pixel is red.
        assertEquals(0, CellFormatsTest.redIn(view, 5, 1));
        assertTrue(view.getValidation(4, 1).accepts("10", 4, 1));
    }

    @Test
    void relativeRuleFormulaIsWrittenFromTheRulesFirstCell() throws Exception {
        String name = new File(folder, "relative.xlsx").getPath();
        View view = new View();
        // The selection is B7:B9 (rows 6 to 8, column 1). The rule "less than D4" is given for its
        // first cell, B7.
        view.setSelection(6, 1, 8, 1);
        CellFormatsTest.red(view, ConditionFormat.OperatorLessThan, "D4", 6, 1);
        view.writeXLSX(name);
        try (XSSFWorkbook book = new XSSFWorkbook(new FileInputStream(name))) {
            // D4 is written unchanged, since the rule is held from its first cell, which is also
            // where .xlsx counts it from.
            assertEquals("D4", book.getSheetAt(0).getSheetConditionalFormatting().getConditionalFormattingAt(0).getRule(0).getFormula1());
        }
        View copy = new View();
        copy.readXLSX(name);
        // getFirstText(6, 1) renders the rule's first formula as seen from B7, and it must read D4
        // again.
        assertEquals("D4", copy.getSSView().getSheet().conditionRules[0][0].getFirstText(6, 1));
    }

    @Test
    void hiddenColumnKeepsItsWidthThroughXlsAndXlsx() throws Exception {
        View view = new View();
        // Column 9 is J. The width is set before the column is hidden.
        view.setColWidth(9, 4000);
        view.setColHidden(9, true);
        for (String type : new String[] { "xls", "xlsx" }) {
            String name = new File(folder, "hidden." + type).getPath();
            view.write(name, (short) (type.equals("xls") ? 11 : 16));
            View copy = new View();
            // The copy reads with the type named explicitly, then unhides column 9. The check then
            // sees the stored width rather than a hidden column's.
            copy.read(name, type);
            copy.setColHidden(9, false);
            assertEquals(4000, copy.getColWidth(9), type);
        }
    }

    @Test
    void excel2003XmlFileReadsIntoTheModel() throws Exception {
        // Column width 72 is in points. ss:Index="3" puts "wide" in column C, and MergeAcross="1"
        // merges it with D. R[-1]C in A2 means one row up in the same column: A1.
        String xml = "<?xml version=\"1.0\"?>\n<?mso-application progid=\"Excel.Sheet\"?>\n"
                + "<Workbook xmlns=\"urn:schemas-microsoft-com:office:spreadsheet\""
                + " xmlns:ss=\"urn:schemas-microsoft-com:office:spreadsheet\">"
                + "<Styles><Style ss:ID=\"s1\"><Font ss:FontName=\"Arial\" ss:Bold=\"1\"/>"
                + "<NumberFormat ss:Format=\"0.00%\"/></Style></Styles>"
                + "<Names><NamedRange ss:Name=\"Total\" ss:RefersTo=\"=Data!R1C1:R2C1\"/></Names>"
                + "<Worksheet ss:Name=\"Data\"><Table><Column ss:Width=\"72\"/>"
                + "<Row><Cell ss:StyleID=\"s1\"><Data ss:Type=\"Number\">1.5</Data></Cell>"
                + "<Cell><Data ss:Type=\"String\">text</Data></Cell></Row>"
                + "<Row><Cell ss:Formula=\"=R[-1]C*2\"><Data ss:Type=\"Number\">3</Data></Cell>"
                + "<Cell ss:Index=\"3\" ss:MergeAcross=\"1\"><Data ss:Type=\"String\">wide</Data></Cell></Row>"
                + "</Table></Worksheet>"
                + "<Worksheet ss:Name=\"Other\"><Table><Row><Cell><Data ss:Type=\"String\">second</Data>"
                + "</Cell></Row></Table><WorksheetOptions><Selected/></WorksheetOptions></Worksheet></Workbook>";
        File file = new File(folder, "book.xml");
        Files.write(file.toPath(), xml.getBytes(StandardCharsets.UTF_8));

        View view = new View();
        view.readXML(file.getPath());
        assertEquals(2, view.getNumSheets());
        assertEquals("Other", view.getSheetName(1));
        // The Selected element in Other's WorksheetOptions makes sheet 1 the current sheet.
        assertEquals(1, view.getSheet());
        assertEquals("second", view.getText(1, 0, 0));
        assertEquals(1.5, view.getNumber(0, 0, 0));
        assertEquals("text", view.getText(0, 0, 1));
        assertEquals("A1*2", view.getFormula(0, 1, 0));
        assertEquals(3.0, view.getNumber(0, 1, 0));
        assertEquals("wide", view.getText(0, 1, 2));
        // isMerged(1, 3) asks about D2, which lies in the C2:D2 merge.
        assertTrue(view.getBook().getSheet(0).isMerged(1, 3));
        // R1C1 without brackets is absolute
        assertEquals("Data!$A$1:$A$2", view.getDefinedName("Total"));
        CellFormat format = view.getCellFormat(0, 0, 0, 0, 0, 0);
        assertEquals("0.00%", format.getNumberFormat());
        assertEquals("Arial", format.getFontName());
        assertTrue(format.isFontBold());
    }

    @Test
    void inlineStringCellReadsAsItsText() throws Exception {
        java.io.ByteArrayOutputStream made = new java.io.ByteArrayOutputStream();
        try (XSSFWorkbook book = new XSSFWorkbook()) {
            book.createSheet("Data").createRow(0).createCell(0).setCellValue("north");
            book.write(made);
        }
        // the cell's text inline, as a streaming writer puts it, not in the shared strings
        File file = new File(folder, "inline.xlsx");
        try (java.util.zip.ZipInputStream in = new java.util.zip.ZipInputStream(new java.io.ByteArrayInputStream(made.toByteArray()));
                java.util.zip.ZipOutputStream out = new java.util.zip.ZipOutputStream(new FileOutputStream(file))) {
            // Every entry is copied. Only sheet1.xml is rewritten, so that A1's shared-string
            // index 0 becomes inline text.
            for (java.util.zip.ZipEntry entry; (entry = in.getNextEntry()) != null;) {
                byte[] data = org.apache.poi.util.IOUtils.toByteArray(in);
                if (entry.getName().equals("xl/worksheets/sheet1.xml")) {
                    String sheet = new String(data, StandardCharsets.UTF_8).replace("t=\"s\" s=\"0\"><v>0</v>", "t=\"inlineStr\" s=\"0\"><is><t>north</t></is>");
                    // Fails if POI's output no longer contains the replaced text; otherwise the
                    // test would read an unchanged shared-string file.
                    assertTrue(sheet.contains("inlineStr"), sheet);
                    data = sheet.getBytes(StandardCharsets.UTF_8);
                }
                // A new ZipEntry for each name lets ZipOutputStream work out sizes and checksums
                // for the rewritten data.
                out.putNextEntry(new java.util.zip.ZipEntry(entry.getName()));
                out.write(data);
            }
        }
        View view = new View();
        view.readXLSX(file.getPath());
        assertEquals("north", view.getText(0, 0, 0));
    }

    @Test
    void excel2003XmlFormulaWithAReferenceThatStartsAnotherReadsBothReferences() throws Exception {
        File file = new File(folder, "refs.xml");
        Files.write(file.toPath(), ("<?xml version=\"1.0\"?>\n<?mso-application progid=\"Excel.Sheet\"?>\n<Workbook xmlns=\"urn:schemas-microsoft-com:office:spreadsheet\""
                + " xmlns:ss=\"urn:schemas-microsoft-com:office:spreadsheet\"><Worksheet ss:Name=\"Data\"><Table>"
                + "<Row><Cell><Data ss:Type=\"Number\">1</Data></Cell><Cell><Data ss:Type=\"Number\">2</Data></Cell></Row>"
                + "<Row><Cell ss:Formula=\"=R[-1]C+R[-1]C[1]\"><Data ss:Type=\"Number\">3</Data></Cell></Row></Table></Worksheet></Workbook>")
                .getBytes(StandardCharsets.UTF_8));
        View view = new View();
        view.readXML(file.getPath());
        // From A2, R[-1]C is A1 and R[-1]C[1] is B1. The second reference starts right after the
        // first ends, and both must convert.
        assertEquals("A1+B1", view.getFormula(0, 1, 0));
    }

    @Test
    void excel2003XmlColumnOfAnInchIsLaidOutAndWrittenAsAnInch() throws Exception {
        File file = new File(folder, "inch.xml");
        Files.write(file.toPath(), ("<?xml version=\"1.0\"?>\n<?mso-application progid=\"Excel.Sheet\"?>\n<Workbook xmlns=\"urn:schemas-microsoft-com:office:spreadsheet\""
                + " xmlns:ss=\"urn:schemas-microsoft-com:office:spreadsheet\"><Worksheet ss:Name=\"Data\"><Table>"
                + "<Column ss:Width=\"72\"/><Row><Cell><Data ss:Type=\"Number\">1</Data></Cell></Row></Table></Worksheet></Workbook>")
                .getBytes(StandardCharsets.UTF_8));
        View xml = new View();
        xml.readXML(file.getPath());
        View chars = new View();
        chars.setNumber(0, 0, 1);
        // 1440 twips and 72 points are both one inch. The view built in code is the reference for
        // how an inch-wide column is laid out and written.
        chars.setColWidthTwips(0, 1440);
        // Both the laid-out pixel width and the width POI reads from the written .xls must match.
        assertEquals(Arrays.toString(columnA(chars)), Arrays.toString(columnA(xml)));
        // column B has no width of its own: the default width, in twips as in any book
        assertEquals(chars.getColWidthTwips(1), xml.getColWidthTwips(1));
    }

    /** Column A's width as the view lays it out in pixels, and as POI reads it from the view's .xls. */
    private int[] columnA(View view) throws Exception {
        // The view is laid out and painted at 600 by 300 before A1's pixel width is taken from the
        // layout. The view is then written as .xls, and POI reads column 0's width back.
        view.setSize(600, 300);
        view.doLayout();
        HeaderTextTest.paint(view);
        String name = new File(folder, "a.xls").getPath();
        view.write(name, (short) 11);
        try (HSSFWorkbook book = new HSSFWorkbook(new FileInputStream(name))) {
            return new int[] { DrawingObjectsTest.cell(view.sheetView.getLayout(), 0, 0, 0, 0).width(), book.getSheetAt(0).getColumnWidth(0) };
        }
    }

    @Test
    void damagedPackageIsRefused() throws Exception {
        File file = new File(folder, "book.xlsx");
        View view = new View();
        view.setNumber(0, 0, 1);
        view.writeXLSX(file.getPath());
        byte[] good = Files.readAllBytes(file.toPath());
        byte[] damaged = Arrays.copyOf(good, good.length);
        // Bytes 40 to 79 are overwritten with one repeated value. This damages the start of the
        // package while keeping its length.
        Arrays.fill(damaged, 40, 80, (byte) 0x5A);
        Files.write(file.toPath(), damaged);
        // The damage must surface as a CellException with the INVALID_FILE code.
        CellException e = assertThrows(CellException.class, () -> new View().readXLSX(file.getPath()));
        assertEquals(CellException.INVALID_FILE, e.getError());
    }
}
