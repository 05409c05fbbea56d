package app.chart.bar;

import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.mirafen.GRChart;
import com.mirafen.GRObject;
import com.mirafen.JChart;
import com.mirafen.View;
import com.mirafen.chart.ChartCore;
import com.mirafen.util.TrialSwitch;

/**
 * 3-D charts (job 10): a chart made by View.addObject over a range and turned 3-D by the chart-type
 * code (ChartModel3.setDirty, as ChartCore.applyChartType's 3-D bit does) is painted by app/chart/bar through the drawing/ engine.
 */
public class Chart3dPaintTest
{
	/**
	 * Trial mode is off for every test here and switched back on after the class, so other classes
	 * see it as before.
	 */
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
	void a3dColumnChartPaintsItsSeriesColoursAndTurnsWithItsRotation() throws Exception
	{
		ChartCore core = chart((short) 0);
		BufferedImage before = paint(core);
		// The faces towards the viewer take the series colours as they are, the sides are shaded.
		Map<Integer, Integer> colours = colours(before);
		// Only exact series colours are counted; shaded sides fall outside these two keys.
		int north = colours.getOrDefault(0x9999FF, 0), south = colours.getOrDefault(0x993366, 0);
		assertTrue(south > 200, "South's columns in its colour: " + south);
		// North's values are ten times South's, so its front faces must cover over five times the
		// pixels.
		assertTrue(north > 5 * south, "North's columns (10, 20, 30) cover more than South's (1, 2, 3): " + north);
		// A blue-grey shade: red equal to green, blue over 20 above red but below 0xE0.
		assertTrue(colours.keySet().stream().anyMatch(c -> (c >> 16) == (c >> 8 & 0xFF) && (c & 0xFF) > (c >> 16) + 20 && (c & 0xFF) < 0xE0), "North's sides in a darker shade of its colour");
		// Standing columns make the longest vertical run of North's colour over twice the longest
		// horizontal one.
		assertTrue(longestRun(before, false) > 2 * longestRun(before, true), "columns stand up");
		// Setting gapStart to 70 turns the chart; over 1000 pixels must then differ.
		core.seriesGroups.legend.gapStart = 70;
		assertTrue(differingPixels(before, paint(core)) > 1000, "a rotation changes the picture");
	}

	@Test
	void a3dBarChartLaysItsBarsAcross() throws Exception
	{
		// North's front faces in a bar chart (type 4) run farther across than up; a column chart's the other way.
		BufferedImage bars = paint(chart((short) 4));
		assertTrue(longestRun(bars, true) > 2 * longestRun(bars, false), "bars across");
	}

	@Test
	void a3dColumnOrLineChartCentresItsCategoryLabelsInsideTheChart() throws Exception
	{
		// Jan stands under its slot, right of the floor's corner, not on the tick at the chart's left edge
		// (the value labels, 0 the lowest, stand above the category labels' band there).
		for (short kind : new short[] {0, 1}) {
			BufferedImage image = paint(chart(kind));
			// The box x 3 to 48, y 274 to 297 must hold nothing dark; the label belongs in x 60 to
			// 120.
			assertTrue(darkPixels(image, 3, 48, 274, 297) == 0, "nothing dark in the first columns of kind " + kind);
			assertTrue(darkPixels(image, 60, 120, 265, 290) > 20, "Jan under its slot, kind " + kind);
		}
	}

	@Test
	void a3dBarChartPutsItsCategoryLabelsLeftOfItsBars() throws Exception
	{
		BufferedImage bars = paint(chart((short) 4));
		// Starting at the image width, left stays 400 and fails the check if no bar colour is
		// painted.
		int left = 400;
		for (int y = 0; y < 300; y++)
			for (int x = 0; x < 400; x++)
				if ((bars.getRGB(x, y) & 0xFFFFFF) == 0x993366 || (bars.getRGB(x, y) & 0xFFFFFF) == 0x9999FF)
					left = Math.min(left, x);
		assertTrue(left < 120, "the bars start in the chart's left third, not squeezed to the right: " + left);
		// Dark pixels from x 3 to 15 pixels before the first bar.
		assertTrue(darkPixels(bars, 3, left - 15, 3, 297) > 60, "the month labels left of the bars and their axis' ticks");
	}

	@Test
	void a3dColumnOrBarChartShowsItsValueLabelsAlongItsValueAxis() throws Exception
	{
		// Left of the column chart's side wall (its edge near x 68), 0 to 35 up the value axis; under
		// the bar chart's floor, 0 to 40 across.
		BufferedImage columns = paint(chart((short) 0));
		assertTrue(darkPixels(columns, 52, 65, 40, 255) > 100, "value labels left of the walls: " + darkPixels(columns, 52, 65, 40, 255));
		BufferedImage bars = paint(chart((short) 4));
		assertTrue(darkPixels(bars, 80, 300, 272, 292) > 60, "value labels under the floor: " + darkPixels(bars, 80, 300, 272, 292));
	}

