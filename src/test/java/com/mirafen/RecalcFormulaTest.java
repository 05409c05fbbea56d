/*
 * Checks formula results read back through a View after edits, recalcs and key presses. Each test
 * gets a fresh view that is sized, laid out and painted once on the event thread, so that keyboard
 * input and editing have a laid-out sheet to work on. enterArray types a formula the way a user
 * does, with the first character as a key event, the rest into an edit bar, and Ctrl+Shift+Enter
 * to confirm, so array formulas go through the editor. The remaining tests set cells and formulas
 * directly and compare numbers, texts or formula strings. The trial switch is turned off before
 * the tests and back on after them.
 */
package com.mirafen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.awt.Graphics;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.mirafen.util.TrialSwitch;

/**
 * Formulas recalculated through a view: a recalc asked for in manual and in automatic mode, array
 * formulas typed with Ctrl+Shift+Enter, a moved range, a write to a sheet that is not shown, the
 * normal and Poisson distributions and wildcard criteria.
 */
public class RecalcFormulaTest {
    @BeforeAll
    static void trialOff() {
        TrialSwitch.off();
    }

    @AfterAll
    static void trialOn() {
        TrialSwitch.on();
    }

    /** An edit bar that counts as shown. */
    static class ShownField extends ClippedTextField {
        /**
         * The bar is never added to a window, so without this override it would not count as
         * shown.
         */
        public boolean isShowing() {
            return true;
        }
    }

    View view;

