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
 * many pages as the row page break makes, and page 1 painted into an image shows the cells.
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
	private static class PrinterlessJob extends CellPrintJob
	{
		PrinterlessJob(View view)
		{
			super(new PdfExporter(view.getSSView()), view, view.getSSView().getSheet2(), view.getSSView().getBatch());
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
		view.addRowPageBreak(5);
		CellPrintJob job = new PrinterlessJob(view);
		PageFormat format = new PageFormat();
		BufferedImage image = new BufferedImage(612, 792, BufferedImage.TYPE_INT_RGB);
		assertEquals(Printable.PAGE_EXISTS, job.print(image.createGraphics(), format, 1));
		assertEquals(Printable.NO_SUCH_PAGE, job.print(image.createGraphics(), format, 2));

		int withCells = darkPixelsOfPage1(job, format);
		// the same page once the cells of A1:A2 are cleared
		view.clearRange(0, 0, 1, 0, (short) 3);
		assertTrue(darkPixelsOfPage1(job, format) < withCells, "page 1 shows no cells");
	}

	private static int darkPixelsOfPage1(CellPrintJob job, PageFormat format)
	{
		BufferedImage image = new BufferedImage(612, 792, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, image.getWidth(), image.getHeight());
		assertEquals(Printable.PAGE_EXISTS, job.print(g, format, 0));
		int dark = 0;
		for (int y = 0; y < image.getHeight(); y++)
			for (int x = 0; x < image.getWidth(); x++)
				if ((image.getRGB(x, y) & 0xFF) < 128)
					dark++;
		return dark;
	}
}
