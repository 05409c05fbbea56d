package com.mirafen;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.datatransfer.StringSelection;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.mirafen.util.TrialSwitch;

import app.ui.WorkbookTransferable;

/**
 * Copy and paste through the view's clipboard: copied cells land at the selected cell with their
 * formulas' references moved along, and tabbed text lands at the active cell.
 */
public class ClipboardTest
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
	public void pastedCellsAndTextLandAtTheTarget() throws Exception
	{
		View view = new View();
		view.setNumber(0, 0, 5);
		view.setFormula(0, 1, "A1*2");
		view.setSelection(0, 0, 0, 1);
		view.editCopy();
		view.setSelection(6, 2, 6, 2);
		view.editPaste();
		assertEquals(5, view.getNumber(6, 2), 0);
		assertEquals("C7*2", view.getFormula(6, 3));
		assertEquals(10, view.getNumber(6, 3), 0);

		WorkbookTransferable.getClipboard().setContents(new StringSelection("1\t2\n3\tx\n"), null);
		view.setActiveCell(1, 4);
		view.editPaste();
		assertEquals(2, view.getNumber(1, 5), 0);
		assertEquals(3, view.getNumber(2, 4), 0);
		assertEquals("x", view.getText(2, 5));
	}
}
