/*
 * Builds spreadsheet files and checks how a View handles their drawing objects: POI writes .xls
 * books with pictures or a cell comment, which the View reads, lists and paints. Objects added
 * through the View go out as .xls (type 11) and .xlsx, are checked through POI, and are read back
 * into a fresh View. A sheet with a rectangle and a chart is exported as a PDF (type 14) and
 * printed to an image. The tests compare bytes against a second call of png, so they rely on png
 * giving the same bytes for the same arguments.
 */
package com.mirafen;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import javax.imageio.ImageIO;
import javax.swing.SwingUtilities;

import org.apache.poi.hssf.usermodel.HSSFClientAnchor;
import org.apache.poi.hssf.usermodel.HSSFPatriarch;
import org.apache.poi.hssf.usermodel.HSSFPicture;
import org.apache.poi.hssf.usermodel.HSSFShape;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.format.Margins;
import com.mirafen.util.TrialSwitch;

/**
 * Drawing objects and pictures in files: an .xls picture made by another program (Apache POI)
 * listed and painted by the view, and objects added through the view saved and read back.
 */
public class DrawingFilesTest
{
	/**
	 * JUnit fills this with a temporary folder for each test; every file a test writes goes there.
	 */
	@TempDir
	File folder;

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

	/** A PNG of size by size pixels of colour rgb, each pixel a little off it when noisy. */
	static byte[] png(int rgb, int size, boolean noisy) throws Exception
	{
		BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
		// Seeding with rgb makes the noise repeat for the same colour, so two noisy calls with
		// equal arguments draw equal pixels.
		java.util.Random random = new java.util.Random(rgb);
		for (int i = 0; i < size * size; i++)
			image.setRGB(i % size, i / size, noisy ? rgb ^ random.nextInt() & 0x030303 : rgb);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	@Test
	void pictureOfAnotherProgramIsListedAndPainted() throws Exception
	{
		File file = new File(folder, "picture.xls");
		try (HSSFWorkbook book = new HSSFWorkbook())
		{
			HSSFPatriarch drawing = book.createSheet("Pictures").createDrawingPatriarch();
			int picture = book.addPicture(png(0xFF0000, 8, false), HSSFWorkbook.PICTURE_TYPE_PNG);
			// With all four offsets zero, the picture runs from column 1, row 1 to column 3, row
			// 5; getX1 and getY2 below read back 1 and 5.
			drawing.createPicture(new HSSFClientAnchor(0, 0, 0, 0, (short) 1, 1, (short) 3, 5), picture);
			try (FileOutputStream out = new FileOutputStream(file))
			{
				book.write(out);
			}
		}

		View view = new View();
		// Sized to match the 600 by 300 image the view paints into below.
		view.setSize(600, 300);
		view.doLayout();
		view.read(file.getPath());
		GRObject object = view.getFirstObject();
		assertEquals(GRObject.ePicture, object.getType());
		assertNull(object.getNextObject());
		assertArrayEquals(png(0xFF0000, 8, false), object.getImage());
		assertEquals(1, object.getPos().getX1(), 1e-3);
		assertEquals(5, object.getPos().getY2(), 1e-3);

		BufferedImage image = new BufferedImage(600, 300, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setClip(0, 0, 600, 300);
		// Paints on the Swing event thread and waits, so the image is finished before it is
		// scanned.
		SwingUtilities.invokeAndWait(() -> view.paint(g));
		g.dispose();
		Margins cells = new Margins();
		view.sheetView.getLayout().computeVisibleRect(1, 1, 4, 2, cells);
		int red = 0;
		// Stays 2 pixels inside the cells' rectangle so borders and grid lines are not counted;
		// every pixel inside must be pure red.
		for (int y = cells.top + 2; y < cells.bottom - 2; y++)
			for (int x = cells.left + 2; x < cells.right - 2; x++)
				if ((image.getRGB(x, y) & 0xFFFFFF) == 0xFF0000)
					red++;
		assertEquals((cells.width() - 4) * (cells.height() - 4), red, "the picture covers its cells");
	}

	@Test
	void objectsAddedThroughTheViewAreSavedAsXls() throws Exception
	{
		View view = new View();
		// The position reads back as X2 3 and Y2 4, so the last two arguments are added to the
		// first two as width and height.
		GRObject box = view.addObject(GRObject.eRectangle, 1, 1, 2, 3);
		box.setPattern((short) 1);
		box.setPatternFG(0xFF0000);
		for (int i = 0; i < 3; i++)
			view.addPicture(4 + 3 * i, 1, 2, 3, png(0x00FF00 >> 4 * i, 8, false));
		File file = new File(folder, "objects.xls");
		view.write(file.getPath(), (short) 11);

		try (HSSFWorkbook book = new HSSFWorkbook(new FileInputStream(file)))
		{
			assertEquals(3, book.getAllPictures().size());
			java.util.List<HSSFShape> shapes = book.getSheetAt(0).getDrawingPatriarch().getChildren();
			// One rectangle and three pictures.
			assertEquals(4, shapes.size());
			// The rectangle was given 0xFF0000, and POI reports it with the red and blue bytes
			// swapped.
			assertEquals(0x0000FF, shapes.get(0).getFillColor(), "red, as the drawing keeps it");
			assertTrue(shapes.get(3) instanceof HSSFPicture);
			// Shape 3 is the last picture added, at column 4 + 3 * 2 = 10.
			assertEquals(10, ((HSSFClientAnchor) shapes.get(3).getAnchor()).getCol1());
		}

		View copy = new View();
		copy.read(file.getPath());
		GRObject read = copy.getFirstObject();
		assertEquals(GRObject.eRectangle, read.getType());
		assertEquals(1, read.getPattern());
		assertEquals(0xFF0000, read.getPatternFG());
		assertEquals(3, read.getPos().getX2(), 1e-3);
		// The objects read back in the order they were added: the rectangle first, then the
		// pictures.
		for (int i = 0; i < 3; i++)
		{
			read = read.getNextObject();
			assertEquals(GRObject.ePicture, read.getType());
			assertEquals(4 + 3 * i, read.getPos().getX1(), 1e-3);
			assertArrayEquals(png(0x00FF00 >> 4 * i, 8, false), read.getImage());
		}
	}

	@Test
	void picturesOfMoreThanOneDrawingGroupRecordAreRead() throws Exception
	{
		File file = new File(folder, "large.xls");
		byte[] red = png(0xFF0000, 80, true), green = png(0x00FF00, 80, true);
		// Noise keeps the 80 by 80 PNGs from compressing, so together they pass 8224 bytes and the
		// read must join the pieces of the drawing group.
		assertTrue(red.length + green.length > 8224, "more than one record holds the drawing group");
		try (HSSFWorkbook book = new HSSFWorkbook())
		{
			HSSFPatriarch drawing = book.createSheet("Pictures").createDrawingPatriarch();
			drawing.createPicture(new HSSFClientAnchor(0, 0, 0, 0, (short) 1, 1, (short) 3, 5), book.addPicture(red, HSSFWorkbook.PICTURE_TYPE_PNG));
			drawing.createPicture(new HSSFClientAnchor(0, 0, 0, 0, (short) 4, 1, (short) 6, 5), book.addPicture(green, HSSFWorkbook.PICTURE_TYPE_PNG));
			try (FileOutputStream out = new FileOutputStream(file))
			{
				book.write(out);
			}
		}

		View view = new View();
		view.read(file.getPath());
		// Each picture must come back whole, the red one first, in the order POI created them.
		assertArrayEquals(red, view.getFirstObject().getImage());
		assertArrayEquals(green, view.getFirstObject().getNextObject().getImage());
	}

	@Test
	void commentIsWrittenBackAsAComment() throws Exception
	{
		File file = new File(folder, "comment.xls");
		try (HSSFWorkbook book = new HSSFWorkbook())
		{
			org.apache.poi.hssf.usermodel.HSSFSheet sheet = book.createSheet("Notes");
			org.apache.poi.hssf.usermodel.HSSFComment comment = sheet.createDrawingPatriarch().createCellComment(new HSSFClientAnchor(0, 0, 0, 0, (short) 2, 1, (short) 4, 4));
			comment.setString(new org.apache.poi.hssf.usermodel.HSSFRichTextString("a note"));
			comment.setAuthor("Ann");
			// The comment belongs to B2, row 1 and column 1, which is where the check after the
			// write looks for it.
			sheet.createRow(1).createCell(1).setCellComment(comment);
			try (FileOutputStream out = new FileOutputStream(file))
			{
				book.write(out);
			}
		}
		View view = new View();
		view.read(file.getPath());
		// The note is not in the object list, yet writing the copy must still carry its text and
		// author.
		assertNull(view.getFirstObject(), "a comment is no drawing object");
		File copy = new File(folder, "copy.xls");
		view.write(copy.getPath(), (short) 11);

		try (HSSFWorkbook book = new HSSFWorkbook(new FileInputStream(copy)))
		{
			org.apache.poi.ss.usermodel.Comment comment = book.getSheetAt(0).getCellComment(new org.apache.poi.ss.util.CellAddress(1, 1));
			assertEquals("a note", comment.getString().getString());
			assertEquals("Ann", comment.getAuthor());
		}
	}

	@Test
	void objectsAddedThroughTheViewAreSavedAsXlsx() throws Exception
	{
		View view = new View();
		GRObject box = view.addObject(GRObject.eRectangle, 1, 1, 2, 3);
		box.setPattern((short) 1);
		box.setPatternFG(0xFF0000);
		view.addPicture(4, 1, 2, 3, png(0x00FF00, 8, false));
		File file = new File(folder, "objects.xlsx");
		view.writeXLSX(file.getPath());

		try (org.apache.poi.xssf.usermodel.XSSFWorkbook book = new org.apache.poi.xssf.usermodel.XSSFWorkbook(new FileInputStream(file)))
		{
			assertArrayEquals(png(0x00FF00, 8, false), book.getAllPictures().get(0).getData());
			java.util.List<org.apache.poi.xssf.usermodel.XSSFShape> shapes = book.getSheetAt(0).getDrawingPatriarch().getShapes();
			// One rectangle and one picture; shape 1, the picture, keeps its column 4.
			assertEquals(2, shapes.size());
			assertEquals(4, ((org.apache.poi.xssf.usermodel.XSSFClientAnchor) shapes.get(1).getAnchor()).getCol1());
		}

		View copy = new View();
		copy.readXLSX(file.getPath());
		GRObject read = copy.getFirstObject();
		assertEquals(GRObject.eRectangle, read.getType());
		assertEquals(0xFF0000, read.getPatternFG());
		assertEquals(3, read.getPos().getX2(), 1e-3);
		// Y2 is 1 + 3 from the height passed to addObject.
		assertEquals(4, read.getPos().getY2(), 1e-3);
		read = read.getNextObject();
		assertEquals(GRObject.ePicture, read.getType());
		assertEquals(4, read.getPos().getX1(), 1e-3);
		assertArrayEquals(png(0x00FF00, 8, false), read.getImage());
	}

	/**
	 * A sheet with data in A1:C4, a red rectangle over B6:C8 and a chart of A1:C4 over E6:J15, the
	 * print area over all of them.
	 */
	private static View sheetWithObjects() throws Exception
	{
		View view = new View();
		// North in B holds 10, 20, 30 and South in C holds 1, 2, 3, with the series names in row
		// 1.
		view.setText(0, 1, "North");
		view.setText(0, 2, "South");
		for (int row = 1; row <= 3; row++)
		{
			view.setNumber(row, 1, 10 * row);
			view.setNumber(row, 2, row);
		}
		GRObject box = view.addObject(GRObject.eRectangle, 1, 5, 2, 3);
		box.setPattern((short) 1);
		box.setPatternFG(0xFF0000);
		GRChart chart = (GRChart) view.addObject(GRObject.eChart, 4, 5, 6, 10);
		chart.getChart();
		((app.sheet.DelegatingSheet) chart.getSSGRObject()).setFormulaFlag("A1:C4", false);
		view.setPrintArea("A1:L16");
		return view;
	}

	@Test
	void pdfShowsTheRectangleAndTheChart() throws Exception
	{
		View view = sheetWithObjects();
		// Counted before the export, so the assertion after it can show the export left the
		// container unchanged.
		int components = view.getSSView().getSheet2().container.getComponentCount();
		File file = new File(folder, "objects.pdf");
		view.write(file.getPath(), (short) 14);

		assertEquals(components, view.getSSView().getSheet2().container.getComponentCount(), "the export makes no components");
		com.lowagie.text.pdf.PdfReader reader = new com.lowagie.text.pdf.PdfReader(file.getPath());
		// ISO-8859-1 maps each byte to one char, so the content stream's operators can be searched
		// as text.
		String page = new String(reader.getPageContent(1), "ISO-8859-1");
		reader.close();
		// rg sets the fill colour; the leading newline makes 1 the first operand on its line. 0.6
		// 0.6 1 is 0x99 0x99 0xFF, that is 153/255 per channel.
		assertTrue(page.contains("\n1 0 0 rg"), "the rectangle's red fill");
		assertTrue(page.contains("\n0.6 0.6 1 rg"), "the chart's first series colour");
	}

	@Test
	void printedPageShowsTheRectangleAndTheChart() throws Exception
	{
		View view = sheetWithObjects();
		// The instance initializer of this anonymous subclass sets layout before print is called.
		app.ui.CellPrintJob job = new app.ui.CellPrintJob(new PdfExporter(view.getSSView()), view, view.getSSView().getSheet2(), view.getSSView().getBatch())
		{
			{
				layout = new app.ui.PdfPageRenderer();
			}
		};
		// 612 by 792 is the default PageFormat's paper in points, and the white fill stands for
		// blank paper.
		BufferedImage image = new BufferedImage(612, 792, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(java.awt.Color.WHITE);
		g.fillRect(0, 0, 612, 792);
		// Page index 0 must exist for a sheet that has a print area.
		assertEquals(java.awt.print.Printable.PAGE_EXISTS, job.print(g, new java.awt.print.PageFormat(), 0));
		int red = 0, series = 0;
		for (int i = 0; i < 612 * 792; i++)
		{
			// Counts pure red from the rectangle and 0x9999FF, the same 0.6 0.6 1 series colour
			// the PDF uses.
			red += (image.getRGB(i % 612, i / 612) & 0xFFFFFF) == 0xFF0000 ? 1 : 0;
			series += (image.getRGB(i % 612, i / 612) & 0xFFFFFF) == 0x9999FF ? 1 : 0;
		}
		assertTrue(red > 500, red + " red pixels");
		assertTrue(series > 100, series + " pixels in the chart's first series colour");
	}
}
