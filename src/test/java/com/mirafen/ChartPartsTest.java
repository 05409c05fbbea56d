package com.mirafen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.time.Duration;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.mirafen.chart.ChartCore;
import com.mirafen.util.TrialSwitch;

/**
 * The parts of a chart made by View.addObject over A1:C4 (months down column A, North 10/20/30 and
 * South 1/2/3): its axes' labels and its legend, as the chart component paints them.
 */
public class ChartPartsTest
{
	/** The chart the last chart() made, and the view it stands in. */
	static GRChart chart;
	/**
	 * Replaced on every chart() call. Tests that set cells after chart() write into the new
	 * chart's sheet through it.
	 */
	static View view;

	@BeforeAll
	static void trialOff()
	{
		// Switched off once before this class's tests and on again after them, so the state does
		// not carry into other test classes.
		TrialSwitch.off();
	}

	@AfterAll
	static void trialOn()
	{
		TrialSwitch.on();
	}

	@Test
	void aColumnChartShowsItsAxisLabelsAndItsLegend() throws Exception
	{
		// A kind of -1 leaves the new chart as the column chart it is made as.
		BufferedImage image = paint(chart((short) -1));
		// The value axis' labels stand left of the plot, the categories' below it.
		assertTrue(count(image, 0, 0, 25, 260, DARK) > 40, "value axis labels");
		assertTrue(count(image, 40, 270, 400, 300, DARK) > 40, "category labels");
		// The legend right of the plot: a key in North's colour, and its text beside it.
		assertTrue(count(image, 320, 0, 400, 300, 0xFF9999FF) > 20, "North's legend key");
		assertTrue(count(image, 340, 0, 400, 300, DARK) > 20, "legend text");
	}

	@Test
	void anAreaChartFillsItsSeriesAcrossTheCategories() throws Exception
	{
		// North's area runs from Jan's middle to Mar's, rising with its values: more of it right than left.
		BufferedImage image = paint(chart((short) 2));
		// The split is at x 170, about the middle of the plot. The legend from x 320 is left out,
		// so its key does not count as fill.
		int left = count(image, 0, 0, 170, 300, 0xFF9999FF), right = count(image, 170, 0, 320, 300, 0xFF9999FF);
		// North rises 10, 20, 30, so the right half must hold over a third more of its colour than
		// the left.
		assertTrue(left > 2000 && right > left + left / 3, "North's fill: " + left + " left, " + right + " right");
		assertTrue(count(image, 0, 0, 320, 300, 0xFF993366) > 300, "South's fill");
	}

	@Test
	void applyChartTypeTurnsAColumnChartIntoALineAndAPieChart() throws Exception
	{
		// As a line chart, North's navy markers and line stand where the columns were.
		ChartCore line = chart((short) -1);
		line.applyChartType(1);
		BufferedImage image = paint(line);
		assertTrue(count(image, 0, 0, 320, 300, 0xFF000080) > 50 && count(image, 0, 0, 320, 300, 0xFF9999FF) == 0, "North as a line");
		// As a pie, North's points are slices in colours of their own (as setKind(6) makes it), their legend keys too.
		ChartCore pie = chart((short) -1);
		pie.applyChartType(6);
		image = paint(pie);
		// Each of North's three points takes its own colour. The box x 320 to 400, y 100 to 200
		// holds the legend keys.
		for (int colour : new int[] {0xFF9999FF, 0xFF993366, 0xFFFFFFCC})
			assertTrue(count(image, 0, 0, 320, 300, colour) > 5000 && count(image, 320, 100, 400, 200, colour) > 20, Integer.toHexString(colour) + " slice and key");
	}

	@Test
	void setKindTurnsAPaintedColumnChartIntoLines() throws Exception
	{
		// The component has painted the columns; as a line chart it paints North's navy line and
		// markers from 10 up, no column down to the axis.
		ChartCore core = chart((short) -1);
		JChart component = new JChart(core);
		BufferedImage image = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
		// Layout and painting run on the event thread. The first paint comes before setKind, so
		// the change reaches a component that has already painted.
		javax.swing.SwingUtilities.invokeAndWait(() -> {
			component.setBounds(0, 0, 400, 300);
			component.doLayout();
			paint(component, image);
		});
		((app.sheet.DelegatingSheet) chart.getSSGRObject()).setKind((short) 1);
		javax.swing.SwingUtilities.invokeAndWait(() -> paint(component, image));
		// Rows 210 to 260 lie just above the category axis. No navy there means nothing is drawn
		// down to the axis.
		assertTrue(count(image, 0, 0, 320, 300, 0xFF000080) > 50 && count(image, 0, 210, 320, 260, 0xFF000080) == 0, "North as a line");
	}

