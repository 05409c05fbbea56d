/*
 * Checks that .xls workbooks pass between View and Apache POI in both directions. makeBook builds
 * a book through View's setters. The two checkBook methods assert the same content, once as read
 * back by View and once as read by POI's HSSFWorkbook, so every written file is judged by two
 * readers. writeOtherProgramsBook and checkOtherProgramsBook form the reverse pair: they take any
 * POI Workbook, and XlsxFileTest reuses them with an XSSFWorkbook, so their expectations must hold
 * for both formats. The trial switch is turned off once before the first test and back on after
 * the last.
 */
package com.mirafen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.poi.common.usermodel.HyperlinkType;
import org.apache.poi.hssf.record.chart.ChartRecord;
import org.apache.poi.hssf.usermodel.HSSFChart;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.FormulaError;
import org.apache.poi.ss.usermodel.Hyperlink;
import org.apache.poi.ss.usermodel.Name;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.CellRangeAddress;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.mirafen.util.TrialSwitch;

/**
 * .xls files through View: a workbook made through the view, written as .xls and read back into a
 * new view with its sheets, values, formulas, a merge and a name; a range written as tab-separated
 * text; a file that is not a workbook refused with the code's own error.
 */
public class XlsFileTest {
    /**
     * JUnit gives each test its own folder, so the fixed file names used below never meet a file
     * from another test.
     */
    @TempDir
    File folder;

    @BeforeAll
    static void trialOff() {
        TrialSwitch.off();
    }

    /**
     * Turns the switch back on so that classes run later in the same JVM find it as it was.
     */
    @AfterAll
    static void trialOn() {
        TrialSwitch.on();
    }

    @Test
    void workbookWrittenAsXlsReadsBack() throws Exception {
        // View writes the file, which is then read twice: into a fresh View and by POI. Both
        // readers are checked against the same expectations.
        String name = new File(folder, "book.xls").getPath();
        // The (short) 11 code is the one this suite pairs with .xls files; XlsxFileTest pairs 16
        // with .xlsx.
        makeBook().write(name, (short) 11);
        View copy = new View();
        copy.read(name);
        checkBook(copy);
        // POI accepting the same file shows the .xls is readable outside the program, not only
        // consistent with its own reader.
        try (HSSFWorkbook book = new HSSFWorkbook(new FileInputStream(name))) {
            checkBook(book);
        }
    }

    /**
     * A book made through a view: two sheets, values of each type, an error, a formula, a merge,
     * a name, a number format and a font, column widths (one past the data) and a hyperlink.
     */
    static View makeBook() throws Exception {
        View view = new View();
        // Both sheets must exist before they are named or before sheet 1 gets a cell.
        view.setNumSheets(2);
        view.setSheetName(0, "Data");
        view.setSheetName(1, "Other");
        // The four-argument setters take sheet, row, column and value. Row 0 of sheet 0 gets one
        // cell of each kind: a number, text, a logical, and a formula that divides by zero.
        view.setNumber(0, 0, 0, 1.5);
        view.setText(0, 0, 1, "text");
        view.setLogical(0, 0, 2, true);
        view.setFormula(0, 0, 3, "1/0");
        // A2 = A1*2 = 1.5*2 = 3.0, the value both checkBook methods expect.
        view.setFormula(0, 1, 0, "A1*2");
        view.setText(1, 0, 0, "second");
        // The arguments are first row, first column, last row and last column: row 2, columns 0 to
        // 2, that is A3:C3. mergeCell merges that selection, and POI reports it as A3:C3.
        view.setSelection(2, 0, 2, 2);
        view.mergeCell();
        view.setDefinedName("Total", "Data!$A$1:$A$2");
        // The format is read from A1, changed, and then applied back to the same one-cell range by
        // setCellFormat.
        CellFormat format = view.getCellFormat(0, 0, 0, 0);
        format.setNumberFormat("0.00%");
        format.setFontName("Arial");
        format.setFontBold(true);
        view.setCellFormat(format, 0, 0, 0, 0);
        // Widths are in POI's unit of 1/256 of a character, so 5120 is 20 characters. Column 6
        // lies past the last used column 3, so its width must be kept even though it has no data.
        view.setColWidth(1, 5120);
        view.setColWidth(6, 3072);
        HLinkRecord link = new HLinkRecord();
        // The range is row 3, columns 0 to 1 (A4:B4), so the checks find the link at A4 and expect
        // 1 as its last column.
        link.setRange(new RangeRef(3, 0, 3, 1));
        link.setLinkType(1);
        link.setAddress("http://example.com/");
        view.addHyperlink(link);
        return view;
    }

