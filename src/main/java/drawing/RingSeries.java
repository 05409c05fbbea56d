package drawing;

import app.format.PointList;

import com.mirafen.util.TransientNode;

/**
 * A three-dimensional shape whose right and left faces are rings of vertices
 * joined by side faces.
 */
public class RingSeries extends Shape {

    /**
     * Contains a cap that determines the bounding box of this shape.
     */
    private Cap box;

    /**
     * Caches the outline around the visible side faces.
     */
    private PointList topOutline;

    /**
     * Caches the outline of the right face.
     */
    private PointList frontOutline;

    /**
     * Caches the outline of the left face.
     */
    private PointList backOutline;

    /**
     * Visible, non-empty side faces collected by buildTopOutline.
     */
    private com.mirafen.util.ObjectList faces;

    public RingSeries(){
        // Holds the visible, non-empty side faces that paintFaces draws; the cap below spans the
        // full cuboid for depth and hit testing.
        faces = new com.mirafen.util.ObjectList();

        box = new Cap();
    }

    public final TransientNode createRenderer(com.mirafen.util.Scope heap) {
        throw new UnsupportedOperationException();
    }

    public final void copy(com.mirafen.util.Copyable source, com.mirafen.util.Scope deep) {
        throw new UnsupportedOperationException();
    }

    /**
     * Prepares a ring series for painting. The "canvas" parameter contains the
     * canvas on which the ring series should be painted and the "level"
     * parameter
     * contains the alignment level of the drawing operations.
     *
     *@param  canvas    The canvas on which the ring series should be painted
     *@param  level   The alignment level of the drawing operations.
     */
    public final void prepare(Painter canvas, short level){
        box.prepare(canvas, level);

        // Sort depth comes from the bounding cap, so ordering matches a plain box of the same
        // extent.
        depth = box.depth;
    }

    /**
     * Performs a hit test on a ring series. The method first checks to see
     * whether the desired point lies within the bounding box of the
     * ring series.
     *
     *@param  x      The x-coordinate of the point to test.
     *@param  y      The y-coordinate of the point to test.
     *@return        true if (x,y) lies on the ring series; false otherwise.
     *@see           Cap
     */
    public final boolean hitTest(int x, int y){
        // The box test rejects most points before the per-face test in super.
        if (!box.hitTest(x, y)) {
            return false;
        }

        return super.hitTest(x, y);
    }

    /**
     * Paints a RingSeries on a canvas.
     *
     * @param canvas The canvas on which the ring series should be painted.
     */
    public final void paint(Painter canvas) {
        canvas.setRenderer(appearance);

        // Sides go first so the end faces drawn after them overlap the sides.
        paintFaces(canvas);

        canvas.drawPolygon(getLeftFace());
        canvas.drawPolygon(getRightFace());
    }

    /**
     * Returns a reference to the left face of a ring series.
     *
     *@return  A reference to the left face of a ring series.
     *@see     #getFace
     */
    public final Face getLeftFace(){
        return getFace(0);
    }

    /**
     * Returns the polygon for the left face of a ring series.
     *
     *@param  showBoundary  true if the boundary of the polygon should be
     *      displayed; false otherwise.
     *@see                  #getLeftFace
     */
    public final PointList getLeftPolygon(boolean showBoundary){
        // With showBoundary the cached left outline from updateOutline is used when present;
        // without it, the bounding cap's polygon.
        if (showBoundary) {
            if (backOutline != null) {
                return backOutline;
            }

            return super.getLeftPolygon(showBoundary);
        } else {
            return box.getLeftPolygon(showBoundary);
        }
    }

    public final Cap getBox() {
        return box;
    }

    /**
     * Returns the polygon for the bottom face of a ring series.
     *
     * @param showBoundary Whether to draw the boundary of the polygon
     */
    public final PointList getBottomPolygon(boolean showBoundary) {
        // Returns the side outline from buildTopOutline only when a boundary is wanted and one
        // exists.
        if (!showBoundary || topOutline == null) {
            return box.getBottomPolygon(showBoundary);
        } else {
            return topOutline;
        }
    }

    /**
     * Returns a reference to the right face of a ring series.
     *
     * @return A reference to the right face of a ring series.
     */
    public final Face getRightFace() {
        return getFace(1);
    }

    /**
     * Returns the polygon for the right face of a ring series.
     *  
     * @param showBoundary Whether to draw the boundary of the polygon.
     */
    public final PointList getRightPolygon(boolean showBoundary){
        if (showBoundary) {
            if (frontOutline != null) {
                return frontOutline;
            }

            return super.getRightPolygon(showBoundary);
        } else {
            return box.getRightPolygon(showBoundary);
        }
    }

    public final short getKind() {
        return 2;
    }

