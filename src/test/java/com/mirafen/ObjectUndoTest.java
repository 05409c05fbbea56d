/*
 * Each test adds a rectangle and paints to lay it out. It then clicks the middle of the shape's
 * offset box to select it, before a drag or the Delete key acts on it through the View's UI
 * handler. A listener on the controller collects every Command fired, and the last one is undone
 * and redone by hand.
 */
package com.mirafen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Graphics;
import java.awt.event.InputEvent;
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

import report.ChangeListener;
import report.Command;

/**
 * The undo steps of drawing objects as the host receives them (report.Controller.fireCommand):
 * undo of an object moved with the mouse puts it back where it was, and redo moves it again.
 */
public class ObjectUndoTest
{
	/**
	 * TrialSwitch stays off for every test here and is turned back on after the last one.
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

	View view;
	/**
	 * This is filled by the listener added in setUp; its last entry is the step under test.
	 */
	final List<Command> commands = new ArrayList<Command>();

	@BeforeEach
	void setUp() throws Exception
	{
		view = new View();
		view.setSize(600, 300);
		view.doLayout();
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
	}

	@Test
	void undoOfAMoveBringsTheObjectBackToItsPlace() throws Exception
	{
		// The rectangle's left and top are 1,1, and it is 1.5 columns wide and 3 rows high.
		GRObject box = view.addObject(GRObject.eRectangle, 1, 1, 1.5, 3);
		paint();
		app.format.Margins place = view.sheetView.getLayout().findShape(box).offset;
		int x = (place.left + place.right) / 2;
		int y = (place.top + place.bottom) / 2;
		// a click selects the object, a drag of its body moves it
		drag(x, y, 0, 0);
		// A drag of 150 by 100 pixels from the same point moves it more than a column and a row
		// on, as checked next.
		drag(x, y, 150, 100);
		double movedX = box.getPos().getX1();
		double movedY = box.getPos().getY1();
		assertTrue(movedX > 2 && movedY > 2);

		Command move = commands.get(commands.size() - 1);
		move.undo();
		// assertSame shows that undo restores the same object, not a copy, and it must be at
		// exactly its old 1,1.
		assertSame(box, view.getFirstObject());
		assertEquals(1, box.getPos().getX1(), 0);
		assertEquals(1, box.getPos().getY1(), 0);
		move.redo();
		assertSame(box, view.getFirstObject());
		assertEquals(movedX, box.getPos().getX1(), 0);
		assertEquals(movedY, box.getPos().getY1(), 0);
	}

	@Test
	void undoOfADeleteKeyBringsTheObjectBack() throws Exception
	{
		GRObject box = view.addObject(GRObject.eRectangle, 1, 1, 1.5, 3);
		paint();
		app.format.Margins place = view.sheetView.getLayout().findShape(box).offset;
		drag((place.left + place.right) / 2, (place.top + place.bottom) / 2, 0, 0);
		// Delete, pressed with no modifiers while the rectangle is selected, removes it.
		view.getUiHandler().keyPressed(new java.awt.event.KeyEvent(view, java.awt.event.KeyEvent.KEY_PRESSED, 0, 0, java.awt.event.KeyEvent.VK_DELETE, java.awt.event.KeyEvent.CHAR_UNDEFINED));
		assertEquals(null, view.getFirstObject());
		Command delete = commands.get(commands.size() - 1);
		delete.undo();
		assertSame(box, view.getFirstObject());
		// The View is painted again before the position is read back.
		paint();
		assertEquals(1, box.getPos().getX1(), 0);
		delete.redo();
		assertEquals(null, view.getFirstObject());
	}

	/** Presses the mouse at x, y, drags it by dx, dy and lets it go. */
	private void drag(int x, int y, int dx, int dy)
	{
		app.ui.Palette host = view.getUiHandler();
		// The mouse is pressed, moved halfway, moved to the end and released with the first button
		// held; a dx and dy of 0 make it a click.
		host.mousePressed(new MouseEvent(view, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON1_MASK, x, y, 1, false));
		host.mouseDragged(new MouseEvent(view, MouseEvent.MOUSE_DRAGGED, 0, InputEvent.BUTTON1_MASK, x + dx / 2, y + dy / 2, 1, false));
		host.mouseDragged(new MouseEvent(view, MouseEvent.MOUSE_DRAGGED, 0, InputEvent.BUTTON1_MASK, x + dx, y + dy, 1, false));
		host.mouseReleased(new MouseEvent(view, MouseEvent.MOUSE_RELEASED, 0, InputEvent.BUTTON1_MASK, x + dx, y + dy, 1, false));
	}

	private void paint() throws Exception
	{
		// The View is laid out again before each paint. The image is thrown away; only the layout
		// and shapes the paint leaves are used.
		view.doLayout();
		Graphics g = new BufferedImage(600, 300, BufferedImage.TYPE_INT_RGB).getGraphics();
		g.setClip(0, 0, 600, 300);
		SwingUtilities.invokeAndWait(() -> view.paint(g));
	}
}
