/*
 * Each test gets a fresh 600 by 300 View and adds drawing objects in one of two ways: through
 * addObject or addPicture, or as mouse events sent straight to the View's UI handler. It then
 * paints the View into an image of the same size on the event thread and reads pixels from it.
 * Where an object shows comes from the bounds of the component the grid layout finds for it, and
 * cells come from the grid layout too, so the checks follow the layout rather than fixed
 * coordinates.
 */
package com.mirafen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Graphics2D;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import app.format.Margins;
import com.mirafen.util.TrialSwitch;

/**
 * Drawing objects on a View's grid as they show on screen: fills and lines as their formats say,
 * the grid seen through the empty part of an object's box, the sheet's object order, the object
 * events, a BMP picture.
 */
public class GridObjectsTest
{
	/**
	 * TrialSwitch is turned off once before any test here and turned on again after the last one,
	 * so the state does not outlast this class.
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

	/**
	 * A new View is built before each test, so objects, listeners, modes and protection never
	 * carry from one test to the next.
	 */
	View view;

	@BeforeEach
	void setUp()
	{
		view = new View();
		// The View is the same size as the image paint draws into, so layout coordinates index the
		// image directly.
		view.setSize(600, 300);
		// laid out as a window would on showing it
		view.doLayout();
	}

	@Test
	void shapesPaintTheirFillAndTheirLine() throws Exception
	{
		// As the drag test below shows, the numbers are the left and top in columns and rows, then
		// the width and height. So the oval spans columns 1 to 3 and the rectangle spans 4 to 6,
		// clear of each other.
		GRObject oval = view.addObject(GRObject.eOval, 1, 1, 2, 4);
		// This test expects pattern 1 to fill the shape with its foreground colour; pattern 0 in
		// the next test leaves a rectangle unfilled.
		oval.setPattern((short) 1);
		oval.setPatternFG(0x00FF00);
		oval.setLineColor(0x0000FF);
		GRObject box = view.addObject(GRObject.eRectangle, 4, 1, 2, 4);
		box.setPattern((short) 1);
		box.setPatternFG(0xFF0000);
		box.setLineColor(0x0000FF);

		BufferedImage image = paint();
		Margins ovalBox = place(oval);
		// This is the middle half of the oval's box. Its corners sit a quarter of each side in,
		// where (1/2)² + (1/2)² = 1/2 < 1 keeps them inside the ellipse, so all of it should be
		// fill.
		Margins inside = new Margins(ovalBox.left + ovalBox.width() / 4, ovalBox.top + ovalBox.height() / 4, ovalBox.right - ovalBox.width() / 4, ovalBox.bottom - ovalBox.height() / 4);
		// Only more than half of it must be green, so edge pixels of another colour do not fail
		// the check.
		assertTrue(count(image, inside, 0x00FF00) > inside.width() * inside.height() / 2, "the oval's fill");
		// An outline round the oval meets every row of its box, so it gives more blue pixels than
		// the box has rows.
		assertTrue(count(image, ovalBox, 0x0000FF) > ovalBox.height(), "the oval's line");
		Margins boxBox = place(box);
		// This is a one-pixel column on the rectangle's left side, two pixels short at each end to
		// keep clear of the corners; every pixel in it must be the line colour.
		Margins leftEdge = new Margins(boxBox.left, boxBox.top + 2, boxBox.left + 1, boxBox.bottom - 2);
		assertEquals(leftEdge.height(), count(image, leftEdge, 0x0000FF), "the rectangle's line on its left edge");
	}

	@Test
	void theGridShowsWhereAnObjectDoesNotPaint() throws Exception
	{
		GRObject line = view.addObject(GRObject.eLine, 1, 1, 2, 4);
		line.setLineColor(0x0000FF);
		GRObject frame = view.addObject(GRObject.eRectangle, 4, 1, 2, 4);
		// Pattern 0 gives no fill, so the inside of this rectangle must show the grid beneath it.
		frame.setPattern((short) 0);

		BufferedImage image = paint();
		// the grid line at the top of row 3, seen in column A and inside each box, right of the
		// middle of the line's box, away from the line
		CellGridView grid = view.sheetView.getLayout();
		// Row 2, column 0 is A3; the top of its rectangle is the grid line between rows 2 and 3.
		int y = cell(grid, 2, 0, 2, 0).top;
		// The sample is five pixels right of the cell's left edge to miss the column line, and the
		// mask drops the alpha byte that getRGB returns.
		int gridColor = image.getRGB(cell(grid, 2, 0, 2, 0).left + 5, y) & 0xFFFFFF;
		assertTrue(gridColor != 0xFFFFFF, "a grid line in column A");
		Margins lineBox = place(line);
		assertEquals(gridColor, image.getRGB(lineBox.left + lineBox.width() * 3 / 4, y) & 0xFFFFFF, "inside the line's box");
		Margins frameBox = place(frame);
		// This samples the middle of the unfilled rectangle's box, well inside its outline.
		assertEquals(gridColor, image.getRGB(frameBox.left + frameBox.width() / 2, y) & 0xFFFFFF, "inside the unfilled rectangle");
	}