	@Test
	void a3dStepChartPaintsBothSeriesOverTheFloor() throws Exception
	{
		// Type 3 (StepSeries): North's and South's steps, each in its colour, and no colour right of the floor's far corner.
		BufferedImage steps = paint(chart((short) 3));
		Map<Integer, Integer> colours = colours(steps);
		assertTrue(colours.getOrDefault(0x9999FF, 0) > 2000 && colours.getOrDefault(0x993366, 0) > 300, "North's and South's steps: " + colours.get(0x9999FF) + " " + colours.get(0x993366));
		int right = 0;
		for (int y = 0; y < 300; y++)
			for (int x = 360; x < 400; x++)
				if ((steps.getRGB(x, y) & 0xFFFFFF) != 0xFFFFFF && (steps.getRGB(x, y) & 0xE0E0E0) != 0)
					right++;
		assertTrue(right == 0, "nothing right of the floor: " + right);
	}

	/** The count of dark pixels (text, lines) in the box from x0 to x1 across and y0 to y1 down. */
	private static int darkPixels(BufferedImage image, int x0, int x1, int y0, int y1)
	{
		int n = 0;
		for (int y = y0; y < y1; y++)
			for (int x = x0; x < x1; x++)
				if ((image.getRGB(x, y) & 0xE0E0E0) == 0)
					n++;
		return n;
	}

	/** The longest row (across) or column (up) of North's colour. */
	private static int longestRun(BufferedImage image, boolean across)
	{
		int longest = 0;
		for (int i = 0; i < (across ? image.getHeight() : image.getWidth()); i++) {
			int run = 0;
			for (int j = 0; j < (across ? image.getWidth() : image.getHeight()); j++) {
				// The run restarts at any other colour, so only unbroken stretches count.
				run = (image.getRGB(across ? j : i, across ? i : j) & 0xFFFFFF) == 0x9999FF ? run + 1 : 0;
				longest = Math.max(longest, run);
			}
		}
		return longest;
	}

	@Test
	void a3dPieChartPaintsOneSliceColourPerPointBySize() throws Exception
	{
		// North's 10, 20 and 30 are a sixth, a third and a half of the pie; each top in its point's colour.
		Map<Integer, Integer> colours = colours(paint(chart((short) 6)));
		int first = colours.getOrDefault(0x9999FF, 0), second = colours.getOrDefault(0x993366, 0), third = colours.getOrDefault(0xFFFFCC, 0);
		assertTrue(first > 200, "three slice colours painted: " + colours.size());
		// Each slice may be off from its share by up to one first slice's pixel count.
		assertTrue(Math.abs(third - 3 * first) < first && Math.abs(second - 2 * first) < first, "slices in proportion 3:2:1: " + first + " " + second + " " + third);
	}

	/** A chart of the given type over A1:C4 (North 10/20/30, South 1/2/3 by month) made by View.addObject, turned 3-D. */
	private static ChartCore chart(short kind) throws Exception
	{
		View view = new View();
		view.setText(0, 1, "North");
		view.setText(0, 2, "South");
		String[] months = {"Jan", "Feb", "Mar"};
		for (int row = 1; row <= 3; row++) {
			view.setText(row, 0, months[row - 1]);
			view.setNumber(row, 1, 10 * row);
			view.setNumber(row, 2, row);
		}
		GRChart chart = (GRChart) view.addObject(GRObject.eChart, 0, 5, 6, 15);
		ChartCore core = chart.getChart();
		app.sheet.DelegatingSheet range = (app.sheet.DelegatingSheet) chart.getSSGRObject();
		range.setFormulaFlag("A1:C4", false);
		range.setKind(kind);
		// Marking the series groups dirty turns the chart 3-D.
		core.seriesGroups.setDirty(true, true);
		return core;
	}

	/** Paints the chart as a view does: a JChart over the chart, laid out, painted on the event thread. */
	private static BufferedImage paint(ChartCore core) throws Exception
	{
		BufferedImage image = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
		// invokeAndWait paints on the event thread; the preemptive 60-second limit fails the test
		// instead of letting a blocked paint hang it.
		assertTimeoutPreemptively(Duration.ofSeconds(60), () -> SwingUtilities.invokeAndWait(() -> {
			JChart component = new JChart(core);
			component.setBounds(0, 0, 400, 300);
			component.doLayout();
			Graphics2D g = image.createGraphics();
			// A white background makes unpainted pixels read 0xFFFFFF, which the colour and
			// darkness checks rely on.
			g.setColor(Color.WHITE);
			g.fillRect(0, 0, 400, 300);
			g.setClip(0, 0, 400, 300);
			component.paint(g);
			g.dispose();
		}));
		return image;
	}

	private static int differingPixels(BufferedImage a, BufferedImage b)
	{
		int n = 0;
		// Both images must be the same size; paint always makes them 400 by 300.
		for (int y = 0; y < a.getHeight(); y++)
			for (int x = 0; x < a.getWidth(); x++)
				if (a.getRGB(x, y) != b.getRGB(x, y))
					n++;
		return n;
	}

	/** The pixel count of each colour painted. */
	private static Map<Integer, Integer> colours(BufferedImage image)
	{
		Map<Integer, Integer> colours = new HashMap<>();
		for (int y = 0; y < image.getHeight(); y++)
			for (int x = 0; x < image.getWidth(); x++)
				colours.merge(image.getRGB(x, y) & 0xFFFFFF, 1, Integer::sum);
		return colours;
	}
}
