package com.mirafen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import app.ui.CellPrintJob;
import app.ui.PdfPageRenderer;
import com.mirafen.util.TrialSwitch;

/**
 * Print: the print job that View.filePrint starts, run without a printer. Its Printable has as
 * many pages as the row page break makes, and page 1 painted into an image shows the cells, at
 * 40 % of their size when the print scale is 40 %.
 */
public class PrintPagesTest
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

	/** The job of View.filePrint over the sheet's pages, holding the canvas that a printer's job makes. */
	static class PrinterlessJob extends CellPrintJob
	{
		PrinterlessJob(View view)
		{
			super(new PdfExporter(view.getSSView()), view, view.getSSView().getSheet2(), view.getSSView().getBatch());
			// The page layout that a printer's job would otherwise supply.
			layout = new PdfPageRenderer();
		}
	}

	@Test
	void pagesFollowThePageBreaksAndShowTheCells() throws Exception
	{
		View view = new View();
		view.setText(0, 0, "Quarter");
		view.setNumber(1, 0, 1250);
		view.setText(9, 0, "Second page");
		// The break before row 6 puts A10 on a second page. Page indexes start at 0, so index 1
		// exists and index 2 does not: exactly two pages.
		view.addRowPageBreak(5);
		CellPrintJob job = new PrinterlessJob(view);
		PageFormat format = new PageFormat();
		// 612 by 792 points is US Letter, the size of a default PageFormat.
		BufferedImage image = new BufferedImage(612, 792, BufferedImage.TYPE_INT_RGB);
		assertEquals(Printable.PAGE_EXISTS, job.print(image.createGraphics(), format, 1));
		assertEquals(Printable.NO_SUCH_PAGE, job.print(image.createGraphics(), format, 2));

		int withCells = darkPixelsOfPage1(job, format);
		// the same page once the cells of A1:A2 are cleared
		view.clearRange(0, 0, 1, 0, (short) 3);
		assertTrue(darkPixelsOfPage1(job, format) < withCells, "page 1 shows no cells");
	}

	@Test
	void aPageAt40PercentHasItsCellsAndTextAt40Percent() throws Exception
	{
		View view = new View();
		view.setText(1, 1, "HHHHHHHH");
		CellFormat red = view.getCellFormat();
		red.setPattern((short) 1);
		red.setPatternFG(Color.RED);
		view.setCellFormat(red, 1, 1, 2, 2);
		int[] full = redBoxAndInk(page1(new PrinterlessJob(view), new PageFormat()));
		view.setPrintScale(40);
		int[] small = redBoxAndInk(page1(new PrinterlessJob(view), new PageFormat()));
		String sizes = "B2:C3 wide, high and B2's text wide at 100 and 40 %: " + java.util.Arrays.toString(full) + " " + java.util.Arrays.toString(small);
		// Each size must be within 5 % of 40 % of the full size. For example, full 200 allows
		// small from 70 to 90.
		for (int i = 0; i < 3; i++)
			assertTrue(Math.abs(small[i] * 100 - full[i] * 40) <= full[i] * 5, sizes);
	}

	/** The width and height of the red fill and the width of the dark text inside it. */
	private static int[] redBoxAndInk(BufferedImage image)
	{
		int left = image.getWidth(), right = 0, top = image.getHeight(), bottom = 0, inkLeft = image.getWidth(), inkRight = 0;
		for (int y = 0; y < image.getHeight(); y++)
			for (int x = 0; x < image.getWidth(); x++)
				if ((image.getRGB(x, y) & 0xFFFFFF) == 0xFF0000)
				{
					left = Math.min(left, x);
					right = Math.max(right, x);
					top = Math.min(top, y);
					bottom = Math.max(bottom, y);
				}
		for (int y = top; y <= bottom; y++)
			for (int x = left; x <= right; x++)
				if ((image.getRGB(x, y) & 0xFF0000) < 0x800000)
				{
					inkLeft = Math.min(inkLeft, x);
					inkRight = Math.max(inkRight, x);
				}
		// With no red pixel at all, left stays past right and the widths come out zero or
		// negative.
		return new int[] {right - left + 1, bottom - top + 1, inkRight - inkLeft + 1};
	}

	private static int darkPixelsOfPage1(CellPrintJob job, PageFormat format)
	{
		BufferedImage image = page1(job, format);
		int dark = 0;
		for (int y = 0; y < image.getHeight(); y++)
			for (int x = 0; x < image.getWidth(); x++)
				if ((image.getRGB(x, y) & 0xFF) < 128)
					dark++;
		return dark;
	}

	/** Page 1 of the job painted into an image (612 by 792) on white. */
	static BufferedImage page1(CellPrintJob job, PageFormat format)
	{
		BufferedImage image = new BufferedImage(612, 792, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, image.getWidth(), image.getHeight());
		// Page index 0 is page 1.
		assertEquals(Printable.PAGE_EXISTS, job.print(g, format, 0));
		return image;
	}
}
