/*
 * Draws an arrowhead at one end of a line segment and reports how far that arrowhead reaches past
 * the segment's bounding box. The style picks the shape: 0 draws nothing, 1 is an open arrow, 2 to
 * 4 are filled polygons and 5 is a rectangle. The start and end angle indices (0 to 2) pick the
 * vertical and horizontal size as 150, 90 or 210 logical units, scaled up by the canvas fill
 * weight. Both draw and computeBounds call computePoints, which refills one reused five-point
 * array and sets pointCount, so the returned points are only valid until the next call.
 */
package app.format;

public class ArrowStyle {
    /**
     * Shape selector; setStyle only accepts 0 to 5, and 0 makes draw and computeBounds do nothing.
     */
    private short style;
    private short startAngle;
    private short endAngle;
    /**
     * When true the arrow sits at the segment's start (n, n2), otherwise at its end (n3, n4); only
     * the constructor sets it.
     */
    private boolean fromStart;
    
    /**
     * Allocated on first use and reused by every call; callers get this same array back, not a
     * copy.
     */
    private Point2[] points;
    private int pointCount;
    
    //reuse
    private Fill2 state = new Fill2();
    private PatternStyle saved = new PatternStyle();

    public ArrowStyle() {
        style = 0;
        startAngle = 0;
        endAngle = 0;
        fromStart = false;
    }
    
    public ArrowStyle(final boolean fromStart) {
        this();
        this.fromStart = fromStart;
    }
    
    /**
     * Copies shape and sizes but not fromStart, so the target keeps its own end of the line.
     */
    public final void copyFrom(final ArrowStyle arrowStyle) {
        style = arrowStyle.style;
        startAngle = arrowStyle.startAngle;
        endAngle = arrowStyle.endAngle;
    }
    
    /**
     * (n, n2) is the segment start and (n3, n4) its end, in the same pixel space computePoints
     * works in.
     */
    public final void draw(final Canvas canvas, final int n, final int n2, final int n3, final int n4) {
        if (style == 0) {
            return;
        }
        Point2[] computePoints = this.computePoints(canvas, n, n2, n3, n4);        
        switch (style) { 
        default:               
            return;        
        case 1: {
            // Open arrow: the pen takes the current fill's weight, then strokes wing 1 to tip 0 to
            // wing 2, and the saved fill is handed back to setPen.
            state.copy(canvas.currentFill());
            canvas.setLine(state.getWeight(), state.arity());
            canvas.setPosition(computePoints[1]);
            canvas.lineTo(computePoints[0]);
            canvas.lineTo(computePoints[2]);
        
            canvas.setPen(state);
            return;
        }
        case 2:
        case 3:
        case 4: {
            // Pen and fill are saved before resetFill so the polygon is drawn in the fill's style
            // and both are restored after.
            saved.copy(canvas.getPen());
            state.copy(canvas.currentFill());

            canvas.resetFill();
            canvas.setPenStyle(state.arity());
            // pointCount is 4 for style 2 (tip, wing, wing, tip again) and 5 for styles 3 and 4,
            // as set by computePoints.
            canvas.drawPolygon(computePoints, pointCount, false);
            
            canvas.setPen(state);
            canvas.setPenPattern(saved);
            return;
        }
        case 5: {
            saved.copy(canvas.getPen());
            state.copy(canvas.currentFill());

            canvas.resetFill();
            canvas.setPenStyle(state.arity());
            // Points 0 and 2 are opposite corners of the box that computePoints builds, so their
            // difference is the width and height.
            canvas.fillRect(computePoints[0].x, computePoints[0].y,
                    computePoints[2].x - computePoints[0].x,
                    computePoints[2].y - computePoints[0].y);
            
            canvas.setPen(state);
            canvas.setPenPattern(saved);
            return;
        }
        }
    }
    
    /**
     * Leaves in margins how far the arrow, plus the pen weight, extends beyond each side of the
     * segment's box; e.g. a segment spanning x 10 to 50 with an arrow point at x 55 gives right =
     * 55 - 50 + pen width.
     */
    public final void computeBounds(final Canvas canvas, final int n, final int n2, 
            final int n3, final int n4, final Margins margins) {
        if (style == 0) {
            margins.set(0, 0, 0, 0);
            return;
        }
        // n5..n8 start as the segment's own min/max, and margins keeps that box so the overhang
        // can be measured against it below.
        int n5 = (n <= n3) ? n : n3;
        int n6 = (n > n3) ? n : n3;
        int n7 = (n2 <= n4) ? n2 : n4;
        int n8 = (n2 > n4) ? n2 : n4;
        margins.set(n5, n7, n6, n8);
        final Point2[] computePoints = computePoints(canvas, n, n2, n3, n4);
        for (int i = 0; i < pointCount; ++i) {
            // An else-if is enough because min never exceeds max, so one point can't pass both
            // limits at once.
            if (computePoints[i].x < n5) {
                n5 = computePoints[i].x;
            }
            else if (computePoints[i].x > n6) {
                n6 = computePoints[i].x;
            }
            if (computePoints[i].y < n7) {
                n7 = computePoints[i].y;
            }
            else if (computePoints[i].y > n8) {
                n8 = computePoints[i].y;
            }
        }
        // The fill weight in pixels is added on every side so thick strokes are covered too.
        final int xLength = canvas.toPixelX(canvas.currentFill().getWeight());
        final int yLength = canvas.toPixelY(canvas.currentFill().getWeight());
        // how far the arrow points reach beyond the line's own bounds
        margins.left = margins.left - n5 + xLength;
        margins.top = margins.top - n7 + yLength;
        margins.right = n6 - margins.right + xLength;
        margins.bottom = n8 - margins.bottom + yLength;
    }
    
