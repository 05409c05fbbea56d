/*
 * Drives drawing objects through a View and checks them through its own getters and through
 * painted pixels. Rectangles, lines and pictures are placed, recoloured and moved, then the view
 * is painted into an image on the event thread. Each object is found by counting pixels of its
 * colour inside the screen rectangle of given cells. Drop-down lists are linked to cell A1 and
 * checked in both directions, as a number and as text, and when shown as a combo box. The trial
 * switch is turned off before the tests and back on after them.
 */
package com.mirafen;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import app.format.Margins;
import com.mirafen.util.TrialSwitch;

/**
 * Drawing objects added through a View: a rectangle, a line and a picture placed, painted and
 * moved, and a drop-down list linked to a cell.
 */
public class DrawingObjectsTest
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
	void objectsAreAddedMovedAndPainted() throws Exception
	{
		View view = new View();
		view.setSize(600, 300);
		// laid out as a window would on showing it
		view.doLayout();
		GRObject box = view.addObject(GRObject.eRectangle, 1, 1, 2, 3);
		box.setPattern((short) 1);
		box.setPatternFG(0xFF0000);
		GRObject line = view.addObject(GRObject.eLine, 4, 1, 2, 3);
		line.setLineColor(0x0000FF);
		BufferedImage green = new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB);
		for (int i = 0; i < 16; i++)
			green.setRGB(i % 4, i / 4, 0x00FF00);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(green, "png", png);
		GRObject picture = view.addPicture(7, 1, 2, 3, png.toByteArray());

		assertEquals(GRObject.eRectangle, box.getType());
		assertEquals(GRObject.eLine, line.getType());
		assertArrayEquals(png.toByteArray(), picture.getImage());
		// The arguments are read back unchanged as X1, Y1, X2, Y2.
		box.setPos(2, 5, 4, 8);
		GRObjectPos pos = box.getPos();
		assertEquals(2, pos.getX1(), 1e-3);
		assertEquals(5, pos.getY1(), 1e-3);
		assertEquals(4, pos.getX2(), 1e-3);
		assertEquals(8, pos.getY2(), 1e-3);
		// the object's bounds, once it has its shape as a save gives it, are columns across and
		// rows down, as its position is
		view.sheetView.getSheet().updateDrawing();
		// Left 2 and top 5 match X1 and Y1 above, so X counts columns and Y counts rows.
		app.sheet.Bounds bounds = box.getSSGRObject().getBounds();
		assertEquals(2, bounds.getLeft(), 1e-3);
		assertEquals(5, bounds.getTop(), 1e-3);

		BufferedImage image = new BufferedImage(600, 300, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		// View paints on the event thread only, into the clip that Swing always sets
		g.setClip(0, 0, 600, 300);
		SwingUtilities.invokeAndWait(() -> view.paint(g));
		g.dispose();
		CellGridView grid = view.sheetView.getLayout();
		// The move must clear the rectangle's first place, not only paint its new one.
		assertEquals(0, count(image, cell(grid, 1, 1, 3, 1), 0xFF0000), "rectangle left its first place");
		assertTrue(count(image, cell(grid, 5, 2, 7, 3), 0xFF0000) > 100, "filled rectangle at its new place");
		// A line covers few pixels, so a lower count is enough than for filled shapes.
		assertTrue(count(image, cell(grid, 1, 4, 3, 5), 0x0000FF) > 10, "line");
		assertTrue(count(image, cell(grid, 1, 7, 3, 8), 0x00FF00) > 100, "picture");
	}

	static Margins cell(CellGridView grid, int firstRow, int firstCol, int lastRow, int lastCol)
	{
		Margins rect = new Margins();
		// A zero result means the cells are not on screen, which would make the pixel counts
		// meaningless.
		assertTrue(grid.computeVisibleRect(firstRow, firstCol, lastRow, lastCol, rect) != 0);
		return rect;
	}

	static int count(BufferedImage image, Margins rect, int rgb)
	{
		int n = 0;
		// The rectangle is clamped to the image, and right and bottom are exclusive; getRGB's
		// alpha byte is masked off before comparing.
		for (int y = Math.max(rect.top, 0); y < Math.min(rect.bottom, image.getHeight()); y++)
			for (int x = Math.max(rect.left, 0); x < Math.min(rect.right, image.getWidth()); x++)
				if ((image.getRGB(x, y) & 0xFFFFFF) == rgb)
					n++;
		return n;
	}

	@Test
	void dropDownWritesAndReadsItsCell() throws Exception
	{
		View view = new View();
		GRObject list = view.addObject(GRObject.eDropDown, 1, 1, 3, 2);
		list.setItems("one\ttwo\tthree");
		list.setCell((short) 1, 0, 0);

		// Values count from 1 and getItem from 0, so value 2 is "two" at index 1, and the linked
		// cell gets the number 2.
		list.setValue(2);
		assertEquals("two", list.getItem(1));
		assertEquals(2, view.getNumber(0, 0), 0);

		view.setNumber(0, 0, 3);
		list.recalc();
		// A number written to the cell reaches the list only after recalc.
		assertEquals(3, list.getValue());
		// Only three items exist, so value 4 is refused.
		assertThrows(CellException.class, () -> list.setValue(4));
	}

	@Test
	void aShownDropDownKeepsItsItemsWhenOneIsChosen() throws Exception
	{
		View view = new View();
		view.setSize(600, 300);
		view.doLayout();
		GRObject list = view.addObject(GRObject.eDropDown, 1, 1, 3, 2);
		list.setItems("one\ttwo\tthree");
		// Linked as text, the cell receives the chosen item's text instead of its number.
		list.setCell(GRObject.eCellText, 0, 0);
		HeaderTextTest.paint(view);
		assertTrue(list.handles != null && list.handles.component instanceof javax.swing.JComboBox, "a combo box shows the list");

		list.setValue(2);
		assertEquals("two", view.getText(0, 0));
		// Choosing an item in the shown combo box must not change the list's three items.
		assertEquals(3, list.getItemCount());
	}
}
