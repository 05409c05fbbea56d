package app.render;

import static org.junit.jupiter.api.Assertions.assertEquals;

import app.ui.PdfPageRenderer;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import org.junit.jupiter.api.Test;

class ZoomedSheetViewTest {

    @Test
    void paintsLaidOutPixelsAtTheTargetResolution() {
        BufferedImage image = new BufferedImage( 40, 40, BufferedImage.TYPE_INT_RGB );
        Graphics2D g = image.createGraphics();
        PdfPageRenderer target = new PdfPageRenderer();
        target.init( null, g, null, false, null );
        target.setBaseScale( 96, 96 );

        // the chart is laid out at 192 dpi and painted on a 96 dpi canvas: half the size
        ZoomedSheetView view = new ZoomedSheetView();
        view.attach( target );
        view.setSize( 192, 192 );
        view.setPenColor( 1, 0xFF0000, 0 );
        view.fillRect( 10, 10, 20, 20 );
        g.dispose();

        assertEquals( 0xFF0000, image.getRGB( 5, 5 ) & 0xFFFFFF );
        assertEquals( 0xFF0000, image.getRGB( 14, 14 ) & 0xFFFFFF );
        assertEquals( 0, image.getRGB( 16, 16 ) & 0xFFFFFF );
        assertEquals( 0, image.getRGB( 4, 4 ) & 0xFFFFFF );
    }
}
