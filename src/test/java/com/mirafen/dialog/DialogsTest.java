package com.mirafen.dialog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.GraphicsEnvironment;

import javax.swing.JTextField;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.mirafen.View;
import com.mirafen.util.TrialSwitch;

/**
 * The dialogs on a view: DeleteDlg deletes the selected range the way the chosen button says, and
 * PasswordDialog hands back what was typed once OK is pressed. A dialog needs a display, so the
 * tests are skipped where there is none. Waits in src/test/pending until View joins the build.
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
		assumeFalse(GraphicsEnvironment.isHeadless());
		View view = new View();
		view.setNumber(0, 1, 5);
		view.setNumber(1, 0, 7);
		view.setSelection(0, 0, 0, 0);
		DeleteDlg left = new DeleteDlg(view);
		left.optionButtons[0].setSelected(true);
		left.okButton.doClick();
		assertEquals(5, view.getNumber(0, 0), 0);
		DeleteDlg up = new DeleteDlg(view);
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
}
