package com.mirafen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.Graphics;
import java.awt.GraphicsEnvironment;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import javax.swing.JFrame;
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
 * Selecting with the mouse as a user does, through the view's host: a column header selects the
 * whole column, written as C:C, a drag across headers whole columns or rows, a ctrl-drag adds a
 * range, whose text setSelection reads back, a click is heard by the selection changed
 * listeners, and a ctrl-drag of a range's frame copies it with an undo step.
 */
public class SelectionTest {
    @BeforeAll
    static void trialOff() {
        TrialSwitch.off();
    }

    @AfterAll
    static void trialOn() {
        TrialSwitch.on();
    }

    View view;
    Palette host;
    final List<Command> commands = new ArrayList<Command>();

    @BeforeEach
    void setUp() throws Exception {
        view = new View();
        view.setSize(640, 480);
        // Layout and painting fill the axes that band reads, and every mouse test needs them.
        paint();
        host = view.getUiHandler();
        view.getSSController().addListener(new ChangeListener() {
            public void onEvent(Command command) {
                commands.add(command);
            }

            public boolean hasPending() {
                return false;
            }
        });
    }

    /** Lays out and paints the view as Swing does on screen: on the event thread, with a clip. */
    private void paint() throws Exception {
        view.doLayout();
        Graphics g = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB).getGraphics();
        g.setClip(0, 0, 640, 480);
        SwingUtilities.invokeAndWait(() -> view.paint(g));
    }

    /** The pixel band of a column (or a row) on screen: its first and last pixel. */
    private int[] band(AxisLayout axis, int index) {
        // Only segments laid out by the last paint are searched, so an index off screen fails the
        // test.
        for (int i = axis.baseSegment; i < axis.segmentTotal; i++) {
            if (axis.segments[i].firstCol == index) {
                return new int[] { axis.segments[i].firstRow, axis.segments[i].lastRow };
            }
        }
        throw new AssertionError("not on screen: " + index);
    }

    private int middle(AxisLayout axis, int index) {
        int[] band = band(axis, index);
        // The middle keeps a press clear of the band's edges.
        return (band[0] + band[1]) / 2;
    }

    private void mouse(int id, int modifiers, int x, int y) {
        // Every event carries the left button, with one click.
        MouseEvent e = new MouseEvent(view, id, 0, modifiers | InputEvent.BUTTON1_MASK, x, y, 1, false);
        if (id == MouseEvent.MOUSE_PRESSED) {
            host.mousePressed(e);
        } else if (id == MouseEvent.MOUSE_DRAGGED) {
            host.mouseDragged(e);
        } else {
            host.mouseReleased(e);
        }
    }

    private void drag(int modifiers, int x1, int y1, int x2, int y2) {
        // A click is a drag that ends where it began.
        mouse(MouseEvent.MOUSE_PRESSED, modifiers, x1, y1);
        mouse(MouseEvent.MOUSE_DRAGGED, modifiers, x2, y2);
        mouse(MouseEvent.MOUSE_RELEASED, modifiers, x2, y2);
    }

    @Test
    public void aColumnHeaderSelectsTheColumnAsCC() throws CellException {
        CellGridView grid = view.sheetView.getLayout();
        int x = middle(grid.colAxis, 2);
        // Half of endBeforeFirst is a point in the column header, above row 1.
        drag(0, x, grid.rowAxis.endBeforeFirst / 2, x, grid.rowAxis.endBeforeFirst / 2);
        assertEquals("C:C", view.getSelection());

        view.setSelection("B:D");
        assertEquals("B:D", view.getSelection());
        view.setSelection("3:4");
        assertEquals("3:4", view.getSelection());
        // The active cell is in the range's first row, row 3.
        assertEquals(2, view.getActiveRow());
    }

    @Test
    public void aDragAcrossHeadersSelectsWholeColumnsOrRows() throws CellException {
        CellGridView grid = view.sheetView.getLayout();
        int y = grid.rowAxis.endBeforeFirst / 2;
        drag(0, middle(grid.colAxis, 1), y, middle(grid.colAxis, 3), y);
        assertEquals("B:D", view.getSelection());
        // The point between the grid's left edge and the first column lies in the row header.
        int x = (grid.bounds.left + grid.colAxis.endBeforeFirst) / 2;
        drag(0, x, middle(grid.rowAxis, 1), x, middle(grid.rowAxis, 3));
        assertEquals("2:4", view.getSelection());
    }

    @Test
    public void setSelectionReadsWhatGetSelectionWrote() throws CellException {
        CellGridView grid = view.sheetView.getLayout();
        // A1 is selected; ctrl and a click on C3
        drag(InputEvent.CTRL_MASK, middle(grid.colAxis, 2), middle(grid.rowAxis, 2), middle(grid.colAxis, 2),
                middle(grid.rowAxis, 2));
        String text = view.getSelection();
        assertEquals("A1,C3", text);
        view.setSelection(4, 4, 4, 4);
        // Both forms must read back what they wrote. The second pair checks the local form.
        view.setSelection(text);
        assertEquals(text, view.getSelection());
        text = view.getSelectionLocal();
        view.setSelection(4, 4, 4, 4);
        view.setSelectionLocal(text);
        assertEquals(text, view.getSelectionLocal());
    }

    @Test
    public void aCtrlDragAddsARangeWithItsCornerActive() throws CellException {
        CellGridView grid = view.sheetView.getLayout();
        // A1 is selected; ctrl and a drag from D6 to E8
        drag(InputEvent.CTRL_MASK, middle(grid.colAxis, 3), middle(grid.rowAxis, 5), middle(grid.colAxis, 4),
                middle(grid.rowAxis, 7));
        assertEquals("A1,D6:E8", view.getSelection());
        // The active cell is D6, where the drag began.
        assertEquals(5, view.getActiveRow());
        assertEquals(3, view.getActiveCol());
    }

    @Test
    public void aClickIsHeardBySelectionChangedListeners() throws Exception {
        // the view's layout pass, which tells of the change, runs for a view on screen
        assumeFalse(GraphicsEnvironment.isHeadless());
        JFrame frame = new JFrame();
        frame.getContentPane().add(view);
        frame.setSize(640, 480);
        try {
            SwingUtilities.invokeAndWait(() -> frame.setVisible(true));
            paint();
            List<EventObject> heard = new ArrayList<EventObject>();
            view.addSelectionChangedListener(e -> heard.add(e));
            CellGridView grid = view.sheetView.getLayout();
            // a view on screen takes its input on the event thread, as its painting does
            SwingUtilities.invokeAndWait(() -> drag(0, middle(grid.colAxis, 2), middle(grid.rowAxis, 2),
                    middle(grid.colAxis, 2), middle(grid.rowAxis, 2)));
            // An empty task waits out the events the click queued on the event thread before the
            // listeners are counted.
            SwingUtilities.invokeAndWait(() -> {
            });
            assertEquals(1, heard.size());
            assertEquals(view, heard.get(0).getSource());
            SwingUtilities.invokeAndWait(() -> {
                try {
                    view.setSelection("B2");
                } catch (CellException e) {
                    throw new IllegalStateException(e);
                }
            });
            SwingUtilities.invokeAndWait(() -> {
            });
            // setSelection reaches the listeners too, with one event per change.
            assertEquals(2, heard.size());
        } finally {
            // Disposed even when an assertion fails.
            frame.dispose();
        }
    }

    @Test
    public void undoOfADragCopyBringsBackWhatItOverwrote() throws Exception {
        view.setNumber(1, 1, 5);
        view.setNumber(3, 3, 9);
        view.setSelection(1, 1, 1, 1);
        CellGridView grid = view.sheetView.getLayout();
        // ctrl and a drag of B2's right edge on to D4
        int[] column = band(grid.colAxis, 1);
        int y = middle(grid.rowAxis, 1);
        // B2's right edge is the last pixel of column B.
        int x = column[1];
        // Dropping at D's right edge places the copy on D4, over its 9.
        drag(InputEvent.CTRL_MASK, x, y, x + band(grid.colAxis, 3)[1] - column[1], middle(grid.rowAxis, 3));
        assertEquals(5, view.getNumber(3, 3), 0);
        // Ctrl made it a copy, so B2 keeps its 5.
        assertEquals(5, view.getNumber(1, 1), 0);

        Command copy = commands.get(commands.size() - 1);
        copy.undo();
        assertEquals(9, view.getNumber(3, 3), 0);
        copy.redo();
        assertEquals(5, view.getNumber(3, 3), 0);
    }
}
