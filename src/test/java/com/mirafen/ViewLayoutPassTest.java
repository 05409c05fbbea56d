/*
 * Each test starts the example program, takes its showing frame titled "Workbook" and the View
 * that is the first component of its content pane, and drives them with a java.awt.Robot at real
 * screen points. The helpers cell, move, press and click turn a row and column into a point on
 * screen: the sheet layout's visible rectangle for the cell, offset by the view's location on
 * screen. After each step settle waits for the event queue and the repaint. What got painted is
 * judged from screen captures: bright gives the light share inside a cell, and dark counts dark
 * pixels in a band around its edges.
 */
package com.mirafen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.Component;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JScrollBar;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import app.format.Margins;
import report.ChangeListener;
import report.Command;
import com.mirafen.util.TrialSwitch;
import example.Example;

/**
 * The view's layout pass, as a user meets it in the example's window: the mouse wheel and the
 * vertical bar's arrow scroll the grid, the selected cell (a merged one whole) is painted, the edit
 * bar names the cell clicked, and the modified and view-changed listeners hear of a change. The
 * clicks go through the screen (java.awt.Robot), so the test is skipped where there is no display.
 */
public class ViewLayoutPassTest
{
	/**
	 * Set by showTheExample. The drawing-mode test replaces both frame and view with its own.
	 */
	private JFrame frame;
	private View view;
	private Robot robot;

	@BeforeEach
	void showTheExample() throws Exception
	{
		// If the test is skipped here, frame stays null, which close checks for.
		assumeFalse(GraphicsEnvironment.isHeadless());
		TrialSwitch.off();
		Example.main(new String[0]);
		// If no showing frame has this title, frame stays null and the next line fails.
		for (Frame each : Frame.getFrames())
			if (each.isShowing() && each.getTitle().equals("Workbook"))
				frame = (JFrame) each;
		view = (View) frame.getContentPane().getComponent(0);
		robot = new Robot();
		// Lets the first layout pass and paint finish before any test reads cell rectangles or
		// bars.
		settle();
	}

	@AfterEach
	void close()
	{
		if (frame != null)
			frame.dispose();
		TrialSwitch.on();
	}

	@Test
	void theWheelAndTheVerticalBarsArrowScroll() throws Exception
	{
		// The click puts the pointer over the grid and gives the view the focus, so the wheel turn
		// reaches the view.
		click(2, 2);
		assertEquals(0, view.getTopRow());
		robot.mouseWheel(3);
		settle();
		int top = view.getTopRow();
		assertTrue(top > 0, "a wheel turn scrolls down");
		JScrollBar bar = bar(JScrollBar.VERTICAL);
		Point at = bar.getLocationOnScreen();
		// the arrow at the bar's lower end
		robot.mouseMove(at.x + bar.getWidth() / 2, at.y + bar.getHeight() - bar.getWidth() / 2);
		robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
		robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
		settle();
		assertEquals(top + 1, view.getTopRow(), "the bar's arrow scrolls one row");
	}

	@Test
	void eachScrollBarFollowsItsOwnSetting() throws Exception
	{
		// With the horizontal bar hidden, bar(HORIZONTAL) can only find the short bar that stays
		// at the bottom.
		view.setShowHScrollBar((short) 0);
		click(2, 2);
		assertTrue(bar(JScrollBar.VERTICAL).getHeight() > 100, "the vertical bar stays");
		assertTrue(bar(JScrollBar.HORIZONTAL).getWidth() < 60, "only the tabs' own small bar is left at the bottom");
	}

	@Test
	void theScrollBarsShowWithTheFrameAndFollowItsSize() throws Exception
	{
		// no click: the view has the focus the bars' automatic mode asks for as the frame shows
		assertTrue(bar(JScrollBar.VERTICAL) != null && bar(JScrollBar.HORIZONTAL).getWidth() > 100, "both bars shown");
		// The resize runs on the event thread, and settle then lets the layout pass place the bars
		// at the new size.
		SwingUtilities.invokeAndWait(() -> frame.setSize(600, 400));
		settle();
		JScrollBar bar = bar(JScrollBar.VERTICAL);
		assertTrue(bar.getX() + bar.getWidth() >= view.getWidth() && bar.getHeight() > view.getHeight() - 30, "along the new right edge");
	}

