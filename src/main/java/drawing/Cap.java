package drawing;

import com.mirafen.util.TransientNode;

/**
 * Implements a cap in three-dimensional space.
 */
public class Cap extends Shape{

    /**
     * Creates a new cap.
     */
    public Cap(){
        // Six faces: 0 bottom, 1 top, 2 first side, 3 last side, 4 right, 5 left; the getters
        // below rely on this order.
        super(6);
    }

    public TransientNode createRenderer(com.mirafen.util.Scope heap) {
        throw new UnsupportedOperationException();
    }

    public void copy(com.mirafen.util.Copyable source, com.mirafen.util.Scope deep) {
        throw new UnsupportedOperationException();
    }

    /**
     * Prepares a cap for painting. The "canvas" parameter contains the canvas
     * on which the cap should be painted and the "level" parameter
     * contains the alignment level of the drawing operations.
     *
     *@param  canvas    The canvas on which the cap should be painted
     *@param  level   The alignment level of the drawing operations.
     */
    public final void prepare(Painter canvas, short level){
        // Level 2 takes the smallest and level 1 the largest sort key over all eight corners,
        // level 3 the largest over the right face, any other level the key at the center.
        switch (level) {
            default:
                // setCenter writes into painter point 0, the same slot sampleDepth writes with the
                // same values.
                Vector3 center = canvas.getPoint(0);
                setCenter(center);
                depth = canvas.sampleDepth(center);
            break;

            case 2:
                Face bottom = getBottomFace();
                Face top = getTopFace();

                // Starts at +∞ so the first vertex sets the minimum; with no vertices it stays +∞.
                depth = Float.POSITIVE_INFINITY;

                int vertexCount = bottom.getPointCount();

                // Assumes the top face has at least as many points as the bottom.
                for (int i = 0; i < vertexCount; i++) {
                    float bottomDepth = canvas.sampleDepth(bottom.getPoint(i));
                    float topDepth = canvas.sampleDepth(top.getPoint(i));

                    depth = Math.min(depth, Math.min(bottomDepth, topDepth));

                }
            break;

            case 1:
                bottom = getBottomFace();
                top = getTopFace();

                depth = Float.NEGATIVE_INFINITY;

                vertexCount = bottom.getPointCount();

                for (int i = 0; i < vertexCount; i++) {
                    float bottomDepth = canvas.sampleDepth(bottom.getPoint(i));
                    float topDepth = canvas.sampleDepth(top.getPoint(i));

                    depth = Math.max(depth, Math.max(bottomDepth, topDepth));
                }
            break;

            case 3:
                Face rightFace = getRightFace();

                depth = Float.NEGATIVE_INFINITY;

                vertexCount = rightFace.getPointCount();

                for (int i = 0; i < vertexCount; i++) {
                    float rightDepth = canvas.sampleDepth(rightFace.getPoint(i));

                    depth = Math.max(depth, rightDepth);
                }
            break;
        }
    }

    /**
     * Paints all faces of a cap on a canvas.
     *
     *@param  canvas  The canvas on which the cap should be painted.
     */
    public void paint(Painter canvas){
        canvas.setRenderer(appearance);

        int faceCount = getFaceCount();

        for (int i = 0; i < faceCount; i++) {
            canvas.drawPolygon(getFace(i));
        }

    }

    /**
     * Paints all faces of a cap after resetting the canvas fill.
     */
    public final void drawFlat(Painter canvas){
        canvas.setRenderer(appearance);
        // The reset follows setRenderer, which has just applied the appearance fill.
        canvas.beginBatch();

        int faceCount = getFaceCount();

        for (int i = 0; i < faceCount; i++){
            canvas.drawPolygon(getFace(i));
        }
    }

    /**
     * Paints all faces of a cap after resetting the canvas pen.
     */
    public void drawBack(Painter canvas){

        canvas.setRenderer(appearance);
        // The reset follows setRenderer, which has just applied the appearance pen.
        canvas.endBatch();

        int faceCount = getFaceCount();

        for (int i = 0; i < faceCount; i++){
            canvas.drawPolygon(getFace(i));
        }
    }

