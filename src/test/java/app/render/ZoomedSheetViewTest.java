package app.render;

import static org.junit.jupiter.api.Assertions.assertEquals;

import app.format.Style;
import app.ui.PdfPageRenderer;
import com.mirafen.util.ThreadContext;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

class ZoomedSheetViewTest {

    @Test
    void paintsLaidOutPixelsAtTheTargetResolution() {
        BufferedImage image = new BufferedImage( 40, 40, BufferedImage.TYPE_INT_RGB );
        Graphics2D g = image.createGraphics();
        PdfPageRenderer target = new PdfPageRenderer();
        // No palette accessor or context is given; this test only fills.
        target.init( null, g, null, false, null );
        target.setBaseScale( 96, 96 );

        // the chart is laid out at 192 dpi and painted on a 96 dpi canvas: half the size
        ZoomedSheetView view = new ZoomedSheetView();
        view.attach( target );
        // Laid out at 192 against a base of 96, so coordinates halve. fillRect(10, 10, 20, 20)
        // becomes x and y 5 to 14 on the target: 5 and 14 are red, while 4 and 16 keep the black
        // background (0).
        view.setSize( 192, 192 );
        view.setPenColor( 1, 0xFF0000, 0 );
        view.fillRect( 10, 10, 20, 20 );
        g.dispose();

        assertEquals( 0xFF0000, image.getRGB( 5, 5 ) & 0xFFFFFF );
        assertEquals( 0xFF0000, image.getRGB( 14, 14 ) & 0xFFFFFF );
        assertEquals( 0, image.getRGB( 16, 16 ) & 0xFFFFFF );
        assertEquals( 0, image.getRGB( 4, 4 ) & 0xFFFFFF );
    }

    @Test
    void textDrawnAfterAnOffsetKeepsItsSpacing() {
        // the same text at the same place, once without and once after an offset: the target
        // gets the same calls
        char[] text = "Sales by region".toCharArray();
        // An offset of 120 plus x 80 lands where x 200 does; the lists compare the x and count of
        // every drawChars call.
        assertEquals( drawnAt( text, 0, 200 ), drawnAt( text, 120, 80 ) );
    }

    // The target's drawChars calls, as "x:count", for text drawn at x after offset(dx, 0).
    private static List<String> drawnAt( char[] text, int dx, int x ) {
        List<String> calls = new ArrayList<String>();
        BufferedImage image = new BufferedImage( 200, 40, BufferedImage.TYPE_INT_RGB );
        Graphics2D g = image.createGraphics();
        PdfPageRenderer target = new PdfPageRenderer() {
            // Records the call instead of painting, so only the positions and counts reach the
            // comparison.
            public void drawChars( char[] chars, int offset, int count, int x, int y ) {
                calls.add( x + ":" + count );
            }
        };
        target.init( null, g, null, false, new ThreadContext() );
        target.setBaseScale( 96, 96 );

        ZoomedSheetView view = new ZoomedSheetView();
        view.attach( target );
        view.setSize( 192, 192 );
        view.setFont( new Style() );
        view.offset( dx, 0 );
        view.drawChars( text, 0, text.length, x, 20 );
        g.dispose();
        return calls;
    }
}
