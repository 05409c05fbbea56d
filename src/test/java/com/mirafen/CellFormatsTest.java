/*
 * Tests formatting through a fresh 400 by 200 View for each test, with the trial switch turned off
 * in setUp and back on after every test. The helpers are static and take the view. red and
 * redOverTen install a single conditional format on the selection. redIn paints the view on the
 * event thread and counts pure red pixels inside one cell. validate puts a DVRecord on a range.
 * formulaBar and enter drive the editor as a user does: the first character goes through a key
 * event, the rest through the edit bar, then Enter.
 */
package com.mirafen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import app.format.Margins;
import com.mirafen.util.TrialSwitch;

/**
 * Formatting through View: a number format and a font applied and read back, a merge, a
 * conditional format that follows the cell's value on screen, data validation that refuses a
 * typed entry, hyperlinks.
 */
public class CellFormatsTest {
    View view;

    @BeforeEach
    void setUp() {
        // Paired with the AfterEach method, so each test runs with the switch off and leaves it
        // on.
        TrialSwitch.off();
        view = new View();
        view.setSize(400, 200);
    }

    @AfterEach
    void trialOn() {
        TrialSwitch.on();
    }

    @Test
    void numberFormatFontAndMergeReadBack() throws Exception {
        view.setNumber(0, 0, 1234.5);
        CellFormat format = view.getCellFormat(0, 0, 0, 0);
        format.setNumberFormat("#,##0.00");
        format.setFontName("Arial");
        format.setFontBold(true);
        format.setFontSizeInPoints(14);
        // The changed format takes effect only through setCellFormat on the range, here A1 alone.
        view.setCellFormat(format, 0, 0, 0, 0);
        // 1234.5 with #,##0.00 gets a grouping comma and two decimals: 1,234.50.
        assertEquals("1,234.50", view.getFormattedText(0, 0));
        CellFormat back = view.getCellFormat(0, 0, 0, 0);
        assertEquals("#,##0.00", back.getNumberFormat());
        assertEquals("Arial", back.getFontName());
        assertTrue(back.isFontBold());
        assertEquals(14, back.getFontSizeInPoints(), 0);
        // A2, outside the formatted range, keeps a font that is not bold.
        assertFalse(view.getCellFormat(1, 0, 1, 0).isFontBold());

        // Selects rows 2 to 3 and columns 1 to 2; after the merge, 3,2 lies inside it and 4,2 is
        // the row just below.
        view.setSelection(2, 1, 3, 2);
        view.mergeCell();
        assertTrue(view.isCellMerge(3, 2));
        assertFalse(view.isCellMerge(4, 2));
        view.unMergeCell();
        assertFalse(view.isCellMerge(3, 2));
    }

    @Test
    void aRowFitTakesTheLinesOfWrappedTextInShownColumnsOnly() throws Exception {
        String text = "a long text that takes more than one line in a column of the default width";
        view.setText(0, 0, text);
        view.setText(1, 2, text);
        CellFormat wrap = view.getCellFormat(0, 0, 0, 0);
        wrap.setWordWrap(true);
        // Wrapping covers rows 0 to 1 and columns 0 to 2; row 1's only text lies in column 2,
        // which is then hidden.
        view.setCellFormat(wrap, 0, 0, 1, 2);
        view.setColHidden(2, true);
        // Row 1's height is read before the fit to serve as the height of one plain line.
        int plain = view.getRowHeight(1);
        view.setRowHeightAuto(0, 0, 1, 32767, false);
        // Row 0's text must take more than two plain lines, while row 1 keeps its height because
        // its only wrapped text lies in a hidden column.
        assertTrue(view.getRowHeight(0) > 2 * plain);
        assertEquals(plain, view.getRowHeight(1));
    }

