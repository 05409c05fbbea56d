package com.mirafen;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.mirafen.util.TrialSwitch;

/**
 * Drawing objects added through a View: a rectangle, a line and a picture placed and moved, and
 * a drop-down list linked to a cell.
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
	void objectsAreAddedAndMoved() throws Exception
	{
		View view = new View();
		GRObject box = view.addObject(GRObject.eRectangle, 1, 1, 3, 4);
		GRObject line = view.addObject(GRObject.eLine, 0, 0, 2, 2);
		BufferedImage red = new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB);
		red.setRGB(0, 0, 0xFF0000);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(red, "png", png);
		GRObject picture = view.addPicture(5, 5, 2, 2, png.toByteArray());

		assertEquals(GRObject.eRectangle, box.getType());
		assertEquals(GRObject.eLine, line.getType());
		assertArrayEquals(png.toByteArray(), picture.getImage());

		box.setPos(2, 3, 4, 6);
		GRObjectPos pos = box.getPos();
		assertEquals(2, pos.getX1(), 1e-3);
		assertEquals(3, pos.getY1(), 1e-3);
		assertEquals(4, pos.getX2(), 1e-3);
		assertEquals(6, pos.getY2(), 1e-3);
	}

	@Test
	void dropDownWritesAndReadsItsCell() throws Exception
	{
		View view = new View();
		GRObject list = view.addObject(GRObject.eDropDown, 1, 1, 3, 2);
		list.setItems("one\ttwo\tthree");
		list.setCell((short) 1, 0, 0);

		list.setValue(2);
		assertEquals("two", list.getItem(1));
		assertEquals(2, view.getNumber(0, 0), 0);

		view.setNumber(0, 0, 3);
		list.recalc();
		assertEquals(3, list.getValue());
		assertThrows(CellException.class, () -> list.setValue(4));
	}
}
