package drawing;

import app.format.Canvas;
import app.format.FormatFlags;
import app.format.Palette;
import app.format.PointList;

import math.MathUtil;

/**
 * Provides methods that can be used to paint three-dimensional shapes on a
 * canvas.
 */
public class Painter{

    /**
     * Contains a reference to the canvas to be painted.
     *
     * @see #getCanvas
     */
    private Canvas canvas;

    /**
     * Contains a reference to the transform used to transform points and
     * compute their sort keys.
     * 
     * @see #getLights
     */
    private TransformBuilder transformBuilder;

    /**
     * Stores an ordered list of input points to the transform.
     */
    private com.mirafen.util.ObjectList points;
    
    /**
     * Contains a reference to the list of lights used to shade faces.
     */
    private ShapeList occlusion;

    /**
     * Contains a reference to the current renderer for the canvas.
     */
    private Appearance renderer;

    /**
     * Temporary storage for an array of X coordinates.
     */
    private int[] xs = new int[2];

    /**
     * Temporary storage for an array of Y coordinates.
     */
    private int[] ys = new int[2];

    /**
     * Creates a painter.
     * 
     */
    public Painter(){
        transformBuilder = new TransformBuilder();

        points = new com.mirafen.util.ObjectList();
        // Three scratch points; slot 0 is shared by transform, project and the sampleDepth
        // methods.
        points.resize(3, true);

        for (int i = 0; i < 3; i++) {
            points.set(i, new Vector3());
        }
    }

    /**
     * Returns a reference to the canvas to be painted.
     *
     * @return A reference to the canvas to be painted.
     */
    public final Canvas getCanvas() {
        return canvas;
    }

    /**
     * Returns the vector for the point at the desired index.
     *
     * @param index The index of the point that should be returned.
     * @return The vector for the point at the desired index.
     */
    public final Vector3 getPoint(int index) {
        return (Vector3) points.get2(index);
    }

    /**
     * Sets the vector for the point at the desired index.
     *
     * @param index The index of the point to be changed.
     * @param p The new point value.
     * @return The point value
     */
    public final Vector3 point(int index, Vector3 p) {
        // Writes p's values into the vector getPoint returns rather than storing p.
        Vector3 val = getPoint(index);

        val.set(p);

        return val;
    }

    /***
     * Sets a point to an x, y, and z value.
     *
     * @param index The index of the point to be changed.
     * @param x The x value
     * @param y The y value
     * @param z The z value
     *
     * @return The point value
     *
     */
    public final Vector3 setPointAt(int index, float x, float y, float z) {
        Vector3 point = getPoint(index);
        point.setComponents(x, y, z);
        
        return point;
    }

    /**
     * Returns a reference to the transform used to transform points and
     * compute their sort keys.
     *
     * @return A reference to the transform.
     */
    public final TransformBuilder getTransform() {
        return transformBuilder;    
    }

    /**
     * Returns whether a canvas has been set.
     */
    public final boolean hasCanvas() {
            return canvas != null;
    }

    /**
     * Sets the canvas to paint on.
     *
     * @param canvas The graphics on which to paint the shapes.
     */
    public final void setCanvas(Canvas canvas) {
        this.canvas = canvas;
    }

    /**
     * Sets the list of lights used to shade faces.
     *
     * @param shapes The list of lights.
     */
    public final void setOcclusion(ShapeList shapes) {
        this.occlusion = shapes;
    }

    public final Vector3 transform(Vector3 p){
        // Goes through point slot 0; the next transform or sampleDepth call writes that slot
        // again, so copy the result if it must be kept.
        point(0, p);

        Vector3 o = getPoint(0);

        transformBuilder.addPoint(o);

        return o;
    }

    public final Vector3 project(float x, float y, float z){
        Vector3 p = setPointAt(0, x, y, z);

        transformBuilder.addPoint(p);

        return p;
    }

    /**
     * Gets the sort key for the specified point.
     *
     * @param p A vector representing a point.
     */
    public final float sampleDepth(Vector3 p){
        return depthAt(p.x, p.y, p.z);
    }

    public final float depthAt(float x, float y, float z){
        // Writes slot 0; p may itself be slot 0, since its components are read before the write.
        return transformBuilder.sortKey(setPointAt(0, x, y, z));
    }

    /**
     * Draws a filled path.
     * @param fd The face to be drawn.
     */
    final void drawPolygon(Face fd){
        // Hidden faces are skipped; shading only runs when lights exist and the renderer asks for
        // it.
        if (fd.isVisible()) {
            if (isShaded() && renderer.needsRender()) {
                shadePolygon(fd);
            }

            drawPath(fd.getPolygon());
        }
    }

    final short getLevel(){
        // Returns the canvas alignment; paintFaces saves it and restores it with setLevel.
        return canvas.getAlignment();
    }