    @BeforeEach
    void setUp() throws Exception {
        view = new View();
        view.setSize(640, 480);
        view.doLayout();
        Graphics g = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB).getGraphics();
        g.setClip(0, 0, 640, 480);
        // The clip is set first, as Swing always does before painting, and the view paints on the
        // event thread only.
        SwingUtilities.invokeAndWait(() -> view.paint(g));
    }

    @Test
    public void recalcAndF9WorkInManualMode() throws CellException {
        view.setNumber(0, 0, 1);
        view.setFormula(1, 0, "A1*10");
        view.setAutoRecalc(false);
        view.setNumber(0, 0, 2);
        view.setFormula(2, 0, "A1*100");
        // In manual mode A2 keeps 1 * 10 after A1 becomes 2, while the newly entered A3 is worked
        // out at once: 2 * 100 = 200.
        assertEquals(10, view.getNumber(1, 0), 0);
        assertEquals(200, view.getNumber(2, 0), 0);
        view.recalc();
        assertEquals(20, view.getNumber(1, 0), 0);
        view.setNumber(0, 0, 3);
        // F9 pressed through the UI handler recalculates like recalc(): A2 becomes 3 * 10 = 30.
        view.getUiHandler().keyPressed(new KeyEvent(view, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_F9,
                KeyEvent.CHAR_UNDEFINED));
        assertEquals(30, view.getNumber(1, 0), 0);
    }

    /** Types text into the selection's active cell and enters it with Ctrl+Shift+Enter. */
    private void enterArray(int row1, int col1, int row2, int col2, String text) throws CellException {
        ShownField bar = new ShownField();
        CellEditor editor = view.getSSController();
        // The editor takes its typed text from this bar.
        editor.setHeightControl(bar);
        view.setSelection(row1, col1, row2, col2);
        // The first character starts editing the active cell; the rest is added straight into the
        // bar.
        view.getUiHandler().keyTyped(new KeyEvent(view, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, text.charAt(0)));
        bar.replaceSelection(text.substring(1));
        view.getUiHandler().keyPressed(new KeyEvent(bar, KeyEvent.KEY_PRESSED, 0, InputEvent.CTRL_MASK | InputEvent.SHIFT_MASK,
                KeyEvent.VK_ENTER, KeyEvent.CHAR_UNDEFINED));
    }

    @Test
    public void arrayFormulasFillTheirCells() throws CellException {
        for (int i = 0; i < 5; i++) {
            view.setNumber(i, 0, i + 1);
            view.setNumber(i, 2, 2 * i);
        }
        enterArray(21, 12, 23, 12, "=A1:A3*2");
        // A1:A5 holds 1 to 5 and C1:C5 holds 0, 2, 4, 6, 8, so the products sum to 0 + 4 + 12 + 24
        // + 40 = 80.
        enterArray(0, 4, 0, 4, "=SUM(A1:A5*C1:C5)");
        assertEquals("2", view.getText(21, 12));
        assertEquals("4", view.getText(22, 12));
        assertEquals("6", view.getText(23, 12));
        assertEquals(80, view.getNumber(0, 4), 0);
        view.setNumber(1, 0, 10);
        view.recalc();
        assertEquals(20, view.getNumber(22, 12), 0);
        // With A2 set to 10, M23 becomes 20 and the sum becomes 0 + 20 + 12 + 24 + 40 = 96.
        assertEquals(96, view.getNumber(0, 4), 0);
    }

    @Test
    public void moveKeepsTheMovedFormulasReferences() throws CellException {
        view.setNumber(0, 0, 1);
        view.setNumber(1, 0, 2);
        view.setNumber(2, 0, 3);
        view.setFormula(0, 1, "SUM(A1:A3)");
        // The block B1 moves 5 rows down and 2 columns right, to D6; its references to cells
        // outside the block stay as they were.
        view.moveRange(0, 1, 0, 1, 5, 2);
        assertEquals("SUM(A1:A3)", view.getFormula(5, 3));
        assertEquals(6, view.getNumber(5, 3), 0);
        assertEquals("", view.getText(0, 1));
    }

    @Test
    public void moveRepointsAFormulaThatReadsTheBlock() throws CellException {
        view.setNumber(1, 0, 2);
        view.setFormula(1, 1, "A2*10");
        view.moveRange(1, 0, 1, 0, 3, 1);
        // A2 moves 3 rows and 1 column to B5, and the formula that reads it follows it there.
        assertEquals("B5*10", view.getFormula(1, 1));
        assertEquals(20, view.getNumber(1, 1), 0);
        assertEquals("", view.getText(1, 0));
    }

    @Test
    public void moveRepointsAnArrayFormulaInAllItsCells() throws CellException {
        for (int i = 0; i < 3; i++) {
            view.setNumber(i, 0, i + 1);
        }
        enterArray(0, 4, 2, 4, "=A1:A3*2");
        view.moveRange(0, 0, 2, 0, 9, 7);
        // A1:A3 moves 9 rows and 7 columns to H10:H12; each cell of E1:E3 shows the repointed
        // formula.
        assertEquals("H10:H12*2", view.getFormula(1, 4));
        assertEquals(4, view.getNumber(1, 4), 0);
        assertEquals(6, view.getNumber(2, 4), 0);
    }

    @Test
    public void aWriteToAnotherSheetUpdatesFormulas() throws CellException {
        view.insertSheets(1, 1);
        view.setSheet(0);
        view.setFormula(0, 0, "Sheet2!A1*2");
        view.setNumber(1, 0, 0, 4);
        assertEquals(8, view.getNumber(0, 0), 0);
        // Text that reads as a number feeds the formula as one: 5 * 2 = 10.
        view.setText(1, 0, 0, "5");
        assertEquals(10, view.getNumber(0, 0), 0);
    }

    @Test
    public void normsdistToSevenDecimals() throws CellException {
        view.setFormula(0, 0, "NORMSDIST(1.96)");
        // The tolerance of 5e-8 holds the result to seven decimals.
        assertEquals(0.9750021, view.getNumber(0, 0), 5e-8);
    }

    @Test
    public void cumulativePoisson() throws CellException {
        view.setFormula(0, 0, "POISSON(2,3,TRUE)");
        // This is e^-3 * (1 + 3 + 4.5) = 8.5 * e^-3.
        assertEquals(0.42319008, view.getNumber(0, 0), 5e-9);
    }

    @Test
    public void wildcardCriteriaCount() throws CellException {
        view.setText(0, 0, "Fruit");
        view.setText(1, 0, "apple");
        view.setText(2, 0, "pear");
        view.setText(3, 0, "fig");
        view.setText(4, 0, "date");
        for (int i = 1; i < 5; i++) {
            view.setNumber(i, 1, i);
        }
        view.setText(0, 2, "Fruit");
        view.setText(1, 2, "*e*");
        view.setFormula(0, 4, "COUNTIF(A2:A5,\"*e*\")");
        view.setFormula(1, 4, "COUNTIF(A2:A5,\"?ate\")");
        view.setFormula(2, 4, "COUNTIF(A2:A5,\"a*\")");
        view.setFormula(3, 4, "DCOUNT(A1:B5,2,C1:C2)");
        // Of apple, pear, fig and date, *e* matches three, ?ate only date, and a* only apple.
        assertEquals(3, view.getNumber(0, 4), 0);
        assertEquals(1, view.getNumber(1, 4), 0);
        assertEquals(1, view.getNumber(2, 4), 0);
        // DCOUNT counts the numbers in column 2 of the rows that match the criterion *e* under
        // Fruit: apple, pear and date give 3.
        assertEquals(3, view.getNumber(3, 4), 0);
    }

    /** A star in the middle of a criterion also stands for no characters: a*b counts ab. */
    @Test
    public void aStarCriterionMatchesAnEmptyRun() throws CellException {
        view.setText(0, 0, "ab");
        view.setText(1, 0, "axb");
        view.setText(0, 1, "a*b");
        view.setFormula(0, 2, "COUNTIF(A1:A2,B1)");
        assertEquals(2, view.getNumber(0, 2), 0);
    }

    /** Iteration off: a formula that reads its own cell is calculated once from blank. */
    @Test
    public void aCircularFormulaKeepsItsValueOnRecalc() throws CellException {
        view.setNumber(0, 0, 1);
        view.setNumber(1, 0, 2);
        view.setNumber(2, 0, 3);
        view.setFormula(4, 0, "SUM(A1:A5)");
        view.setAutoRecalc(false);
        view.recalc();
        view.recalc();
        // A5 sums A1:A5, including itself; with iteration off, repeated recalcs keep 1 + 2 + 3 = 6
        // instead of adding it again.
        assertEquals(6, view.getNumber(4, 0), 0);
        view.setFormula(0, 3, "D1/2+1");
        view.setIterationEnabled(true);
        view.recalc();
        // With iteration on, D1 = D1 / 2 + 1 settles at its fixed point 2.
        assertEquals(2, view.getNumber(0, 3), 0.001);
    }

    /** A formula walked between a range's formulas and the formula reading them stays in the chain. */
    @Test
    public void aFormulaBesideARangeOfFormulasFollowsItsCell() throws CellException {
        view.setFormula(0, 0, "PI()");
        view.setFormula(0, 1, "C5*2");
        view.setFormula(1, 0, "SUM(A1:A1)");
        view.setNumber(4, 2, 3);
        // Setting C5 after the other formulas exist must still update B1: 3 * 2 = 6.
        assertEquals(6, view.getNumber(0, 1), 0);
    }

    /** The range operator between two references gives the smallest range that holds both. */
    @Test
    public void theRangeOperatorSpansBothReferences() throws CellException {
        for (int i = 0; i < 3; i++) {
            view.setNumber(i, 0, i + 1);
            view.setNumber(i, 1, 10 * (i + 1));
        }
        view.setFormula(0, 3, "SUM((A1:A2):(B2:B3))");
        view.setFormula(1, 3, "SUM(A1:A2:B3)");
        // Both forms cover A1:B3: 1 + 2 + 3 + 10 + 20 + 30 = 66.
        assertEquals(66, view.getNumber(0, 3), 0);
        assertEquals(66, view.getNumber(1, 3), 0);
    }

    /** With automatic recalculation on, a recalc asked for works out the formulas again. */
    @Test
    public void recalcGivesRandANewValue() throws CellException {
        view.setFormula(0, 0, "RAND()");
        double first = view.getNumber(0, 0);
        view.recalc();
        // The recalc draws a new random number, so the value changes even in automatic mode.
        assertNotEquals(first, view.getNumber(0, 0));
    }
}
