package com.mirafen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;

import javax.swing.SwingUtilities;

import org.apache.poi.hssf.usermodel.HSSFClientAnchor;
import org.apache.poi.hssf.usermodel.HSSFRichTextString;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.mirafen.util.TrialSwitch;

/**
 * Faults found in the jobs' own paths, each through View: copying a sheet from another book,
 * copying a text box, walking the views of a book, DCOUNTA.
 */
public class JobFaultsTest {
    @BeforeAll
    static void trialOff() {
        TrialSwitch.off();
    }

    @AfterAll
    static void trialOn() {
        TrialSwitch.on();
    }

    @TempDir
    File dir;

    /** Job 8: an empty sheet and one with a few cells copied from another book over a filled one. */
    @Test
    void copiesEmptyAndFilledSheetFromAnotherBook() throws Exception {
        View source = new View();
        // Adds a second sheet, so the source book has sheets 0 and 1 to name.
        source.editInsertSheets();
        source.setSheetName(0, "Empty");
        source.setSheetName(1, "Few");
        source.setSheet(1);
        source.setText(0, 0, "copied");
        source.setNumber(1, 0, 7);
        // After the copy, A3 = A2*6 = 7*6 = 42. Setting A2 to 8 then gives 48, which shows the
        // copied formula still recalculates in the target book.
        source.setFormula(2, 0, "A2*6");
        View view = new View();
        view.setText(5, 5, "old");

        // The empty sheet replaces sheet 0 whole, so "old" in F6 must be gone.
        view.CopySheetFromBook(source, 0, 0);
        assertEquals("Empty", view.getSheetName(0));
        assertEquals("", view.getText(5, 5));

        view.CopySheetFromBook(source, 1, 0);
        assertEquals("Few", view.getSheetName(0));
        assertEquals("copied", view.getText(0, 0));
        assertEquals(42.0, view.getNumber(2, 0));
        assertEquals("A2*6", view.getFormula(2, 0));
        view.setNumber(1, 0, 8);
        assertEquals(48.0, view.getNumber(2, 0));
    }

    /** Job 9: a text box read from an .xls copied to the clipboard, its copy with its text. */
    @Test
    void aCopiedTextBoxKeepsItsText() throws Exception {
        File file = new File(dir, "box.xls");
        try (HSSFWorkbook book = new HSSFWorkbook(); FileOutputStream out = new FileOutputStream(file)) {
            book.createSheet("Sheet1").createDrawingPatriarch()
                    .createTextbox(new HSSFClientAnchor(0, 0, 0, 0, (short) 1, 1, (short) 3, 4))
                    .setString(new HSSFRichTextString("box text"));
            // A second sheet in the same book receives the copy.
            book.createSheet("Sheet2");
            book.write(out);
        }
        View view = new View();
        view.read(file.getPath());
        view.setSize(640, 480);
        // laid out and painted as on screen
        view.doLayout();
        Graphics g = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB).getGraphics();
        g.setClip(0, 0, 640, 480);
        SwingUtilities.invokeAndWait(() -> view.paint(g));
        // The first object is the text box read from the file; it must be selected before
        // editCopy.
        view.setSelection(view.getFirstObject());
        view.editCopy();
        // as editCopy copies it into the clipboard's book
        view.getSSController().copyObjectTo(view.getSheetAt(1));
        // Sheet 2 holds only the copy, so its first object is the copy.
        assertEquals("box text", view.getSheetAt(1).getFirstObject().getText());
    }

    /** Job 1: a host walks the views on one workbook. */
    @Test
    void theViewsOfABookAreWalkedInOrder() throws Exception {
        View first = new View();
        // The second view is built on the first one's workbook and is chained after it;
        // getNextView gives null past the last view.
        View second = new View(first);
        assertSame(first, second.getFirstView());
        assertSame(second, first.getNextView());
        assertNull(second.getNextView());
    }

    /** Job 3: DCOUNTA counts the non-blank values of a text field in the rows that meet the criteria. */
    @Test
    void dcountaCountsTheTextOfAField() throws Exception {
        View view = new View();
        view.setText(0, 0, "Name");
        view.setText(0, 1, "Region");
        view.setText(1, 0, "apple");
        view.setText(1, 1, "North");
        view.setText(2, 0, "pear");
        view.setText(2, 1, "South");
        view.setText(3, 1, "North");
        view.setText(4, 1, "North");
        view.setText(4, 0, "plum");
        view.setText(0, 3, "Region");
        view.setText(1, 3, "North");
        // The formula sits in D4, below the criteria D1:D2 (Region = North).
        view.setFormula(3, 3, "DCOUNTA(A1:B5,\"Name\",D1:D2)");
        // North rows are 2, 4 and 5. A4 is blank, so only apple and plum count: 2.
        assertEquals(2.0, view.getNumber(3, 3));
    }
}
