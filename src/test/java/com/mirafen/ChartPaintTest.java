package com.mirafen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.mirafen.chart.ChartControl;
import com.mirafen.chart.ChartCore;
import com.mirafen.chart.Series;
import com.mirafen.util.TrialSwitch;

/**
 * Charts on a sheet (job 10): a chart made by View.addObject over a range is painted by the chart
 * component a view places over it (GRChart.onAttach's JChart): a column chart's bars take the
 * series colours, a pie's slices one colour per point, in proportion to the values.
 */
public class ChartPaintTest
{
	/** The chart paintChart made last. */
	private static GRChart chart;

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
	void aColumnChartPaintsItsSeriesInTheirColours() throws Exception
	{
		int[] top = mostUsedColours(paintChart((short) -1), 2);
		assertTrue(top[1] > 20, "two series colours painted");
		// North's values are ten times South's, so its bars cover more than three times South's
		// pixels.
		assertTrue(top[0] > 3 * top[1], "North's bars (10, 20, 30) cover more than South's (1, 2, 3)");
	}

	@Test
	void aPieChartPaintsOneSliceColourPerPointBySize() throws Exception
	{
		// North's 10, 20 and 30 are a sixth, a third and a half of the pie, each in its own colour.
		int[] top = mostUsedColours(paintChart((short) 6), 3);
		assertTrue(top[2] > 200, "three slice colours painted");
		// The slices of a sixth, a third and a half give pixel counts of about 3:2:1, each within
		// one smallest slice of the ratio.
		assertTrue(Math.abs(top[0] - 3 * top[2]) < top[2] && Math.abs(top[1] - 2 * top[2]) < top[2], "slices in proportion 3:2:1");
	}

	@Test
	void aLineChartJoinsAndMarksEachPointInItsSeriesColourInTheMiddleOfItsCategory() throws Exception
	{
		// The first series' navy markers sit over the middles of the column pairs of the same range.
		int[] columns = xRange(paintChart((short) -1), 0xFF9999FF, 0xFF993366);
		BufferedImage line = paintChart((short) 1);
		int[] markers = xRange(line, 0xFF000080);
		assertTrue(xRange(line, 0xFFFF00FF)[2] > 20, "South's markers painted");
		// The sums of the two range ends are compared, so a tolerance of 6 allows the centres to
		// differ by 3 pixels.
		assertTrue(Math.abs(markers[0] + markers[1] - columns[0] - columns[1]) < 6, "markers centred over the columns: " + markers[0] + "-" + markers[1] + ", " + columns[0] + "-" + columns[1]);
		// The lines between the markers take the series colours too: a column a quarter of the way along crosses both.
		BufferedImage quarter = line.getSubimage((3 * markers[0] + markers[1]) / 4, 0, 1, line.getHeight());
		int navy = xRange(quarter, 0xFF000080)[2];
		assertTrue(navy > 0 && navy < 5 && xRange(quarter, 0xFFFF00FF)[2] > 0, "thin lines in the series colours: " + navy + " navy pixels");
	}

	@Test
	void aScatterChartPlacesPointsByTheirXValuesAndDrawsALinearTrendLine() throws Exception
	{
		// x values 1, 2 and 4: the third point is twice as far from the second as the second from the first.
		int[] plain = navyCentres(paintChart((short) 8, false));
		// The x gaps are 1 and 2, so the pixel gap between the second and third points must be
		// twice the first gap, within 4 pixels.
		assertTrue(Math.abs((plain[2] - plain[1]) - 2 * (plain[1] - plain[0])) < 4, "points by x value: " + java.util.Arrays.toString(plain));
		// A linear trend line added to North (as the .xls reader adds one) is one straight run of new pixels in North's navy.
		BufferedImage withTrend = paintChart((short) 8, true), without = paintChart((short) 8, false);
		java.util.List<int[]> added = new java.util.ArrayList<>();
		for (int y = 0; y < without.getHeight(); y++)
			for (int x = 0; x < without.getWidth(); x++)
				if (withTrend.getRGB(x, y) != without.getRGB(x, y) && (withTrend.getRGB(x, y) & 0xFFFFFF) == 0x000080)
					added.add(new int[] {x, y});
		assertTrue(added.size() > 100, added.size() + " trend line pixels");
		int[] first = added.stream().min((a, b) -> a[0] - b[0]).get(), last = added.stream().max((a, b) -> a[0] - b[0]).get();
		// Image y grows downward, so the leftmost pixel lying lower means the line rises left to
		// right.
		assertTrue(first[1] > last[1] + 50, "the trend line rises with North's values");
		for (int[] p : added)
			assertTrue(Math.abs((p[0] - first[0]) * (long) (last[1] - first[1]) - (p[1] - first[1]) * (long) (last[0] - first[0])) <= 3L * (last[0] - first[0]), "trend line straight");
	}

