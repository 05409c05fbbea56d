package com.mirafen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.datatransfer.StringSelection;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import app.ui.WorkbookTransferable;
import com.mirafen.util.TrialSwitch;

/**
 * The clipboard through a View: a range cut and pasted elsewhere, a copy pasted as values only,
 * and text from another program pasted at the active cell. Headless, the program keeps its own
 * clipboard (WorkbookTransferable.getClipboard).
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
	void cutRangeIsPastedWithValuesFormatsAndFormulas() throws Exception
	{
		View view = new View();
		// A1 holds 2.5, made bold; A2 holds =A1*2.
		view.setNumber(0, 0, 2.5);
		view.setFormula(1, 0, "A1*2");
		CellFormat format = view.getCellFormat(0, 0, 0, 0);
		format.setFontBold(true);
		view.setCellFormat(format, 0, 0, 0, 0);

		// Cutting A1:A2 and pasting at C3 moves the formula to C3*2, which gives 5. It also keeps
		// the bold and empties the source cells.
		view.setSelection(0, 0, 1, 0);
		view.editCut();
		view.setSelection(2, 2, 2, 2);
		view.editPaste();

		assertEquals(2.5, view.getNumber(2, 2));
		assertEquals("C3*2", view.getFormula(3, 2));
		assertEquals(5, view.getNumber(3, 2));
		assertTrue(view.getCellFormat(2, 2, 2, 2).isFontBold());
		assertEquals("", view.getText(0, 0));
		assertEquals("", view.getText(1, 0));
	}

	@Test
	void copyIsPastedAsValuesOnly() throws Exception
	{
		View view = new View();
		view.setNumber(0, 0, 3);
		view.setFormula(0, 1, "A1+1");
		view.setSelection(0, 0, 0, 1);
		view.editCopy();
		view.setSelection(4, 0, 4, 0);
		// Pasted here as values only: B5 must hold 4, not a formula.
		view.editPasteSpecial((short) 2);

		assertEquals(3, view.getNumber(4, 0));
		assertEquals(4, view.getNumber(4, 1));
		// B5 holds 4, not a formula over A5
		view.setNumber(4, 0, 10);
		assertEquals(4, view.getNumber(4, 1));
		// the source stays
		assertEquals("A1+1", view.getFormula(0, 1));

		// text another program put on the clipboard goes in from the active cell
		WorkbookTransferable.getClipboard().setContents(new StringSelection("7\t8"), null);
		view.setSelection(5, 1, 5, 1);
		view.editPaste();
		assertEquals(7, view.getNumber(5, 1));
		assertEquals(8, view.getNumber(5, 2));
	}
}
