/*
 * Row inserts, deletes, moves and their undo keep formulas, names, merges, validations and
 * conditional-format rules with the cells they belong to. setUp builds a View with A3 = 5 and B1 =
 * A3*2, then registers a ChangeListener that records each Command the controller sends. Tests undo
 * or redo the latest recorded Command. The two setUp edits come before the listener, so they are
 * never in the list.
 */
package com.mirafen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.mirafen.util.TrialSwitch;

import report.ChangeListener;
import report.Command;

/**
 * Rows inserted and deleted through View: the cells move and the formulas that refer to them
 * follow, and a reference into deleted rows becomes an error; validations and conditional formats
 * move with their cells, and undo puts them back, as it does the defined names; after an undo or
 * redo the formulas are worked out again. A rule's formula follows the cells it reads as a cell
 * formula does.
 */
public class RangeShiftTest {
    View view;
    /**
     * The list keeps commands in the order onEvent receives them. JUnit makes a new instance for
     * each test, so each test starts with an empty list.
     */
    final List<Command> commands = new ArrayList<Command>();

    @BeforeEach
    void setUp() throws Exception {
        TrialSwitch.off();
        view = new View();
        view.setNumber(2, 0, 5);
        view.setFormula(0, 1, "A3*2");
        view.getSSController().addListener(new ChangeListener() {
            public void onEvent(Command command) {
                commands.add(command);
            }

            public boolean hasPending() {
                return false;
            }
        });
    }

    @AfterEach
    void trialOn() {
        TrialSwitch.on();
    }

    @Test
    void formulasFollowRowsInsertedAndDeleted() throws Exception {
        // Inserting rows 2 and 3 moves A3 to A5, so B1 becomes A5*2 = 10. Deleting those rows
        // restores A3*2. Deleting row 3 itself leaves B1 with type 4, an error.
        view.insertRange(1, 0, 2, 0, (short) 3);
        assertEquals("A5*2", view.getFormula(0, 1));
        assertEquals(5, view.getNumber(4, 0), 0);
        view.recalc();
        assertEquals(10, view.getNumber(0, 1), 0);
        view.deleteRange(1, 0, 2, 0, (short) 3);
        assertEquals("A3*2", view.getFormula(0, 1));
        view.deleteRange(2, 0, 2, 0, (short) 3);
        view.recalc();
        assertEquals(4, view.getType(0, 0, 1));
    }

    @Test
    void formulasAreWorkedOutAfterUndoAndRedo() throws Exception {
        // A5 = 1 and C1 = SUM(A1:A5). After the insert, setting A4 to 7 gives B1 = 14 and C1 = 7+1
        // = 8. Once both edits are undone, A3 = 6 gives 12 and 7. No recalc is called, so each
        // undo, redo and entry updates the formulas itself.
        view.setNumber(4, 0, 1);
        view.setFormula(0, 2, "SUM(A1:A5)");
        view.insertRange(1, 0, 1, 0, (short) 3);
        Command insert = commands.get(commands.size() - 1);
        insert.undo();
        insert.redo();
        view.setNumber(3, 0, 7);
        Command entry = commands.get(commands.size() - 1);
        entry.undo();
        entry.redo();
        assertEquals(14, view.getNumber(0, 1), 0);
        assertEquals(8, view.getNumber(0, 2), 0);
        entry.undo();
        insert.undo();
        view.setNumber(2, 0, 6);
        assertEquals(12, view.getNumber(0, 1), 0);
        assertEquals(7, view.getNumber(0, 2), 0);
    }

    @Test
    void undoOfAnInsertPutsANameBack() throws Exception {
        view.setDefinedName("Rate", "$D$2");
        view.insertRange(0, 0, 0, 0, (short) 3);
        commands.get(commands.size() - 1).undo();
        assertEquals("$D$2", view.getDefinedName("Rate"));
    }

    @Test
    void undoOfADeletedRowPutsTheMergesBackAsTheyWere() throws Exception {
        // A4:B4 is merged, and deleting row 2 lifts the merge to A3:B3. The undo must put it back
        // on A4 and leave nothing on A3.
        view.setSelection(3, 0, 3, 1);
        view.mergeCell();
        view.deleteRange(1, 0, 1, 0, (short) 3);
        assertTrue(view.isCellMerge(2, 0));
        commands.get(commands.size() - 1).undo();
        assertTrue(view.isCellMerge(3, 0));
        assertFalse(view.isCellMerge(2, 0), "the moved merge does not stay beside the one put back");
    }

    @Test
    void aValidationLosesTheDeletedRowsOfItsArea() throws Exception {
        // B5:B7 is validated. Deleting row 6 shrinks the area to B5:B6, the undo restores B7, and
        // deleting row 7 shrinks it again.
        view.setSelection(4, 1, 6, 1);
        view.setDataValidation(view.CreateDataValidation());
        view.deleteRange(5, 0, 5, 0, (short) 3);
        assertEquals("5 6", validated());
        commands.get(commands.size() - 1).undo();
        assertEquals("5 6 7", validated());
        view.deleteRange(6, 0, 6, 0, (short) 3);
        assertEquals("5 6", validated());
    }

    /** The rows of B1:B9 that a validation checks. */
    private String validated() {
        // Gives the 1-based rows whose B cell has a validation, joined by single spaces, or an
        // empty string when there are none.
        String rows = "";
        for (int row = 0; row < 9; row++)
            if (view.getValidation(row, 1) != null)
                rows += (rows.isEmpty() ? "" : " ") + (row + 1);
        return rows;
    }

