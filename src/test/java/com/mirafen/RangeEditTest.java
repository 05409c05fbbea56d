/*
 * Each test builds a fresh View, applies one kind of range or sheet edit, and reads back the
 * formulas, values, formats, merges, validations or sheet names that the edit should leave.
 * TrialSwitch is off from before the View is built until the test ends.
 */
package com.mirafen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.mirafen.util.TrialSwitch;

/**
 * Range and sheet operations through View: fill down of a formula with relative references,
 * columns and rows inserted and deleted (formulas, merges and validations follow), rows sorted with their formulas, find and replace, a
 * clear refused by locked cells of a protected sheet, and sheets inserted, renamed and deleted.
 */
public class RangeEditTest {
    View view;

    @BeforeEach
    void setUp() {
        TrialSwitch.off();
        view = new View();
    }

    @AfterEach
    void trialOn() {
        TrialSwitch.on();
    }

    @Test
    void fillDownMovesRelativeReferences() throws Exception {
        // A1:A3 hold 1, 2 and 3. Filling B1 down over B1:B3 shifts only the relative A1, so B3
        // reads A3*2+$A$1, which is 3*2+1 = 7 after recalc.
        for (int row = 0; row < 3; row++)
            view.setNumber(row, 0, row + 1);
        view.setFormula(0, 1, "A1*2+$A$1");
        view.setSelection(0, 1, 2, 1);
        view.editCopyDown();
        assertEquals("A3*2+$A$1", view.getFormula(2, 1));
        view.recalc();
        assertEquals(7, view.getNumber(2, 1), 0);
    }

    @Test
    void sortedRowsTakeTheirFormulasAlong() throws Exception {
        view.setNumber(0, 0, 3);
        view.setFormula(0, 1, "A1*2");
        view.setNumber(1, 0, 1);
        view.setFormula(1, 1, "A2*2");
        // Sorts A1:B2 on its first column, and the -1 entries leave the other keys unused. The row
        // holding 1 comes first, its A2*2 is rewritten to A1*2, and the results are 2 and 6.
        view.sort3(0, 0, 1, 1, true, 0, -1, -1);
        assertEquals("A1*2", view.getFormula(0, 1));
        view.recalc();
        assertEquals(2, view.getNumber(0, 1), 0);
        assertEquals(6, view.getNumber(1, 1), 0);
    }

    @Test
    void findAndReplace() throws Exception {
        view.setText(0, 0, "red apple");
        view.setText(2, 1, "green apple");
        view.setText(3, 0, "pear");
        // Searches A1:J10 with no option flags. A substring match finds A1 and then B3, and
        // findNext returns null once no match is left.
        FindReplaceInfo found = view.findFirst(0, 0, 9, 9, "apple", 0);
        assertEquals(0, found.getRow());
        assertEquals(0, found.getCol());
        found = view.findNext("apple", 0, found);
        assertEquals(2, found.getRow());
        assertEquals(1, found.getCol());
        assertNull(view.findNext("apple", 0, found));
        found = view.findFirst(0, 0, 9, 9, "apple", 0);
        // With kReplaceAll both apple cells change, not only the found A1, and A4 is left as it
        // was.
        view.replace("apple", "plum", FindReplaceInfo.kReplaceAll, found);
        assertEquals("red plum", view.getText(0, 0));
        assertEquals("green plum", view.getText(2, 1));
        assertEquals("pear", view.getText(3, 0));
        view.setText(4, 0, "pears");
        // kMatchCase makes PEAR miss both pear and pears. kMatchEntireCells finds A4 but not A5,
        // so findNext then gives null.
        assertNull(view.findFirst(0, 0, 9, 9, "PEAR", FindReplaceInfo.kMatchCase));
        found = view.findFirst(0, 0, 9, 9, "pear", FindReplaceInfo.kMatchEntireCells);
        assertEquals(3, found.getRow());
        assertNull(view.findNext("pear", FindReplaceInfo.kMatchEntireCells, found));
    }

    @Test
    void shiftedCellsTakeFormulasMergesAndValidationsAlong() throws Exception {
        // C1 = 4, A2 = C1+1, E1:F1 is merged, and A5 has a list validation.
        view.setNumber(0, 2, 4);
        view.setFormula(1, 0, "C1+1");
        view.setSelection(0, 4, 0, 5);
        view.mergeCell();
        CellFormatsTest.validate(view, 4, 0, 4, 0, DVRecord.eUser, "\"a,b\"", null);
        // Mode 4 shifts the row's cells two columns right from B1:C1. C1 becomes E1, the formula
        // reads E1+1, and the merge moves to G1:H1. The delete below moves everything back one
        // column, giving D1+1, F1:G1 and, after recalc, 4+1 = 5.
        view.insertRange(0, 1, 0, 2, (short) 4);
        assertEquals("E1+1", view.getFormula(1, 0));
        assertEquals(4, view.getNumber(0, 4), 0);
        assertTrue(view.isCellMerge(0, 7));
        assertFalse(view.isCellMerge(0, 5));
        view.deleteRange(0, 1, 0, 1, (short) 4);
        assertEquals("D1+1", view.getFormula(1, 0));
        assertTrue(view.isCellMerge(0, 5));
        assertFalse(view.isCellMerge(0, 7));
        view.recalc();
        assertEquals(5, view.getNumber(1, 0), 0);
        // Mode 3 inserts whole rows 3 and 4, so A5's validation moves two rows down to A7.
        view.insertRange(2, 0, 3, 0, (short) 3);
        assertNull(view.getValidation(4, 0));
        assertNotNull(view.getValidation(6, 0));
    }

