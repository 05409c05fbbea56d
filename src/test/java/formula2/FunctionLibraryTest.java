package formula2;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mirafen.AxisMetrics;
import com.mirafen.Workbook;
import com.mirafen.util.TrialSwitch;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Typed formulas through the function library, one way of calling at a time: the core table, the
 * helper classes that replace their table entries, and the add-in functions found by name.
 */
public class FunctionLibraryTest
{
	AxisMetrics sheet;

	@BeforeEach
	public void setUp() throws Exception
	{
		TrialSwitch.off();
		sheet = new Workbook().getSheet(0);
		String[][] data = {{"Name", "Qty", "Price"}, {"a", "2", "10"}, {"b", "3", "20"}, {"c", "5", "30"}};
		for (int r = 0; r < data.length; r++)
			for (int c = 0; c < 3; c++)
				if (r == 0 || c == 0)
					sheet.setText(r, c, data[r][c]);
				else
					sheet.setNumber(r, c, Double.parseDouble(data[r][c]));
		sheet.setText(0, 4, "Price");
		sheet.setText(1, 4, ">15");
	}

	/** Each formula goes into column G; a number is compared to 1e-9, anything else as text. */
	private void check(String[][] cases) throws Exception
	{
		for (int i = 0; i < cases.length; i++)
		{
			sheet.setFormula(10 + i, 6, cases[i][0], 0);
			String text = sheet.getCellText(10 + i, 6);
			if (cases[i][1].matches("-?[0-9.]+"))
				assertEquals(Double.parseDouble(cases[i][1]), sheet.getNumber(10 + i, 6, true), 1e-9, cases[i][0]);
			else
				assertEquals(cases[i][1], text, cases[i][0]);
		}
	}

	@Test
	public void coreFunctions() throws Exception
	{
		check(new String[][] {
			{"SUM(B2:B4)", "10"}, {"COUNT(A1:C4)", "6"}, {"AVERAGE(B2:B4)", "3.3333333333333"},
			{"MIN(C2:C4)", "10"}, {"MAX(C2:C4,40)", "40"}, {"IF(B2>1,\"y\",\"n\")", "y"},
			{"AND(B2>1,B3>5)", "FALSE"}, {"OR(B2>1,B3>5)", "TRUE"},
			{"VLOOKUP(\"b\",A2:C4,3,FALSE)", "20"}, {"INDEX(C2:C4,2)", "20"}, {"MATCH(\"c\",A2:A4,0)", "3"},
			{"MID(\"spreadsheet\",3,4)", "read"}, {"CONCATENATE(A2,\"-\",B2)", "a-2"},
			{"DATE(2024,3,15)", "45366"}, {"DAYS360(DATE(2024,1,1),DATE(2024,12,31))", "360"},
			{"PMT(0.1/12,12,1000)", "-87.9158872300099"}, {"NPV(0.1,100,200)", "256.198347107438"},
			{"RATE(12,-87.9158872300099,1000)", "0.0083333333333"}});
	}

	@Test
	public void helperClassFunctions() throws Exception
	{
		check(new String[][] {
			{"STDEV(B2:B4)", "1.5275252316519"}, {"CORREL(B2:B4,C2:C4)", "0.9819805060619"},
			{"BINOMDIST(2,5,0.5,FALSE)", "0.3125"}, {"NORMSDIST(1)", "0.841344746068543"},
			{"DSUM(A1:C4,\"Qty\",E1:E2)", "8"}, {"SUMPRODUCT(B2:B4,C2:C4)", "230"},
			{"DATEDIF(DATE(2020,1,1),DATE(2024,3,1),\"y\")", "4"}, {"ROMAN(1999)", "MCMXCIX"}});
	}

	@Test
	public void addInFunctionsByName() throws Exception
	{
		check(new String[][] {
			{"COUPNUM(DATE(2007,1,25),DATE(2008,11,15),2,1)", "4"},
			{"PRICE(DATE(2008,2,15),DATE(2017,11,15),0.0575,0.065,100,2,0)", "94.6343616213221"},
			{"COMPLEX(3,4)", "3+4i"}, {"IMSUM(COMPLEX(3,4),\"1-2i\")", "4+2i"}, {"BESSELJ(1.9,2)", "0.329925727692387"},
			{"1+QUOTIENT(7,2)", "4"}});
	}