	@Test
	void theSelectedCellIsPainted() throws Exception
	{
		click(2, 2);
		// E6 is a plain cell, and its count stands for the gridlines alone. If E6 gives 20, C3
		// needs more than 120 to pass.
		assertTrue(dark(2, 2) > 4 * dark(5, 4) + 40, "the cursor's frame around C3, none around E6");
	}

	@Test
	void theEditBarNamesTheCellClicked() throws Exception
	{
		view.setText(3, 1, "there");
		view.setShowEditBar(true);
		settle();
		click(3, 1);
		RangeEditorView bar = view.sheetView.inlineEditor;
		// lastText is private, so it is read by reflection. It holds the cell name the edit bar
		// shows.
		Field label = RangeEditorView.class.getDeclaredField("lastText");
		label.setAccessible(true);
		assertEquals("B4", label.get(bar).toString());
		assertEquals("there", bar.editor.getText());
		click(4, 2);
		assertEquals("C5", label.get(bar).toString());
		assertEquals("", bar.editor.getText(), "the bar does not keep the old cell's text");
	}

	@Test
	void theModifiedAndViewChangedListenersHearOfAChange() throws Exception
	{
		// Index 0 counts modified events and index 1 counts view-changed events. An array lets the
		// lambdas change them.
		int[] heard = new int[2];
		view.addModifiedListener(e -> heard[0]++);
		view.addViewChangedListener(e -> heard[1]++);
		click(1, 1);
		// Only the modified count is reset, so events from the click do not count toward it.
		heard[0] = 0;
		view.setText(1, 1, "changed");
		settle();
		assertTrue(heard[0] > 0, "modified");
		assertTrue(heard[1] > 0, "view changed");
	}

	@Test
	void theActiveCellIsCutOutWhereTypingGoes() throws Exception
	{
		// a drag from A1 to C4: A1 is the active cell, C4 only the drag's end
		press(0, 0);
		move(3, 2);
		robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
		settle();
		assertEquals("A1:C4", view.getSelection());
		// Above 0.9 the cell is mostly light, and below 0.1 it is mostly dark.
		assertTrue(bright(0, 0) > 0.9 && bright(3, 2) < 0.1, "A1 cut out of the inverted range, C4 inverted");
		robot.keyPress(KeyEvent.VK_TAB);
		robot.keyRelease(KeyEvent.VK_TAB);
		settle();
		assertEquals(1, view.getActiveCol());
		assertTrue(bright(0, 1) > 0.9 && bright(0, 0) < 0.1, "Tab moves the cut-out on to B1");
	}

	@Test
	void theArrowKeysPaintTheSelectionAndAreHeard() throws Exception
	{
		int[] heard = new int[1];
		view.addSelectionChangedListener(e -> heard[0]++);
		click(0, 0);
		heard[0] = 0;
		key(KeyEvent.VK_DOWN);
		key(KeyEvent.VK_DOWN);
		key(KeyEvent.VK_RIGHT);
		assertEquals("B3", view.getSelection());
		// The same E6 baseline as in theSelectedCellIsPainted, now used for both the new cell and
		// the old one.
		assertTrue(dark(2, 1) > 4 * dark(5, 4) + 40 && dark(0, 0) < 4 * dark(5, 4) + 40, "the cursor's frame moved from A1 to B3");
		// Each of the three keys changes the selection once, so exactly three events must be
		// heard.
		assertEquals(3, heard[0], "each key is heard");
	}

	@Test
	void aSelectedMergedCellShowsItsTextMarkedWhole() throws Exception
	{
		view.setText(6, 0, "merged");
		view.setSelection("A7:C7");
		view.mergeCell();
		// A6 is the cell just above the merged area, so Down lands on the area.
		click(5, 0);
		robot.keyPress(KeyEvent.VK_DOWN);
		robot.keyRelease(KeyEvent.VK_DOWN);
		settle();
		assertEquals("A7:C7", view.getSelection(), "Down from A6");
		// Going to A1 first means the click on B7 reaches the merged area from outside it.
		click(0, 0);
		click(6, 1);
		assertEquals("A7:C7", view.getSelection(), "a click on B7");
		assertTrue(bright(6, 1) > 0.9 && bright(6, 2) > 0.9, "B7 and C7 cut out with A7, not inverted");
	}

