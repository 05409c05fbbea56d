package com.mirafen.dialog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.util.function.Consumer;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.mirafen.TextInputDialog;
import com.mirafen.View;
import com.mirafen.util.TrialSwitch;

/**
 * The dialogs on a view: a message box and the text prompt return what is chosen or typed, DeleteDlg
 * deletes the selected range the way the chosen button says, PasswordDialog hands back what was
 * typed once OK is pressed, and a measurement prompt shows a bad value in the view's message box. A
 * dialog needs a display, so the tests are skipped where there is none.
 */
public class DialogsTest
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

	@Test
	public void deleteShiftsTheCellsChosen() throws Exception
	{
		// Skipped where there is no display.
		assumeFalse(GraphicsEnvironment.isHeadless());
		View view = new View();
		// B1 holds 5 and A2 holds 7; only A1 is selected.
		view.setNumber(0, 1, 5);
		view.setNumber(1, 0, 7);
		view.setSelection(0, 0, 0, 0);
		DeleteDlg left = new DeleteDlg(view);
		// The first option shifts cells left, so B1's 5 moves into A1.
		left.optionButtons[0].setSelected(true);
		left.okButton.doClick();
		assertEquals(5, view.getNumber(0, 0), 0);
		DeleteDlg up = new DeleteDlg(view);
		// The second option shifts cells up, so A2's 7 moves into A1.
		up.optionButtons[1].setSelected(true);
		up.okButton.doClick();
		assertEquals(7, view.getNumber(0, 0), 0);
	}

	@Test
	public void passwordIsWhatWasTypedOnOk() throws Exception
	{
		assumeFalse(GraphicsEnvironment.isHeadless());
		View view = new View();
		PasswordDialog ok = new PasswordDialog(view);
		((JTextField) ok.getDefaultFocus()).setText("secret");
		ok.okButton.doClick();
		assertEquals("secret", ok.getPassword());
		PasswordDialog cancel = new PasswordDialog(view);
		((JTextField) cancel.getDefaultFocus()).setText("secret");
		cancel.cancelButton.doClick();
		assertNull(cancel.getPassword());
	}

	@Test
	public void messageBoxAndPromptReturnWhatIsChosenOrTyped() throws Exception
	{
		assumeFalse(GraphicsEnvironment.isHeadless());
		View view = new View();
		// Set up before messageBox, which blocks until its dialog is closed.
		answer(JDialog.class, dialog -> find(dialog, AbstractButton.class, UIManager.getString("OptionPane.noButtonText")).doClick());
		// 8 is what messageBox returns when No is pressed.
		assertEquals(8, view.messageBox("Keep the changes?", "Book", (short) 12));
		// The prompt places itself over the view, so the view is shown in a window.
		JFrame frame = new JFrame();
		frame.add(view);
		frame.setSize(300, 200);
		frame.setVisible(true);
		// Waits until the frame is on screen before the prompt is opened.
		while (!view.isShowing())
			Thread.sleep(20);
		answer(TextInputDialog.class, dialog -> {
			find(dialog, JTextField.class, null).setText("Summer");
			((TextInputDialog) dialog).okButton.doClick();
		});
		assertEquals("Summer", view.getUiHandler().promptText("Sheet Name", "Sheet1", 1, 40, -1, -1));
		frame.dispose();
	}

	@Test
	public void measurementShowsABadValueAndTakesANewOne() throws Exception
	{
		assumeFalse(GraphicsEnvironment.isHeadless());
		View view = new View();
		JTextField field = new JTextField("abc");
		// applySelection is replaced so the value parsed comes from this field.
		MeasurementDialog width = new MeasurementDialog(view, "Width", true)
		{
			protected void applySelection()
			{
				parseValue(field.getText(), 1);
			}
		};
		// Enter on "abc": the view's message box says why, and the dialog stays open.
		String[] shown = new String[1];
		answer(JDialog.class, dialog -> {
			shown[0] = (String) find(dialog, JOptionPane.class, null).getMessage();
			find(dialog, AbstractButton.class, UIManager.getString("OptionPane.okButtonText")).doClick();
		});
		width.keyPressed(new KeyEvent(field, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ENTER, '\n'));
		assertEquals("You have entered an invalid value.", shown[0]);
		// A bad value leaves the dialog not accepted.
		assertFalse(width.isAccepted());
		field.setText("10");
		width.keyPressed(new KeyEvent(field, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ENTER, '\n'));
		assertTrue(width.isAccepted());
		assertEquals("10", width.formatValue());
	}

	// Answers the next modal dialog of the type that shows, from the event thread.
	private static void answer(Class<? extends JDialog> type, Consumer<JDialog> action)
	{
		Thread thread = new Thread(() -> {
			while (true)
			{
				for (Window window : Window.getWindows())
				{
					if (type.isInstance(window) && window.isShowing())
					{
						// The action runs on the event thread, since Swing components are touched
						// there.
						SwingUtilities.invokeLater(() -> action.accept((JDialog) window));
						return;
					}
				}
				try
				{
					Thread.sleep(20);
				}
				catch (InterruptedException e)
				{
					return;
				}
			}
		});
		// A daemon thread, so a dialog that never shows does not keep the JVM running.
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * Depth first, the first match in component order, or null. Text may be given only when the
	 * type is a button, since the child is cast to AbstractButton.
	 */
	private static <T extends Component> T find(Container parent, Class<T> type, String text)
	{
		for (Component child : parent.getComponents())
		{
			if (type.isInstance(child) && (text == null || text.equals(((AbstractButton) child).getText())))
				return type.cast(child);
			if (child instanceof Container)
			{
				T found = find((Container) child, type, text);
				if (found != null)
					return found;
			}
		}
		return null;
	}
}