	@Test
	public void wrongArgumentsGiveErrors() throws Exception
	{
		check(new String[][] {
			{"LN(0)", "#NUM!"}, {"DATE(\"x\",1,1)", "#VALUE!"}, {"INDEX(C2:C4,5)", "#REF!"},
			{"IMABS(\"xyz\")", "#NUM!"}, {"COUPNUM(DATE(2007,1,25),DATE(2008,11,15),3,1)", "#NUM!"},
			{"ATANH(-2)", "#NUM!"}, {"ACOSH(0.5)", "#NUM!"}});
		sheet.setFormula(0, 6, "VLOOKUP(\"z\",A2:C4,2,FALSE)", 0);
		assertEquals(7, sheet.cellAt(0, 6).getErrorCode());
	}

	@Test
	public void tTestsGiveTheStudentTail() throws Exception
	{
		check(new String[][] {
			{"TTEST(B2:B4,C2:C4,2,1)", "0.0769187072971478"}, {"TTEST(B2:B4,C2:C4,2,2)", "0.0462249269738544"}});
	}

	/**
	 * n in the standard error of estimate is the number of pairs, not the sum of the x values; with
	 * x values that do not vary there is no line to estimate from.
	 */
	@Test
	public void steyxUsesThePairCount() throws Exception
	{
		check(new String[][] {
			{"STEYX(C2:C4,B2:B4)", "2.6726124191242"},
			{"STEYX(C2:C4,{1,1,1})", "#DIV/0!"}});
	}

	/** XIRR's guess is evaluated: it picks the root nearest to it, and its error is the result. */
	@Test
	public void xirrEvaluatesItsGuess() throws Exception
	{
		check(new String[][] {
			{"XIRR({-100,230,-132},{36892,37257,37622},0.25)", "0.2"},
			{"XIRR({-100,230,-132},{36892,37257,37622},1/0)", "#DIV/0!"}});
	}

	/**
	 * BIN2DEC, OCT2DEC and HEX2DEC of a ten-digit number with only the sign digit set give the
	 * most negative value. No name reaches them, so they are called on the evaluator's stack.
	 */
	@Test
	public void radixToDecimalOfTheSmallestNegative() throws Exception
	{
		FormulaEvaluator ctx = new FormulaEvaluator((RecalcEngine) sheet.getWorkbook().getCalc());
		double[][] cases = {{0, 1000000000, -512}, {22, 4000000000D, -536870912}, {15, 8000000000D, -549755813888D}};
		for (double[] c : cases)
		{
			CellRange arg = ctx.top = ctx.stack[0];
			arg.type = 1;
			arg.number = c[1];
			new AnalysisFunction((byte) c[0], "", 1, 1).evaluateAt(ctx, 1);
			assertEquals(1, arg.type);
			assertEquals(c[2], arg.number, 0, String.valueOf(c[1]));
		}
	}

	/** MULTINOMIAL takes a zero count: (0+2+3)! / (0! 2! 3!) is 10. Its name is not reached either. */
	@Test
	public void multinomialTakesAZeroCount() throws Exception
	{
		FormulaEvaluator ctx = new FormulaEvaluator((RecalcEngine) sheet.getWorkbook().getCalc());
		double[] counts = {0, 2, 3};
		for (int i = 0; i < counts.length; i++)
		{
			ctx.stack[i].type = 1;
			ctx.stack[i].number = counts[i];
		}
		CellRange arg = ctx.top = ctx.stack[0];
		new AnalysisFunction((byte) 19, "", 1, 30).evaluateAt(ctx, counts.length);
		assertEquals(1, arg.type);
		assertEquals(10, arg.number, 1e-9);
	}

	@Test
	public void critbinomFindsTheSmallestCount() throws Exception
	{
		check(new String[][] {{"CRITBINOM(2,0.1,0.5)", "0"}});
	}

	/** A range of filled cells is complete, so its product is not 0. */
	@Test
	public void improductOfAFilledRange() throws Exception
	{
		sheet.setFormula(10, 6, "IMPRODUCT(B2:B4)", 0);
		assertEquals("30", sheet.getCellText(10, 6));
	}

	@Test
	public void percentrankTruncatesToItsDigits() throws Exception
	{
		check(new String[][] {{"PERCENTRANK({1,2,3,4},3)", "0.666"}});
	}
}
