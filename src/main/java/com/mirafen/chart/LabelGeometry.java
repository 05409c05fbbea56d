/*
 * Static integer geometry for chart outlines and labels, built on Geometry's angle and projection
 * helpers, with pixel coordinates and angles in degrees. It finds the tangent points between two
 * circles and classifies angles as near-horizontal or in the lower half. It tests on which side of
 * a line through one point another point lies, with the slope scaled by the ellipse radii. It
 * places a label rectangle beside an anchor and pulls it toward an ellipse for angles that are not
 * multiples of 45. It samples arcs into point lists.
 */
package com.mirafen.chart;

import app.format.Point2;
import app.format.PointList;
import app.format.Rectangle2;
import math.Geometry;
import math.MathUtil;

/**
 * Geometry helpers for placing chart labels and outlines.
 */
public class LabelGeometry extends Geometry {
    
    // Touching points of a line tangent to the circles of radius r1 around (x1, y1) and r2 around (x2, y2).
    public static final void computeLinePoints(int x1, int y1, int x2, int y2, int r1, int r2, boolean flip, Point2 point, Point2 point1) {
        // Tangent length sqrt(d² − (r1−r2)²): centres 10 apart with radii 8 and 2 give
        // sqrt(100−36) = 8. If the radius difference exceeds the distance the root is NaN and the
        // cast yields 0.
        int length = (int)Math.sqrt((y1 - y2) * (y1 - y2) + (x2 - x1) * (x2 - x1) - (r1 - r2) * (r1 - r2));
            double a = angleDegrees(x2, y2, x1, y1);
            double a1 = angleDegrees(r1 - r2, length, 0, 0);
        // flip picks which of the two tangent sides is used, by subtracting or adding the offset
        // angle.
        double a2 = flip ? a - a1 : a + a1;
                point.x = x1 + (int)projectX(r1, a2);
                point.y = y1 + (int)projectY(r1, a2);
                point1.x = x2 + (int)projectX(r2, a2);
                point1.y = y2 + (int)projectY(r2, a2);
    }
    
    /**
     * One wrap of 360 is removed, so 400 becomes 40 and counts as near-horizontal. Angles within
     * 45° of 0 or 180 qualify, and exact boundaries such as 45 or 135 do not.
     */
    public static final boolean isNearHorizontal(double angle) {
        if (angle > 360.0) {
            angle -= 360.0;
        }
        return angle > -45.0 && angle < 45.0 || angle > 135.0 && angle < 225.0 || angle > 315.0 && angle <= 360.0 || angle >= -180.0 && angle < -135.0;
    }
    
    /**
     * True for angles strictly between 180 and 360, or in [-90, 0), after one wrap of 360.
     */
    public static final boolean isBottomHalfAngle(double angle) {
        if (angle > 360.0) {
            angle -= 360.0;
        }
        return angle > 180.0 && angle < 360.0 || angle < 0.0 && angle >= -90.0 || angle > 180.0 && angle <= 270.0;
    }
    
    public static final boolean segmentVisible(int x1, int y1, int x2, int y2, int x3, int y3, int rx, int ry) {
        // The first point serves as both the line point and the reference point, and the third
        // point as the opposite reference.
        return segmentCrossesBounds(x1, y1, x2, y2, x3, y3, rx, ry, x1, y1, x3, y3, false, false);
    }
    
    /**
     * When the first and third points share an x or a y, only the other coordinate of the second
     * point is compared with the first point. Otherwise the code tests against a line through (x1,
     * y1) whose slope is scaled by rx²/ry², then the same with axes swapped. The second point must
     * lie beyond that line on the side away from refX or refY. skipX and skipY drop either test.
     */
    public static final boolean segmentCrossesBounds(int x1, int y1, int x2, int y2, int x3, int y3, int rx, int ry, double px, double py, int refX, int refY, boolean skipX, boolean skipY) {
        boolean result = true;
        if (x1 == x3) {
            result = y1 >= y3 ? y2 > y1 : y2 < y1;
        } else if (y1 == y3) {
            result = x1 >= x3 ? x2 > x1 : x2 < x1;
        } else {
            if (!skipX) {
                int xval = (int)((double)(rx * rx) / (double)(ry * ry) * (double)(y3 * y2 + py * (y1 - y2) - y3 * y1) / (double)(px - x3) + (double)x1);
                result = x1 >= refX ? x2 > xval : x2 < xval;
            }
            if (result && !skipY) {
                int yval = (int)((double)(ry * ry) / (double)(rx * rx) * (double)(x3 * x2 + px * (x1 - x2) - x3 * x1) / (double)(py - y3) + (double)y1);
                result = y1 >= refY ? y2 > yval : y2 < yval;
            }
        }
        return result;
    }
    
    public static final void positionLabel(Rectangle2 label, int x1, int y1, int x2, int y2, double angle) {
        // Uses the distance between the two points as the radius for both axes.
        positionLabelAt(label, x1, y1, x2, y2, distance(x1, y1, x2, y2), angle);
    }
    
    public static final void positionLabelAt(Rectangle2 label, int x1, int y1, int x2, int y2, double dist, double angle) {
        positionRotatedLabel(label, x1, y1, x2, y2, dist, angle, (int)dist, (int)dist);
    }
    