    /**
     * Returns the top face of a cap.
     *
     *@return  The top face of a cap.
     *@see     #getFace
     */
    public final Face getTopFace(){
        return getFace(1);
    }

    /**
     * Returns a reference to the left face of a cap.
     *
     *@return  A reference to the left face of a cap.
     *@see     #getFace
     */
    public final Face getLeftFace(){
        return getFace(5);
    }

    /**
     * Returns a reference to the bottom face of a cap.
     *
     *@return  A reference to the bottom face of a cap.
     *@see     #getFace
     */
    public final Face getBottomFace(){
        return getFace(0);
    }

    /**
     * Returns the first face on the side of a cap.
     *
     *@return  The first face on the side of a cap.
     *@see     #getFace
     */
    public final Face getFirstSideFace(){
        return getFace(2);
    }

    /**
     * Returns the last face on the side of a cap.
     *
     *@return  The last face on the side of a cap.
     *@see     #getFace
     */
    public final Face getLastSideFace(){
        return getFace(3);
    }

    /**
     * Returns a reference to the right face of a cap.
     *
     *@return  A reference to the right face of a cap.
     *@see     #getFace
     */
    public final Face getRightFace(){
        return getFace(4);
    }

    public final short getKind(){
        return 1;
    }

    /**
     * Updates the coordinates of a cap based on the coordinates given in a
     * bounding box.
     *
     *@param  canvas  The canvas on which the cap should be painted
     *@param  bbox    The bounding box of the cap
     */
    public final void renderBounds(Painter canvas, PointPair bbox){

        Vector3 v1 = bbox.getStart();
        Vector3 v2 = bbox.getEnd();

        // Start supplies x1, y1, z1 and end supplies x2, y2, z2.
        renderBox(canvas, v1.x, v2.x, v1.y, v2.y, v1.z, v2.z);
    }

    /**
     * <p>Updates the coordinates of a cap.</p>
     *
     * <p>The "x1" and "x2" parameters specify the left and right X-coordinate
     *of the cap.</p>
     *
     * <p>The "y1" and "y2" parameters specify the front and back Y-coordinates
     *of the cap.</p>
     *
     * <p>The "z1" and "z2" parameters specify the top and bottom Z-coordinates
     *of the cap.</p>
     *
     * @param canvas The canvas on which the cap should be painted
     * @param x1 One x coordinate of the box
     * @param x2 The other x coordinate of the box
     * @param y1 One y coordinate of the box
     * @param y2 The other y coordinate of the box
     * @param z1 One z coordinate of the box
     * @param z2 The other z coordinate of the box
     */
    public final void renderBox(
        Painter canvas,
        float x1,
        float x2,
        float y1,
        float y2,
        float z1,
        float z2) {

        // Bevel factors of 1 leave the box unbeveled; width-based, no face hidden.
        buildExtrusion(canvas, x1, x2, y1, y2, z1, z2, 1.0F, 1.0F, true, false, false);
    }

    /**
     * Updates the coordinates of a cap.  The "x1" and "x2" parameters
     * specify the left and right X-coordinates of the cap.
     *
     *  The "y1" and "y2" parameters specify the front and back Y-coordinates
     *  of the cap.
     *
     *  The "z1" and "z2" parameters specify the top and bottom Z-coordinates
     *  of the cap.
     *
     * @param canvas The canvas on which the cap should be painted
     * @param x1 One x coordinate of the box
     * @param x2 The other x coordinate of the box
     * @param y1 One y coordinate of the box
     * @param y2 The other y coordinate of the box
     * @param z1 One z coordinate of the box
     * @param z2 The other z coordinate of the box
     * @param bevelX Bevel factor applied when below 1
     * @param bevelY Bevel factor applied when below 1 and bevelX is not
     * @param isWidthBased Whether the bevel narrows the X or the Y extent
     * @param hideRight Whether to hide the right face
     * @param hideLeft Whether to hide the left face
     * @see Cap
     */
    public final void buildExtrusion(
        Painter canvas,
        float x1,
        float x2,
        float y1,
        float y2,
        float z1,
        float z2,
        float bevelX,
        float bevelY,
        boolean isWidthBased,
        boolean hideRight,
        boolean hideLeft) {

        // Bottom vertices all lie at z2 and top vertices at z1; the top runs x2, x1, x1, x2
        // against the bottom's x1, x2, x2, x1, so t0 sits over b1 and t1 over b0.
        renderBeveledBox(
            canvas,
            x1,
            y1,
            z2,
            x2,
            y1,
            z2,
            x2,
            y2,
            z2,
            x1,
            y2,
            z2,
            x2,
            y1,
            z1,
            x1,
            y1,
            z1,
            x1,
            y2,
            z1,
            x2,
            y2,
            z1,
            bevelX,
            bevelY,
            isWidthBased,
            hideRight,
            hideLeft);
    }

