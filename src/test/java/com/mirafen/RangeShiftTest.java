package com.mirafen;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.mirafen.util.TrialSwitch;

/**
 * Rows inserted and deleted through View: the cells move and the formulas that refer to them
 * follow, and a reference into deleted rows becomes an error.
 */
public class RangeShiftTest {
    View view;

    @BeforeEach
    void setUp() throws Exception {
        TrialSwitch.off();
        view = new View();
        view.setNumber(2, 0, 5);
        view.setFormula(0, 1, "A3*2");
    }

    @AfterEach
    void trialOn() {
        TrialSwitch.on();
    }

    @Test
    void formulasFollowRowsInsertedAndDeleted() throws Exception {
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
}