    /**
     * Updates the coordinates of a ring series. The top, right and left
     * outlines are then computed and stored.
     *
     *  The two scale parameters set how far the vertices of the right face
     *  and of the left face reach from the center.
     *
     * @param  canvas    The canvas on which the ring series should be painted
     * @param  left    The x-coordinate of the left of the ring series
     * @param  right    The x-coordinate of the right of the ring series
     * @param  front    The y-coordinate of the front of the ring series
     * @param  back    The y-coordinate of the back of the ring series
     * @param  bottom    The z-coordinate of the bottom of the ring series
     * @param  top    The z-coordinate of the top of the ring series
     * @param  innerRadiusFraction     Scale of the radius at the right face
     * @param  innerRadiusFractionY     Scale of the radius at the left face
     * @param  widthBased  Size of the scale should be determined by width or
     *      depth of the series.
     * @param  hideFront  Whether to hide the right face
     * @param  hideBack Whether to hide the left face
     */
    public final void buildExtrusion(
        Painter canvas,
        float left,
        float right,
        float front,
        float back,
        float bottom,
        float top,
        float innerRadiusFraction,
        float innerRadiusFractionY,
        boolean widthBased,
        boolean hideFront,
        boolean hideBack) {

        // The cap is set to the full cuboid first, so the bounding box covers the ring whatever
        // the scale factors.
        box.renderBox(canvas, left, right, front, back, bottom, top);

        float centerX = (left + right) / 2F;
        float centerY = (front + back) / 2F;
        float centerZ = (bottom + top) / 2F;

        float rx = Math.abs(right - left) / 2F;
        float ry = Math.abs(back - front) / 2F;
        float rz = Math.abs(top - bottom) / 2F;

        // With rz negative, angles between 0 and π put vertices below centerZ; ry is mirrored the
        // same way for the depth-based branch.
        ry = -ry;
        rz = -rz;

        Face rightFace = getRightFace();
        Face backFace = getLeftFace();

        // Face layout: 0 left, 1 right, then one side quad per ring vertex from 2 on, so
        // getFaceCount() must be nVertices + 2.
        int nVertices = rightFace.getPointCount();
        // Step angle 2π / nVertices; with 48 vertices each step is 7.5°.
        double pi2 = Math.PI / nVertices * 2.0;

        for (int i = 0; i < nVertices; ++i) {

            double theta = (double) i * pi2;
            float st = (float) Math.sin(theta) * rz;
            float byt, byb;
            float bxt, bxb;
            float bz = centerZ + (st * innerRadiusFraction);
            float bzt = centerZ + (st * innerRadiusFractionY);
            float bzb = centerZ - (st * innerRadiusFractionY);

            // Width-based rings lie in the x-z plane, the right face at y = back and the left at y
            // = front; otherwise in the y-z plane at x = right and x = left.
            if (widthBased) {
                float ct = (float) Math.cos(theta) * rx;
                bxt = centerX + (ct * innerRadiusFraction);
                byt = back;
                bxb = centerX + (ct * innerRadiusFractionY);
                byb = front;
            } else {
                float ct = (float) Math.cos(theta) * ry;
                bxt = right;
                byt = centerY + (ct * innerRadiusFraction);
                bxb = left;
                byb = centerY + (ct * innerRadiusFractionY);
            }

            rightFace.setPoint(i, bxt, byt, bz);
            backFace.setPoint(i, bxb, byb, bzb);

            // Side face 2 + i takes vertex i as its points 0 and 3.
            Face v1 = getFace(2 + i);

            v1.setPoint(0, bxb, byb, bzt);
            v1.setPoint(3, bxt, byt, bz);

            // Points 1 and 2 of the previous side face come from vertex i; for i = 0 that is the
            // last face, which closes the ring.
            v1 = getFace(i != 0 ? 1 + i : getFaceCount() - 1);

            v1.setPoint(1, bxb, byb, bzt);
            v1.setPoint(2, bxt, byt, bz);
        }

        // Visibility set here is read by buildTopOutline and updateOutline, so this call has to
        // come first.
        finishRender(canvas, hideFront, hideBack);

        buildTopOutline();

        updateOutline(rightFace);
        updateOutline(backFace);
    }

    /**
     * Updates the cached outline of the given end face.
     *
     * @param face The right or left face of the ring series.
     */
    private void updateOutline(Face face) {
        boolean fFront = face == getRightFace();

        // Hidden faces and faces with eight or fewer points clear the cache, so the polygon
        // getters fall back to super.
        if (face.isVisible() && face.getPointCount() > 8) {
            PointList polygon = face.getPolygon();

            PointList line;

            if (fFront) {
                if (frontOutline == null) {
                    frontOutline = new PointList();
                }

                line = frontOutline;
            } else {
                if (backOutline == null) {
                    backOutline = new PointList();
                }

                line = backOutline;
            }

            // The cached list is emptied and reused rather than reallocated.
            line.count = 0;
            // With 48 vertices, indices 0, 12, 24 and 36 are a quarter-turn apart.
            line.addPoint(polygon.xs[0], polygon.ys[0]);
            line.addPoint(polygon.xs[12], polygon.ys[12]);
            line.addPoint(polygon.xs[24], polygon.ys[24]);
            line.addPoint(polygon.xs[36], polygon.ys[36]);

        } else {
            if (fFront) {
                frontOutline = null;
            } else {
                backOutline = null;
            }
        }
    }