    @Test
    void aConditionalFormatMovesWithItsCells() throws Exception {
        view.setSize(400, 200);
        // B1:B2 hold 50 under the red-over-ten rule. The row insert moves the cells and the rule
        // to B2:B3, so the new B1 has no red, and the undo reverses this.
        view.setNumber(0, 1, 50);
        view.setNumber(1, 1, 50);
        view.setSelection(0, 1, 1, 1);
        CellFormatsTest.redOverTen(view);
        view.insertRange(0, 0, 0, 0, (short) 3);
        assertEquals(0, CellFormatsTest.redIn(view, 0, 1));
        assertTrue(CellFormatsTest.redIn(view, 2, 1) > 10);
        commands.get(commands.size() - 1).undo();
        assertTrue(CellFormatsTest.redIn(view, 0, 1) > 10);
        assertEquals(0, CellFormatsTest.redIn(view, 2, 1));
    }

    @Test
    void ruleFormulasFollowAnInsertedRowAndComeBackOnUndo() throws Exception {
        view.setSelection(0, 0, 0, 0);
        ConditionFormat over = view.CreateConditionFormat();
        // From A1, the rule and the validation's second formula both read $D$1. The insert moves
        // the validation to A2 and rewrites both formulas to $D$2, and the undo restores $D$1.
        over.setFormula1("$D$1", 0, 0);
        view.setConditionalFormats(new ConditionFormat[] { over });
        CellFormatsTest.validate(view, 0, 0, 0, 0, DVRecord.eInteger, "1", "$D$1");
        view.insertRange(0, 0, 0, 0, (short) 3);
        assertEquals("$D$2", view.getValidation(1, 0).getFormula2());
        assertEquals("$D$2", over.getFormula1(0, 0));
        commands.get(commands.size() - 1).undo();
        assertEquals("$D$1", view.getValidation(0, 0).getFormula2());
    }

    @Test
    void aRuleReadingARelativeCellFollowsItOverInsertedAndDeletedRows() throws Exception {
        view.setSize(400, 200);
        // B5 = 15 turns red when it is below the relative D2 (20). Inserting row 3 moves B5 to B6
        // while D2 stays put, so a rule that kept its offset would read the empty D3 and show no
        // red. Deleting row 3 moves B5 to B4, and the rule must still read D2, not the empty D1.
        view.setNumber(4, 1, 15);
        view.setNumber(1, 3, 20);
        view.setNumber(2, 3, 100);
        view.setSelection(4, 1, 4, 1);
        CellFormatsTest.red(view, ConditionFormat.OperatorLessThan, "D2", 4, 1);
        view.insertRange(2, 0, 2, 0, (short) 3);
        assertTrue(CellFormatsTest.redIn(view, 5, 1) > 10);
        commands.get(commands.size() - 1).undo();
        view.deleteRange(2, 0, 2, 0, (short) 3);
        assertTrue(CellFormatsTest.redIn(view, 3, 1) > 10);
    }

    @Test
    void aRuleReadsACellMovedAway() throws Exception {
        view.setSelection(4, 1, 4, 1);
        ConditionFormat less = CellFormatsTest.red(view, ConditionFormat.OperatorLessThan, "D1", 4, 1);
        // Moves D1 nine rows down, so the rule based at B5 reads D10.
        view.moveRange(0, 3, 0, 3, 9, 0);
        assertEquals("D10", less.getFormula1(4, 1));
    }

    @Test
    void aFormatPartlyInTheMovedCellsKeepsItsFormula() throws Exception {
        view.setSize(400, 200);
        // The rule on B5:B6 reads D2 from B5, so B6 reads D3 (20), where 15 < 20 shows red. B6
        // must stay red after the mode 1 insert at A5.
        view.setNumber(5, 1, 15);
        view.setNumber(3, 1, 15);
        view.setNumber(2, 3, 20);
        view.setSelection(4, 1, 5, 1);
        CellFormatsTest.red(view, ConditionFormat.OperatorLessThan, "D2", 4, 1);
        view.insertRange(4, 0, 4, 0, (short) 1);
        assertTrue(CellFormatsTest.redIn(view, 5, 1) > 10);
        view.setSelection(1, 1, 3, 1);
        // From B4, this rule reads D3. Moving B2:B3 three columns right takes part of its cells,
        // yet B4 must keep reading D3 and showing red.
        CellFormatsTest.red(view, ConditionFormat.OperatorLessThan, "D1", 1, 1);
        view.moveRange(1, 1, 2, 1, 0, 3);
        assertTrue(CellFormatsTest.redIn(view, 3, 1) > 10);
        view = new View();
        view.setSize(400, 200);
        view.setNumber(4, 3, 15);
        view.setNumber(1, 7, 20);
        view.setSelection(4, 1, 4, 3);
        CellFormatsTest.red(view, ConditionFormat.OperatorLessThan, "F2", 4, 1);
        view.insertRange(2, 1, 2, 2, (short) 2);
        assertTrue(CellFormatsTest.redIn(view, 4, 3) > 10);
    }

    @Test
    void aMovedBlockTakesTheFormatOffTheCellsItLandsOn() throws Exception {
        view.setSize(400, 200);
        // B2, D4 and D6 hold 5, and D4:D6 turns red above 3. Moving B2 three rows down and two
        // columns right lands it on D5, which shows no red, while D6 keeps the rule.
        view.setNumber(1, 1, 5);
        view.setNumber(3, 3, 5);
        view.setNumber(5, 3, 5);
        view.setSelection(3, 3, 5, 3);
        CellFormatsTest.red(view, ConditionFormat.OperatorGreaterThan, "3", 3, 3);
        view.moveRange(1, 1, 1, 1, 3, 2);
        assertEquals(0, CellFormatsTest.redIn(view, 4, 3));
        assertTrue(CellFormatsTest.redIn(view, 5, 3) > 10);
    }
}
