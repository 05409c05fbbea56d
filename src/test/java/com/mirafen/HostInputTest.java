/*
 * Feeds Swing mouse and key events to a CellPanel's UI handler attached to a report view and a
 * Controller subclass. The Editor subclass records each click and typed character it receives, so
 * the first test can check exactly what reached it and in what order. The second test makes
 * scrolling throw, lets the exception leave the wheel handler, and then checks from another thread
 * that the book's ThreadContext lock can still be taken. The trial switch is turned off before the
 * tests and back on after them.
 */
package com.mirafen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.mirafen.util.ThreadContext;
import com.mirafen.util.TrialSwitch;

import report.ChartModel;
import report.Controller;
import report.ReportComponent;

/**
 * Input on the Swing host: the component's adapter hands a mouse press and a typed key to the
 * controller, through the handleClick and handleChar that the editor implements.
 */
public class HostInputTest
{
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

	/** The editor's side: what reached it. */
	static class Editor extends Controller
	{
		/**
		 * Each handled event adds one entry, giving a record in arrival order.
		 */
		String seen = "";

		Editor(ReportComponent view)
		{
			super(view);
		}

		public boolean handleClick(FocusAware element, int x, int y)
		{
			seen += "click " + x + "," + y + ";";
			// Returning true reports the event as handled.
			return true;
		}

		public boolean handleChar(FocusAware element, char ch)
		{
			seen += "char " + ch + ";";
			return true;
		}
	}

	@Test
	public void pressAndKeyReachTheEditor()
	{
		CellPanel panel = new CellPanel();
		CellComponent adapter = (CellComponent) panel.getUiHandler();
		ChartModel book = new ChartModel();
		book.setFormat(new ThreadContext());
		ReportComponent view = new ReportComponent(book, adapter)
		{
			public app.format.Palette createPainter()
			{
				return null;
			}
		};
		Editor editor = new Editor(view);
		adapter.attach(view, editor);

		// A press and release at the same point form one click; the expected record holds a single
		// click entry for the pair.
		adapter.mousePressed(new MouseEvent(panel, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON1_MASK, 12, 34, 1, false));
		adapter.mouseReleased(new MouseEvent(panel, MouseEvent.MOUSE_RELEASED, 0, InputEvent.BUTTON1_MASK, 12, 34, 1, false));
		KeyEvent typed = new KeyEvent(panel, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, 'q');
		adapter.keyTyped(typed);

		assertEquals("click 12,34;char q;", editor.seen);
		// Handling the typed key marks the event consumed, so other listeners can see it was used.
		assertTrue(typed.isConsumed());
	}

	@Test
	public void wheelThatFailsLeavesTheBookFree() throws InterruptedException
	{
		CellPanel panel = new CellPanel();
		CellComponent adapter = (CellComponent) panel.getUiHandler();
		ChartModel book = new ChartModel();
		ThreadContext context = new ThreadContext();
		book.setFormat(context);
		ReportComponent view = new ReportComponent(book, adapter)
		{
			public app.format.Palette createPainter()
			{
				return null;
			}
		};
		Editor editor = new Editor(view)
		{
			public void scrollBy(int index)
			{
				// Makes the wheel handler fail partway, after any lock it takes has been acquired.
				throw new IllegalStateException("no rows to scroll");
			}
		};
		adapter.attach(view, editor);

		MouseWheelEvent wheel = new MouseWheelEvent(panel, MouseEvent.MOUSE_WHEEL, 0, 0, 12, 34, 0, false,
			MouseWheelEvent.WHEEL_UNIT_SCROLL, 3, 1);
		// The exception passes out of the adapter instead of being swallowed.
		assertThrows(IllegalStateException.class, () -> adapter.mouseWheelMoved(wheel));

		// another thread, as a background recalc or paint would, can still take the book's lock
		Thread other = new Thread(() -> {
			context.lock();
			context.unlock();
		});
		// As a daemon, a thread stuck on the lock cannot keep the JVM running after the test.
		other.setDaemon(true);
		other.start();
		// It waits up to two seconds; if the thread is still alive, the lock was left held.
		other.join(2000);
		assertFalse(other.isAlive());
	}
}
