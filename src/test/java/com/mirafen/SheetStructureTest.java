package com.mirafen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Graphics;
import java.awt.image.BufferedImage;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.mirafen.util.TrialSwitch;

/**
 * Sheets through View: a new or formatted sheet keeps the view and its writes to itself, deleting
 * the active sheet leaves the view on a sheet the book has, sheets added by setNumSheets show in
 * the tab bar at once, formulas that a deleted or moved sheet rewrites are calculated again, a
 * bad sheet name is refused with its own code, and a copied sheet has its source's rules only.
 */
public class SheetStructureTest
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

	private static View threeSheets() throws CellException
	{
		View view = new View();
		// Two sheets go in after the first, and the view is left on Sheet2, at index 1.
		view.insertSheets(1, 2);
		return view;
	}

	@Test
	void deletingTheActiveLastSheetLeavesTheViewOnALiveSheet() throws Exception
	{
		View view = threeSheets();
		view.setSheet(2);
		// Deleting the shown last sheet moves the view to index 1, and writes must go there.
		view.deleteSheets(2, 1);
		assertEquals(2, view.getNumSheets());
		assertEquals(1, view.getSheet());
		view.setText(0, 0, "here");
		assertEquals("here", view.getBook().getSheet(1).getCellText(0, 0));
	}

	@Test
	void aNewBookLeavesTheViewOnItsSheet() throws Exception
	{
		View view = threeSheets();
		view.setSheet(2);
		view.initWorkbook();
		assertEquals(1, view.getNumSheets());
		assertEquals(0, view.getSheet());
		view.setText(0, 0, "here");
		assertEquals("here", view.getBook().getSheet(0).getCellText(0, 0));
	}

	@Test
	void aCellWrittenOnAnInsertedSheetGoesThereOnly() throws Exception
	{
		View view = threeSheets();
		assertEquals(1, view.getSheet());
		view.setNumber(0, 0, 7);
		assertEquals("7", view.getBook().getSheet(1).getCellText(0, 0));
		assertEquals("", view.getBook().getSheet(0).getCellText(0, 0));
	}

	@Test
	void formattingTheShownSheetKeepsTheViewOnIt() throws Exception
	{
		View view = threeSheets();
		view.setSheet(2);
		view.setSheet(0);
		view.setCellFormat(view.getCellFormat(), 1, 1, 2, 2);
		assertEquals(0, view.getSheet());
	}

	@Test
	void formulasRewrittenByDeletingOrMovingSheetsAreCalculatedAgain() throws Exception
	{
		View view = threeSheets();
		view.insertSheets(3, 1);
		// Sheet2, Sheet3 and Sheet4 hold 1, 5 and 100 in A1.
		view.getBook().getSheet(1).setNumber(0, 0, 1);
		view.getBook().getSheet(2).setNumber(0, 0, 5);
		view.getBook().getSheet(3).setNumber(0, 0, 100);
		view.setSheet(0);
		view.setFormula(0, 0, "Sheet3!A1*2");
		view.setFormula(0, 1, "SUM(Sheet2:Sheet3!A1)");
		// 1 + 5 = 6.
		assertEquals("6", view.getText(0, 1));
		// Sheet4 moved between Sheet2 and Sheet3 falls inside the 3-D range
		view.setSheet(3);
		// The order is now Sheet1, Sheet2, Sheet4, Sheet3, so the sum reads 1 + 100 + 5 = 106.
		view.moveSheet(2);
		view.setSheet(0);
		assertEquals("SUM(Sheet2:Sheet3!A1)", view.getFormula(0, 1));
		assertEquals("106", view.getText(0, 1));
		// Index 3 is now Sheet3. A1's reference becomes #REF!, and the 3-D range ends at Sheet4: 1
		// + 100 = 101.
		view.deleteSheets(3, 1);
		assertEquals("#REF!A1*2", view.getFormula(0, 0));
		assertEquals("#REF!", view.getText(0, 0));
		assertEquals("SUM(Sheet2:Sheet4!A1)", view.getFormula(0, 1));
		assertEquals("101", view.getText(0, 1));
	}

	@Test
	void aDuplicateOrEmptySheetNameIsRefusedWithItsCode() throws Exception
	{
		View view = threeSheets();
		// "sheet1" differs from Sheet1 only in case and still counts as a duplicate.
		CellException duplicate = assertThrows(CellException.class, () -> view.setSheetName(1, "sheet1"));
		assertEquals(CellException.DUPLICATE_SHEET_NAME, duplicate.getError());
		CellException empty = assertThrows(CellException.class, () -> view.setSheetName(1, ""));
		assertEquals(CellException.INVALID_NAME, empty.getError());
		// The name is unchanged after both refusals.
		assertEquals("Sheet2", view.getSheetName(1));
	}

	@Test
	void aCopiedSheetCarriesItsSourcesValidationAndConditionalFormatOnly() throws Exception
	{
		View source = new View();
		source.setSize(400, 200);
		source.setNumber(0, 1, 50);
		source.setNumber(0, 2, 50);
		CellFormatsTest.rules(source, 0, 1, 0, 0);
		source.getBook().copySheet(0, 1);
		source.setSheet(1);
		assertSourceRules(source);
		// a target whose own rule turned C1 red
		View view = new View();
		view.setSize(400, 200);
		view.setSelection(0, 2, 0, 2);
		CellFormatsTest.redOverTen(view);
		// Copying over the target must drop its own rule, or C1's copied 50 would be red.
		view.CopySheetFromBook(source, 0, 0);
		assertSourceRules(view);
	}

	/** The shown sheet has the rules of the source above: A1 refuses 12, B1's 50 is red, C1's is not. */
	private static void assertSourceRules(View view) throws Exception
	{
		assertTrue(CellFormatsTest.redIn(view, 0, 1) > 10);
		assertEquals(0, CellFormatsTest.redIn(view, 0, 2));
		CellFormatsTest.enter(view, CellFormatsTest.formulaBar(view), 0, "12");
		// The refusal leaves the edit open. Cancelling it keeps A1 empty.
		view.cancelEdit();
		assertEquals("", view.getEntry(0, 0));
	}

	@Test
	void sheetsAddedBySetNumSheetsShowInTheTabBarAtOnce() throws Exception
	{
		View view = new View();
		view.setSize(640, 300);
		view.doLayout();
		// With one sheet, nothing is painted there.
		assertEquals(0, tabsPastTheFirst(view));
		view.setNumSheets(3);
		assertTrue(tabsPastTheFirst(view) > 100, "the tabs of Sheet2 and Sheet3 are painted next to Sheet1's");
	}

	/** The light pixels (tab outlines and names) on the grey tab bar right of the first tab, as painted. */
	private static int tabsPastTheFirst(View view) throws Exception
	{
		BufferedImage image = new BufferedImage(640, 300, BufferedImage.TYPE_INT_RGB);
		Graphics g = image.getGraphics();
		g.setClip(0, 0, 640, 300);
		SwingUtilities.invokeAndWait(() -> view.paint(g));
		int n = 0;
		// The bottom 16 rows, from 120 to 319 across, where later tabs are painted. A blue value
		// over 160 counts as light.
		for (int y = 284; y < 300; y++)
			for (int x = 120; x < 320; x++)
				if ((image.getRGB(x, y) & 0xFF) > 160)
					n++;
		return n;
	}
}
