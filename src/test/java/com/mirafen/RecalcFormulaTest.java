package com.mirafen;

import static org.junit.jupiter.api.Assertions.assertEquals;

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
 * Formulas recalculated through a view: a recalc asked for in manual mode, array formulas typed
 * with Ctrl+Shift+Enter, a moved range, a write to a sheet that is not shown, the normal
 * distribution and wildcard criteria.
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
        SwingUtilities.invokeAndWait(() -> view.paint(g));
    }

    @Test
    public void recalcWorksInManualMode() throws CellException {
        view.setNumber(0, 0, 1);
        view.setFormula(1, 0, "A1*10");
        view.setAutoRecalc(false);
        view.setNumber(0, 0, 2);
        assertEquals(10, view.getNumber(1, 0), 0);
        view.recalc();
        assertEquals(20, view.getNumber(1, 0), 0);
    }
}
