package com.mirafen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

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
		// Turned off once for the whole class and turned back on after it, so later test classes
		// find it on.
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
		 * Each call is appended in order, so one assertion checks the order, the count and the
		 * arguments.
		 */
		String seen = "";

		Editor(ReportComponent view)
		{
			super(view);
		}

		public boolean handleClick(FocusAware element, int x, int y)
		{
			seen += "click " + x + "," + y + ";";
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
		// Nothing in this test paints, so the view is given no painter.
		ReportComponent view = new ReportComponent(book, adapter)
		{
			public app.format.Palette createPainter()
			{
				return null;
			}
		};
		Editor editor = new Editor(view);
		adapter.attach(view, editor);

		// A press and a release at the same point make one click, which reaches the editor as
		// handleClick with the point 12,34 unchanged.
		adapter.mousePressed(new MouseEvent(panel, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON1_MASK, 12, 34, 1, false));
		adapter.mouseReleased(new MouseEvent(panel, MouseEvent.MOUSE_RELEASED, 0, InputEvent.BUTTON1_MASK, 12, 34, 1, false));
		KeyEvent typed = new KeyEvent(panel, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, 'q');
		adapter.keyTyped(typed);

		assertEquals("click 12,34;char q;", editor.seen);
		// The typed key must come back consumed, not only reach the editor.
		assertTrue(typed.isConsumed());
	}
}
