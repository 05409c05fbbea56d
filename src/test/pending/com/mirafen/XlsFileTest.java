package com.mirafen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.mirafen.util.TrialSwitch;

/**
 * .xls files through View: a workbook made through the view, written as .xls and read back into a
 * new view with its sheets, values, formulas, a merge and a name; a range written as tab-separated
 * text; a file that is not a workbook refused with the code's own error. Waits in src/test/pending
 * until View joins the build.
 */
public class XlsFileTest {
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
    void workbookWrittenAsXlsReadsBack() throws Exception {
        View view = new View();
        view.setNumSheets(2);
        view.setSheetName(0, "Data");
        view.setSheetName(1, "Other");
        view.setNumber(0, 0, 0, 1.5);
        view.setText(0, 0, 1, "text");
        view.setLogical(0, 0, 2, true);
        view.setFormula(0, 1, 0, "A1*2");
        view.setText(1, 0, 0, "second");
        view.setSelection(2, 0, 2, 2);
        view.mergeCell();
        view.setDefinedName("Total", "Data!$A$1:$A$2");
        String name = new File(folder, "book.xls").getPath();
        view.write(name, (short) 11);

        View copy = new View();
        copy.read(name);
        assertEquals(2, copy.getNumSheets());
        assertEquals("Data", copy.getSheetName(0));
        assertEquals(1.5, copy.getNumber(0, 0, 0));
        assertEquals("text", copy.getText(0, 0, 1));
        assertEquals("TRUE", copy.getText(0, 0, 2));
        assertEquals("A1*2", copy.getFormula(0, 1, 0));
        assertEquals(3.0, copy.getNumber(0, 1, 0));
        assertEquals("second", copy.getText(1, 0, 0));
        assertTrue(copy.getBook().getSheet(0).isMerged(2, 1));
        assertEquals("Data!$A$1:$A$2", copy.getDefinedName("Total"));
    }

    @Test
    void rangeWrittenAsTabSeparatedText() throws Exception {
        View view = new View();
        view.setNumber(0, 0, 1);
        view.setText(0, 1, "b");
        view.setNumber(1, 0, 2);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        view.write(out, 0, 0, 0, 0, 1, 1, (short) 6);
        assertEquals("1\tb\r\n2\t\r\n", out.toString("UTF-8"));
    }

    @Test
    void fileThatIsNotAWorkbookIsRefused() throws Exception {
        File file = new File(folder, "notes.xls");
        Files.write(file.toPath(), "not a workbook".getBytes(StandardCharsets.US_ASCII));
        CellException e = assertThrows(CellException.class, () -> new View().read(file.getPath()));
        assertEquals(CellException.INVALID_FILE, e.getError());
    }
}
