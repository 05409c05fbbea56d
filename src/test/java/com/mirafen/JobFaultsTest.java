package com.mirafen;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.mirafen.util.TrialSwitch;

/**
 * Faults found in the jobs' own paths, each through View: copying a sheet from another book.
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

    /** Job 8: an empty sheet and one with a few cells copied from another book over a filled one. */
    @Test
    void copiesEmptyAndFilledSheetFromAnotherBook() throws Exception {
        View source = new View();
        source.editInsertSheets();
        source.setSheetName(0, "Empty");
        source.setSheetName(1, "Few");
        source.setSheet(1);
        source.setText(0, 0, "copied");
        source.setNumber(1, 0, 7);
        source.setFormula(2, 0, "A2*6");
        View view = new View();
        view.setText(5, 5, "old");

        view.CopySheetFromBook(source, 0, 0);
        assertEquals("Empty", view.getSheetName(0));
        assertEquals("", view.getText(5, 5));

        view.CopySheetFromBook(source, 1, 0);
        assertEquals("Few", view.getSheetName(0));
        assertEquals("copied", view.getText(0, 0));
        assertEquals(42.0, view.getNumber(2, 0));
        assertEquals("A2*6", view.getFormula(2, 0));
    }
}
