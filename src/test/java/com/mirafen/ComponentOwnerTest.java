package com.mirafen;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;

import javax.swing.JPanel;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

/**
 * The dialog base: OK and Enter in a text field accept, Cancel, Esc and closing the window do
 * not. A dialog needs a display, so the test is skipped where there is none (java.awt.headless).
 */
public class ComponentOwnerTest
{
	private static TextInputDialog dialog()
	{
		// A new dialog for each case, since each holds one accepted state.
		return new TextInputDialog(new JPanel(), "Name", "Sheet1", 1, 20);
	}

	@Test
	public void okAcceptsAndCancelDoesNot()
	{
		// A dialog needs a display, so the test is skipped when headless.
		assumeFalse(GraphicsEnvironment.isHeadless());
		TextInputDialog ok = dialog();
		ok.okButton.doClick();
		assertTrue(ok.isAccepted());
		TextInputDialog cancel = dialog();
		cancel.cancelButton.doClick();
		assertFalse(cancel.isAccepted());
		TextInputDialog enter = dialog();
		JTextField field = new JTextField();
		// Enter coming from a text field accepts the dialog.
		enter.keyPressed(new KeyEvent(field, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ENTER, '\n'));
		assertTrue(enter.isAccepted());
		TextInputDialog escape = dialog();
		// 27 is the escape character.
		escape.keyPressed(new KeyEvent(field, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ESCAPE, (char) 27));
		assertFalse(escape.isAccepted());
		TextInputDialog closed = dialog();
		// Closing the window counts as not accepting.
		closed.windowClosing(new WindowEvent(closed, WindowEvent.WINDOW_CLOSING));
		assertFalse(closed.isAccepted());
	}
}