    /**
     * Collects the visible, non-empty side faces and computes the outline
     * around the visible side faces.
     */
    private void buildTopOutline() {
        PointList prevPoly = null;
        PointList firstPoly = null;
        PointList secondPoly = null;

        faces.initialize(24);

        for (int i = firstSideIndex(); i < getFaceCount(); ++i) {
            Face side = getFace(i);

            if (side.isVisible()) {
                PointList polygon = side.getPolygon();

                // firstPoly is reset at the start of every visible run, so it ends as the first
                // face of the last run.
                if (prevPoly == null) {
                    firstPoly = polygon;
                }

                prevPoly = polygon;

                if (!polygon.getBounds().isEmpty()) {
                    faces.addItem(side);
                }
            } else {
                // secondPoly keeps the last face of a run that a hidden face ended.
                if (prevPoly != null) {
                    secondPoly = prevPoly;
                }

                prevPoly = null;
            }
        }

        if (firstPoly != null) {
            // If no hidden face ended a run, the last run's end is used; otherwise a run that
            // wraps past the final side face is spanned from the last run's start to the earlier
            // run's end.
            if (secondPoly == null) {
                secondPoly = prevPoly;
            }

            if (topOutline == null) {
                topOutline = new PointList();
            }

            topOutline.count = 0;

            // Points 0 and 3 of a side face lie at its starting vertex, points 1 and 2 at the next
            // vertex.
            topOutline.addPoint(firstPoly.xs[0], firstPoly.ys[0]);
            topOutline.addPoint(secondPoly.xs[1], secondPoly.ys[1]);
            topOutline.addPoint(secondPoly.xs[2], secondPoly.ys[2]);
            topOutline.addPoint(firstPoly.xs[3], firstPoly.ys[3]);

        } else {
            // With no visible side, getBottomPolygon falls back to the cap.
            topOutline = null;
        }
    }

    /**
     * Paints the collected side faces of a ring series on a canvas.
     *
     * @param canvas The canvas on which the faces should be painted.
     */
    private void paintFaces(Painter canvas) {
        // Level is forced to 0 while faces are drawn and restored on both paths.
        short saveLevel = canvas.getLevel();
        canvas.setLevel((short) 0);

        // Without a fill, only the collected faces are drawn, with no edge lines.
        if (appearance.getFill().isEmpty()) {
            int faceCount = faces.getSize();

            for (int i = 0; i < faceCount; ++i) {
                canvas.drawPolygon(getFace2(i));
            }

            canvas.setLevel(saveLevel);

        } else {
            canvas.beginBatch();

            int faceCount = getFaceCount2();

            for (int i = 0; i < faceCount; ++i) {
                canvas.drawPolygon(getFace2(i));
            }

            appearance.renderFill(canvas);

            // These flags are true when the end face is hidden; then that edge of every collected
            // side face is drawn.
            boolean rightVisible = !getRightFace().isVisible();
            boolean leftVisible = !getLeftFace().isVisible();

            for (int i = 0; i < faceCount; ++i) {
                PointList pointList = getFace2(i).getPolygon();

                if (rightVisible) {
                    canvas.drawBottom(pointList);
                }

                if (leftVisible) {
                    canvas.drawFront(pointList);
                }
            }

            // Restored before the outline edges, so they use the caller's level.
            canvas.setLevel(saveLevel);

            if (topOutline != null) {
                canvas.drawLeft(topOutline);
                canvas.drawTop(topOutline);
            }
        }
    }

    private int firstSideIndex() {
        return 2;
    }

    private int getFaceCount2() {
        return faces.getSize();
    }

    private Face getFace2(int i) {
        return (Face) faces.get2(i);
    }

    /**
     * Finishes building a ring series. If the "hideRight" parameter is true,
     * then the right face will not be painted.
     *
     *  If the "hideLeft" parameter is true, then the left face will not be
     *  painted.
     *
     * @param canvas The canvas on which the ring series should be painted.
     * @param hideRight Whether to hide the right face.
     * @param hideLeft Whether to hide the left face.
     * @see #getRightFace
     * @see #getLeftFace
     */
    private void finishRender(Painter canvas, boolean hideRight, boolean hideLeft) {
        super.drawAll(canvas);

        if (hideRight) {
            getRightFace().setVisible(false);
        }

        if (hideLeft) {
            getLeftFace().setVisible(false);
        }
    }
}