	@Test
	void aChartTakesTheTypesItHasAndRefusesOthers() throws Exception
	{
		ChartCore core = chart((short) 2);
		app.sheet.DelegatingSheet range = (app.sheet.DelegatingSheet) chart.getSSGRObject();
		assertEquals(2, range.getKind());
		// 11 is past the last type (CopyUtil.isValidKind): refused, the chart keeps its type and paints.
		assertThrows(com.mirafen.util.CodeException.class, () -> range.setKind((short) 11));
		assertEquals(2, range.getKind());
		assertTrue(count(paint(core), 0, 0, 320, 300, 0xFF9999FF) > 2000, "the area chart still paints");
	}

	@Test
	void valueDataLabelsShowOverTheColumns() throws Exception
	{
		// The dark pixels of the plot without labels. The labelled chart is compared against this
		// count.
		int plain = count(paint(chart((short) -1)), 35, 15, 310, 255, DARK);
		// North's points take value labels (a format with the value label type, as a user sets it).
		ChartCore core = chart((short) -1);
		com.mirafen.chart.FormatImpl format = (com.mirafen.chart.FormatImpl) core.getGroup(0).toChartFormat();
		format.setDataLabelType(com.mirafen.chart.ChartFormat.eDataLabelValue);
		// The changed format is handed back to the group through setFormat.
		core.getGroup(0).setFormat(format);
		// 10, 20 and 30 are written over the plot, above North's columns.
		int labelled = count(paint(core), 35, 15, 310, 255, DARK);
		// Three labels must add more than 60 dark pixels to the plot.
		assertTrue(labelled > plain + 60, plain + " dark pixels in the plot, " + labelled + " with the labels");
	}