	@Test
	void aSelectedObjectLeavesTheCellsUnmarked() throws Exception
	{
		GRObject box = view.addObject(GRObject.eRectangle, 1, 1, 2, 3);
		click(1, 4);
		// The rectangle is selected by this click on B3, as the object count then shows, while E2
		// stays the active cell.
		click(2, 1);
		assertEquals(1, view.getSelectedObjectCount());
		assertTrue(bright(1, 4) > 0.9, "no black block on E2, the active cell");
		robot.keyPress(KeyEvent.VK_DELETE);
		robot.keyRelease(KeyEvent.VK_DELETE);
		settle();
		assertEquals(0, view.getSelectedObjectCount());
		assertEquals("E2", view.getSelection());
		assertTrue(dark(1, 4) > 4 * dark(5, 4) + 40, "the object deleted, E2 has the cursor's frame again");
	}

	@Test
	void aMovedBlocksFirstCellIsActive() throws Exception
	{
		moveA1A3OntoH10();
		assertEquals("H10:H12", view.getSelection());
		// Row index 9 is row 10, so H10, the block's first cell, is active.
		assertEquals(9, view.getActiveRow());
		assertTrue(bright(9, 7) > 0.9 && bright(11, 7) < 0.1, "H10 cut out where typing goes, H12 inverted");
	}

	@Test
	void undoAndRedoOfAMovePaintTheSelection() throws Exception
	{
		List<Command> commands = new ArrayList<Command>();
		// Collects every command the controller reports. The last one after the move is taken as
		// the move.
		view.getSSController().addListener(new ChangeListener()
		{
			public void onEvent(Command command)
			{
				commands.add(command);
			}

			public boolean hasPending()
			{
				return false;
			}
		});
		moveA1A3OntoH10();
		Command move = commands.get(commands.size() - 1);
		// The command's own undo and redo are called directly, and settle lets the repaint show
		// the selection they leave.
		move.undo();
		settle();
		assertEquals("A1:A3", view.getSelection());
		assertTrue(bright(0, 0) > 0.9 && bright(2, 0) < 0.1 && dark(0, 0) > 4 * dark(5, 4) + 40, "A1:A3 framed and inverted, A1 cut out");
		move.redo();
		settle();
		assertTrue(bright(9, 7) > 0.9 && bright(11, 7) < 0.1 && bright(2, 0) > 0.9, "H10:H12 again, A3 plain");
	}

	@Test
	void aModeSetAsTheFrameShowsDrawsOnTheFirstDrag() throws Exception
	{
		// The example's frame is closed. A bare View in a new frame gets its mode in the same
		// event-thread task, right after setVisible.
		frame.dispose();
		SwingUtilities.invokeAndWait(() ->
		{
			frame = new JFrame("Drawing");
			view = new View();
			frame.getContentPane().add(view);
			frame.setSize(600, 400);
			frame.setVisible(true);
			try
			{
				view.setMode(GRObject.eTextBox);
			}
			catch (CellException e)
			{
				// setMode throws the checked CellException, which the invokeAndWait lambda cannot
				// throw, so it is wrapped.
				throw new IllegalStateException(e);
			}
		});
		settle();
		press(1, 1);
		move(4, 3);
		robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
		settle();
		assertEquals(GRObject.eTextBox, view.getFirstObject().getType(), "the drag draws a text box, it does not select cells");
	}

	/** Selects A1:A3 by a drag and drags the range's right edge on to H10:H12. */
	private void moveA1A3OntoH10() throws Exception
	{
		// Fills A1:A3 with 1, 2 and 3.
		for (int i = 0; i < 3; i++)
			view.setNumber(i, 0, i + 1);
		press(0, 0);
		move(2, 0);
		robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
		settle();
		Point origin = view.getLocationOnScreen();
		Margins from = cell(1, 0);
		Margins to = cell(10, 7);
		// The grab is on the right edge of A2, the middle cell of A1:A3, and the drop is on the
		// right edge of H11. The block keeps the same offset, so it lands on H10:H12.
		robot.mouseMove(origin.x + from.right, origin.y + (from.top + from.bottom) / 2);
		settle();
		robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
		robot.mouseMove(origin.x + to.right, origin.y + (to.top + to.bottom) / 2);
		settle();
		robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
		settle();
	}

