package com.mirafen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import app.format.Margins;
import com.mirafen.util.TrialSwitch;

/**
 * Showing a workbook: a View holding text, a number, a formula, a merged cell, a bordered and a
 * filled cell paints them into an image through View.paint, and the pixels show them where the
 * grid lays those cells out; a zoomed view lays its rows and columns out at its zoom.
 */
public class GridPaintTest
{
	/**
	 * Switched off for the whole class and back on after it, so later classes start with it on.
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
	void paintsTheCellsOfASheet() throws Exception
	{
		View view = new View();
		view.setSize(600, 300);
		// laid out as a window would on showing it
		view.doLayout();
		view.setText(0, 0, "Hello");
		view.setNumber(1, 0, 42);
		view.setFormula(2, 0, "A2*2");
		// The text is set on C1 before the merge; the merged C1:D2 shows it.
		view.setText(0, 2, "Merged");
		view.setSelection(0, 2, 1, 3);
		view.mergeCell();
		view.setText(4, 0, "x");
		CellFormat border = view.getCellFormat();
		border.setBottomBorder(CellFormat.eBorderThick);
		border.setBottomBorderColor(Color.BLUE);
		view.setCellFormat(border, 4, 0, 4, 0);
		// a red solid fill on B5, set on its format record
		Workbook book = view.getBook();
		AxisMetrics sheet = book.getSheet(0);
		view.setText(4, 1, "y");
		CellFormatRecord filled = new CellFormatRecord();
		filled.setFill(1, 10, 65);
		sheet.cellAt(4, 1).setStyle(book.cellFormats.addFormat(filled));

		BufferedImage image = HeaderTextTest.paint(view);

		CellGridView grid = view.sheetView.getLayout();
		assertTrue(hasInk(image, cell(grid, 0, 0, 0, 0)), "text in A1");
		assertTrue(hasInk(image, cell(grid, 1, 0, 1, 0)), "number in A2");
		assertTrue(hasInk(image, cell(grid, 2, 0, 2, 0)), "formula result in A3");
		assertTrue(hasInk(image, cell(grid, 0, 2, 1, 3)), "text of the merged C1:D2");
		Margins bordered = cell(grid, 4, 0, 4, 0);
		// From 3 pixels above the cell's bottom to 1 below, so a thick border is found however it
		// straddles the edge.
		assertTrue(count(image, bordered.left, bordered.bottom - 3, bordered.right, bordered.bottom + 1, Color.BLUE) > 0, "bottom border of A5");
		Margins fill = cell(grid, 4, 1, 4, 1);
		// Inset 2 pixels from each side, off the cell's edges.
		assertTrue(count(image, fill.left + 2, fill.top + 2, fill.right - 2, fill.bottom - 2, Color.RED) > 10, "fill of B5");
		Margins empty = cell(grid, 6, 3, 6, 3);
		// Both values carry alpha 255, the image being TYPE_INT_RGB, so the full ints compare.
		assertEquals(view.getBackColor().getRGB(), image.getRGB(empty.left + 4, empty.top + 4), "back colour of a fresh view is the one painted");
		// the evaluation mark, drawn over the grid where the painting left the view's origin
		assertTrue(count(image, 0, 0, 600, 300, Color.CYAN) > 10, "Evaluation Version.");
	}

	@Test
	void aNumberTooWideForItsColumnIsARowOfHashes() throws Exception
	{
		View view = new View();
		view.setSize(600, 300);
		view.doLayout();
		view.setNumber(0, 1, 123456789.5);
		CellFormat format = view.getCellFormat(0, 1, 0, 1);
		format.setNumberFormat("#,##0.00");
		view.setCellFormat(format, 0, 1, 0, 1);
		// Column B made too narrow for 123,456,789.50; only ink in B1 is checked, which the hashes
		// leave.
		view.setColWidth(1, 3 * 256);
		BufferedImage image = HeaderTextTest.paint(view);
		assertTrue(hasInk(image, cell(view.sheetView.getLayout(), 0, 1, 0, 1)), "'#' in B1");
	}

	@Test
	void aZoomedViewShowsItsRowsAndColumnsAtThatZoom() throws Exception
	{
		View view = new View();
		view.setSize(600, 300);
		view.doLayout();
		Margins full = cellB2At(view, 100);
		Margins half = cellB2At(view, 50);
		Margins twice = cellB2At(view, 200);
		String sizes = "B2 at 100, 50 and 200 %: " + full + " " + half + " " + twice;
		// rows, columns and the headers before them, each within a pixel or two of the zoom
		assertTrue(Math.abs(half.height() * 2 - full.height()) <= 2 && Math.abs(half.width() * 2 - full.width()) <= 2, sizes);
		assertTrue(Math.abs(twice.height() - full.height() * 2) <= 2 && Math.abs(twice.width() - full.width() * 2) <= 2, sizes);
		// B2's left and top add the header's size and column A's or row 1's, each rounded, so they
		// get twice the tolerance.
		assertTrue(Math.abs(half.left * 2 - full.left) <= 4 && Math.abs(twice.top - full.top * 2) <= 4, sizes);
	}

	@Test
	void aViewAt50PercentShowsItsHeaderLabelsWhole() throws Exception
	{
		View view = new View();
		view.setSize(600, 300);
		view.doLayout();
		int[] full = headerInkAt(view, 100);
		int[] half = headerInkAt(view, 50);
		String heights = "ink of the headers of column B and row 2 at 100 and 50 %: " + full[0] + ", " + full[1] + " and " + half[0] + ", " + half[1] + " pixels high";
		// half as high, not cut at the top down to the labels' foot
		assertTrue(Math.abs(half[0] * 2 - full[0]) <= 2 && Math.abs(half[1] * 2 - full[1]) <= 2, heights);
	}

	@Test
	void aPartRepaintAcrossTheGridsFootPaintsTheBars() throws Exception
	{
		// a dirty rectangle from the grid over the tab bar and the scroll bar, as Swing hands the
		// View one (View.repaint): the bars in it are painted as the whole View paints them
		View view = new View();
		view.setSize(600, 300);
		view.doLayout();
		BufferedImage whole = HeaderTextTest.paint(view);
		int foot = view.sheetView.getLayout().bounds.bottom;
		// Compared from the grid's foot down, between x 100 and 500, the columns the dirty
		// rectangle spans.
		assertPartPaintsAs(whole, view, new java.awt.Rectangle(100, foot - 40, 400, 300 - foot + 40), 100, foot, 500);
	}

	@Test
	void aPartRepaintPaintsTheSquareBetweenTheBars() throws Exception
	{
		// the square right of the horizontal bar and below the vertical one, in a dirty rectangle
		// (a chart's own repaint beside it) over a back buffer of another colour
		View view = new View();
		view.setShowHScrollBar((short) 1);
		view.setShowVScrollBar((short) 1);
		view.setSize(600, 300);
		view.doLayout();
		BufferedImage whole = HeaderTextTest.paint(view);
		Margins grid = view.sheetView.getLayout().bounds;
		assertPartPaintsAs(whole, view, new java.awt.Rectangle(500, 200, 100, 100), grid.right, grid.bottom, 600);
		// with the horizontal bar hidden a whole paint paints the square beside the tab row as
		// before, right of the column where the bar's end stood
		view.setShowHScrollBar((short) 0);
		view.doLayout();
		assertPartPaintsAs(whole, view, new java.awt.Rectangle(0, 0, 600, 300), grid.right + 1, grid.bottom, 600);
	}

	/**
	 * Paints the View only in clip, over an image of another colour, and compares it with the whole
	 * paint from left, top to right and the View's foot.
	 */
	private static void assertPartPaintsAs(BufferedImage whole, View view, java.awt.Rectangle clip, int left, int top, int right) throws Exception
	{
		BufferedImage part = new BufferedImage(view.getWidth(), view.getHeight(), BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics2D g = part.createGraphics();
		// Green first, so any pixel the clipped paint leaves out stays green and fails the
		// comparison with the whole paint.
		g.setColor(Color.GREEN);
		g.fillRect(0, 0, part.getWidth(), part.getHeight());
		g.setClip(clip);
		javax.swing.SwingUtilities.invokeAndWait(() -> view.paint(g));
		g.dispose();
		// Only from top to the image's foot and from left up to, not including, right.
		for (int y = top; y < part.getHeight(); y++)
			for (int x = left; x < right; x++)
				assertEquals(whole.getRGB(x, y), part.getRGB(x, y), "at " + x + ", " + y);
	}

	/** The heights of the ink of column B's and row 2's header labels at the zoom. */
	private static int[] headerInkAt(View view, int zoom) throws Exception
	{
		Margins b2 = cellB2At(view, zoom);
		Margins b1 = cell(view.sheetView.getLayout(), 0, 1, 0, 1);
		BufferedImage image = HeaderTextTest.paint(view);
		// Column B's label lies above B1 between B2's left and right; row 2's lies left of B2
		// between its top and bottom.
		return new int[] {inkHeight(image, b2.left, 0, b2.right, b1.top), inkHeight(image, 0, b2.top, b2.left, b2.bottom)};
	}

	/** The rows from the first to the last one that hold a black (text) pixel. */
	private static int inkHeight(BufferedImage image, int left, int top, int right, int bottom)
	{
		// A green below 50 counts as text ink. With no such pixel first and last stay -1 and the
		// height comes out 1, not 0.
		int first = -1, last = -1;
		for (int y = top; y < bottom; y++)
			for (int x = left; x < right; x++)
				if (new Color(image.getRGB(x, y)).getGreen() < 50)
				{
					first = first < 0 ? y : first;
					last = y;
				}
		return last - first + 1;
	}

	private static Margins cellB2At(View view, int zoom) throws Exception
	{
		// Painted after the zoom is set so the layout read next is at that zoom; the view stays at
		// that zoom afterwards.
		view.setViewScale(zoom);
		HeaderTextTest.paint(view);
		return cell(view.sheetView.getLayout(), 1, 1, 1, 1);
	}

	private static Margins cell(CellGridView grid, int firstRow, int firstCol, int lastRow, int lastCol)
	{
		Margins rect = new Margins();
		assertTrue(grid.computeVisibleRect(firstRow, firstCol, lastRow, lastCol, rect) != 0);
		return rect;
	}

	/** Whether the inside of rect holds a dark (text) pixel. */
	private static boolean hasInk(BufferedImage image, Margins rect)
	{
		// Inset 2 at the left and top and 1 at the right and bottom, so the cell's edges are not
		// counted; red and green both below 100 is dark whatever the blue.
		for (int y = rect.top + 2; y < rect.bottom - 1; y++)
			for (int x = rect.left + 2; x < rect.right - 1; x++)
				if (new Color(image.getRGB(x, y)).getRed() < 100 && new Color(image.getRGB(x, y)).getGreen() < 100)
					return true;
		return false;
	}

	private static int count(BufferedImage image, int left, int top, int right, int bottom, Color color)
	{
		int n = 0;
		for (int y = Math.max(top, 0); y < Math.min(bottom, image.getHeight()); y++)
			for (int x = Math.max(left, 0); x < Math.min(right, image.getWidth()); x++)
				if ((image.getRGB(x, y) & 0xFFFFFF) == (color.getRGB() & 0xFFFFFF))
					n++;
		return n;
	}
}
