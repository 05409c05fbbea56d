package com.mirafen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.mirafen.util.TrialSwitch;

/**
 * The legend of a chart made by View.addObject over A1:C4 (months down column A, North 10/20/30 and
 * South 1/2/3), as the chart component paints it right of the plot: its frame and its entries.
 */
public class ChartLegendTest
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
	void theLegendsFrameHoldsItsEntries() throws Exception
	{
		// The frame: the rows and columns right of the plot that its lines run along, inside the
		// chart area's frame (the box' outermost pixels).
		BufferedImage image = ChartPartsTest.paint(ChartPartsTest.chart((short) -1));
		int top = 300, bottom = -1, left = 400, right = -1;
		for (int y = 1; y < 299; y++)
			if (run(image, 312, y, 1, 0) > 40) {
				top = Math.min(top, y);
				bottom = y;
			}
		for (int x = 312; x < 399; x++)
			if (run(image, x, top, 0, 1) > 30) {
				left = Math.min(left, x);
				right = x;
			}
		// Both keys and their texts stand inside it, clear of its lines.
		int out = 0, in = 0;
		for (int y = 1; y < 299; y++)
			for (int x = 312; x < 399; x++)
				if (ink(image.getRGB(x, y)) && !(y == top || y == bottom || x == left || x == right)) {
					if (y > top && y < bottom && x > left && x < right)
						in++;
					else
						out++;
				}
		assertEquals(0, out, "legend pixels outside the frame (" + left + "," + top + ")-(" + right + "," + bottom + "), " + in + " inside");
		assertTrue(in > 100, in + " legend pixels inside the frame");
	}

	@Test
	void theLegendsTextTakesTheLegendsColourNotTheSeries() throws Exception
	{
		// On a line chart South's key is a magenta line; its text right of the key is black.
		BufferedImage image = ChartPartsTest.paint(ChartPartsTest.chart((short) 1));
		int keyY = 0, keyX = 0, longest = 0;
		for (int y = 0; y < 300; y++)
			for (int x = 312; x < 400; x++) {
				int length = 0;
				// The longest unbroken magenta run is South's key; keyX is the first pixel past
				// its end.
				while (x + length < 400 && image.getRGB(x + length, y) == MAGENTA)
					length++;
				if (length > longest) {
					longest = length;
					keyX = x + length;
					keyY = y;
				}
			}
		int magenta = 0, dark = 0;
		// Twenty rows centred on the key, from just right of it to the image's right edge.
		for (int y = keyY - 10; y < keyY + 10; y++)
			for (int x = keyX + 1; x < 400; x++)
				if (image.getRGB(x, y) == MAGENTA)
					magenta++;
				else if (ink(image.getRGB(x, y)))
					dark++;
		assertTrue(longest > 15 && magenta == 0 && dark > 30, "key " + longest + " long, then " + magenta + " magenta and " + dark + " dark pixels");
	}

	private static final int MAGENTA = 0xFFFF00FF;

	/** A pixel darker than grey, or in one of the series' colours. */
	private static boolean ink(int rgb)
	{
		int red = (rgb >> 16) & 255, green = (rgb >> 8) & 255, blue = rgb & 255;
		// All three channels below 90, or the exact North or South column colour.
		return red < 90 && green < 90 && blue < 90 || rgb == 0xFF9999FF || rgb == 0xFF993366;
	}

	/** The dark pixels in a row from (x, y) on, stepping by (dx, dy). */
	private static int run(BufferedImage image, int x, int y, int dx, int dy)
	{
		int n = 0;
		for (; x < 400 && y < 300; x += dx, y += dy)
			if (ink(image.getRGB(x, y)) && image.getRGB(x, y) != 0xFF9999FF && image.getRGB(x, y) != 0xFF993366)
				n++;
			else if (n > 0)
				break;
		return n;
	}
}