    /** The book of makeBook, read back by the program. */
    static void checkBook(View copy) throws Exception {
        assertEquals(2, copy.getNumSheets());
        assertEquals("Data", copy.getSheetName(0));
        assertEquals(1.5, copy.getNumber(0, 0, 0));
        assertEquals("text", copy.getText(0, 0, 1));
        // Logical and error cells read back as their display text: TRUE, and #DIV/0! for the 1/0
        // formula.
        assertEquals("TRUE", copy.getText(0, 0, 2));
        assertEquals("#DIV/0!", copy.getText(0, 0, 3));
        assertEquals("A1*2", copy.getFormula(0, 1, 0));
        // Both the formula text and its value, 1.5*2 = 3.0, must survive the round trip.
        assertEquals(3.0, copy.getNumber(0, 1, 0));
        assertEquals("second", copy.getText(1, 0, 0));
        // isMerged takes a row and a column; B3 lies inside the merged A3:C3.
        assertTrue(copy.getBook().getSheet(0).isMerged(2, 1));
        assertEquals("Data!$A$1:$A$2", copy.getDefinedName("Total"));
        CellFormat read = copy.getCellFormat(0, 0, 0, 0, 0, 0);
        assertEquals("0.00%", read.getNumberFormat());
        assertEquals("Arial", read.getFontName());
        assertTrue(read.isFontBold());
        // Both widths come back unchanged, including column 6, which is beyond the data.
        assertEquals(5120, copy.getColWidth(1));
        assertEquals(3072, copy.getColWidth(6));
        assertEquals("http://example.com/", copy.getHyperlink("A4").getAddress());
        assertEquals(1, copy.getHyperlink("A4").getRange().getCol2());
    }

    /** The book of makeBook, read back by another program (Apache POI). */
    static void checkBook(org.apache.poi.ss.usermodel.Workbook book) {
        // The sheet is found by name; the order of the sheets is checked separately through
        // getSheetName(1).
        Sheet data = book.getSheet("Data");
        assertEquals("Other", book.getSheetName(1));
        assertEquals(1.5, data.getRow(0).getCell(0).getNumericCellValue());
        assertEquals("text", data.getRow(0).getCell(1).getStringCellValue());
        assertTrue(data.getRow(0).getCell(2).getBooleanCellValue());
        // POI reports an error cell as a byte code, so DIV0's code is compared rather than the
        // #DIV/0! text.
        assertEquals(FormulaError.DIV0.getCode(), data.getRow(0).getCell(3).getErrorCellValue());
        assertEquals("A1*2", data.getRow(1).getCell(0).getCellFormula());
        assertEquals(3.0, data.getRow(1).getCell(0).getNumericCellValue());
        assertEquals("0.00%", data.getRow(0).getCell(0).getCellStyle().getDataFormatString());
        // Bold belongs to the font the style points to, so it is looked up through the workbook's
        // font table by index.
        assertTrue(book.getFontAt(data.getRow(0).getCell(0).getCellStyle().getFontIndex()).getBold());
        // The book has only one merge, so index 0 is the A3:C3 region.
        assertEquals("A3:C3", data.getMergedRegion(0).formatAsString());
        assertEquals(5120, data.getColumnWidth(1));
        assertEquals(3072, data.getColumnWidth(6));
        assertEquals("Data!$A$1:$A$2", book.getName("Total").getRefersToFormula());
        // The link was set on A4:B4; POI finds it on the first cell and reports column 1 as the
        // last.
        assertEquals("http://example.com/", data.getRow(3).getCell(0).getHyperlink().getAddress());
        assertEquals(1, data.getRow(3).getCell(0).getHyperlink().getLastColumn());
    }

    /**
     * The reverse direction: POI writes the .xls and View reads it.
     */
    @Test
    void fileMadeByAnotherProgramReadsIntoTheModel() throws Exception {
        File file = new File(folder, "other.xls");
        // writeOtherProgramsBook writes the file itself, so the POI workbook only needs closing
        // here.
        try (HSSFWorkbook book = new HSSFWorkbook()) {
            writeOtherProgramsBook(book, file);
        }
        View view = new View();
        view.read(file.getPath());
        checkOtherProgramsBook(view);
    }

