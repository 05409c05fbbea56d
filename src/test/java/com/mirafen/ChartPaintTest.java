package com.mirafen;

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

import com.mirafen.chart.ChartCore;
import com.mirafen.util.TrialSwitch;

/**
 * Charts on a sheet (job 10): a chart made by View.addObject over a range is painted by the chart
 * component a view places over it (GRChart.onAttach's JChart): a column chart's bars take the
 * series colours, a pie's slices one colour per point, in proportion to the values.
 */
public class ChartPaintTest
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
	void aColumnChartPaintsItsSeriesInTheirColours() throws Exception
	{
		int[] top = mostUsedColours(paintChart((short) -1), 2);
		assertTrue(top[1] > 20, "two series colours painted");
		assertTrue(top[0] > 3 * top[1], "North's bars (10, 20, 30) cover more than South's (1, 2, 3)");
	}

	@Test
	void aPieChartPaintsOneSliceColourPerPointBySize() throws Exception
	{
		// North's 10, 20 and 30 are a sixth, a third and a half of the pie, each in its own colour.
		int[] top = mostUsedColours(paintChart((short) 6), 3);
		assertTrue(top[2] > 200, "three slice colours painted");
		assertTrue(Math.abs(top[0] - 3 * top[2]) < top[2] && Math.abs(top[1] - 2 * top[2]) < top[2], "slices in proportion 3:2:1");
	}

	/** A chart over A1:C4 (North 10/20/30, South 1/2/3 by month) made by View.addObject, of the given type (-1 keeps the default). */
	private static BufferedImage paintChart(short kind) throws Exception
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
		if (kind >= 0)
			range.setKind(kind);
		return assertTimeoutPreemptively(Duration.ofSeconds(60), () -> paint(core, 400, 300));
	}

	/** The pixel counts of the n most used colours that are no grey, largest first. */
	private static int[] mostUsedColours(BufferedImage image, int n)
	{
		Map<Integer, Integer> colours = new HashMap<>();
		for (int y = 0; y < image.getHeight(); y++)
			for (int x = 0; x < image.getWidth(); x++) {
				Color c = new Color(image.getRGB(x, y));
				if (Math.max(c.getRed(), Math.max(c.getGreen(), c.getBlue())) - Math.min(c.getRed(), Math.min(c.getGreen(), c.getBlue())) > 40)
					colours.merge(c.getRGB(), 1, Integer::sum);
			}
		int[] top = colours.values().stream().sorted((a, b) -> b - a).mapToInt(Integer::intValue).limit(n).toArray();
		assertTrue(top.length == n, colours.size() + " colours painted");
		return top;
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
			g.setColor(Color.WHITE);
			g.fillRect(0, 0, width, height);
			g.setClip(0, 0, width, height);
			component.paint(g);
			g.dispose();
		});
		return image;
	}
}
