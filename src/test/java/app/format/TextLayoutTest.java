package app.format;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.ui.PdfPageRenderer;
import com.mirafen.util.CharBuffer;
import com.mirafen.util.ThreadContext;
import java.awt.image.BufferedImage;
import org.junit.jupiter.api.Test;

class TextLayoutTest {

    // Lays the text out wrapped (option 0x100) in a box of the given width; returns the lines.
    static String[] wrap(PdfPageRenderer canvas, String text, int width) {
        canvas.drawText(new CharBuffer(text), new Margins(10, 10, 10 + width, 290), 0x100L, null);
        TextLayout layout = canvas.getLayout();
        String[] lines = new String[layout.getLineCount()];
        for (int i = 0; i < lines.length; i++) {
            LineInfo line = layout.lineInfo(i);
            assertTrue(line.width <= width, text + " line " + i);
            lines[i] = text.substring(line.start, line.end + 1);
        }
        return lines;
    }

    @Test
    void textIsWrappedInTheWidth() {
        PdfPageRenderer canvas = new PdfPageRenderer();
        canvas.init(null, new BufferedImage(300, 300, BufferedImage.TYPE_INT_RGB).createGraphics(), null, false,
                new ThreadContext());
        canvas.setScale(96, 96);
        canvas.setFont(new Style("SansSerif", 200, false, false));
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
        assertEquals("epsilon", String.join("", pieces));
    }
}
