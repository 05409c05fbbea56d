/*
 * Each test fills a freshly painted 640 by 480 View, selects a range and drags it with mouse
 * events sent to the View's UI handler. The drag aims at pixel bands read from the grid's column
 * and row axes. A listener on the controller collects every Command fired, and the last one is
 * taken as the move, then undone and redone directly.
 */
package com.mirafen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Graphics;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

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
 * Undo and redo of a range moved with the mouse: the formulas that read the moved cells are
 * pointed back at them, and forward again; the validations and conditional formats of the moved
 * cells go with them, and back.
 */
public class MoveUndoTest {
    /**
     * TrialSwitch stays off for every test here and is turned back on after the last one.
     */
    @BeforeAll
    static void trialOff() {
        TrialSwitch.off();
    }

    @AfterAll
    static void trialOn() {
        TrialSwitch.on();
    }

    View view;
    /**
     * This holds every Command the controller fires, in order; the last entry is the step under
     * test.
     */
    final List<Command> commands = new ArrayList<Command>();

    @BeforeEach
    void setUp() throws Exception {
        view = new View();
        view.setSize(640, 480);
        view.doLayout();
        Graphics g = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB).getGraphics();
        g.setClip(0, 0, 640, 480);
        // One paint happens before any mouse event, so the axes hold on-screen segments for band
        // to read.
        SwingUtilities.invokeAndWait(() -> view.paint(g));
        view.getSSController().addListener(new ChangeListener() {
            public void onEvent(Command command) {
                commands.add(command);
            }

            public boolean hasPending() {
                return false;
            }
        });
    }

    /** The pixel band of a column (or a row) on screen: its first and last pixel. */
    private int[] band(AxisLayout axis, int index) {
        // Only segments from baseSegment to segmentTotal are searched. In each one, firstCol holds
        // the column or row index, and firstRow and lastRow hold its first and last pixel, which
        // band returns.
        for (int i = axis.baseSegment; i < axis.segmentTotal; i++) {
            if (axis.segments[i].firstCol == index) {
                return new int[] { axis.segments[i].firstRow, axis.segments[i].lastRow };
            }
        }
        // A target that is not on screen fails the test instead of dragging to a wrong place.
        throw new AssertionError("not on screen: " + index);
    }

    private void mouse(int id, int x, int y) {
        Palette host = view.getUiHandler();
        MouseEvent e = new MouseEvent(view, id, 0, MouseEvent.BUTTON1_MASK, x, y, 1, false);
        if (id == MouseEvent.MOUSE_PRESSED) {
            host.mousePressed(e);
        } else if (id == MouseEvent.MOUSE_DRAGGED) {
            host.mouseDragged(e);
        } else {
            host.mouseReleased(e);
        }
    }

    /** Drags the selection by the right edge of its cell at row, col by rows and cols. */
    private void drag(int row, int col, int rows, int cols) {
        CellGridView grid = view.sheetView.getLayout();
        // The press lands on the column's last pixel, the cell's right edge, halfway down the row.
        int x = band(grid.colAxis, col)[1];
        int y = (band(grid.rowAxis, row)[0] + band(grid.rowAxis, row)[1]) / 2;
        // For col 0 and 7 columns, dx runs from A's right edge to H's; dy runs from the row's top
        // to the target row's top.
        int dx = band(grid.colAxis, col + cols)[1] - x;
        int dy = band(grid.rowAxis, row + rows)[0] - band(grid.rowAxis, row)[0];
        mouse(MouseEvent.MOUSE_PRESSED, x, y);
        mouse(MouseEvent.MOUSE_DRAGGED, x + dx, y + dy);
        mouse(MouseEvent.MOUSE_RELEASED, x + dx, y + dy);
    }

    @Test
    public void undoOfAMovePointsTheReadersBack() throws Exception {
        for (int i = 0; i < 3; i++) {
            view.setNumber(i, 0, i + 1);
        }
        view.setFormula(1, 1, "A2*10");
        view.setFormula(0, 1, "SUM(A1:A3)");
        view.setSelection(0, 0, 2, 0);
        // a drag of A1:A3 by 9 rows and 7 columns, on to H10:H12
        drag(0, 0, 9, 7);
        assertEquals("H11*10", view.getFormula(1, 1));

        Command move = commands.get(commands.size() - 1);
        move.undo();
        assertEquals("A2*10", view.getFormula(1, 1));
        assertEquals("SUM(A1:A3)", view.getFormula(0, 1));
        assertEquals(2, view.getNumber(1, 0), 0);
        move.redo();
        assertEquals("H11*10", view.getFormula(1, 1));
        assertEquals("SUM(H10:H12)", view.getFormula(0, 1));
        // After redo A2 is empty again, because its value went with the move.
        assertEquals("", view.getText(1, 0));
        move.undo();
        view.setNumber(1, 0, 5);
        // With the move undone, the formulas read column A again: A2 = 5 gives B2 5 * 10 = 50 and
        // B1 1 + 5 + 3 = 9.
        assertEquals(50, view.getNumber(1, 1), 0);
        assertEquals(9, view.getNumber(0, 1), 0);
    }

    @Test
    public void aDraggedCellTakesItsRulesAndUndoPutsThemBack() throws Exception {
        view.setNumber(1, 1, 50);
        CellFormatsTest.rules(view, 1, 1, 1, 1);
        // B2 is dragged five rows down to B7, so its rules must turn up at row 6 and be gone from
        // row 1.
        drag(1, 1, 5, 0);
        assertTrue(view.getValidation(6, 1) != null && view.getValidation(1, 1) == null);
        assertTrue(CellFormatsTest.redIn(view, 6, 1) > 10);
        commands.get(commands.size() - 1).undo();
        assertTrue(view.getValidation(1, 1) != null && view.getValidation(6, 1) == null);
        assertTrue(CellFormatsTest.redIn(view, 1, 1) > 10);
    }
}
