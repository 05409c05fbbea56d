package com.mirafen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import app.format.Margins;
import com.mirafen.chart.ChartCore;
import com.mirafen.util.TrialSwitch;

/**
 * A chart's area as a View shows it: filled and framed as the chart's model holds its format.
 */
public class ChartAreaTest
{
	@BeforeAll
	static void trialOff()
	{
		// Every test here runs with the trial switch off; trialOn turns it back on after the last
		// one.
		TrialSwitch.off();
	}

	@AfterAll
	static void trialOn()
	{
		TrialSwitch.on();
	}

	@Test
	void theChartAreaHidesTheGridAroundThePlotAndShowsItsFrame() throws Exception
	{
		// A column chart over A1:C4 made by View.addObject (ChartPartsTest.chart), in a View on screen.
		ChartPartsTest.chart((short) -1);
		View view = ChartPartsTest.view;
		GRChart chart = ChartPartsTest.chart;
		BufferedImage image = paint(view, chart);
		Rectangle box = view.sheetView.getLayout().findShape(chart).component.getBounds();

		// The grid lines between columns A to F, seen below the chart; in the chart's box they are
		// hidden above and below the plot (the box' top and bottom 8 pixels inside its frame).
		Margins below = new Margins();
		view.sheetView.getLayout().computeVisibleRect(25, 1, 25, 1, below);
		// Row 25 lies below the chart. The left edge of its cell in column B is a vertical grid
		// line, so this pixel gives the grid colour compared against below.
		int grid = image.getRGB(below.left, below.top + 5);
		assertTrue((grid & 0xFFFFFF) != 0xFFFFFF, "a grid line below the chart");
		int seen = 0;
		for (int col = 1; col <= 5; col++) {
			view.sheetView.getLayout().computeVisibleRect(25, col, 25, col, below);
			// Eight rows just inside the frame at the top and eight at the bottom, on each of the
			// five column lines (5 × 16 = 80 pixels): none may match the grid's colour.
			for (int y = 1; y <= 8; y++)
				seen += (image.getRGB(below.left, box.y + y) == grid ? 1 : 0) + (image.getRGB(below.left, box.y + box.height - 1 - y) == grid ? 1 : 0);
		}
		assertEquals(0, seen, "grid pixels in the chart area");
		// Its frame: the box' left and top edges drawn dark.
		int frame = 0;
		// Only pure black counts. The corner pixel at (box.x, box.y) is counted by both loops, so
		// a full left edge and top edge sum to exactly width + height.
		for (int y = box.y; y < box.y + box.height; y++)
			frame += (image.getRGB(box.x, y) & 0xFFFFFF) == 0 ? 1 : 0;
		for (int x = box.x; x < box.x + box.width; x++)
			frame += (image.getRGB(x, box.y) & 0xFFFFFF) == 0 ? 1 : 0;
		assertEquals(box.width + box.height, frame, "the frame's pixels on the box' left and top edges");
	}

	@Test
	void aPieChartLeavesTheAutomaticFillOfOtherChartsWhite() throws Exception
	{
		// A pie takes a colour for each point from its series' automatic fill (FillSettings.getPatternAt);
		// a chart painted after it keeps its chart area and its legend white, as their automatic fill is.
		ChartCore pie = ChartPartsTest.chart((short) -1);
		// Type 6 is the pie, as paintChart((short) 6) uses it in ChartPaintTest.
		pie.applyChartType(6);
		ChartPartsTest.paint(pie);
		BufferedImage image = ChartPartsTest.paint(ChartPartsTest.chart((short) -1));
		// On the 400 × 300 paint, (5, 5) lies in the chart area and (392, 140) in the legend; both
		// must be opaque white.
		assertEquals("ffffffff ffffffff", Integer.toHexString(image.getRGB(5, 5)) + " " + Integer.toHexString(image.getRGB(392, 140)), "the chart area and the legend");
	}

	@Test
	void aPrintedChartStaysInsideThePageItsColumnsArePrintedOn() throws Exception
	{
		// A chart over columns E to I with its legend in I, printed on a page that holds columns A to H.
		ChartPartsTest.chart((short) -1, 4, 1, 5, 11);
		View view = ChartPartsTest.view;
		view.setPrintArea("A1:I14");
		BufferedImage image = printPage(view);
		// The grid's last line (under row 14, below the chart) ends at H's right edge; right of it the
		// page stays blank above that line, the chart's frame and legend cut there (and printed on page 2).
		int last = 0, right = 0;
		// The last non-white pixel down x = 130, between rows 100 and 699, is taken as the grid's
		// bottom line under row 14.
		for (int row = 100; row < 700; row++)
			last = (image.getRGB(130, row) & 0xFFFFFF) != 0xFFFFFF ? row : last;
		for (int x = 0; x < 612; x++)
			right = (image.getRGB(x, last) & 0xFFFFFF) != 0xFFFFFF ? x : right;
		int past = 0;
		for (int row = 0; row < last; row++)
			for (int x = right + 2; x < 612; x++)
				past += (image.getRGB(x, row) & 0xFFFFFF) != 0xFFFFFF ? 1 : 0;
		assertEquals(0, past, "pixels right of the grid's edge at " + right);
	}

	@Test
	void aChartPrintedAt40PercentIsDrawnAtThatScale() throws Exception
	{
		// The column chart with its value labels, printed at 100 % and at 40 %.
		ChartCore core = ChartPartsTest.chart((short) -1);
		com.mirafen.chart.FormatImpl format = (com.mirafen.chart.FormatImpl) core.getGroup(0).toChartFormat();
		format.setDataLabelType(com.mirafen.chart.ChartFormat.eDataLabelValue);
		core.getGroup(0).setFormat(format);
		int full = tallestNorth(printPage(ChartPartsTest.view));
		// The print scale stays set on the shared view, so the full-size height has to be measured
		// first.
		ChartPartsTest.view.setPrintScale(40);
		int small = tallestNorth(printPage(ChartPartsTest.view));
		// North's 30 column stands at 40 % of its height, as its rows do: the labels, ticks and
		// gaps around the plot shrink with it (at full size they leave the plot a sliver).
		assertTrue(small > full * 35 / 100 && small < full * 45 / 100, "North's 30: " + full + " pixels high at 100 %, " + small + " at 40 %");
	}

	/** The height of the tallest run of North's colour down a column of the image. */
	private static int tallestNorth(BufferedImage image)
	{
		int tallest = 0;
		for (int x = 0; x < image.getWidth(); x++)
			for (int y = 0, run = 0; y < image.getHeight(); y++)
				tallest = Math.max(tallest, run = image.getRGB(x, y) == 0xFF9999FF ? run + 1 : 0);
		return tallest;
	}

	/** Page 1 of the view's print job (View.filePrint's, with no printer) painted into an image. */
	private static BufferedImage printPage(View view) throws Exception
	{
		return PrintPagesTest.page1(new PrintPagesTest.PrinterlessJob(view), new java.awt.print.PageFormat());
	}

	/** The view painted as on screen: laid out, the chart's component laid out on showing, painted again. */
	private static BufferedImage paint(View view, GRChart chart) throws Exception
	{
		view.setSize(800, 600);
		view.doLayout();
		BufferedImage image = new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setClip(0, 0, 800, 600);
		SwingUtilities.invokeAndWait(() -> view.paint(g));
		// The chart's component has no size until the first paint places it, so it is laid out
		// only then and painted again.
		view.sheetView.getLayout().findShape(chart).component.doLayout();
		SwingUtilities.invokeAndWait(() -> view.paint(g));
		g.dispose();
		return image;
	}
}
