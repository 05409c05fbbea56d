package com.mirafen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import app.format.Canvas;
import app.ui.PdfPageRenderer;
import com.mirafen.util.TrialSwitch;

/**
 * Print: the pages that View.filePrint's job asks PdfExporter for, without a printer. The page
 * count follows a row page break, and page 1 painted into an image shows the cells. Waits in
 * src/test/pending until View and the core join the build.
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

	@Test
	void pagesFollowThePageBreaksAndShowTheCells() throws Exception
	{
		View view = new View();
		view.setText(0, 0, "Quarter");
		view.setNumber(1, 0, 1250);
		view.setText(9, 0, "Second page");
		view.addRowPageBreak(5);
		SheetView sheetView = view.getSSView();
		PdfExporter pages = new PdfExporter(sheetView);

		BufferedImage image = new BufferedImage(612, 792, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, image.getWidth(), image.getHeight());
		Canvas canvas = new PdfPageRenderer();
		canvas.init(null, g, sheetView.getSheet2(), true, sheetView.getBatch());
		canvas.setScale(72, 72);
		canvas.beginPaint();
		assertEquals(2, pages.resolveProperty(canvas));

		pages.applyProperty(canvas, 0);
		int dark = 0;
		for (int y = 0; y < image.getHeight(); y++)
			for (int x = 0; x < image.getWidth(); x++)
				if ((image.getRGB(x, y) & 0xFF) < 128)
					dark++;
		assertTrue(dark > 0, "page 1 shows nothing");
	}
}