	@Test
	void aPictureSentToBackShowsUnderTheOther() throws Exception
	{
		// Both pictures are 2 by 3; red sits at 1,1 and green at 2,2, so they overlap over one
		// column and two rows.
		GRObject red = view.addPicture(1, 1, 2, 3, picture(0xFF0000, "png"));
		GRObject green = view.addPicture(2, 2, 2, 3, picture(0x00FF00, "png"));
		view.addSelection(green);
		// The selected green picture goes under the red one, so red must win the shared area.
		view.objectSendToBack();

		BufferedImage image = paint();
		Margins overlap = place(green);
		overlap.intersectWith(place(red));
		assertTrue(count(image, overlap, 0xFF0000) > overlap.width() * overlap.height() / 2);
	}

	@Test
	void aBmpPictureShows() throws Exception
	{
		// The picture bytes are a 4 by 4 yellow image encoded as BMP rather than PNG.
		GRObject picture = view.addPicture(1, 1, 2, 3, picture(0xFFFF00, "bmp"));
		BufferedImage image = paint();
		Margins box = place(picture);
		assertTrue(count(image, box, 0xFFFF00) > box.width() * box.height() / 2);
	}

	@Test
	void objectListenersHearAnAddAndARemove() throws Exception
	{
		final List<String> heard = new ArrayList<String>();
		view.addObjectListener(new ObjectListener()
		{
			public void objectAdded(ObjectEvent e)
			{
				// The type is recorded as a number; the test expects 2 for a rectangle and 3 for
				// an oval.
				heard.add("added " + e.getObject().getType());
			}

			public void objectRemoved(ObjectEvent e)
			{
				heard.add("removed " + e.getObject().getType());
			}
		});
		GRObject box = view.addObject(GRObject.eRectangle, 1, 1, 2, 3);
		view.removeObject(box);
		// an oval drawn with the mouse, from the middle of B2 two cells right and down
		paint();
		// In oval mode the next press and drag draws an oval instead of selecting cells.
		view.setMode(GRObject.eOval);
		Margins b2 = cell(view.sheetView.getLayout(), 1, 1, 1, 1);
		drag(b2.left + b2.width() / 2, b2.top + b2.height() / 2, 2 * b2.width(), 2 * b2.height());
		// The events must arrive in this order: the added rectangle, its removal, then the oval
		// drawn with the mouse.
		assertEquals(Arrays.asList("added 2", "removed 2", "added 3"), heard);
	}

	@Test
	void aChartRefusedOnAProtectedSheetLeavesNoObject() throws Exception
	{
		view.setEnableProtection(true);
		assertThrows(CellException.class, () -> view.addObject(GRObject.eChart, 1, 1, 4, 6));
		assertNull(view.getFirstObject());
	}

	@Test
	void clicksAndPagingAddNoObject() throws Exception
	{
		paint();
		Margins c3 = cell(view.sheetView.getLayout(), 2, 2, 2, 2);
		// A zero-length drag is a plain click in the middle of C3, which makes row 2 (zero-based)
		// active.
		drag(c3.left + c3.width() / 2, c3.top + c3.height() / 2, 0, 0);
		assertEquals(2, view.getActiveRow());
		app.ui.Palette host = view.getUiHandler();
		// Page Down is pressed, then Page Up, with no modifiers; neither may leave an object
		// behind.
		host.keyPressed(new KeyEvent(view, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_PAGE_DOWN, KeyEvent.CHAR_UNDEFINED));
		host.keyPressed(new KeyEvent(view, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_PAGE_UP, KeyEvent.CHAR_UNDEFINED));
		assertNull(view.getFirstObject());
	}

