package app.format;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.ui.Palette_Accessor;
import app.ui.PdfPageRenderer;
import com.mirafen.util.CharBuffer;
import com.mirafen.util.ThreadContext;
import java.awt.image.BufferedImage;
import org.junit.jupiter.api.Test;

class CanvasTest {

    static final Palette PALETTE = new Palette();

    // The Graphics2D canvas over the image, at 96 dpi, with the default palette and font.
    static PdfPageRenderer canvas(BufferedImage image) {
        PdfPageRenderer canvas = new PdfPageRenderer();
        // The accessor hands out the shared PALETTE, so the palette indices given to setPenColor
        // in these tests all resolve against that one Palette.
        canvas.init(null, image.createGraphics(), new Palette_Accessor() {
            public Object getSheetHandler() {
                return this;
            }

            public Palette getPalette() {
                return PALETTE;
            }
        }, false, new ThreadContext());
        canvas.setScale(96, 96);
        canvas.setFont(new Style("SansSerif", 200, false, false));
        return canvas;
    }

    // Lays the text out wrapped (option 0x100) in a box of the given width; returns the lines.
    static String[] wrap(PdfPageRenderer canvas, String text, int width) {
        // Option 0x100 lays the text out wrapped; the box starts at x 10, so its right edge is 10
        // + width.
        canvas.drawText(new CharBuffer(text), new Margins(10, 10, 10 + width, 290), 0x100L, null);
        TextLayout layout = canvas.getLayout();
        String[] lines = new String[layout.getLineCount()];
        for (int i = 0; i < lines.length; i++) {
            LineInfo line = layout.lineInfo(i);
            // Checked for every line of every call, so each wrap below also proves that no line is
            // wider than the box.
            assertTrue(line.width <= width, text + " line " + i);
            // line.end is inclusive, hence the + 1; a line of one character has start equal to
            // end.
            lines[i] = text.substring(line.start, line.end + 1);
        }
        return lines;
    }

    @Test
    void textIsWrappedInTheWidth() {
        PdfPageRenderer canvas = canvas(new BufferedImage(300, 300, BufferedImage.TYPE_INT_RGB));
        String[] words = {"alpha", "beta", "gamma", "delta", "epsilon"};
        int widest = 0;
        for (String word : words)
            widest = Math.max(widest, canvas.measureText(new CharBuffer(word)));

        // Each word fits alone and no two do: one word a line, the spaces dropped at the breaks.
        assertArrayEquals(words, wrap(canvas, String.join(" ", words), widest + 2));
        // Wide enough for all: one line.
        assertEquals(1, wrap(canvas, "alpha beta", 1000).length);
        // A word wider than the box is broken between its characters.
        String[] pieces = wrap(canvas, "epsilon", canvas.measureText(new CharBuffer("eps")) + 1);
        assertTrue(pieces.length >= 2);
        // Joined back, the pieces give the whole word, so a break inside a word loses no
        // character.
        assertEquals("epsilon", String.join("", pieces));
    }

    @Test
    void bordersAndFillsArePaintedInPaletteColours() {
        BufferedImage image = new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB);
        PdfPageRenderer canvas = canvas(image);
        canvas.setPenColor(1, 9, 0);
        canvas.fillRect(0, 0, 100, 100);
        // A red cell fill with blue borders all round (palette 10 and 12, solid style 1).
        canvas.setPenColor(1, 10, 0);
        canvas.fillRect(20, 20, 30, 20);
        BorderSpec border = new BorderSpec();
        border.setBorders(1, 1, 1, 1, 0, 12, 12, 12, 12, 0, false, false);
        border.drawBorders(canvas, 20, 20, 49, 39, true, true);
        int white = 0xFFFFFF, red = 0xFF0000, blue = 0x0000FF;
        // The fill covers x 20 to 49 and y 20 to 39. The border is checked one pixel outside the
        // fill on the left and top (19) and on its last pixel on the right and bottom (49, 39).
        // Points at 17, 42 and 60 lie clear of both.
        int[][] expected = {{35, 30, red}, {35, 19, blue}, {35, 39, blue}, {19, 30, blue}, {49, 30, blue},
                {35, 17, white}, {35, 42, white}, {60, 30, white}};
        for (int[] p : expected)
            assertEquals(p[2], image.getRGB(p[0], p[1]) & 0xFFFFFF, p[0] + "," + p[1]);

        // The border grid: a thick (style 5) left edge and a plain top edge for cell (0, 0),
        // drawn along the column and row positions.
        BorderRenderer grid = new BorderRenderer();
        grid.resize(3, 3);
        // Cell (0, 0) runs from column position 60 to 80 and row position 60 to 75, so its left
        // edge is at x 60 and its top edge at y 60.
        grid.columnPositions = new int[] {60, 80, 95};
        grid.rowPositions = new int[] {60, 75, 90};
        border.setBorders(5, 1, 0, 0, 0, 12, 10, 0, 0, 0, false, false);
        grid.applyBorder(0, 0, border);
        grid.paint(canvas, PALETTE, 0, 0, 1, 1);
        assertEquals(blue, image.getRGB(60, 70) & 0xFFFFFF);
        // The thick left edge reaches x 59 as well as 60, one pixel further than a plain line is
        // checked.
        assertEquals(blue, image.getRGB(59, 70) & 0xFFFFFF);
        assertEquals(red, image.getRGB(70, 60) & 0xFFFFFF);
        assertEquals(white, image.getRGB(70, 70) & 0xFFFFFF);
    }

    @Test
    void aLoneCarriageReturnBreaksTheLineAndKeepsTheNextCharacter() {
        PdfPageRenderer canvas = canvas(new BufferedImage(300, 300, BufferedImage.TYPE_INT_RGB));
        // Wrapped (0x100) and only measured (0x200), the box fitted to the widest line (0x800).
        Margins box = new Margins(10, 10, 1000, 290);
        // The lone \r ends the first line and keeps the 'w', so the fitted box is as wide as
        // "wide" and two lines high.
        canvas.drawText(new CharBuffer("a\rwide"), box, 0x100 | 0x200 | 0x800);
        assertEquals(canvas.measureText(new CharBuffer("wide")), box.width());
        assertEquals(2 * canvas.getLineHeight(), box.height());
    }

    @Test
    void popStateGivesBackTheFontOfPushState() {
        PdfPageRenderer canvas = canvas(new BufferedImage(300, 300, BufferedImage.TYPE_INT_RGB));
        CharBuffer text = new CharBuffer("WWWW");
        int plain = canvas.measureText(text);
        canvas.pushState();
        canvas.setFont(new Style("SansSerif", 200, true, false));
        // Bold has to change the width, or the check after popState would pass without anything
        // being restored.
        assertTrue(canvas.measureText(text) != plain);
        canvas.popState();
        assertEquals(plain, canvas.measureText(text));
    }
}