    /**
     * Renders an arbitrary beveled box from the four vertices of its bottom
     * face (b0..b3) and the four vertices of its top face (t0..t3).
     */
    public final void renderBeveledBox(
        Painter canvas,
        float b0x, float b0y, float b0z,
        float b1x, float b1y, float b1z,
        float b2x, float b2y, float b2z,
        float b3x, float b3y, float b3z,
        float t0x, float t0y, float t0z,
        float t1x, float t1y, float t1z,
        float t2x, float t2y, float t2z,
        float t3x, float t3y, float t3z,
        float bevelX,
        float bevelY,
        boolean isWidthBased,
        boolean hideRight,
        boolean hideLeft){

        // Factors of 1 or more change nothing; only a factor below 1 narrows the box, and bevelX
        // wins when both are below 1.
        if (bevelX < 1.0F || bevelY < 1.0F) {
            // Center and half-extents come from the unbeveled corners, before any are moved.
            float cx = (b0x + b1x) / 2F;
            float cy = (b0y + b3y) / 2F;
            float cz = (b0z + t1z) / 2F;

            float rx = Math.abs(b1x - b0x) / 2F;
            float ry = Math.abs(b3y - b0y) / 2F;
            float rz = Math.abs(t1z - b0z) / 2F;

            // Example: x from 0 to 10, z from 0 to 4, bevelX 0.5, width-based: b2, b3, t2, t3 (the
            // y2 end) move to x 2.5 and 7.5 and z 1 and 3.
            if (bevelX < 1.0F) {
                float bevelZ = rz * bevelX;

                if (isWidthBased) {
                    float bevelAmount = rx * bevelX;

                    b3x = t2x = cx - bevelAmount;
                    b2x = t3x = cx + bevelAmount;
                    b2z = b3z = cz + bevelZ;
                    t2z = t3z = cz - bevelZ;
                } else {
                    // Depth-based: the x2 end (b1, b2, t0, t3) narrows in y and z instead.
                    float bevelAmount = ry * bevelX;

                    b1y = t0y = cy - bevelAmount;
                    b2y = t3y = cy + bevelAmount;
                    b1z = b2z = cz + bevelZ;
                    t0z = t3z = cz - bevelZ;
                }

            } else {
                // bevelY narrows the opposite end: y1 (b0, b1, t0, t1) when width-based, x1 (b0,
                // b3, t1, t2) otherwise.
                float bevelZ = rz * bevelY;

                if (isWidthBased) {
                    float bevelAmount = rx * bevelY;

                    b0x = t1x = cx - bevelAmount;
                    b1x = t0x = cx + bevelAmount;
                    b0z = b1z = cz + bevelZ;
                    t0z = t1z = cz - bevelZ;
                } else {
                    float bevelAmount = ry * bevelY;

                    b0y = t1y = cy - bevelAmount;
                    b3y = t2y = cy + bevelAmount;
                    b0z = b3z = cz + bevelZ;
                    t1z = t2z = cz - bevelZ;
                }
            }
        }

        Face faceLeft = getLeftFace();
        Face faceRight = getRightFace();
        Face faceTop = getTopFace();
        Face faceBottom = getBottomFace();
        Face faceFirstTop = getFirstSideFace();
        Face faceLastTop = getLastSideFace();

        // Bottom and top are set first; the other four faces are built from points read back from
        // them.
        faceBottom.setPoint(0, b0x, b0y, b0z);
        faceBottom.setPoint(1, b1x, b1y, b1z);
        faceBottom.setPoint(2, b2x, b2y, b2z);
        faceBottom.setPoint(3, b3x, b3y, b3z);

        faceTop.setPoint(0, t0x, t0y, t0z);
        faceTop.setPoint(1, t1x, t1y, t1z);
        faceTop.setPoint(2, t2x, t2y, t2z);
        faceTop.setPoint(3, t3x, t3y, t3z);

        Vector3 bt0 = faceBottom.getPoint(0);
        Vector3 bt1 = faceBottom.getPoint(1);
        Vector3 bt2 = faceBottom.getPoint(2);
        Vector3 bt3 = faceBottom.getPoint(3);

        Vector3 t0 = faceTop.getPoint(0);
        Vector3 t1 = faceTop.getPoint(1);
        Vector3 t2 = faceTop.getPoint(2);
        Vector3 t3 = faceTop.getPoint(3);

        // For an unbeveled box the first side face is the x1 side and the last side face the x2
        // side.
        faceFirstTop.setPoint(0, t1);
        faceFirstTop.setPoint(1, bt0);
        faceFirstTop.setPoint(2, bt3);
        faceFirstTop.setPoint(3, t2);

        faceLastTop.setPoint(0, bt1);
        faceLastTop.setPoint(1, t0);
        faceLastTop.setPoint(2, t3);
        faceLastTop.setPoint(3, bt2);

        // The right face is the y2 side and the left face the y1 side.
        faceRight.setPoint(0, bt3);
        faceRight.setPoint(1, bt2);
        faceRight.setPoint(2, t3);
        faceRight.setPoint(3, t2);

        faceLeft.setPoint(0, t1);
        faceLeft.setPoint(1, t0);
        faceLeft.setPoint(2, bt1);
        faceLeft.setPoint(3, bt0);

        finishRender(canvas, hideRight, hideLeft);
    }