	@Test
	void aClickedSeriesShowsHandlesOnItsColumns() throws Exception
	{
		ChartCore core = chart((short) -1);
		BufferedImage before = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), after = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
		javax.swing.SwingUtilities.invokeAndWait(() -> {
			JChart component = new JChart(core);
			component.setBounds(0, 0, 400, 300);
			component.doLayout();
			paint(component, before);
			// A press on North's first column, through the component's mouse listeners.
			int x = 0;
			// Walks row 240 from the left to the first pixel in North's colour, the left edge of
			// its first column. If there is none, the walk runs off the image and the test fails.
			while (before.getRGB(x, 240) != 0xFF9999FF)
				x++;
			// A press and a release of button 1, with a click count of 1, three pixels inside the
			// column.
			for (int id : new int[] {java.awt.event.MouseEvent.MOUSE_PRESSED, java.awt.event.MouseEvent.MOUSE_RELEASED})
				component.dispatchEvent(new java.awt.event.MouseEvent(component, id, 0, java.awt.event.InputEvent.BUTTON1_DOWN_MASK, x + 3, 240, 1, false, java.awt.event.MouseEvent.BUTTON1));
			paint(component, after);
		});
		// The handles are marks over North's three columns, nothing else changes.
		int inColumns = 0, elsewhere = 0;
		// Any pixel that changes and was not North's colour before fails the test. Changed pixels
		// that were North's colour count as handles.
		for (int y = 0; y < 300; y++)
			for (int x = 0; x < 400; x++)
				if (before.getRGB(x, y) != after.getRGB(x, y)) {
					if (before.getRGB(x, y) == 0xFF9999FF)
						inColumns++;
					else
						elsewhere++;
				}
		assertTrue(inColumns >= 3 && elsewhere == 0, inColumns + " handle pixels on the columns, " + elsewhere + " elsewhere");
	}

	@Test
	void aMovedChartKeepsOneBoxWithItsSheetPart() throws Exception
	{
		chart((short) -1);
		// The sheet part's selection must report the same box, as doubles.
		chart.setPos(1, 1, 8, 25);
		app.sheet.AnchoredBounds part = (app.sheet.AnchoredBounds) chart.getSSGRObject().getResultPool().getSelection();
		assertEquals("1.0 1.0 8.0 25.0", part.getLeft() + " " + part.getTop() + " " + part.getRight() + " " + part.getBottom());
	}

	@Test
	void a3dColumnChartStandsInsideItsBox() throws Exception
	{
		// A 3-D column chart (ChartModel3.setDirty, as applyChartType's 3-D bit turns it) with its legend:
		// its walls stay below the top and left of the right edge, its columns right of the left edge.
		ChartCore core = chart((short) -1);
		core.seriesGroups.setDirty(true, true);
		BufferedImage image = paint(core);
		int out = 0;
		// inside the chart area's frame, the box' outermost pixels
		for (int y = 1; y < 299; y++)
			for (int x = 1; x < 399; x++) {
				// Alpha is masked off, so 0 stands for black here.
				int rgb = image.getRGB(x, y) & 0xFFFFFF;
				if ((y < 3 || x >= 397) && rgb != 0xFFFFFF || x < 3 && rgb != 0xFFFFFF && rgb != 0)
					out++;
			}
		assertEquals(0, out, "pixels of the chart on the box' edges");
		assertTrue(count(image, 0, 0, 320, 300, 0xFF9999FF) > 2000, "North's columns");
	}

	@Test
	void aBubbleChartPaintsItsPointsAsBubblesInTheSeriesColours() throws Exception
	{
		// Kind 9: a bubble at each point's x and y, as wide as its size (the third value, here the
		// points' numbers 1 to 3, no size range being set) against the largest size of the chart.
		BufferedImage image = paint(chart((short) 9));
		// The split at y 130 puts North's 20 and 30 above it and its 10 below. The upper bubbles
		// are larger, so above must hold over 4 times as many pixels.
		int high = count(image, 0, 0, 320, 130, 0xFF9999FF), low = count(image, 0, 130, 320, 300, 0xFF9999FF);
		assertTrue(low > 50 && high > 4 * low, "North's bubbles: " + high + " pixels at 20 and 30, " + low + " at 10");
		assertTrue(count(image, 0, 0, 320, 300, 0xFF993366) > 500, "South's bubbles");
	}

	@Test
	void aBubbleChartOverTextCategoriesStandsItsBubblesAtThePointNumbers() throws Exception
	{
		// Months are no x values: the points stand at 1, 2 and 3 (SeriesSlot's status 3), each of
		// North's bubbles further right, none cut by the plot's left edge.
		int[] at = northBubbles(paint(chart((short) 9)));
		// The spacing from 2 to 3 must be at least 3/4 of the spacing from 1 to 2. The bubbles
		// stand evenly at the point numbers.
		assertTrue(at[0] > at[3] && at[1] > at[0] + 20 && at[2] - at[1] > (at[1] - at[0]) * 3 / 4, "North's bubbles at x " + at[0] + ", " + at[1] + ", " + at[2]);
		assertTrue(at[4] > at[3] + 5, "leftmost bubble pixel " + at[4] + ", plot's left edge " + at[3]);
		// Numbers in column A are the x values: at 1, 2 and 4 the third bubble stands twice as far on.
		ChartCore core = chart((short) 9);
		for (int row = 1; row <= 3; row++)
			view.setNumber(row, 0, row == 3 ? 4 : row);
		at = northBubbles(paint(core));
		assertTrue(Math.abs((at[2] - at[1]) - 2 * (at[1] - at[0])) < 6 && at[1] > at[0] + 20, "North's bubbles at x " + at[0] + ", " + at[1] + ", " + at[2]);
	}

	@Test
	void aScatterChartsXAxisLabelsItsTicksByValue() throws Exception
	{
		// The x axis is a value axis: over months (points 1 to 3) and over the numbers 1, 2 and 3 in
		// column A it shows the same labels, its ticks' values, not the cells of column A.
		BufferedImage months = paint(chart((short) 8));
		ChartCore core = chart((short) 8);
		// Column A becomes 1, 2, 3, the same x values the months get as point numbers.
		for (int row = 1; row <= 3; row++)
			view.setNumber(row, 0, row);
		BufferedImage numbers = paint(core);
		int differ = 0;
		// Rows 262 to 300, left of the legend: the x axis' labels.
		for (int y = 262; y < 300; y++)
			for (int x = 0; x < 320; x++)
				if (months.getRGB(x, y) != numbers.getRGB(x, y))
					differ++;
		assertEquals(0, differ, "pixels of the x axis' labels that differ");
		assertTrue(count(numbers, 0, 262, 320, 300, DARK) > 10, "x axis labels");
	}

	/**
	 * The centres across of North's bubbles at 10, 20 and 30 (from the bottom band of the plot to
	 * the top), the plot's left edge and North's leftmost pixel.
	 */
	private static int[] northBubbles(BufferedImage image)
	{
		// The slots are North's centres at 10, 20 and 30, then the plot's left edge, then North's
		// leftmost pixel. The last two start at 400, meaning none found. The bands run from y 160
		// to 225 for 10, 90 to 160 for 20, and 0 to 90 for 30.
		int[] at = {0, 0, 0, 400, 400}, bands = {225, 160, 90, 0};
		for (int band = 0; band < 3; band++) {
			long sum = 0, n = 0;
			for (int y = bands[band + 1]; y < bands[band]; y++)
				for (int x = 0; x < 300; x++) {
					// The leftmost light grey pixel is taken as the plot's left edge.
					if (image.getRGB(x, y) == 0xFFC0C0C0)
						at[3] = Math.min(at[3], x);
					if (image.getRGB(x, y) == 0xFF9999FF) {
						sum += x;
						n++;
						at[4] = Math.min(at[4], x);
					}
				}
			// A band with no North pixel gives -1, which fails the comparisons above.
			at[band] = n > 0 ? (int) (sum / n) : -1;
		}
		return at;
	}

	@Test
	void a3dLineChartShowsEachSeriesAsARibbonInItsColour() throws Exception
	{
		// North rises steeply from Jan to Feb, so that part of its ribbon shows its underside, the
		// face turned away from the light above the chart: it takes a shade of North's colour too.
		ChartCore core = chart((short) 1);
		// North becomes 10, 30, 15: a steep rise from Jan to Feb.
		view.setNumber(2, 1, 30);
		view.setNumber(3, 1, 15);
		core.seriesGroups.setDirty(true, true);
		BufferedImage image = paint(core);
		int rising = 0;
		// Left of x 160 and above the axis labels is the Jan to Feb part.
		for (int y = 0; y < 260; y++)
			for (int x = 0; x < 160; x++) {
				// Shades of 0x9999FF keep red equal to green, with blue well above both.
				int red = (image.getRGB(x, y) >> 16) & 255, green = (image.getRGB(x, y) >> 8) & 255, blue = image.getRGB(x, y) & 255;
				if (red == green && blue > red + 20)
					rising++;
			}
		// The value labels (0 to 40) left of the walls narrow the plot, and the ribbon with it.
		assertTrue(rising > 200, rising + " pixels of North's ribbon from Jan to Feb in a shade of its colour");
		assertTrue(count(image, 0, 0, 320, 300, 0xFF993366) > 300, "South's ribbon");
	}

	private static void paint(JChart component, BufferedImage image)
	{
		java.awt.Graphics2D g = image.createGraphics();
		// The image is filled white first, so whatever the chart leaves unpainted counts as white.
		g.setColor(java.awt.Color.WHITE);
		g.fillRect(0, 0, 400, 300);
		g.setClip(0, 0, 400, 300);
		component.paint(g);
		g.dispose();
	}

	/** Stands for any pixel darker than grey in count. */
	private static final int DARK = 0;

	/** The pixels in the box from (x1, y1) to (x2, y2) of the colour, or dark ones for DARK. */
	private static int count(BufferedImage image, int x1, int y1, int x2, int y2, int rgb)
	{
		int n = 0;
		// x2 and y2 are exclusive and must lie inside the image. Dark means each channel is below
		// 90.
		for (int y = y1; y < y2; y++)
			for (int x = x1; x < x2; x++) {
				int pixel = image.getRGB(x, y);
				if (rgb == DARK ? ((pixel >> 16) & 255) < 90 && ((pixel >> 8) & 255) < 90 && (pixel & 255) < 90 : pixel == rgb)
					n++;
			}
		return n;
	}

	/**
	 * A chart made by View.addObject over A1:C4, its range set and refreshed through its sheet part
	 * (the defaults a new chart takes, its legend shown); of the given type, -1 keeping the column.
	 */
	static ChartCore chart(short kind) throws Exception
	{
		// 0 across, 5 down, 6 wide and 15 high on the sheet.
		return chart(kind, 0, 5, 6, 15);
	}

	/** The same chart at the given place on the sheet (View.addObject's left, top, width and height). */
	static ChartCore chart(short kind, double left, double top, double width, double height) throws Exception
	{
		// A new view each time, so no chart or data carries over from an earlier call.
		view = new View();
		view.setText(0, 1, "North");
		view.setText(0, 2, "South");
		String[] months = {"Jan", "Feb", "Mar"};
		for (int row = 1; row <= 3; row++) {
			view.setText(row, 0, months[row - 1]);
			// North 10, 20, 30 in B2:B4, South 1, 2, 3 in C2:C4.
			view.setNumber(row, 1, 10 * row);
			view.setNumber(row, 2, row);
		}
		chart = (GRChart) view.addObject(GRObject.eChart, left, top, width, height);
		ChartCore core = chart.getChart();
		app.sheet.DelegatingSheet range = (app.sheet.DelegatingSheet) chart.getSSGRObject();
		range.setFormulaFlag("A1:C4", false);
		range.refresh();
		// The kind is set after refresh; refresh keeps the type the chart has.
		if (kind >= 0)
			range.setKind(kind);
		return core;
	}

	static BufferedImage paint(ChartCore core) throws Exception
	{
		// Runs in another thread and fails after 60 s, so a paint that hangs fails the test
		// instead of stalling the run.
		return org.junit.jupiter.api.Assertions.assertTimeoutPreemptively(Duration.ofSeconds(60), () -> ChartPaintTest.paint(core, 400, 300));
	}
}