    public static final void positionRotatedLabel(Rectangle2 label, int x1, int y1, int x2, int y2, double dist, double angle, int r1, int r2) {
        // Starts from the plain anchor placement, which is kept unchanged for any angle that
        // rounds to a multiple of 45.
        alignToAnchor(label, x1, y1, x2, y2);
        // Rounds half away from zero: 44.6 becomes 45 and keeps the plain placement, while -30.6
        // becomes -31 and is adjusted.
        int intAngle = angle <= 0.0 ? (int)(angle - 0.5) : (int)(angle + 0.5);
        if (intAngle % 45 != 0) {
            int lx = label.x;
            int ly = label.y;
            int lw = label.width;
            int lh = label.height;
            
            // The 45° projection scales the shift so that projection/diagonal runs from -1 to 1
            // between the diagonals.
            double diagY45 = projectY(dist, 45.0);
            
            // Near-horizontal angles shift the label vertically and clip its x to the ellipse.
            // Other angles shift it horizontally and clip its y.
            if (isNearHorizontal(angle)) {
                double projY = projectY(dist, angle);
                int midY = offsetAlongAxis(ly, label.halfHeight(), projY, diagY45);
                
                boolean goDown = lx > x1;
                int edgeOffset = projY >= 0.0 ? midY : midY + lh;
                int nx = clipCoordinate(lx, lw, goDown, edgeOffset, y1, x1, r1, r2);
                label.setLocation(nx, midY);
            } else {
                double projX = projectX(dist, angle);
                int midX = offsetAlongAxis(lx, label.halfWidth(), projX, diagY45);
                
                boolean goRight = ly > y1;
                int edgeOffset = projX >= 0.0 ? midX : midX + lw;
                int ny = clipCoordinate(ly, lh, goRight, edgeOffset, x1, y1, r1, r2);
                label.setLocation(midX, ny);
            }
        }
    }
    
    public static final void alignToAnchor(Rectangle2 label, int x1, int y1, int x2, int y2) {
        // The label sits right of or below (x2, y2) when the first point is before it, on the
        // other side when after, and centred when the coordinates are equal.
        label.x = x1 <= x2 ? (x1 == x2 ? x2 - label.halfWidth() : x2) : x2 - label.width;
        label.y = y1 <= y2 ? (y1 == y2 ? y2 - label.halfHeight() : y2) : y2 - label.height;
    }
    
    /**
     * Finds the ellipse boundary x ± r1·sqrt(1 − ((yval−y)/r2)²), shifted back by the size v2 on
     * the negative side. The label is only pushed outward. With r1 = r2 = 10, offset 6 and x 100,
     * the boundary is 108, so v1 105 becomes 108 while v1 110 stays.
     */
    public static final int clipCoordinate(int v1, int v2, boolean flag, int yval, int y, int x, int r1, int r2) {
        double yCalc;
        if (flag) {
            yCalc = Math.sqrt(r1 * r1 - (double)(r1 * r1) / (double)(r2 * r2) * (yval - y) * (yval - y)) + x;
        } else {
            yCalc = -Math.sqrt(r1 * r1 - (double)(r1 * r1) / (double)(r2 * r2) * (yval - y) * (yval - y)) + x - v2;
        }
        return flag ? (yCalc <= v1 ? v1 : (int)(yCalc + 0.5)) : (yCalc >= v1 ? v1 : (int)(yCalc + 0.5));
    }
    
    /**
     * With centre 100 and half size 20: projection 0 gives 120, minus half the diagonal gives 110,
     * plus half gives 90, and the full diagonal gives 100.
     */
    public static final int offsetAlongAxis(int centerVal, int halfSize, double projection, double diagonal) {
        return projection <= 0.0 ? (int)((double)centerVal + ((double)halfSize + projection / diagonal * (double)halfSize) + 0.5)
                                 : (int)((double)centerVal - (1.0 - projection / diagonal) * (double)halfSize + 0.5);
    }
    
    public static final void appendArcPoints(PointList arcPoints, Rectangle2 bounds, double startAngle, double sweepAngle, boolean includeCenter) {
        // The radius is half the width, and the other two values are the centre's x and y; the
        // height is not used.
        int rx = bounds.halfWidth();
        int ry = bounds.centerX();
        int ry2 = bounds.centerY();
        
        // Clears the list first, so it holds only this arc, plus the centre when requested.
        arcPoints.count = 0;
        
        if (includeCenter) {
            arcPoints.addPoint(ry, ry2);
        }
        
        // Larger radii get finer steps: radius 50 gives 7°, and any radius of 90 or more gives 3°.
        int step = Math.max(3, Math.min(12, 12 - rx / 10));
        
        int angle = 0;
        double totalAngle;
        do {
            // Clamping to sweepAngle makes the last point land exactly on the arc end. With sweep
            // 20 and step 7 the samples are 0, 7, 14 and 20. At least one point is always added.
            totalAngle = startAngle + Math.min(angle, sweepAngle);
            int px = (int)((double)ry + (double)rx * MathUtil.cosDegrees(totalAngle) + 0.5);
            int py = (int)((double)ry2 + (double)rx * MathUtil.sinDegrees(totalAngle) + 0.5);
            arcPoints.addPoint(px, py);
        } while (angle < sweepAngle && (angle += step) == angle);
    }
}
