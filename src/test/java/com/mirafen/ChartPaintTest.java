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
 * component a view places over it (GRChart.onAttach's JChart), and its bars take the series
 * colours.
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
		((app.sheet.DelegatingSheet) chart.getSSGRObject()).setFormulaFlag("A1:C4", false);

		BufferedImage image = assertTimeoutPreemptively(Duration.ofSeconds(60), () -> paint(core, 400, 300));

		// The two most used colours that are no grey are the two series' bars; North (10, 20, 30)
		// covers ten times the area of South (1, 2, 3).
		Map<Integer, Integer> colours = new HashMap<>();
		for (int y = 0; y < image.getHeight(); y++)
			for (int x = 0; x < image.getWidth(); x++) {
				Color c = new Color(image.getRGB(x, y));
				if (Math.max(c.getRed(), Math.max(c.getGreen(), c.getBlue())) - Math.min(c.getRed(), Math.min(c.getGreen(), c.getBlue())) > 40)
					colours.merge(c.getRGB(), 1, Integer::sum);
			}
		int[] top = colours.values().stream().sorted((a, b) -> b - a).mapToInt(Integer::intValue).limit(2).toArray();
		assertTrue(top.length == 2 && top[1] > 20, "two series colours painted: " + colours.size());
		assertTrue(top[0] > 3 * top[1], "North's bars cover more than South's");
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
