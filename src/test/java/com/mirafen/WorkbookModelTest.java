/*
 * setUp gives each test a View whose book has two sheets. Sheet2!A1 holds 7, and Sheet1!A1 holds
 * the formula Sheet2!A1*2, which gives 14. The tests work on the book and its sheets directly, or
 * through the view where cells and names are set.
 */
package com.mirafen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mirafen.util.TrialSwitch;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The model as the view uses it: cells and a defined name in formulas, sheets inserted, renamed,
 * moved and deleted with the formulas that refer to them, merged areas, a region's areas and a
 * whole book brought back by its undo step.
 */
public class WorkbookModelTest
{
	View view;
	Workbook book;
	AxisMetrics first;

	@BeforeEach
	public void setUp() throws Exception
	{
		TrialSwitch.off();
		view = new View();
		book = view.getBook();
		book.insertSheets(1, 1);
		first = book.getSheet(0);
		book.getSheet(1).setNumber(0, 0, 7);
		first.setFormula(0, 0, "Sheet2!A1*2", 0);
	}

	@Test
	public void formulasFollowTheirSheets() throws Exception
	{
		book.getSheet(1).setName("Data");
		assertEquals("Data!A1*2", first.getFormula(0, 0, 0));
		// The sheet inserted at 0 moves Data to index 2, and moveSheet then puts Data first.
		book.insertSheets(0, 1);
		book.moveSheet(2, 0);
		book.recalc();
		assertEquals(0, book.findSheet("Data"));
		// 7 times 2 is 14, and the result holds even though both sheets have moved.
		assertEquals(14, book.getSheet(book.findSheet("Sheet1")).getNumber(0, 0, true), 0);
		// The new order is Data, the inserted sheet, then Sheet1. Index 1 cannot take "data",
		// because it clashes with "Data" with case ignored.
		assertThrows(CellException.class, () -> book.getSheet(1).setName("data"));
		// This deletes Data, the sheet the formula refers to.
		book.deleteSheets(0, 1);
		book.recalc();
		assertEquals(4, book.getSheet(book.findSheet("Sheet1")).getType(0, 0));
	}

	@Test
	public void cellsAndADefinedNameReachTheFormulasThatUseThem() throws Exception
	{
		view.setDefinedName("Rate", "Sheet2!$A$1");
		view.setText(2, 1, "net");
		view.setNumber(3, 2, 2.5);
		view.setFormula(4, 2, "C4*Rate");
		assertEquals("net", view.getText(2, 1));
		assertEquals("C4*Rate", view.getFormula(4, 2));
		// 2.5 times 7 is 17.5. After C4 becomes 4, the result is 28.
		assertEquals(17.5, view.getNumber(4, 2), 0);
		view.setNumber(3, 2, 4);
		assertEquals(28, view.getNumber(4, 2), 0);
		book.getSheet(1).setName("Data");
		assertEquals("Data!$A$1", view.getDefinedName("Rate"));
	}

	@Test
	public void mergedAreasAnswerForEachOfTheirCells() throws Exception
	{
		// This is the area shown as B3:C4 on the following lines.
		first.merge(new CellArea(2, 1, 3, 2));
		assertTrue(first.isMerged(3, 2));
		assertEquals("B3:C4", first.getMergedRange(3, 1).toString());
		first.unmerge(new CellArea(2, 1, 3, 2));
		assertFalse(first.isMerged(2, 1));
	}

	@Test
	public void subtractingLeavesTheRestOfARegion()
	{
		CellRegion2 region = new CellRegion2();
		region.addRange(0, 0, 4, 4);
		// A 5 by 5 block holds 25 cells. Taking away the 2 by 2 hole leaves the 21 cells counted
		// below.
		region.subtract(new CellArea(1, 1, 2, 2));
		assertFalse(region.containsCell(1, 1));
		assertTrue(region.containsCell(0, 0) && region.containsCell(3, 2) && region.containsCell(1, 3));
		int cells = 0;
		for (int i = 0; i < region.size(); i++)
			cells += region.getRange(i).width() * region.getRange(i).height();
		assertEquals(21, cells);
	}

	@Test
	public void anUndoStepOfTheWholeBookBringsItBack() throws Exception
	{
		// the step saves a copy of the book and records the references that the deletion clips
		UndoableCellEdit step = new UndoableCellEdit(view.getSSController(), 536870912);
		// Sheet2!A1 is changed to 1 before the deletion. The 14 after undo shows the book came
		// back as it was when the step was made.
		book.getSheet(1).setNumber(0, 0, 1);
		book.deleteSheets(1, 1);
		assertEquals("#REF!A1*2", first.getFormula(0, 0, 0));
		step.undo();
		book.recalc();
		assertEquals(2, book.getSheetCount());
		assertEquals(14, book.getSheet(0).getNumber(0, 0, true), 0);
	}
}