    /**
     * Stores the center of the cap in the given vector.
     *
     *@param  centroid  The vector that receives the center.
     */
    public final void setCenter(Vector3 centroid){
        // Computed from the current face points, so it reflects the last render call.
        centroid.setComponents(centerX(), centerY(), centerZ());
    }

    /**
     * Returns the X-component of the center of the cap. The X-component is
     * computed by averaging vertices 0 and 2 of the bottom face of the cap.
     *
     *@return  The X-component of the center of the cap.
     */
    private float centerX(){
        Face bottomFace = getBottomFace();
        // Vertices 0 and 2 are opposite corners; for x from 0 to 10 this gives 5.
        return 0.5F * (bottomFace.getPoint(0).x + bottomFace.getPoint(2).x);
    }

    /**
     * Returns the Y-component of the center of the cap. The Y-component is
     * computed by averaging vertices 0 and 2 of the bottom face of the cap.
     *
     *@return  The Y-component of the center of the cap.
     */
    private float centerY(){
        Face bottomFace = getBottomFace();
        return 0.5F * (bottomFace.getPoint(0).y + bottomFace.getPoint(2).y);

    }

    /**
     * Returns the Z-component of the center of the cap. The Z-component is
     * computed by averaging vertices 0 and 2 of the first side face of the
     * cap.
     *
     *@return  The Z-component of the center of the cap.
     */
    private float centerZ(){
        Face sideFace = getFirstSideFace();
        // Point 0 is t1 at z1 and point 2 is b3 at z2, so this is mid-height.
        return 0.5F * (sideFace.getPoint(0).z + sideFace.getPoint(2).z);
    }

    /**
     * Finishes building the cap. If the "fHideRight" parameter is
     * true, then the right face of the cap will not be painted. If the
     * "fHideLeft" parameter is true, then the left face of the cap will not
     * be painted.
     *
     * @param canvas The canvas on which the cap should be painted
     * @param fHideRight Whether to hide the right face
     * @param fHideLeft Whether to hide the left face
     */
    private void finishRender(Painter canvas, boolean fHideRight, boolean fHideLeft){
        super.drawAll(canvas);

        // Hiding is applied after drawAll, once all points are placed.
        if (fHideRight) {
            getRightFace().setVisible(false);
        }

        if (fHideLeft) {
            getLeftFace().setVisible(false);
        }
    }

}
