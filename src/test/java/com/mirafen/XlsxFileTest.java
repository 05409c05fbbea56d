package com.mirafen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.apache.poi.ss.usermodel.FormulaError;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.mirafen.util.TrialSwitch;
import com.mirafen.zip.ZipPackageBuilder;

/**
 * .xlsx and Excel 2003 XML files through View: a file made by another program opened into the
 * model; a workbook saved as .xlsx and read back by the program's reader and by another program;
 * an XML spreadsheet opened; a damaged package refused with the code's own error.
 */
public class XlsxFileTest {
    @TempDir
    File folder;

    @BeforeAll
    static void trialOff() {
        TrialSwitch.off();
    }

    @AfterAll
    static void trialOn() {
        TrialSwitch.on();
    }

    @Test
    void fileMadeByAnotherProgramReadsIntoTheModel() throws Exception {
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
        View view = new View();
        view.setNumSheets(2);
        view.setSheetName(0, "Data");
        view.setSheetName(1, "Other");
        view.setNumber(0, 0, 0, 1.5);
        view.setText(0, 0, 1, "text");
        view.setLogical(0, 0, 2, true);
        view.setFormula(0, 0, 3, "1/0");
        view.setFormula(0, 1, 0, "A1*2");
        view.setText(1, 0, 0, "second");
        view.setSelection(2, 0, 2, 2);
        view.mergeCell();
        view.setDefinedName("Total", "Data!$A$1:$A$2");
        CellFormat format = view.getCellFormat(0, 0, 0, 0);
        format.setNumberFormat("0.00%");
        format.setFontName("Arial");
        format.setFontBold(true);
        view.setCellFormat(format, 0, 0, 0, 0);
        view.setColWidth(1, 5120);
        HLinkRecord link = new HLinkRecord();
        link.setRange(new RangeRef(3, 0));
        link.setLinkType(1);
        link.setAddress("http://example.com/");
        view.addHyperlink(link);
        String name = new File(folder, "book.xlsx").getPath();
        view.write(name, (short) 16);

        View copy = new View();
        copy.getSSView().getWorkbook().setReading(true);
        new XlsxReadDirector(new ZipPackageBuilder(name), copy).read();
        assertEquals(2, copy.getNumSheets());
        assertEquals("Data", copy.getSheetName(0));
        assertEquals(1.5, copy.getNumber(0, 0, 0));
        assertEquals("text", copy.getText(0, 0, 1));
        assertEquals("TRUE", copy.getText(0, 0, 2));
        assertEquals("#DIV/0!", copy.getText(0, 0, 3));
        assertEquals("A1*2", copy.getFormula(0, 1, 0));
        assertEquals(3.0, copy.getNumber(0, 1, 0));
        assertEquals("second", copy.getText(1, 0, 0));
        assertTrue(copy.getBook().getSheet(0).isMerged(2, 1));
        assertEquals("Data!$A$1:$A$2", copy.getDefinedName("Total"));
        CellFormat read = copy.getCellFormat(0, 0, 0, 0, 0, 0);
        assertEquals("0.00%", read.getNumberFormat());
        assertEquals("Arial", read.getFontName());
        assertTrue(read.isFontBold());
        assertEquals(5120, copy.getColWidth(1));
        assertEquals("http://example.com/", copy.getHyperlink("A4").getAddress());

        try (XSSFWorkbook book = new XSSFWorkbook(new FileInputStream(name))) {
            XSSFSheet data = book.getSheet("Data");
            assertEquals("Other", book.getSheetName(1));
            assertEquals(1.5, data.getRow(0).getCell(0).getNumericCellValue());
            assertEquals("text", data.getRow(0).getCell(1).getStringCellValue());
            assertTrue(data.getRow(0).getCell(2).getBooleanCellValue());
            assertEquals(FormulaError.DIV0.getCode(), data.getRow(0).getCell(3).getErrorCellValue());
            assertEquals("A1*2", data.getRow(1).getCell(0).getCellFormula());
            assertEquals(3.0, data.getRow(1).getCell(0).getNumericCellValue());
            assertEquals("0.00%", data.getRow(0).getCell(0).getCellStyle().getDataFormatString());
            assertTrue(data.getRow(0).getCell(0).getCellStyle().getFont().getBold());
            assertEquals("A3:C3", data.getMergedRegion(0).formatAsString());
            assertEquals(5120, data.getColumnWidth(1));
            assertEquals("Data!$A$1:$A$2", book.getName("Total").getRefersToFormula());
            assertEquals("http://example.com/", data.getRow(3).getCell(0).getHyperlink().getAddress());
        }
    }

    @Test
    void excel2003XmlFileReadsIntoTheModel() throws Exception {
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
        assertEquals(1, view.getSheet());
        assertEquals("second", view.getText(1, 0, 0));
        assertEquals(1.5, view.getNumber(0, 0, 0));
        assertEquals("text", view.getText(0, 0, 1));
        assertEquals("A1*2", view.getFormula(0, 1, 0));
        assertEquals(3.0, view.getNumber(0, 1, 0));
        assertEquals("wide", view.getText(0, 1, 2));
        assertTrue(view.getBook().getSheet(0).isMerged(1, 3));
        // the loader writes every R1C1 reference in the relative A1 form
        assertEquals("Data!A1:A2", view.getDefinedName("Total"));
        CellFormat format = view.getCellFormat(0, 0, 0, 0, 0, 0);
        assertEquals("0.00%", format.getNumberFormat());
        assertEquals("Arial", format.getFontName());
        assertTrue(format.isFontBold());
    }

    @Test
    void damagedPackageIsRefused() throws Exception {
        File file = new File(folder, "book.xlsx");
        View view = new View();
        view.setNumber(0, 0, 1);
        view.writeXLSX(file.getPath());
        byte[] good = Files.readAllBytes(file.toPath());
        byte[] damaged = Arrays.copyOf(good, good.length);
        Arrays.fill(damaged, 40, 80, (byte) 0x5A);
        Files.write(file.toPath(), damaged);
        CellException e = assertThrows(CellException.class, () -> new View().readXLSX(file.getPath()));
        assertEquals(CellException.INVALID_FILE, e.getError());
    }
}
