package com.mirafen.dialog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.event.MouseEvent;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import app.widgets.ColorSelector;
import com.mirafen.View;
import com.mirafen.util.TrialSwitch;

/**
 * The settings page with the back and extra colour choosers, opened for a View: a swatch clicked
 * and OK set the view's back colour.
 */
public class SettingsPageTest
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

	/** A dialog of the one page, laid out with its OK button. */
	private static class ColorSettings extends SettingsDialog
	{
		final ColorPairPanel page = new ColorPairPanel(this);

		ColorSettings(View view)
		{
			super(view, "Colors");
			getContentPane().add(page, "Center");
			getContentPane().add(okButton, "South");
			// OK goes to the dialog's own handler, which applies the page.
			okButton.addActionListener(this);
			pack();
		}
	}

	@Test
	void swatchClickedAndOkSetTheBackColor() throws Exception
	{
		assumeFalse(GraphicsEnvironment.isHeadless());
		View view = new View();
		// the dialog places itself over the view, so the view is shown in a window
		JFrame frame = new JFrame();
		frame.add(view);
		frame.setSize(300, 200);
		frame.setVisible(true);
		while (!view.isShowing())
			Thread.sleep(20);
		ColorSettings dialog = new ColorSettings(view);
		// the first chooser, under the "Back Color" label
		ColorSelector chooser = firstChooser(dialog.page);
		Throwable[] failure = new Throwable[1];
		// show() below is modal and blocks, so the click and OK come from another thread.
		Thread clicker = new Thread(() -> {
			try
			{
				// The swatches can only be clicked once the chooser is on screen.
				while (!chooser.isShowing())
					Thread.sleep(20);
				SwingUtilities.invokeAndWait(() -> {
					// the third swatch (palette index 10, red): below the "Automatic" line, past two
					// swatches of 14 and gaps of 4
					for (int id : new int[] { MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED })
						chooser.dispatchEvent(new MouseEvent(chooser, id, 0, 0, 47, 29, 1, false, MouseEvent.BUTTON1));
					dialog.okButton.doClick();
				});
			}
			catch (Throwable t)
			{
				// The failure is kept for the assert and the dialog closed, so the modal show
				// returns instead of waiting for ever.
				failure[0] = t;
				dialog.dispose();
			}
		});
		clicker.setDaemon(true);
		clicker.start();
		// shown on the event thread, as the program shows it, so its painting does not race the
		// screen's
		SwingUtilities.invokeAndWait(dialog::show);
		// A failure inside the clicker thread is reported here.
		assertEquals(null, failure[0]);
		frame.dispose();
		assertEquals(Color.RED, view.getBackColor());
	}

	/**
	 * Depth first, the first ColorSelector in component order, or null.
	 */
	private static ColorSelector firstChooser(Container parent)
	{
		for (Component child : parent.getComponents())
		{
			ColorSelector found = child instanceof ColorSelector ? (ColorSelector) child
					: child instanceof Container ? firstChooser((Container) child) : null;
			if (found != null)
				return found;
		}
		return null;
	}
}