	@Test
	void aClickOnASeriesSelectsItThroughTheChartComponent() throws Exception
	{
		// A press on a bar of North selects a series (record type 10); a press on the plot above it selects no series.
		BufferedImage image = paintChart((short) -1);
		int bar = 0;
		// Scans row by row over the 400-wide image for the first pixel of North's colour: bar %
		// 400 is its x and bar / 400 its y.
		while (image.getRGB(bar % 400, bar / 400) != 0xFF9999FF)
			bar++;
		// Two pixels right of and below the bar's first pixel, so the press lands inside the bar.
		assertEquals(10, clickAt(chart.getChart(), bar % 400 + 2, bar / 400 + 2));
		// Half the bar's top y lies above the bar inside the plot, where no series may be hit.
		assertNotEquals(10, clickAt(chart.getChart(), bar % 400 + 2, bar / 400 / 2));
	}

	@Test
	void aChartWithoutARangePaintsWithoutThrowing() throws Exception
	{
		// the chart component's paint prints what its chart throws (app.ui.Palette.paintBackground)
		GRChart added = (GRChart) new View().addObject(GRObject.eChart, 0, 5, 6, 15);
		java.io.PrintStream err = System.err;
		java.io.ByteArrayOutputStream printed = new java.io.ByteArrayOutputStream();
		System.setErr(new java.io.PrintStream(printed));
		try {
			// System.err is restored in the finally block even if paint throws; nothing printed
			// means the chart threw nothing.
			paint(added.getChart(), 400, 300);
		} finally {
			System.setErr(err);
		}
		assertEquals("", printed.toString());
	}

	@Test
	void a3dChartOfAKindWithoutA3dFormPaintsItsSeries() throws Exception
	{
		// kind 5 has no 3-D form (ChartModel3.isDirty): with the 3-D bit, as applyChartType sets it, it is painted in 2-D
		paintChart((short) 5);
		chart.getChart().seriesGroups.setDirty(true, false);
		assertTrue(mostUsedColours(paint(chart.getChart(), 400, 300), 2)[1] > 20, "two series colours painted");
	}