    /**
     * Column A holds 2, 3 and 4, and column B doubles them: B1..B3 = 4, 6, 8, and A4 = SUM(B1:B3)
     * = 18. No evaluator runs before POI writes, so the expected values must come from the program
     * computing the formulas after reading.
     */
    @Test
    void formulasOfAnOpenedFileShowTheirValues() throws Exception {
        File file = new File(folder, "sums.xls");
        try (HSSFWorkbook book = new HSSFWorkbook(); FileOutputStream out = new FileOutputStream(file)) {
            Sheet data = book.createSheet("Data");
            for (int r = 0; r < 3; r++) {
                Row row = data.createRow(r);
                row.createCell(0).setCellValue(r + 2);
                row.createCell(1).setCellFormula("A" + (r + 1) + "*2");
            }
            data.createRow(3).createCell(0).setCellFormula("SUM(B1:B3)");
            book.write(out);
        }
        View view = new View();
        view.read(file.getPath());
        // Row 1, column 1 is B2 = A2*2 = 3*2. Its formatted text is 6, with no decimals.
        assertEquals("6", view.getFormattedText(0, 1, 1));
        assertEquals(18.0, view.getNumber(0, 3, 0));
    }

    /**
     * A book made by another program (Apache POI): two sheets, values of each type, a formula
     * across sheets, a number format and a font, a merge, a column width, a name and a hyperlink.
     */
    static void writeOtherProgramsBook(org.apache.poi.ss.usermodel.Workbook book, File file) throws Exception {
        Sheet data = book.createSheet("Data");
        // Other is created right after Data, so it is sheet 1. Its A1 holds 4 for the cross-sheet
        // formula.
        book.createSheet("Other").createRow(0).createCell(0).setCellValue(4);
        Row row = data.createRow(0);
        row.createCell(0).setCellValue(1.25);
        row.createCell(1).setCellValue("text");
        row.createCell(2).setCellValue(false);
        row.createCell(3).setCellErrorValue(FormulaError.DIV0.getCode());
        // E1 = A1*2 + SUM(Other!A1) = 1.25*2 + 4 = 6.5, the value checkOtherProgramsBook expects.
        row.createCell(4).setCellFormula("A1*2+SUM(Other!A1)");
        org.apache.poi.ss.usermodel.CellStyle style = book.createCellStyle();
        style.setDataFormat(book.createDataFormat().getFormat("0.00%"));
        Font font = book.createFont();
        font.setFontName("Arial");
        font.setBold(true);
        // A 14-point size is set here, so the reader's font size is checked as well; makeBook sets
        // no size.
        font.setFontHeightInPoints((short) 14);
        style.setFont(font);
        row.getCell(0).setCellStyle(style);
        // Rows 2 to 3 and columns 0 to 1 give A3:B4. The check asks about row 3, column 1, the
        // merge's last cell.
        data.addMergedRegion(new CellRangeAddress(2, 3, 0, 1));
        // 20 characters in POI's 1/256-character unit, compared as 20 * 256 in the check.
        data.setColumnWidth(1, 20 * 256);
        Name name = book.createName();
        name.setNameName("Total");
        name.setRefersToFormula("Data!$A$1:$B$1");
        Hyperlink link = book.getCreationHelper().createHyperlink(HyperlinkType.URL);
        link.setAddress("http://example.com/");
        row.createCell(5).setHyperlink(link);
        // evaluateAll stores each formula's result in its cell, so the written file carries 6.5 as
        // E1's cached value.
        book.getCreationHelper().createFormulaEvaluator().evaluateAll();
        try (FileOutputStream out = new FileOutputStream(file)) {
            book.write(out);
        }
    }

    /**
     * Asserts, through View, what writeOtherProgramsBook put in the book. It is shared by the .xls
     * and .xlsx tests, so it must hold for both readers.
     */
    static void checkOtherProgramsBook(View view) throws Exception {
        assertEquals(2, view.getNumSheets());
        assertEquals("Other", view.getSheetName(1));
        assertEquals(1.25, view.getNumber(0, 0, 0));
        assertEquals("text", view.getText(0, 0, 1));
        assertEquals("FALSE", view.getText(0, 0, 2));
        assertEquals("#DIV/0!", view.getText(0, 0, 3));
        assertEquals("A1*2+SUM(Other!A1)", view.getFormula(0, 0, 4));
        assertEquals(6.5, view.getNumber(0, 0, 4));
        assertEquals(4.0, view.getNumber(1, 0, 0));
        CellFormat format = view.getCellFormat(0, 0, 0, 0, 0, 0);
        assertEquals("0.00%", format.getNumberFormat());
        assertEquals("Arial", format.getFontName());
        assertTrue(format.isFontBold());
        // The font size comes back as a double in points.
        assertEquals(14.0, format.getFontSizeInPoints());
        assertTrue(view.getBook().getSheet(0).isMerged(3, 1));
        assertEquals(20 * 256, view.getColWidth(1));
        assertEquals("Data!$A$1:$B$1", view.getDefinedName("Total"));
        assertEquals("http://example.com/", view.getHyperlink("F1").getAddress());
    }

