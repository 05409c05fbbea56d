package drawing;

import static org.junit.jupiter.api.Assertions.*;

import app.format.Point2;
import app.format.Rectangle2;
import org.junit.jupiter.api.Test;

class TransformBuilderTest {
    private static Vector3 point(float x, float y, float z) {
        Vector3 v = new Vector3();
        v.setComponents(x, y, z);
        return v;
    }

    @Test
    void theViewBoxFillsTheTargetKeepingItsAspect() {
        TransformBuilder transform = new TransformBuilder();
        // A 2 x 2 box into 200 x 100: the box is widened to 4 x 2 and centred, y grows downwards.
        transform.fitViewport(new Rectangle2(10, 20, 200, 100), point(-1, -1, 0), point(1, 1, 0));
        transform.applyStack();
        Point2 screen = new Point2();
        // 200 px across -2..2 gives 50 px per unit. x = -1 maps to 10 + 1 × 50 = 60, and y = 1 is
        // the top edge, 20.
        transform.addStyledPoint(point(-1, 1, 0), screen);
        assertEquals(60, screen.x);
        assertEquals(20, screen.y);
        transform.addStyledPoint(point(1, -1, 0), screen);
        // x = 1 maps to 10 + 3 × 50 = 160, and y = -1 maps to 20 + 2 × 50 = 120.
        assertEquals(160, screen.x);
        assertEquals(120, screen.y);
    }

    @Test
    void theViewAngleShiftsDepthAndTheNearerPointSortsLater() {
        TransformBuilder transform = new TransformBuilder();
        transform.configure(30, 0, false, true, false);
        assertEquals(1, transform.getQuadrant(true));
        transform.applyRotation();
        transform.pushRotation();
        transform.applyStack();
        Vector3 back = point(1, 0, 1);
        transform.addPoint(back);
        // Turned by 30 degrees, a point one unit deep moves half a unit across.
        assertEquals(0.5f, back.x, 1e-5f);
        // Painting runs from the largest sort key down, so the point nearer the viewer comes last.
        assertTrue(transform.sortKey(point(0, 0, 1)) < transform.sortKey(point(0, 0, -1)));

        transform.configure(200, 0, false, true, false);
        assertEquals(5, transform.getQuadrant(true));
        assertEquals(3, transform.getQuadrant(false));
    }
}
