package com.mirafen;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import app.format.Margins;
import com.mirafen.util.TrialSwitch;

/**
 * Header texts: a column or row header shows its own text only, whatever the header before it
 * shows, and Esc cancels the (multi-line) prompt that asks for one.
 */
public class HeaderTextTest
{
	/**
	 * Switched off for the whole class and back on after it, so later classes start with it on.
	 */
	@BeforeAll
	static void trialOff()
	{
		TrialSwitch.off();
	}

	@AfterAll
	static void trialOn()
	{
		TrialSwitch.on();
	}

	@Test
	void aHeaderIsPaintedWithItsOwnTextOnly() throws Exception
	{
		// the same texts on column B and row 3, once after headers with texts of their own
		View plain = headers(false);
		View after = headers(true);
		BufferedImage plainImage = paint(plain);
		BufferedImage afterImage = paint(after);
		CellGridView grid = after.sheetView.getLayout();
		Margins column = new Margins();
		assertTrue(grid.computeVisibleRect(0, 1, 0, 1, column) != 0);
		Margins row = new Margins();
		assertTrue(grid.computeVisibleRect(2, 0, 2, 0, row) != 0);
		// Column B's header band runs from its left to right, above its first row; row 3's lies
		// left of its first column. Pixels must match exactly.
		assertTrue(same(plainImage, afterImage, column.left, 0, column.right, column.top), "header of column B");
		assertTrue(same(plainImage, afterImage, 0, row.top, row.left, row.bottom), "header of row 3");
	}

	@Test
	void escCancelsTheMultiLineTextPrompt()
	{
		// The dialog needs a display; under a headless toolkit the test is skipped, not failed.
		assumeFalse(GraphicsEnvironment.isHeadless());
		TextInputDialog prompt = new TextInputDialog(new JPanel(), "Header Text", "Price", 4, 50);
		assertTrue(prompt.isDisplayable());
		javax.swing.JComponent area = prompt.getDefaultFocus();
		KeyEvent escape = new KeyEvent(area, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ESCAPE, (char) 27);
		// Esc is handed straight to the area's key listeners, not through the event queue, so the
		// prompt is closed by the end of this loop.
		KeyListener[] listeners = area.getKeyListeners();
		for (int i = 0; i < listeners.length; i++)
			listeners[i].keyPressed(escape);
		// the prompt is closed (disposed), not accepted
		assertFalse(prompt.isDisplayable());
		assertFalse(prompt.isAccepted());
	}

	private static View headers(boolean before) throws CellException
	{
		View view = new View();
		view.setSize(600, 300);
		view.doLayout();
		view.setAllowEditHeaders(true);
		if (before)
		{
			// Texts on column A and row 2, the headers just before the ones checked.
			view.setColText(0, "Price");
			view.setRowText(1, "Second");
		}
		view.setColText(1, "Cost");
		view.setRowText(2, "Third");
		return view;
	}

	/** The view painted into an image (600 by 300), on the event thread, into the clip that Swing always sets. */
	static BufferedImage paint(View view) throws Exception
	{
		BufferedImage image = new BufferedImage(600, 300, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setClip(0, 0, 600, 300);
		// invokeAndWait blocks until the paint ends on the event thread; an exception thrown there
		// comes back wrapped in an InvocationTargetException.
		SwingUtilities.invokeAndWait(() -> view.paint(g));
		g.dispose();
		return image;
	}

	private static boolean same(BufferedImage a, BufferedImage b, int left, int top, int right, int bottom)
	{
		// Exact ARGB match pixel by pixel; the first difference ends the scan.
		for (int y = top; y < bottom; y++)
			for (int x = left; x < right; x++)
				if (a.getRGB(x, y) != b.getRGB(x, y))
					return false;
		return true;
	}
}