	/** The type of the record that a press on a chart component at (x, y) selects, through the component's mouse listeners. */
	private static int clickAt(ChartCore core, int x, int y) throws Exception
	{
		int[] state = new int[1];
		SwingUtilities.invokeAndWait(() -> {
			JChart component = new JChart(core);
			component.setBounds(0, 0, 400, 300);
			component.doLayout();
			Graphics2D g = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB).createGraphics();
			g.setClip(0, 0, 400, 300);
			component.paint(g);
			// The component is painted first so its parts have positions; the press and release
			// then reach its mouse listeners on the event thread.
			for (int id : new int[] {MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED})
				component.dispatchEvent(new MouseEvent(component, id, 0, MouseEvent.BUTTON1_DOWN_MASK, x, y, 1, false, MouseEvent.BUTTON1));
			// The state is read on the event thread and passed out through the one-element array.
			state[0] = ((ChartControl) component.m_BaseView).getSeriesPainter().getState();
		});
		return state[0];
	}

	private static BufferedImage paintChart(short kind) throws Exception
	{
		return paintChart(kind, null);
	}

	/**
	 * A chart over A1:C4 (North 10/20/30, South 1/2/3 by month) made by View.addObject and given its range at once through
	 * its DelegatingSheet (getSSGRObject), as a caller does, of the given type (-1 keeps the default); with trend set, the months are the x values 1, 2 and 4, and a trend line true adds one to North.
	 */
	private static BufferedImage paintChart(short kind, Boolean trend) throws Exception
	{
		View view = new View();
		if (trend != null)
			for (int row = 1; row <= 3; row++)
				view.setNumber(row, 0, row == 3 ? 4 : row);
		view.setText(0, 1, "North");
		view.setText(0, 2, "South");
		String[] months = {"Jan", "Feb", "Mar"};
		for (int row = 1; row <= 3; row++) {
			if (trend == null)
				view.setText(row, 0, months[row - 1]);
			view.setNumber(row, 1, 10 * row);
			view.setNumber(row, 2, row);
		}
		chart = (GRChart) view.addObject(GRObject.eChart, 0, 5, 6, 15);
		app.sheet.DelegatingSheet range = (app.sheet.DelegatingSheet) chart.getSSGRObject();
		range.setFormulaFlag("A1:C4", false);
		if (kind >= 0)
			range.setKind(kind);
		ChartCore core = chart.getChart();
		if (Boolean.TRUE.equals(trend)) {
			Series north = core.seriesGroups.getSeriesPoint(0);
			// Adds a point to North and loads its settings from the series; this is the trend line
			// the scatter test looks for.
			north.getMarkerAt(north.addPoint()).loadSettings(north);
		}
		// The 60-second limit runs the paint on a separate thread; paint itself hands the work to
		// the event thread.
		return assertTimeoutPreemptively(Duration.ofSeconds(60), () -> paint(core, 400, 300));
	}

	/** The pixel counts of the n most used colours that are no grey, largest first. */
	private static int[] mostUsedColours(BufferedImage image, int n)
	{
		Map<Integer, Integer> colours = new HashMap<>();
		for (int y = 0; y < image.getHeight(); y++)
			for (int x = 0; x < image.getWidth(); x++) {
				Color c = new Color(image.getRGB(x, y));
				// A spread above 40 between the largest and smallest channel leaves out white,
				// black and greys, including blended grey edges.
				if (Math.max(c.getRed(), Math.max(c.getGreen(), c.getBlue())) - Math.min(c.getRed(), Math.min(c.getGreen(), c.getBlue())) > 40)
					colours.merge(c.getRGB(), 1, Integer::sum);
			}
		int[] top = colours.values().stream().sorted((a, b) -> b - a).mapToInt(Integer::intValue).limit(n).toArray();
		// Fails when fewer than n such colours were painted.
		assertTrue(top.length == n, colours.size() + " colours painted");
		return top;
	}

	/** The least and greatest x of the pixels in the given colours, and their count. */
	private static int[] xRange(BufferedImage image, int... rgbs)
	{
		// Starts at MAX_VALUE and −1, so if no pixel matches, the count stays 0.
		int[] range = {Integer.MAX_VALUE, -1, 0};
		for (int y = 0; y < image.getHeight(); y++)
			for (int x = 0; x < image.getWidth(); x++)
				for (int rgb : rgbs)
					if (image.getRGB(x, y) == rgb) {
						range[0] = Math.min(range[0], x);
						range[1] = Math.max(range[1], x);
						range[2]++;
					}
		return range;
	}

	/** The x centres of the navy markers (the first series' colour), left to right, the lines between them left out. */
	private static int[] navyCentres(BufferedImage image)
	{
		java.util.TreeMap<Integer, Integer> columns = new java.util.TreeMap<>();
		for (int y = 0; y < image.getHeight(); y++)
			for (int x = 0; x < image.getWidth(); x++)
				if (image.getRGB(x, y) == 0xFF000080)
					columns.merge(x, 1, Integer::sum);
		java.util.List<Integer> centres = new java.util.ArrayList<>();
		int start = -10, end = -10;
		for (int x : columns.keySet()) {
			// Columns with 3 navy pixels or fewer are taken as the line alone; markers are taller.
			if (columns.get(x) <= 3)
				continue; // a column of the line alone
			// A gap of at least one column starts a new marker; end >= 0 skips closing the initial
			// placeholder run at −10.
			if (x > end + 1) {
				if (end >= 0)
					centres.add((start + end) / 2);
				start = x;
			}
			end = x;
		}
		// The last marker's run is still open when the loop ends and is added here.
		centres.add((start + end) / 2);
		return centres.stream().mapToInt(Integer::intValue).toArray();
	}

	/** Paints the chart as a view does: a JChart over the chart, laid out, painted on the event thread. */
	static BufferedImage paint(ChartCore core, int width, int height) throws Exception
	{
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		SwingUtilities.invokeAndWait(() -> {
			JChart component = new JChart(core);
			component.setBounds(0, 0, width, height);
			component.doLayout();
			Graphics2D g = image.createGraphics();
			// White is filled first so unpainted areas read as white, matching the other tests'
			// checks.
			g.setColor(Color.WHITE);
			g.fillRect(0, 0, width, height);
			g.setClip(0, 0, width, height);
			component.paint(g);
			g.dispose();
		});
		return image;
	}
}