	/** The longest of the shown bars that run this way. */
	private JScrollBar bar(int orientation)
	{
		JScrollBar found = null;
		// Counts only visible bars. Width plus height is used as the length, so the longest bar of
		// that orientation wins.
		for (Component each : view.getComponents())
			if (each instanceof JScrollBar && each.isVisible() && ((JScrollBar) each).getOrientation() == orientation && (found == null || each.getWidth() + each.getHeight() > found.getWidth() + found.getHeight()))
				found = (JScrollBar) each;
		return found;
	}

	private Margins cell(int row, int col)
	{
		Margins rect = new Margins();
		// A zero result from computeVisibleRect fails the test here.
		assertTrue(view.sheetView.getLayout().computeVisibleRect(row, col, row, col, rect) != 0);
		return rect;
	}

	private void click(int row, int col) throws Exception
	{
		press(row, col);
		robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
		settle();
	}

	private void press(int row, int col) throws Exception
	{
		move(row, col);
		robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
	}

	private void move(int row, int col) throws Exception
	{
		Margins rect = cell(row, col);
		Point origin = view.getLocationOnScreen();
		// The middle of the cell, in screen coordinates.
		robot.mouseMove(origin.x + (rect.left + rect.right) / 2, origin.y + (rect.top + rect.bottom) / 2);
		settle();
	}

	private void key(int code) throws Exception
	{
		robot.keyPress(code);
		robot.keyRelease(code);
		settle();
	}

	/** The share of light pixels inside the cell, three pixels in from its edges. */
	private double bright(int row, int col)
	{
		Margins rect = cell(row, col);
		Point origin = view.getLocationOnScreen();
		// The capture leaves out three pixels on each side of the cell, so gridlines and the
		// cursor's frame are not counted. A cell of 64 by 20 gives a capture of 58 by 14.
		BufferedImage image = robot.createScreenCapture(new Rectangle(origin.x + rect.left + 3, origin.y + rect.top + 3, rect.width() - 6, rect.height() - 6));
		int n = 0;
		for (int y = 0; y < image.getHeight(); y++)
			for (int x = 0; x < image.getWidth(); x++)
				if ((image.getRGB(x, y) & 0xFF) >= 128)
					n++;
		return n / (double) (image.getWidth() * image.getHeight());
	}

	/** The dark pixels on the screen in a band three pixels wide around the cell's edges. */
	private int dark(int row, int col)
	{
		Margins rect = cell(row, col);
		Point origin = view.getLocationOnScreen();
		// The capture reaches three pixels outside the cell's left and top edges and four past its
		// right and bottom. The six-pixel band is then measured from the capture's borders, so it
		// spans three pixels outside each edge and three inside. For a 64 by 20 cell the capture
		// is 71 by 27, and it counts columns x < 6 or x >= 65.
		BufferedImage image = robot.createScreenCapture(new Rectangle(origin.x + rect.left - 3, origin.y + rect.top - 3, rect.width() + 7, rect.height() + 7));
		int n = 0;
		for (int y = 0; y < image.getHeight(); y++)
			for (int x = 0; x < image.getWidth(); x++)
				if (x < 6 || y < 6 || x >= image.getWidth() - 6 || y >= image.getHeight() - 6)
					if ((image.getRGB(x, y) & 0xFF) < 64)
						n++;
		return n;
	}

	// the pass runs on the event thread after a change, and the repaint after it
	private void settle() throws Exception
	{
		// Three rounds of waiting for idle plus 100 ms each, so work queued by one event-thread
		// task, and the repaint after it, also get to run.
		for (int i = 0; i < 3; i++)
		{
			robot.waitForIdle();
			Thread.sleep(100);
		}
	}
}