    @Test
    void conditionalFormatFollowsTheValue() throws Exception {
        view.setNumber(0, 0, 5);
        view.setSelection(0, 0, 0, 0);
        redOverTen(view);
        // 5 is not over 10, so no red pixels; after the value changes to 50, more than 10 red
        // pixels must show.
        assertEquals(0, redIn(view, 0, 0));
        view.setNumber(0, 0, 50);
        assertTrue(redIn(view, 0, 0) > 10);
    }

    /** Has the selected cells turn red while their value is over 10. */
    static void redOverTen(View view) throws Exception {
        red(view, ConditionFormat.OperatorGreaterThan, "10", 0, 0);
    }

    /** Has the selected cells turn red while their value compares by operator to formula, entered at row, col. */
    static ConditionFormat red(View view, short operator, String formula, int row, int col) throws Exception {
        ConditionFormat condition = view.CreateConditionFormat();
        condition.setType(ConditionFormat.TypeCell);
        condition.setOperator(operator);
        condition.setFormula1(formula, row, col);
        CellFormat red = condition.getCellFormat();
        // Fill pattern 1 with a red foreground, which redIn counts as pure 0xFF0000.
        red.setPattern((short) 1);
        red.setPatternFG(Color.RED);
        condition.setCellFormat(red);
        // Installs a one-element array holding only this condition.
        view.setConditionalFormats(new ConditionFormat[] { condition });
        return condition;
    }

    /** Red over 10 in the cell at row, col and a whole number of 1 to 10 asked for at ruleRow, ruleCol. */
    static void rules(View view, int row, int col, int ruleRow, int ruleCol) throws Exception {
        view.setSelection(row, col, row, col);
        redOverTen(view);
        validate(view, ruleRow, ruleCol, ruleRow, ruleCol, DVRecord.eInteger, "1", "10");
    }

