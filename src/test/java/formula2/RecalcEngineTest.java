/*
 * Tests that build a one-sheet workbook with A1 = 2 and A2 = 3 and set formulas as text. Most
 * tests check two things: the formula text rebuilt from what the engine stored, and the value
 * shown in the cell. Other tests change inputs and recalculate, move cells by hand before calling
 * shiftRows so references follow, or write and read the book as a blob.
 */
package formula2;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mirafen.AxisMetrics;
import com.mirafen.CalcEngine;
import com.mirafen.Workbook;
import com.mirafen.util.TrialSwitch;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Formulas typed as text through the workbook's engine: parsed, written back, evaluated,
 * recalculated and moved with their cells.
 */
public class RecalcEngineTest
{
	Workbook book;
	AxisMetrics sheet;
	CalcEngine calc;

	@BeforeEach
	public void setUp()
	{
		// Switched off before each workbook is built; this class never switches it back on.
		TrialSwitch.off();
		book = new Workbook();
		sheet = book.getSheet(0);
		calc = book.getCalc();
		// Every case relies on A1 = 2 and A2 = 3, for example A1+A2*4 = 2 + 12 = 14.
		sheet.setNumber(0, 0, 2);
		sheet.setNumber(1, 0, 3);
	}

	/**
	 * Rebuilds the text from the cell's stored formula context, not from the typed string, so a
	 * match shows that parsing and formatting agree.
	 */
	private String text(int row, int col)
	{
		return calc.formatRef(sheet.cellAt(row, col).getContext(), book, sheet, row, col, 0).toString();
	}

	@Test
	public void typedFormulasWriteBackAndEvaluate() throws Exception
	{
		// In -A1^2, negation binds before ^, giving (-2)^2 = 4. The space in A1:A2 A2 intersects
		// the two ranges, leaving A2 = 3. Case 11, 1/0, lands in B22, so B22*2 takes on its
		// #DIV/0!.
		String[][] cases = {
			{"A1+A2*4", "14"}, {"(A1+A2)*4", "20"}, {"-A1^2", "4"}, {"A2-A1-1", "0"}, {"A1%", "0.02"},
			{"A1&\"x\"", "2x"}, {"$A$1*2", "4"}, {"SUM(A1:A2)", "5"}, {"A1:A2 A2", "3"},
			{"IF(A1>1,10,20)", "10"}, {"Sheet1!A1+1", "3"}, {"1/0", "#DIV/0!"}, {"B22*2", "#DIV/0!"}};
		for (int i = 0; i < cases.length; i++)
		{
			sheet.setFormula(10 + i, 1, cases[i][0], 0);
			assertEquals(cases[i][0], text(10 + i, 1));
			assertEquals(cases[i][1], sheet.getCellText(10 + i, 1), cases[i][0]);
		}
	}

	@Test
	public void changesRecalculateDependentsAndNames() throws Exception
	{
		book.addName(0, 0, "Rate", "Sheet1!$A$2", 0);
		// A3 depends on A4, a cell below it, so recalc must follow dependencies and not row order:
		// A4 = 5 + Rate(4) = 9, then A3 = 18.
		sheet.setFormula(2, 0, "A4*2", 0);
		sheet.setFormula(3, 0, "A1+Rate", 0);
		sheet.setNumber(0, 0, 5);
		sheet.setNumber(1, 0, 4);
		book.recalc();
		assertEquals("9", sheet.getCellText(3, 0));
		assertEquals("18", sheet.getCellText(2, 0));
	}

	@Test
	public void circularReferencesIterateOnlyWhenAsked() throws Exception
	{
		sheet.setNumber(0, 0, 10);
		sheet.setFormula(0, 1, "A1+C1/2", 0);
		sheet.setFormula(0, 2, "B1/2", 0);
		// without iteration the circle is calculated once from blank: C1 counts as 0 in B1
		assertEquals("10", sheet.getCellText(0, 1));
		// With iteration, B1 = 10 + (B1/2)/2, whose fixed point x = 10 + x/4 is 40/3.
		book.iterative = true;
		sheet.setNumber(0, 0, 10);
		book.recalc();
		assertEquals(40.0 / 3, sheet.getNumber(0, 1, true), book.tolerance);
	}

	@Test
	public void referencesFollowInsertedAndDeletedRows() throws Exception
	{
		sheet.setFormula(2, 0, "A2+A1", 0);
		sheet.setFormula(3, 0, "SUM(A1:A3)", 0);
		// two rows inserted at row 2: the cells below move down, then the engine moves references
		for (int row = 3; row >= 1; row--)
		{
			// Rows are moved from the bottom up, so no cell is overwritten before it has moved.
			sheet.getRowRange(row + 2).setCell(0, sheet.cellAt(row, 0));
			sheet.getRowRange(row).setCell(0, null);
		}
		calc.shiftRows(book, 0, 1, 0, 0, 1073741821, 32767, book, 0, 3, 0, 0, 1073741823, 32767, 0, null);
		assertEquals("A4+A1", text(4, 0));
		assertEquals("SUM(A1:A5)", text(5, 0));
		// row 4 (the moved A2) deleted: the rows below move up, a reference to it becomes #REF!
		for (int row = 4; row <= 5; row++)
		{
			// Moving up runs top-down for the same reason.
			sheet.getRowRange(row - 1).setCell(0, sheet.cellAt(row, 0));
			sheet.getRowRange(row).setCell(0, null);
		}
		calc.shiftRows(book, 0, 4, 0, 0, 1073741823, 32767, book, 0, 3, 0, 0, 1073741822, 32767, 1, null);
		assertEquals("#REF!+A1", text(3, 0));
		assertEquals("SUM(A1:A4)", text(4, 0));
		calc.clearRow(book);
		book.recalc();
		assertEquals("#REF!", sheet.getCellText(3, 0));
	}

	@Test
	public void sheetNamesAndAddInsComeBackFromXls() throws Exception
	{
		book.insertSheets(1, 1);
		book.getSheet(1).setNumber(0, 0, 7);
		book.addName(0, 0, "Rate", "Sheet1!$A$2", 0);
		sheet.setFormula(5, 0, "QUOTIENT(Sheet2!A1,2)+Rate", 0);
		Workbook copy = new Workbook();
		copy.readBlob(book.writeBlob());
		copy.recalc();
		assertEquals("QUOTIENT(Sheet2!A1,2)+Rate", copy.getSheet(0).getFormula(5, 0, 0));
		// QUOTIENT(Sheet2!A1,2) is QUOTIENT(7,2) = 3, plus Rate (A2 = 3), giving 6.
		assertEquals("6", copy.getSheet(0).getCellText(5, 0));
	}
}