    /**
     * POI writes a bar chart whose categories are dates. View must read it as one item on the
     * sheet's drawing, and that item must paint its series.
     */
    @Test
    void chartInAFileReadsAsAChartOnItsSheet() throws Exception {
        File file = new File(folder, "chart.xls");
        try (HSSFWorkbook book = new HSSFWorkbook()) {
            HSSFSheet data = book.createSheet("Data");
            for (int r = 0; r < 3; r++) {
                data.createRow(r).createCell(0).setCellValue(r + 1);
            }
            // Apache POI writes a bar chart's records (drawing, OBJ, chart substream) only through
            // an HSSFChart, whose constructor is private
            Constructor<HSSFChart> chart = HSSFChart.class.getDeclaredConstructor(HSSFSheet.class, ChartRecord.class);
            chart.setAccessible(true);
            chart.newInstance(data, null).createBarChart(book, data);
            // POI marks the category axis as a date axis: its categories are the dates in B1:B3
            for (int r = 0; r < 3; r++)
                data.getRow(r).createCell(1).setCellValue(45292 + r);
            // Series 0 of the sheet's only chart takes its category labels from B1:B3 (rows 0 to
            // 2, column 1).
            HSSFChart.getSheetCharts(data)[0].getSeries()[0].setCategoryLabelsCellRange(new org.apache.poi.ss.util.CellRangeAddress(0, 2, 1, 1));
            try (FileOutputStream out = new FileOutputStream(file)) {
                book.write(out);
            }
        }

        View view = new View();
        view.read(file.getPath());
        app.render.PaintOptions drawing = view.getBook().getSheet(0).getDrawing();
        // Exactly one drawing item is expected, and it is cast to SheetEngine below.
        assertEquals(1, drawing.count());
        app.sheet.SheetEngine read = (app.sheet.SheetEngine) drawing.getItem(0);
        assertEquals(0, read.getChart().getChartType());
        // The series formula and the anchor E11:O33 are those stored in the chart records POI
        // wrote. The formula reaches row 32 although only three rows hold data.
        assertEquals("Data!$A$1:$A$32", read.getFormulaAt(0));
        assertEquals("E11:O33", read.getStorage().toString());
        // The chart paints its series in the first series colour, over the plot area the file fills grey.
        java.awt.image.BufferedImage image = ChartPaintTest.paint(read.getChart(), 400, 300);
        // Counts pixels that exactly match the series colour. The loop scans the 400 by 300 image
        // row by row, with i % 400 as x and i / 400 as y.
        int series = 0;
        for (int i = 0; i < 400 * 300; i++)
            if (image.getRGB(i % 400, i / 400) == 0xFF9999FF)
                series++;
        // More than 100 such pixels means the series was painted, not only the grey plot area.
        assertTrue(series > 100, series + " pixels in the series colour");
    }

    @Test
    void rangeWrittenAsTabSeparatedText() throws Exception {
        View view = new View();
        // The three-argument setters work on the current sheet: A1 = 1, B1 = "b", A2 = 2, and B2
        // stays empty.
        view.setNumber(0, 0, 1);
        view.setText(0, 1, "b");
        view.setNumber(1, 0, 2);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The range A1:B2 of sheet 0 is written as text with code 6. Cells are joined by tabs and
        // rows end in CR LF; the empty B2 still gets its tab, so the second row ends with a
        // trailing tab.
        view.write(out, 0, 0, 0, 0, 1, 1, (short) 6);
        assertEquals("1\tb\r\n2\t\r\n", out.toString("UTF-8"));
    }

    @Test
    void fileThatIsNotAWorkbookIsRefused() throws Exception {
        File file = new File(folder, "notes.xls");
        // Plain ASCII text under a .xls name must fail with the CellException code INVALID_FILE.
        Files.write(file.toPath(), "not a workbook".getBytes(StandardCharsets.US_ASCII));
        CellException e = assertThrows(CellException.class, () -> new View().read(file.getPath()));
        assertEquals(CellException.INVALID_FILE, e.getError());
    }

    @Test
    void blobShorterThanTheSignatureIsRefused() throws Exception {
        // An empty array is too short to hold any file signature; here the message text is checked
        // rather than the code.
        CellException e = assertThrows(CellException.class, () -> new View().readFromBlob(new byte[0]));
        assertEquals("Invalid file.", e.getMessage());
    }
}
