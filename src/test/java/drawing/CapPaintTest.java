/*
 * Paints a box through Painter onto a PdfPageRenderer that draws into a 100 x 100 image, then
 * samples the centre pixel of each visible face. Setup runs in order: the canvas is bound to the
 * image and filled, the transform is configured, rotated and fitted to a view box, the stack is
 * applied, the lights are set, and only then is the box built and painted.
 */
package drawing;

import static org.junit.jupiter.api.Assertions.*;

import app.format.Fill2;
import app.format.Palette;
import app.format.PatternStyle;
import app.format.Rectangle2;
import app.format.Style;
import app.ui.Palette_Accessor;
import app.ui.PdfPageRenderer;
import com.mirafen.util.ThreadContext;
import java.awt.image.BufferedImage;
import org.junit.jupiter.api.Test;

class CapPaintTest {
    static final Palette PALETTE = new Palette();

    @Test
    void aBoxShowsItsNearFacesShadedByTheLight() {
        BufferedImage image = new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB);
        PdfPageRenderer canvas = new PdfPageRenderer();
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
        // This fill is what the last assertion reads back as white at pixel 1, 1, outside the box.
        canvas.setPenColor(1, 9, 0);
        canvas.fillRect(0, 0, 100, 100);

        Painter painter = new Painter();
        painter.setCanvas(canvas);
        TransformBuilder transform = painter.getTransform();
        transform.configure(30, 20, false, true, false);
        transform.applyRotation();
        transform.pushRotation();
        Vector3 min = new Vector3(), max = new Vector3();
        min.setComponents(-1, -1, -1);
        max.setComponents(1, 1, 1);
        // The view box from -1 to 1 on each axis is mapped onto the whole image, and applyStack
        // follows so the points use the fitted transform.
        transform.fitViewport(new Rectangle2(0, 0, 100, 100), min, max);
        transform.applyStack();
        ShapeList lights = new ShapeList();
        // This ShapeList, passed to setOcclusion, is what the faces are shaded against.
        lights.setBounds(0, 0, 0, 1, 1);
        painter.setOcclusion(lights);

        Cap box = new Cap();
        box.getAppearance().setFill(new PatternStyle(1, 10, 0, false));
        Fill2 noLine = new Fill2();
        noLine.update(255, 0, 0, false);
        box.getAppearance().setBorder(noLine);
        // A box half a unit each way from the centre, so it sits well inside the view box and
        // clear of the corner pixel.
        box.renderBox(painter, -0.5f, 0.5f, -0.5f, 0.5f, -0.5f, 0.5f);
        box.paint(painter);
        // Three faces turn to the viewer; each is filled in the box's red, shaded by how squarely it
        // faces the light: the one facing it fully keeps the full red, the others are darker.
        int visible = 0, fullRed = 0, darker = 0;
        for (int i = 0; i < box.getFaceCount(); i++) {
            Face face = box.getFace(i);
            if (!face.isVisible())
                continue;
            visible++;
            Rectangle2 r = face.getPolygon().getBounds();
            // The centre of a face's bounding rectangle lies inside that face; the alpha byte is
            // masked off.
            int rgb = image.getRGB(r.x + r.width / 2, r.y + r.height / 2) & 0xFFFFFF;
            // Green and blue must stay zero, so shading only scales the red channel.
            assertEquals(0, rgb & 0xFFFF, "face " + i);
            if (rgb >> 16 == 255)
                fullRed++;
            else if (rgb >> 16 > 0)
                darker++;
        }
        assertEquals(3, visible);
        assertEquals(1, fullRed);
        assertEquals(2, darker);
        assertEquals(0xFFFFFF, image.getRGB(1, 1) & 0xFFFFFF);
    }
}
