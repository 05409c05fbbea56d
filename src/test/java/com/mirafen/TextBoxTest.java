package com.mirafen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Graphics2D;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.format.Margins;
import com.mirafen.util.TrialSwitch;

/**
 * A text box drawn with the mouse, the one way the View makes one: the text given to it shows on
 * the grid, at a zoomed View's zoom, and is kept through a save and read of an .xls.
 */
public class TextBoxTest
{
	@BeforeAll
	static void trialOff()
	{
		// Switched off for every test in the class and back on once all have run.
		TrialSwitch.off();
	}

	@AfterAll
	static void trialOn()
	{
		TrialSwitch.on();
	}

	@TempDir
	Path dir;

	@Test
	void aTextBoxDrawnWithTheMouseHoldsItsText() throws Exception
	{
		View view = new View();
		// from the middle of B2 two cells right and four down
		GRObject box = drawBox(view, 2, 4);
		// Painted before the text is set, so the frame alone can be told from the text.
		BufferedImage empty = HeaderTextTest.paint(view);
		box.setText("MMMM");
		assertEquals("MMMM", box.getText());

		// the text paints dark pixels inside the frame, where the empty box had none
		BufferedImage image = HeaderTextTest.paint(view);
		// Dark pixels are counted inside the box's own component bounds, which are in the same
		// coordinates as the painted image.
		java.awt.Rectangle r = view.sheetView.getLayout().findShape(box).component.getBounds();
		assertEquals(0, dark(empty, r));
		// More than 20 dark pixels, so a stray line cannot pass for the four letters.
		assertTrue(dark(image, r) > 20, "the text on the grid");

		File file = new File(dir.toFile(), "box.xls");
		view.write(file.getPath(), (short) 11);
		View read = new View();
		read.read(file.getPath());
		assertEquals("MMMM", read.getFirstObject().getText());
	}

	@Test
	void aTextBoxInAZoomedViewHasItsTextAtTheZoom() throws Exception
	{
		// Twice the zoom doubles both width and height, about four times the ink; three leaves
		// room for antialiasing.
		assertTrue(ink(200) > 3 * ink(100), "the text twice as wide and high");
	}

	@Test
	void objectsReachingPastTheGridAreNotPaintedOverTheTabBar() throws Exception
	{
		// at 200 % a text box from B2 eight rows down, a chart from C2 and a button from D2 twelve
		// rows down reach past the grid's foot, where the tab bar and the scroll bar stand: they
		// look as in a View without them
		View view = new View();
		view.setViewScale(200);
		GRObject box = drawBox(view, 1, 8);
		box.setText("MMMM");
		GRObject chart = view.addObject(GRObject.eChart, 2, 1, 1, 12);
		((app.sheet.DelegatingSheet) chart.getSSGRObject()).setFormulaFlag("A1:C4", false);
		GRObject button = view.addObject(GRObject.eButton, 3, 1, 1, 12);
		// The same size and zoom with no objects: below the grid its pixels are what the View must
		// show.
		View plain = new View();
		plain.setViewScale(200);
		plain.setSize(600, 300);
		plain.doLayout();
		// the chart component is laid out, as a shown View's validate does
		HeaderTextTest.paint(view);
		((java.awt.Container) view.sheetView.getLayout().findShape(chart).component).doLayout();
		// A full paint first, then each component paints over it again on its own, as a repaint of
		// that one object would.
		BufferedImage image = HeaderTextTest.paint(view), expected = HeaderTextTest.paint(plain);
		// each repaints itself alone, as the box
		// when its text changes, the chart on a change of its data, the button under the mouse
		for (GRObject object : new GRObject[] {box, chart, button}) {
			java.awt.Component component = view.sheetView.getLayout().findShape(object).component;
			Graphics2D g = image.createGraphics();
			// Only the component's own bounds are clipped, so the component itself must keep off
			// the bars below the grid.
			g.translate(component.getX(), component.getY());
			g.clipRect(0, 0, component.getWidth(), component.getHeight());
			SwingUtilities.invokeAndWait(() -> component.paint(g));
			g.dispose();
		}
		// The bottom of the grid in view pixels; every row from there to the 300 of the view is
		// compared.
		int foot = view.sheetView.getLayout().bounds.bottom;
		// Leaves at least 10 rows of bars to compare.
		assertTrue(foot < 290, "the bars below the grid");
		for (int y = foot; y < 300; y++)
			for (int x = 0; x < 600; x++)
				assertEquals(expected.getRGB(x, y), image.getRGB(x, y), "at " + x + ", " + y);
	}

	/** The dark pixels of a text box's text in a View at the zoom. */
	private static int ink(int scale) throws Exception
	{
		View view = new View();
		view.setViewScale(scale);
		GRObject box = drawBox(view, 1, 2);
		box.setText("MMMM");
		return dark(HeaderTextTest.paint(view), view.sheetView.getLayout().findShape(box).component.getBounds());
	}

	/** A text box drawn with the mouse from the middle of B2, width cells right and height down. */
	private static GRObject drawBox(View view, int width, int height) throws Exception
	{
		// B2's rectangle is read from a view that has been laid out and painted at this size.
		view.setSize(600, 300);
		view.doLayout();
		HeaderTextTest.paint(view);
		view.setMode(GRObject.eTextBox);
		Margins b2 = new Margins();
		// Row 1, column 1 is B2.
		view.sheetView.getLayout().computeVisibleRect(1, 1, 1, 1, b2);
		int x = b2.left + b2.width() / 2;
		int y = b2.top + b2.height() / 2;
		app.ui.Palette host = view.getUiHandler();
		host.mousePressed(new MouseEvent(view, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON1_MASK, x, y, 1, false));
		// The drag stops halfway, so the box grows through a move before the release.
		host.mouseDragged(new MouseEvent(view, MouseEvent.MOUSE_DRAGGED, 0, InputEvent.BUTTON1_MASK, x + width * b2.width() / 2, y + height * b2.height() / 2, 1, false));
		// For width 2 and height 4 the release is two cell widths right of the press and four cell
		// heights below it.
		host.mouseReleased(new MouseEvent(view, MouseEvent.MOUSE_RELEASED, 0, InputEvent.BUTTON1_MASK, x + width * b2.width(), y + height * b2.height(), 1, false));
		return view.getFirstObject();
	}

	/** The dark pixels inside r, two pixels in from its frame. */
	private static int dark(BufferedImage image, java.awt.Rectangle r)
	{
		int n = 0;
		// The two-pixel inset leaves out the box's frame; only pixels whose low (blue) byte is
		// under 0x80 count as dark.
		for (int y = r.y + 2; y < r.y + r.height - 2; y++)
			for (int x = r.x + 2; x < r.x + r.width - 2; x++)
				if ((image.getRGB(x, y) & 0xFF) < 0x80)
					n++;
		return n;
	}
}