	@Test
	void aTextBoxIsDrawnWithTheMouse() throws Exception
	{
		paint();
		view.setMode(GRObject.eTextBox);
		Margins b2 = cell(view.sheetView.getLayout(), 1, 1, 1, 1);
		// The box is drawn from B2's middle, B2's width times two to the right and its height
		// times four down.
		drag(b2.left + b2.width() / 2, b2.top + b2.height() / 2, 2 * b2.width(), 4 * b2.height());
		GRObject box = view.getFirstObject();
		assertEquals(GRObject.eTextBox, box.getType());
		box.setText("note");

		BufferedImage image = paint();
		Margins place = place(box);
		Margins leftEdge = new Margins(place.left, place.top + 2, place.left + 1, place.bottom - 2);
		// A text box's frame is expected black along its whole left side, with the corners left
		// out as in the rectangle test.
		assertEquals(leftEdge.height(), count(image, leftEdge, 0x000000), "its frame");
	}

	@Test
	void aDraggedObjectKeepsItsSize() throws Exception
	{
		GRObject box = view.addObject(GRObject.eRectangle, 1, 1, 1.5, 3);
		paint();
		Margins place = place(box);
		int x = place.left + place.width() / 2;
		int y = place.top + place.height() / 2;
		// a click selects the object, a drag of its body moves it two cells right and down
		drag(x, y, 0, 0);
		assertEquals(1, view.getSelectedObjectCount());
		Margins b2 = cell(view.sheetView.getLayout(), 1, 1, 1, 1);
		// From the same point, now on the selected object's body, the move is two of B2's widths
		// and heights, so the top left goes from 1,1 to about 3,3.
		drag(x, y, 2 * b2.width(), 2 * b2.height());
		GRObjectPos pos = box.getPos();
		assertEquals(3, pos.getX1(), 0.05);
		assertEquals(3, pos.getY1(), 0.05);
		// a pixel's rounding at most
		assertEquals(1.5, pos.getX2() - pos.getX1(), 0.015);
		assertEquals(3, pos.getY2() - pos.getY1(), 0.06);
	}

	/** Presses the mouse at x, y, drags it by dx, dy and lets it go. */
	private void drag(int x, int y, int dx, int dy)
	{
		app.ui.Palette host = view.getUiHandler();
		// The mouse is pressed, moved halfway, moved to the end and released, all with the first
		// button held; the halves are integer halves, so a dx of 5 first steps by 2.
		host.mousePressed(new MouseEvent(view, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON1_MASK, x, y, 1, false));
		host.mouseDragged(new MouseEvent(view, MouseEvent.MOUSE_DRAGGED, 0, InputEvent.BUTTON1_MASK, x + dx / 2, y + dy / 2, 1, false));
		host.mouseDragged(new MouseEvent(view, MouseEvent.MOUSE_DRAGGED, 0, InputEvent.BUTTON1_MASK, x + dx, y + dy, 1, false));
		host.mouseReleased(new MouseEvent(view, MouseEvent.MOUSE_RELEASED, 0, InputEvent.BUTTON1_MASK, x + dx, y + dy, 1, false));
	}

	/**
	 * Builds a 4 by 4 image of one colour, with i walking the 16 pixels row by row, and returns it
	 * encoded in the given ImageIO format.
	 */
	static byte[] picture(int rgb, String format) throws Exception
	{
		BufferedImage image = new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB);
		for (int i = 0; i < 16; i++)
			image.setRGB(i % 4, i / 4, rgb);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ImageIO.write(image, format, bytes);
		return bytes.toByteArray();
	}

	private BufferedImage paint() throws Exception
	{
		BufferedImage image = new BufferedImage(600, 300, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		// View paints on the event thread only, into the clip that Swing always sets
		g.setClip(0, 0, 600, 300);
		// invokeAndWait blocks until the paint is done, so the image is complete before the
		// graphics is disposed and the image returned.
		SwingUtilities.invokeAndWait(() -> view.paint(g));
		g.dispose();
		return image;
	}

	/** Where the grid shows an object: the bounds of its component. */
	private Margins place(GRObject object)
	{
		java.awt.Rectangle r = view.sheetView.getLayout().findShape(object).component.getBounds();
		// The bounds are turned from x, y, width and height into four edges, with right and bottom
		// one past the last pixel.
		return new Margins(r.x, r.y, r.x + r.width, r.y + r.height);
	}

	private static Margins cell(CellGridView grid, int firstRow, int firstCol, int lastRow, int lastCol)
	{
		// This delegates to DrawingObjectsTest so both tests read cells and count colours the same
		// way.
		return DrawingObjectsTest.cell(grid, firstRow, firstCol, lastRow, lastCol);
	}

	private static int count(BufferedImage image, Margins rect, int rgb)
	{
		return DrawingObjectsTest.count(image, rect, rgb);
	}
}