    public final short getEndAngle() {
        return endAngle;
    }
    
    private Point2[] computePoints(final Canvas canvas, final int n, final int n2, final int n3, final int n4) {
        if (points == null) {
            points = new Point2[5];
            for (int i = 0; i < 5; ++i) {
                points[i] = new Point2();
            }
        }
        pointCount = 4;
        final int n5 = fromStart ? n  : n3;
        final int n6 = fromStart ? n2 : n4;
        final Point2[] a = points;
        final short n7 = 0;
        short n8 = 0;
        // Indices 0, 1, 2 map to 90, 150, 210 logical units; the setters keep the index in that
        // range.
        switch (endAngle) {
        case 0: {
            n8 = 90;
            break;
        }
        case 1: {
            n8 = 150;
            break;
        }
        case 2: {
            n8 = 210;
            break;
        }
        }
        short n9 = n7;
        switch (startAngle) {
        case 0: {
            n9 = 90;
            break;
        }
        case 1: {
            n9 = 150;
            break;
        }
        case 2: {
            n9 = 210;
            break;
        }
        }
        // Sizes in pixels; for fill weights above 20 they grow in proportion, e.g. 30 px at weight
        // 40 becomes 30 * 40 / 20 = 60.
        final int n10 = canvas.toPixelX(n8);
        final int n11 = 20;
        final int scale = canvas.currentFill().getWeight();
        final int n12 = (scale > n11) ? n10 * scale / n11 : n10;
        final int n13 = canvas.toPixelY(n9);
        final int scale2 = canvas.currentFill().getWeight();
        final int n14 = (scale2 > n11) ? n13 * scale2 / n11 : n13;
        switch (style) {
        default: {
            return a;
        }
        case 5: {
            // Box centred on the arrow point: 0 top-left, 1 top-right, 2 bottom-right, 3
            // bottom-left.
            a[3].x  = a[0].x =n5 - n12 / 2;
            a[1].y  = a[0].y = n6 - n14 / 2;
            a[2].x  = a[1].x = a[0].x + n12;
            a[3].y  = a[2].y = a[0].y+n14;
            return a;
        }
        case 4: {
            // Diamond centred on the arrow point: 0 left, 1 top, 2 right, 3 bottom, with 4
            // repeating 0 to close it.
            pointCount = 5;
            a[0].x = n5 - n12 / 2;
            a[0].y = (a[2].y = n6);
            a[1].x = (a[3].x = n5);
            a[1].y = n6 - n14 / 2;
            a[2].x = a[0].x + n12;
            a[3].y = a[1].y + n14;
            a[4].copyFrom(a[0]);
            return a;
        }
        case 1:
        case 2:
        case 3: {
            // The tip is stored at 0 and 3 so the triangle outline closes on itself.
            a[3].x =  (a[0].x =n5);
            a[3].y =  (a[0].y=n6);
            
            final int n15 = n12 / 2;
            final int n16 = n14 / 2;
            // Wings are first built in a local frame at x = w/2, y = +h/2 and -h/2, then rotated
            // by the angle of the vector from end to start.
            a[1].x =   (a[2].x = n15);
            a[1].y = n16;
            a[2].y = a[1].y - n14;
            final double cos = Math.atan2(n2 - n4, n - n3);
            final double cos2 = Math.cos(cos);
            final double sin = Math.sin(cos);
            for (int i = 1; i <= 2; ++i) {
                final double d = a[i].x * cos2 - a[i].y * sin;
                // Rounds half away from zero, since the int casts below truncate toward zero.
                final double n17 = (d < 0.0) ? d - 0.5 : d + 0.5;
                final double d2 = a[i].x * sin + a[i].y * cos2;
                final double n18 = (d2 < 0.0) ? d2 - 0.5 : d2 + 0.5;
                if (fromStart) {
                    // Example: segment (0,0)-(100,0), end arrow, w = h = 20: angle is pi, so wing
                    // 1 (10,10) rotates to (-10,-10) and lands at (90,-10), wing 2 at (90,10), tip
                    // at (100,0).
                    a[i].x = (int)(n - n17);
                    a[i].y = (int)(n2 - n18);
                }
                else {
                    a[i].x = (int)(n3 + n17);
                    a[i].y = (int)(n4 + n18);
                }
            }
            // Notched arrow: tip moves to 4, wing 2 to 3, and a new point 2 sits halfway between
            // the tip and the wings' midpoint; in the example above that is (95,0).
            if (style == 3) {
                pointCount = 5;
                a[4].copyFrom(a[3]);
                a[3].copyFrom(a[2]);
                final double n19 = a[1].x + (a[3].x - a[1].x) * 0.5;
                final double n20 = a[1].y + (a[3].y - a[1].y) * 0.5;
                a[2].x = (int)(n19 + (a[0].x - n19) * 0.5 + 0.5);
                a[2].y = (int)(n20 + (a[0].y - n20) * 0.5 + 0.5);
                return a;
            }
            return a;
        }
        }
    }
   
    public final short getStyle() {
        return style;
    }
    
    public final short getStartAngle() {
        return startAngle;
    }
    
    /**
     * Values outside 0 to 2 are ignored and the old index is kept, as in the other setters.
     */
    public final void setEndAngle(final short n) {
        if (n >= 0 && n <= 2) {
            endAngle = n;
        }
    }
    
    public final void setStyle(final short n) {
        if (n >= 0 && n <= 5) {
            style = n;
        }
    }
    
    public final void setStartAngle(final short n) {
        if (n >= 0 && n <= 2) {
            startAngle = n;
        }
    }
}