    /** Red pixels inside the cell at row, col as the view (400 by 200) paints it (on the event thread). */
    static int redIn(View view, int row, int col) throws Exception {
        BufferedImage image = new BufferedImage(400, 200, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setClip(0, 0, 400, 200);
        // Layout runs before paint, and invokeAndWait returns only after painting ends, so the
        // pixels are read from a finished image.
        view.doLayout();
        SwingUtilities.invokeAndWait(() -> view.paint(g));
        g.dispose();
        Margins rect = new Margins();
        // A zero result would mean the cell is not shown; asserting it makes such a case fail
        // instead of counting 0.
        assertTrue(view.sheetView.getLayout().computeVisibleRect(row, col, row, col, rect) != 0);
        int n = 0;
        // The 2-pixel inset on each side keeps the count to the cell's interior, away from its
        // edges.
        for (int y = rect.top + 2; y < rect.bottom - 2; y++)
            for (int x = rect.left + 2; x < rect.right - 2; x++)
                if ((image.getRGB(x, y) & 0xFFFFFF) == 0xFF0000)
                    n++;
        return n;
    }

    @Test
    void validationRefusesWrongEntries() throws Exception {
        view.setText(0, 3, "apple");
        view.setText(1, 3, "pear");
        // A1 takes a list drawn from D1:D2 (apple, pear), B1 an inline list, and C1 a decimal
        // between 1 and the value of D3, which is set to 10 below.
        validate(view, 0, 0, 0, 0, DVRecord.eUser, "$D$1:$D$2", null);
        validate(view, 0, 1, 0, 1, DVRecord.eUser, "\"red,green\"", null);
        validate(view, 0, 2, 0, 2, DVRecord.eDecimal, "1", "$D$3");
        view.setNumber(2, 3, 10);
        List<EventObject> failures = new ArrayList<EventObject>();
        view.addValidationFailedListener(failures::add);
        ClippedTextField bar = formulaBar(view);
        // In each column the first entry is refused and the second is taken: plum is not in the
        // list, Pear and GREEN are taken despite their case, 12 is over D3's 10, and 9.5 falls
        // within 1 to 10.
        String[][] entries = { { "plum", "Pear" }, { "blue", "GREEN" }, { "12", "9.5" } };
        for (int col = 0; col < 3; col++) {
            enter(view, bar, col, entries[col][0]);
            // After the refused entry the edit is cancelled, so the cell stays empty and the
            // failure count rises by one for each column.
            view.cancelEdit();
            assertEquals("", view.getEntry(0, col));
            assertEquals(col + 1, failures.size());
            enter(view, bar, col, entries[col][1]);
            assertEquals(entries[col][1], view.getEntry(0, col));
        }
        // The accepted entries add no failures.
        assertEquals(3, failures.size());
    }

    @Test
    void aValidationSetInsideAnotherLeavesItsOtherCellsTheirRule() throws Exception {
        // A list on B5:B7, then an integer rule on B6 alone, which takes precedence in that one
        // cell.
        DVRecord list = validate(view, 4, 1, 6, 1, DVRecord.eUser, "\"a,b\"", null);
        validate(view, 5, 1, 5, 1, DVRecord.eInteger, "1", "10");
        assertEquals(DVRecord.eInteger, view.getValidation(5, 1).getType());
        // After the insert at A1, the list's cells that were at rows 4 and 6 are found at rows 5
        // and 7, so the list still holds there around the integer cell.
        view.insertRange(0, 0, 0, 0, (short) 3);
        assertSame(list, view.getValidation(5, 1));
        assertSame(list, view.getValidation(7, 1));
    }

    /** Sets a validation of type with its formulas on the cells row1, col1 to row2, col2. */
    static DVRecord validate(View view, int row1, int col1, int row2, int col2, int type, String formula1,
            String formula2) throws Exception {
        view.setSelection(row1, col1, row2, col2);
        DVRecord rule = view.CreateDataValidation();
        rule.setType(type);
        rule.setFormula1(formula1);
        rule.setFormula2(formula2);
        view.setDataValidation(rule);
        return rule;
    }

    /** The edit bar of view, which the editor reads as on screen. */
    static ClippedTextField formulaBar(View view) {
        ClippedTextField bar = new ClippedTextField() {
            public boolean isShowing() {
                return true;
            }
        };
        view.getSSController().setHeightControl(bar);
        return bar;
    }

    /** Types text into the cell at row 0, col of view as a user does, and presses Enter. */
    static void enter(View view, ClippedTextField bar, int col, String text) throws Exception {
        view.setSelection(0, col, 0, col);
        // The first character starts editing through a key event on the view, the rest goes into
        // the bar, and Enter is sent from the bar.
        view.getUiHandler().keyTyped(new KeyEvent(view, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, text.charAt(0)));
        bar.replaceSelection(text.substring(1));
        view.getUiHandler().keyPressed(new KeyEvent(bar, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ENTER, KeyEvent.CHAR_UNDEFINED));
    }

    @Test
    void hyperlinksShowTheirTextAndAreFoundByCell() throws Exception {
        // Row 1, column 23 is X2 (A is 0, so X is 23), and row 12, column 3 is D13; getHyperlink
        // finds each link by those names.
        view.addHyperlink(link(1, 23, "http://localhost/docs", "Docs"));
        view.addHyperlink(link(12, 3, "http://localhost/help", null));
        // A link with a description shows that text in the cell; the link without one shows its
        // address.
        assertEquals("Docs", view.getText(1, 23));
        assertEquals("http://localhost/help", view.getText(12, 3));
        assertTrue(view.getCellFormat(1, 23, 1, 23).isFontUnderline());
        assertFalse(view.getCellFormat(0, 0, 0, 0).isFontUnderline());
        assertEquals("http://localhost/docs", view.getHyperlink("X2").getAddress());
        assertEquals("http://localhost/help", view.getHyperlink("D13").getAddress());
    }

    private static HLinkRecord link(int row, int col, String url, String description) {
        HLinkRecord link = new HLinkRecord();
        link.setRange(new RangeRef(row, col));
        link.setLinkType(1);
        link.setAddress(url);
        if (description != null)
            link.setDescription(description);
        return link;
    }
}