    @Test
    void copiedCellsTakeTheirValidationAlong() throws Exception {
        CellFormatsTest.validate(view, 4, 0, 4, 0, DVRecord.eUser, "\"a,b\"", null);
        // A5 is copied to A7:A9 of the same view. Each target gets the validation, while A6 and
        // A10 stay without one.
        view.copyRange(0, 4, 0, 4, 0, view, 0, 6, 0, 8, 0);
        assertNotNull(view.getValidation(4, 0));
        assertNull(view.getValidation(5, 0));
        assertNotNull(view.getValidation(6, 0));
        assertNotNull(view.getValidation(8, 0));
        assertNull(view.getValidation(9, 0));
    }

    @Test
    void clearingTheContentsKeepsTheFormats() throws Exception {
        view.setFormula(0, 0, "1+1");
        view.setNumber(1, 0, 2);
        CellFormat bold = view.getCellFormat(0, 0, 1, 0);
        bold.setFontBold(true);
        view.setCellFormat(bold, 0, 0, 1, 0);
        view.setSelection(0, 0, 1, 0);
        // Clear mode 2 removes the values, the formula included, and keeps the bold font on both
        // cells.
        view.editClear((short) 2);
        assertEquals("", view.getText(0, 0));
        assertTrue(view.getCellFormat(0, 0, 0, 0).isFontBold(), "the formula's cell keeps its format");
        assertTrue(view.getCellFormat(1, 0, 1, 0).isFontBold());
    }

    @Test
    void clearingLockedCellsOfAProtectedSheetIsRefused() throws Exception {
        view.setText(0, 0, "kept");
        view.setNumber(1, 0, 2);
        view.setText(2, 0, "open");
        CellFormat unlocked = view.getCellFormat(2, 0, 2, 0);
        unlocked.setLocked(false);
        view.setCellFormat(unlocked, 2, 0, 2, 0);
        view.setEnableProtection(true);
        // the unlocked A3 first: a refused clear clears none of the blocks
        view.setSelection("A3,A1:A2");
        CellException refused = assertThrows(CellException.class, () -> view.editClear((short) 3));
        // The error code is checked, not only the exception type, before all three texts are read
        // back unchanged.
        assertEquals(CellException.LOCKED_CELLS_CANNOT_BE_MODIFIED, refused.getError());
        assertEquals("kept", view.getText(0, 0));
        assertEquals("2", view.getText(1, 0));
        assertEquals("open", view.getText(2, 0));
    }

    @Test
    void sheetsInsertedRenamedAndDeleted() throws Exception {
        int sheets = view.getNumSheets();
        view.setText(0, 0, "first");
        // Two sheets go in before sheet 0. The first sheet's text moves to index 2, while the view
        // still shows index 0.
        view.insertSheets(0, 2);
        assertEquals(sheets + 2, view.getNumSheets());
        assertEquals(0, view.getSheet());
        assertEquals("first", view.getText(2, 0, 0));
        view.setNumber(1, 0, 0, 3);
        view.setFormula(0, 0, view.getSheetName(1) + "!A1*2");
        // Renaming sheet 1 rewrites the formula that names it, and recalc gives 3*2 = 6.
        view.setSheetName(1, "Totals");
        assertEquals("Totals", view.getSheetName(1));
        assertEquals("Totals!A1*2", view.getFormula(0, 0));
        view.recalc();
        assertEquals(6, view.getNumber(0, 0), 0);
        // Deleting sheet 1 removes the formula's target. After recalc, A1 has type 4, the same
        // type a reference into deleted rows gets.
        view.deleteSheets(1, 1);
        assertEquals(sheets + 1, view.getNumSheets());
        assertEquals("first", view.getText(1, 0, 0));
        view.recalc();
        assertEquals(4, view.getType(0, 0, 0));
    }

    /** A two-argument IF with a false condition gives FALSE, also once a row inserted above its reference moved it. */
    @Test
    void anIfWithoutElseKeepsItsFalseAfterARowIsInserted() throws Exception {
        // A3 = 1, so the IF without an else part gives FALSE, which adds as 0 to make 2. The value
        // is read without a recalc after the row insert moves the reference to A4.
        view.setNumber(2, 0, 1);
        view.setFormula(0, 1, "IF(A3>5,1)+2");
        view.insertRange(1, 0, 1, 0, (short) 3);
        assertEquals("IF(A4>5,1)+2", view.getFormula(0, 1));
        assertEquals(2, view.getNumber(0, 1), 0);
    }
}
