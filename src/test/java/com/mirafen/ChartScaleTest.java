package com.mirafen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.mirafen.chart.ChartCore;
import com.mirafen.util.TrialSwitch;

/**
 * How a chart made by View.addObject over A1:C4 (months down column A, North 10/20/30 and South
 * 1/2/3) shades its 3-D faces and scales its axes, and keeps its type.
 */
public class ChartScaleTest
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
	void a3dColumnShowsItsFacesInShadesOfItsSeriesColour() throws Exception
	{
		// The front faces take North's colour; the tops and sides, turned from the light, a shade of
		// it lit by the base light too: darker, yet more than half as bright.
		ChartCore core = ChartPartsTest.chart((short) 0);
		// Turns the chart 3-D, so it has tops and sides as well as fronts.
		core.seriesGroups.setDirty(true, true);
		BufferedImage image = ChartPartsTest.paint(core);
		int front = 0, shaded = 0, dark = 0;
		for (int y = 0; y < 300; y++)
			for (int x = 0; x < 400; x++) {
				int rgb = image.getRGB(x, y) & 0xFFFFFF, red = rgb >> 16, blue = rgb & 255;
				// The exact colour counts as front. Red equal to green with blue 20 above is a
				// shade. A shade with blue at or below 0x80, half of 0xFF, counts as too dark.
				if (rgb == 0x9999FF)
					front++;
				else if (red == (rgb >> 8 & 255) && blue > red + 20)
					if (blue > 0x80)
						shaded++;
					else
						dark++;
			}
		assertTrue(front > 2000 && shaded > 1000 && dark == 0, front + " pixels in North's colour, " + shaded + " in a shade of it, " + dark + " dark");
	}

	@Test
	void aScatterChartsXAxisLabelsEachMajorTick() throws Exception
	{
		// Points at 1, 2 and 3 across: the x axis labels every major step (AutoFitRenderer keeps the
		// labels' spacing, not their count, to half a label's width), not only its two ends.
		BufferedImage image = ChartPartsTest.paint(ChartPartsTest.chart((short) 8));
		// gap starts at 99, so the first dark column counts as a label. After that, a label needs
		// more than 6 columns without dark pixels before it.
		int labels = 0, gap = 99;
		for (int x = 4; x < 396; x++, gap++) {
			boolean dark = false;
			for (int y = 270; y < 296; y++)
				dark |= (image.getRGB(x, y) & 0xFFFFFF) < 0x505050;
			if (dark && gap > 6)
				labels++;
			if (dark)
				gap = 0;
		}
		assertTrue(labels > 3, labels + " labels under the plot");
	}

	@Test
	void aRefreshedChartKeepsItsType() throws Exception
	{
		// refresh gives the chart the defaults a new chart takes, of the type it has: an area chart
		// stays an area chart, filled in North's colour over the categories.
		ChartPartsTest.chart((short) 2);
		app.sheet.DelegatingSheet range = (app.sheet.DelegatingSheet) ChartPartsTest.chart.getSSGRObject();
		// A second refresh, after the kind was set.
		range.refresh();
		assertEquals(2, range.getKind());
		int north = 0;
		BufferedImage image = ChartPartsTest.paint(range.getChart());
		for (int y = 0; y < 300; y++)
			for (int x = 0; x < 400; x++)
				if (image.getRGB(x, y) == 0xFF9999FF)
					north++;
		// Over 20000 pixels means a filled area, not a line.
		assertTrue(north > 20000, north + " pixels of North's area");
	}
}