    /**
     * Draws the bottom side of a polygon.
     *
     * @param points The polygon to be drawn.
     */
    final void drawBottom(PointList points){
        // The edge helpers assume at least four points: bottom joins 3–2, top 1–2, left 0–3, front
        // 0–1.
        addEdge(points, 3, 2);
    }

    /**
     * Draws the top side of a polygon.
     *
     * @param points The polygon to be drawn.
     * @see PointList
     */
    final void drawTop(PointList points){
        addEdge(points, 1, 2);
    }

    /**
     * Draws the left side of a polygon.
     *
     * @param points The polygon to be drawn.
     * @see PointList
     */
    final void drawLeft(PointList points){
        addEdge(points, 0, 3);
    }

    /**
     * Draws the on the front of a polygon.
     *
     * @param points The polygon to be drawn.
     * @see PointList
     */
    final void drawFront(PointList points){
        addEdge(points, 0, 1);
    }

    /**
     * Sets the alignment level of the canvas.
     */
    final void setLevel(short level){
        canvas.setAlignment(level);
    }

    final void endBatch()    {
        canvas.resetPen();
    }

    final void beginBatch(){
        canvas.resetFill();
    }

    private void drawPath(PointList pd){
        canvas.drawPolygon(pd);
    }

    /**
     * Draws an edge between two points of a polygon.
     *
     * @param points The polygon to be drawn.
     * @param id1 The id of the first point to be connected.
     * @param id2 The id of the second point to be connected.
     * @see PointList
     */
    private void addEdge(PointList points, int id1, int id2){
        // Reuses the two-element buffers instead of allocating per edge.
        xs[0] = points.xs[id1];
        ys[0] = points.ys[id1];
        xs[1] = points.xs[id2];
        ys[1] = points.ys[id2];

        canvas.drawPolyline(xs, ys, 2);
    }

    /**
     * Draws a line between the specified points.
     *
     * @param x1 X component of first point
     * @param y1 Y component of first point
     * @param x2 X component of second point
     * @param y2 Y component of second point
     */
    private void line(int x1, int y1, int x2, int y2){
        canvas.drawLine(x1, y1, x2, y2);
    }

    /**
     * Sets the shader object.
     *
     * @param renderer the new renderer
     */
    final void setRenderer(Appearance renderer){
        this.renderer = renderer;
        // Applies the appearance to the canvas at once, so shapes call this before drawing.
        renderer.render(this);
        renderer.renderFill(this);
    }
    /**
     * Retrieves the canvas's palette object.
     *
     * @return palette
     */
    private Palette getPalette(){
        return canvas.getCurrentFontMetricsOwner();
    }

    /**
     * Draws a 3D face with shading.
     *
     * @param fd The face to be drawn.
     */
    private void shadePolygon(Face fd){
        float intensity = computeLight(fd.computeNormal(this, true));

        // Reapplied for each face before its brush colors are scaled.
        renderer.render(this);

        FormatFlags brush = canvas.getStrokeTarget();

        brush.hasFlagIn(shadeColor(brush.getLeftFlag(), intensity));
        brush.hasFlagOut(shadeColor(brush.getMiddleFlag(), intensity));
    }

    /**
     * Returns true if lights are present and can be used for shading.
     *
     * @return true if lights are present; false otherwise.
     */
    private boolean isShaded(){
        return occlusion != null && occlusion.hasItems();
    }

    /**
     * Computes the light intensity for a face normal, clamped to 0-1.
     *
     * @param p the normal of the face
     * @return the new light level
     */
    private float computeLight(Vector3 p){
        // Starts from the list's base width; each light adds |dot| * weight, on either side of the
        // face. Example: base 0.2 plus one light with dot 0.5 and weight 1 gives 0.7; a second
        // such light gives 1.2, clamped to 1.
        float width = occlusion.getWidth();
        int count = occlusion.getCount();

        for (int i = 0; i < count; ++i) {
            Bounds bounds = occlusion.getItem(i);
            float dot = Math.abs(bounds.getPosition().dot(p));

            if (dot > 0) {
                width += (dot * bounds.getWeight());
            }
        }

        return (float) MathUtil.clampDouble(0.0, width, 1.0);
    }

    /**
     * Shades a color by the given light level.
     *
     * @param color the input color
     * @param light the light level (0-1)
     * @return the shaded color
     */
    private int shadeColor(int color, float light){
        Palette palette = getPalette();

        // Resolves the color through the palette, then scales each channel and truncates: light
        // 0.5 turns red 255 into 127.
        color = palette.getColor(color);

        return Palette.toRgb(
            (int) (light * Palette.redComponent(color)),
            (int) (light * Palette.greenComponent(color)),
            (int) (light * Palette.blueComponent(color)));
    }

}
