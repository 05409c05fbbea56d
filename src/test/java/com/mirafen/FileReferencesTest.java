package com.mirafen;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.mirafen.util.TrialSwitch;

/**
 * References as the files keep them: whole columns and rows in a formula saved as .xls and .xlsx
 * and read back through View; rows and cells placed by their index in an Excel 2003 XML book, and
 * a DateTime cell read as its date.
 */
public class FileReferencesTest {
    @TempDir
    File folder;

    /**
     * Switched off for the whole class and back on after it, so later classes start with it on.
     */
    @BeforeAll
    static void trialOff() {
        TrialSwitch.off();
    }

    @AfterAll
    static void trialOn() {
        TrialSwitch.on();
    }

    /** C1 and C5 hold 5 and 7, A3 and E4 hold 1 and 2; E1 sums column C and E2 rows 3 and 4. */
    static View makeSums() throws Exception {
        View view = new View();
        view.setNumber(0, 2, 5);
        view.setNumber(4, 2, 7);
        view.setNumber(2, 0, 1);
        view.setNumber(3, 4, 2);
        // E1 and E2 stand outside column C and rows 3 and 4, so no sum takes in its own cell:
        // SUM(C:C) is 5 + 7 = 12 and SUM(3:4) is 1 + 2 = 3.
        view.setFormula(0, 4, "SUM(C:C)");
        view.setFormula(1, 4, "SUM(3:4)");
        return view;
    }

    static void checkSums(View view) throws Exception {
        assertEquals("SUM(C:C)", view.getFormula(0, 4));
        assertEquals(12, view.getNumber(0, 4), 0);
        assertEquals("SUM(3:4)", view.getFormula(1, 4));
        assertEquals(3, view.getNumber(1, 4), 0);
    }

    @Test
    void wholeColumnAndRowsSavedAsXlsReadBack() throws Exception {
        String name = new File(folder, "sums.xls").getPath();
        // Written under an .xls name and read back with read; the .xlsx test pairs write with
        // readXLSX instead.
        makeSums().write(name, (short) 11);
        View copy = new View();
        copy.read(name);
        checkSums(copy);
        // POI reading the same file must see the whole-column reference as C:C, not a bounded
        // range.
        try (HSSFWorkbook book = new HSSFWorkbook(new FileInputStream(name))) {
            assertEquals("SUM(C:C)", book.getSheetAt(0).getRow(0).getCell(4).getCellFormula());
        }
    }

    @Test
    void wholeColumnAndRowsSavedAsXlsxReadBack() throws Exception {
        String name = new File(folder, "sums.xlsx").getPath();
        makeSums().write(name, (short) 16);
        View copy = new View();
        copy.readXLSX(name);
        checkSums(copy);
    }

    @Test
    void xmlRowIndexPlacesTheRowAndTheRowsAfterIt() throws Exception {
        // ss:Index counts from 1 and moves the rows after it too: row 3 lands at index 2 with its
        // cell in column B (index 1), the next row at index 3, and index 1 stays empty.
        View view = readXml("<Row><Cell><Data ss:Type=\"Number\">1</Data></Cell></Row>"
                + "<Row ss:Index=\"3\"><Cell ss:Index=\"2\"><Data ss:Type=\"Number\">3</Data></Cell></Row>"
                + "<Row><Cell><Data ss:Type=\"Number\">4</Data></Cell></Row>");
        assertEquals(1, view.getNumber(0, 0), 0);
        assertEquals("", view.getEntry(1, 1));
        assertEquals(3, view.getNumber(2, 1), 0);
        assertEquals(4, view.getNumber(3, 0), 0);
    }

    @Test
    void xmlDateTimeIsTheDatesNumber() throws Exception {
        // C1 is placed by ss:Index 3; D1's R1C1 formula adds 1 to the cell left of it, so it holds
        // the next day, 45367, not the 0 in its Data.
        View view = readXml("<Row><Cell ss:Index=\"3\"><Data ss:Type=\"DateTime\">2024-03-15T00:00:00.000</Data></Cell>"
                + "<Cell ss:Formula=\"=RC[-1]+1\"><Data ss:Type=\"Number\">0</Data></Cell></Row>");
        // 15 March 2024 is day 45366 counted from 1900
        assertEquals(45366, view.getNumber(0, 2), 0);
        assertEquals(45367, view.getNumber(0, 3), 0);
    }

    /** A View with the Excel 2003 XML book of one sheet whose table holds rows, read through readXML. */
    private static View readXml(String rows) throws Exception {
        // The default namespace and the ss prefix name the same spreadsheet namespace, so both
        // element names and ss: attributes resolve.
        String xml = "<?xml version=\"1.0\"?><?mso-application progid=\"Excel.Sheet\"?>"
                + "<Workbook xmlns=\"urn:schemas-microsoft-com:office:spreadsheet\""
                + " xmlns:ss=\"urn:schemas-microsoft-com:office:spreadsheet\">"
                + "<Worksheet ss:Name=\"Sheet1\"><Table>" + rows + "</Table></Worksheet></Workbook>";
        View view = new View();
        view.readXML(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        return view;
    }
}
