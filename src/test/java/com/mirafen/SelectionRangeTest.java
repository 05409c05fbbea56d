package com.mirafen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.mirafen.util.TrialSwitch;

/**
 * A selected range through View: findFirst searches it on the sheet the view shows, and a border
 * set around it gives each cell the edges of its place in the range.
 */
public class SelectionRangeTest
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
	void findFirstFindsACellOfTheSelection() throws Exception
	{
		View view = new View();
		// The view is left on the inserted sheet, so the search runs there.
		view.insertSheets(1, 1);
		view.setText(1, 1, "apple");
		view.setText(2, 3, "pear");
		view.setSelection(0, 0, 4, 4);
		// "pear" is in D3 of sheet 1, inside A1:E5.
		FindReplaceInfo found = view.findFirst("pear", 0);
		assertNotNull(found);
		assertEquals(1, found.getSheet());
		assertEquals(2, found.getRow());
		assertEquals(3, found.getCol());
	}

	@Test
	void aBorderAroundARangeGivesEachCellTheEdgesOfItsPlace() throws Exception
	{
		View view = new View();
		CellFormat format = view.getCellFormat();
		format.setTopBorder(CellFormat.eBorderThin);
		format.setLeftBorder(CellFormat.eBorderThin);
		format.setBottomBorder(CellFormat.eBorderThin);
		format.setRightBorder(CellFormat.eBorderThin);
		// One border goes around B2:D4, so each cell gets only the edges it has on the range's
		// outside.
		view.setCellFormat(format, 1, 1, 3, 3);
		// top, left, bottom, right of B2, D2, B4, D4 and the middle C3
		assertEquals("1100", borders(view, 1, 1));
		assertEquals("1001", borders(view, 1, 3));
		assertEquals("0110", borders(view, 3, 1));
		assertEquals("0011", borders(view, 3, 3));
		assertEquals("0000", borders(view, 2, 2));
	}

	private static String borders(View view, int row, int col) throws CellException
	{
		// getCellFormat reads the selection, so the cell is selected first. The digits come top,
		// left, bottom, right.
		view.setSelection(row, col, row, col);
		CellFormat format = view.getCellFormat();
		return "" + format.getTopBorder() + format.getLeftBorder() + format.getBottomBorder() + format.getRightBorder();
	}
}
