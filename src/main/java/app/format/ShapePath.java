package app.format;

import java.awt.geom.Path2D;

/**
 * Outline of a shape in device coordinates, filled and stroked by Canvas.fillPath and drawPath.
 */
public class ShapePath extends Path2D.Double {
}
