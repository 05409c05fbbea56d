package com.mirafen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.Graphics;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.mirafen.util.TrialSwitch;

import app.ui.Palette;
import report.ChangeListener;
import report.Command;

/**
 * Editing a view as a user does, through its host's key and mouse input: typed entries commit
 * text, numbers and formulas, Esc cancels (also after a refused formula, where a click adds a
 * reference), arrows move the active cell, a drag selects a range, and each edit reaches the
 * host's ChangeListener as a Command. The text field stands in for the edit bar, which the editor
 * only reads while it is on screen.
 */
public class CellEditingTest {
    @BeforeAll
    static void trialOff() {
        // Off for the whole class and back on after it, so later test classes see it on.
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
    Palette host;
    CellEditor editor;
    ShownField bar;
    final List<Command> commands = new ArrayList<Command>();

    @BeforeEach
    void setUp() throws Exception {
        view = new View();
        view.setSize(640, 480);
        // laid out and painted as Swing does on screen: on the event thread, with a clip
        view.doLayout();
        Graphics g = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB).getGraphics();
        g.setClip(0, 0, 640, 480);
        // Layout comes first; painting runs on the event thread through invokeAndWait, and the
        // clip covers the whole view.
        SwingUtilities.invokeAndWait(() -> view.paint(g));
        host = view.getUiHandler();
        editor = view.getSSController();
        bar = new ShownField();
        // The bar is set before any typing, since the editor reads the typed text from it.
        editor.setHeightControl(bar);
        editor.addListener(new ChangeListener() {
            public void onEvent(Command command) {
                commands.add(command);
            }

            public boolean hasPending() {
                return false;
            }
        });
    }

    private void type(String text) {
        // The first character, typed to the host, starts the edit; the rest goes straight into the
        // bar. The caret is then placed at the end of the whole text, which the bar holds at that
        // point.
        host.keyTyped(new KeyEvent(view, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, text.charAt(0)));
        bar.replaceSelection(text.substring(1));
        // off the event thread the caret does not follow the text by itself
        bar.setCaretPosition(text.length());
    }

    private void press(int key) {
        // While editing, the key comes from the bar, as it would on screen; otherwise it comes
        // from the view.
        host.keyPressed(new KeyEvent(editor.isEditing() ? (java.awt.Component) bar : view, KeyEvent.KEY_PRESSED, 0, 0, key,
                KeyEvent.CHAR_UNDEFINED));
    }

    @Test
    public void typedEntriesCommitTextNumbersAndFormulas() throws CellException {
        type("12");
        press(KeyEvent.VK_ENTER);
        type("=A1*2");
        press(KeyEvent.VK_ENTER);
        type("total");
        press(KeyEvent.VK_ENTER);
        // Each Enter commits and moves down one row, so the three entries end on row 3. A1 holds
        // 12, so =A1*2 gives 24.
        assertEquals(12, view.getNumber(0, 0), 0);
        assertEquals(24, view.getNumber(1, 0), 0);
        assertEquals("total", view.getText(2, 0));
        assertEquals(3, view.getActiveRow());
        // One Command per committed entry.
        assertEquals(3, commands.size());
    }

    @Test
    public void escapeCancelsAndArrowsMove() throws CellException {
        type("5");
        press(KeyEvent.VK_ESCAPE);
        // Esc leaves A1 empty, and it moves nothing: the arrows start from row 0, column 0.
        assertEquals("", view.getText(0, 0));
        press(KeyEvent.VK_RIGHT);
        press(KeyEvent.VK_DOWN);
        assertEquals(1, view.getActiveRow());
        assertEquals(1, view.getActiveCol());
        assertTrue(commands.isEmpty());
    }

    @Test
    public void aDragSelectsARange() throws CellException {
        // from the middle of A1 (away from the selection's frame, which drags the range) to C4
        CellGridView grid = view.sheetView.getLayout();
        CellSpan2 column = grid.colAxis.segments[grid.colAxis.baseSegment];
        CellSpan2 row = grid.rowAxis.segments[grid.rowAxis.baseSegment];
        // firstRow and lastRow of a segment are its pixel bounds, inclusive, hence the + 1; this
        // holds for column segments too.
        int step = column.lastRow + 1 - column.firstRow;
        int rowStep = row.lastRow + 1 - row.firstRow;
        int x = column.firstRow + step / 2;
        int y = row.firstRow + rowStep / 2;
        host.mousePressed(new MouseEvent(view, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON1_MASK, x, y, 1, false));
        // Two columns right and three rows down from A1 ends in C4, giving last row 3 and last
        // column 2.
        host.mouseDragged(new MouseEvent(view, MouseEvent.MOUSE_DRAGGED, 0, InputEvent.BUTTON1_MASK, x + 2 * step, y + 3 * rowStep, 1, false));
        host.mouseReleased(new MouseEvent(view, MouseEvent.MOUSE_RELEASED, 0, InputEvent.BUTTON1_MASK, x + 2 * step, y + 3 * rowStep, 1, false));
        CellArea range = view.sheetView.getSelection().getRange(0);
        assertEquals(0, range.getFirstRow());
        assertEquals(0, range.getFirstCol());
        assertEquals(3, range.getLastRow());
        assertEquals(2, range.getLastCol());
        // the editor shows over the anchor, A1, and what is typed lands there
        type("9");
        press(KeyEvent.VK_ENTER);
        assertEquals(9, view.getNumber(0, 0), 0);
    }

    @Test
    public void afterARefusedFormulaAClickAddsItsReferenceAndEscapeCancels() throws Exception {
        // the refusal shows a message box, which is closed as soon as it shows
        assumeFalse(GraphicsEnvironment.isHeadless());
        List<EditEvent> cancelled = new ArrayList<EditEvent>();
        view.addCancelEditListener(e -> cancelled.add(e));
        Thread closer = new Thread(() -> {
            // Polls up to 250 times, 20 ms apart (about 5 seconds), disposes the first showing
            // JDialog and stops. It is a daemon so it never keeps the JVM running.
            for (int i = 0; i < 250; i++) {
                for (Window window : Window.getWindows()) {
                    if (window instanceof JDialog && window.isShowing()) {
                        window.dispose();
                        return;
                    }
                }
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    return;
                }
            }
        });
        closer.setDaemon(true);
        closer.start();
        type("=C3*");
        press(KeyEvent.VK_ENTER);
        assertTrue(editor.isEditing(), "=C3* refused");
        // a click on E1 takes its reference into the formula, as a drag does
        CellGridView grid = view.sheetView.getLayout();
        // baseSegment + 4 is column E.
        CellSpan2 column = grid.colAxis.segments[grid.colAxis.baseSegment + 4];
        CellSpan2 row = grid.rowAxis.segments[grid.rowAxis.baseSegment];
        int x = (column.firstRow + column.lastRow) / 2;
        int y = (row.firstRow + row.lastRow) / 2;
        host.mousePressed(new MouseEvent(view, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON1_MASK, x, y, 1, false));
        host.mouseReleased(new MouseEvent(view, MouseEvent.MOUSE_RELEASED, 0, InputEvent.BUTTON1_MASK, x, y, 1, false));
        assertEquals("=C3*E1", bar.getText());
        press(KeyEvent.VK_ESCAPE);
        assertFalse(editor.isEditing());
        // A single cancel event; A1 stays empty and the active column stays 0, so the click on E1
        // moved no active cell.
        assertEquals(1, cancelled.size());
        assertEquals("", view.getText(0, 0));
        assertEquals(0, view.getActiveCol());
    }
}
