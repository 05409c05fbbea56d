package app.chart.bar;

import com.mirafen.util.UZ;
import D.H;
import D.PointPair;
import D.Segment3;

/**
 * Holds a polyline in vertices, copies its perimeter into outline and records self-intersections
 * as nodes, so a bounding path can be traced around it.
 */
class PolygonHull {

    /**
     * The element classes are resolved once and cached in the static fields, so later lists reuse
     * the same class object.
     */
    private UZ vertices = new UZ(hClass==null?hClass=loadClass("D.H"):hClass);
    private UZ outline = new UZ(hClass);   // contains boundary vertices
    private UZ nodes = new UZ(bClass==null?bClass=loadClass("B.I"):bClass);      // contains intersection nodes
    private H scratch = new H();
    private Segment3 workSegment = new Segment3();  // temporary calculation segment
    private Segment3 testSegment = new Segment3();  // temporary calculation segment
    private H origin = new H();
    private PointPair bounds = new PointPair();
    static Class hClass;
	static Class bClass;

    PolygonHull() {
    }

    /**
     * Empties all three lists so the hull can be rebuilt from a new set of points.
     */
    public final void reset() {
        vertices.f();
        outline.f();
        nodes.f();
    }

    final UZ getVertices() {
        return vertices;
    }

    final PointPair getBounds() {
        return bounds;
    }

    final H getOrigin() {
        return origin;
    }

    /**
     * Copies the vertices into outline, splitting segments at each crossing when allowA is set,
     * then rewrites vertices with the traced perimeter. A closed input, with first point equal to
     * last, is treated as a region and its duplicated start is skipped.
     */
    final void computeHull(boolean allowA) {
        int i = 0;
        int jMax = vertexCount();
        H ptI = getPoint(i);
        boolean isRegion = ptI.equalsVector(getPoint(jMax - 1));

        if (isRegion) {
            appendPoint(outline, ptI);
            i++;
            ptI = getPoint(i);
        }
        i++;

        // Each segment is tested only against segments starting at least two positions later,
        // because adjacent segments always share an endpoint.
        for (; i < jMax - 1; i++) {
            appendPoint(outline, ptI);
            H ptC = getPoint(i);

            // find intersections with the following segments,
            // note there are order(n2) comparisons
            if (allowA) {
                H ptJ = getPoint(i + 1);
                for (int j = i + 2; j < jMax; j++) {
                    H ptJnext = getPoint(j);

                    workSegment.setEndpoints(ptI, ptC);
                    testSegment.setEndpoints(ptJ, ptJnext);
                    if (workSegment.intersect(testSegment, scratch, true)) {
                        if (!workSegment.isParallelTo(testSegment)) {
                            // add node for intersection
                            I node = addNode(scratch);
                            H nodePt = node.point;

                            // The later segment's vertex is replaced by the crossing point unless
                            // the crossing already falls on one of its endpoints.
                            if (!nodePt.equalsVector(ptJ) && !nodePt.equalsVector(ptJnext)) {
                                replaceVector(vertices, j, nodePt);
                            }
                            // A crossing at the start point does not advance past the current
                            // segment, so the decrement cancels the increment below.
                            if (nodePt.equalsVector(ptI)) {
                                i--;
                            } else {
                                if (!nodePt.equalsVector(ptC)) {
                                    replaceVector(vertices, i, nodePt);
                                }
                                appendPoint(outline, nodePt);
                            }

                            // The vertex count is read again because the vertices were modified
                            // while scanning.
                            jMax = vertexCount();

                            i++;
                            ptC = getPoint(i);
                        }
                        // Only the first crossing found for a segment is handled in one pass.
                        break;
                    }
                    ptJ = ptJnext;
                }
            }

            ptI = ptC;
        }
        appendPoint(outline, ptI);
        appendPoint(outline, getPoint(jMax - 1));

        int nodeCount = nodeCount();
        for (int n = 0; n < nodeCount; n++) {
            // find the two outline positions at which the node's point occurs
            int q = 0;
            I node = getNode(n);
            H nodePt = node.point;
            // Each node's point appears twice in outline; rowIndex gets the first position and
            // colIndex the second, or jMax when no match is found.
            for (; q < jMax && !nodePt.equalsVector(getVertex(q)); q++) {
            }
            node.rowIndex = q;
            q++;
            for (; q < jMax && !nodePt.equalsVector(getVertex(q)); q++) {
            }
            node.colIndex = q;
        }

        // Vertices is emptied here and refilled with the traced path below.
        resizeVectors(vertices, 0);

        // trace the bounding path along the perimeter, choosing the
        // direction to follow at each intersection node
        int step = 1;
        int start = 1;
        int startU = jMax - (isRegion ? 2 : 1);
        H first = getVertex(0);
        H second = getVertex(start);
        // The reference segment runs from a point mirrored horizontally through the first vertex
        // to that vertex. For first (2,5) and second (4,7) it starts at (0,5).
        workSegment.setEndpoints(2.0f * first.x - second.x, first.y, 0.0f, first.x, first.y, first.z);
        // The starting direction is chosen by the turn test, so the trace runs forward from index
        // 1 or backward from the last distinct vertex.
        if (!isCcwOrder(workSegment, second, getVertex(startU))) {
            i = startU;
            step = -step;
        } else {
            i = start;
        }
        ptI = first;
        appendPoint(vertices, first);
        for (int k = 1; k < jMax; k++) {
            H pt = getVertex(i);
            appendPoint(vertices, pt);

            I node;
            for (int q = 0; q < nodeCount; q++) {
                node = getNode(q);
                // On reaching a node position, the trace may jump to the node's other occurrence
                // and reverse its step, following the outer side of the crossing.
                if (node.rowIndex == i || node.colIndex == i) {
                    int j;
                    int r;
                    if (node.rowIndex == i) {
                        j = node.rowIndex + step;
                        r = node.colIndex - step;
                    } else {
                        j = node.colIndex + step;
                        r = node.rowIndex - step;
                    }

                    workSegment.setEndpoints(ptI, pt);
                    if (isCcwOrder(workSegment, getVertex(j), getVertex(r))) {
                        i = j - step;
                    } else {
                        i = r + step;
                        step = -step;
                    }
                    break;
                }
            }

            ptI = pt;
            i += step;
        }
    }

    /**
     * Finds the x/y extent of the vertices. With allowA set, it also rotates the vertices so the
     * last vertical edge on the minimum x comes first.
     */
    final void computeBounds(boolean allowA) {
        int i = 0;
        int jMax = vertexCount();
        H min = bounds.getStart();
        H max = bounds.getEnd();

        // The min and max z fields take origin.y and origin.x and are not updated by the loop.
        min.setComponents(Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY, origin.y);
        max.setComponents(Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY, origin.x);

        for (int j = 0; j < jMax; j++) {
            H s = getPoint(j);
            float x = s.x, y = s.y;
            min.x = Math.min(min.x, x);
            max.x = Math.max(max.x, x);
            min.y = Math.min(min.y, y);
            max.y = Math.max(max.y, y);

            // The neighbour wraps to index 0 at the end, so the closing edge is also checked.
            if (allowA && x == getPoint(j >= jMax - 1 ? 0 : j + 1).x && x == min.x) {
                i = j;
            }
        }

        if (i != 0) {
            // reorder the points so that the one found above comes first
            copyVectors(vertices, outline);
            for (int j = 0; j < jMax; j++) {
                setVertex(j, getVertex(i));
                if (++i >= jMax) {
                    i = 0;
                }
            }
        }
    }

    /**
     * Sets the vertex count. With allowA set it also clears outline and the nodes, and growing
     * outline first keeps its element objects available for reuse.
     */
    final void resize(int count, boolean allowA) {
        resizeVectors(vertices, count);

        if (allowA) {
            resizeVectors(outline, count);
            resizeVectors(outline, 0);
            resizeNodes(0);
        }
    }

    final void setPoint(int i, float x, float y) {
        H vector = getPoint(i);
        vector.x = x;
        vector.y = y;
    }

    private final void setVertex(int i, H vector) {
        getPoint(i).set(vector);
    }

    private I addNode(H vector) {
        int i = nodes.I();
        resizeNodes(i + 1);
        I node = getNode(i);
        node.point.copy(vector);
        node.colIndex = 0;
        node.rowIndex = 0;
        return node;
    }

    private void appendPoint(UZ vectors, H vector) {
        int i = vectors.I();
        resizeVectors(vectors, i + 1);
        H pt = (H) vectors.I(i);
        pt.copy(vector);
    }

    /**
     * Growing reuses existing element objects and creates new ones only in empty slots.
     */
    private void resizeNodes(int i) {
        int j = nodeCount();
        if (j != i) {
            nodes.I(i,false);
            for (int k = j; k < i; k++) {
                Object obj = nodes.I(k);
                if (obj == null) {
                    nodes.I(k, new I());
                }
            }
        }
    }

    private void resizeVectors(UZ vectors, int i) {
        int j = vectors.I();
        if (j != i) {
            vectors.I(i,false);
            for (int k = j; k < i; k++) {
                Object obj = vectors.I(k);
                if (obj == null) {
                    vectors.I(k,new H());
                }
            }
        }
    }

    /**
     * Brings an angle difference back to about -pi..pi. A single correction is enough for
     * differences of two atan2 results.
     */
    private static double normalizeAngle(double d) {
        if (d > 3.141592753589793d) {
            d -= 6.283185307179586d;
        } else if (d < -3.141592753589793d) {
            d += 6.283185307179586d;
        }
        return d;
    }

    /**
     * True when ptI lies at an equal or larger angle than ptJ, as seen from the segment's end and
     * measured relative to the segment's direction.
     */
    private static boolean isCcwOrder(Segment3 referenceSegment, H ptI, H ptJ) {
        H startA = referenceSegment.getStart();
        H startB = referenceSegment.getEnd();
        double theta = Math.atan2(startB.y - startA.y, startB.x - startA.x);
        double thetaI = Math.atan2(ptI.y - startB.y, ptI.x - startB.x);
        double thetaJ = Math.atan2(ptJ.y - startB.y, ptJ.x - startB.x);
        // compare the angles of both points relative to the segment's direction
        thetaI = normalizeAngle(thetaI - theta);
        thetaJ = normalizeAngle(thetaJ - theta);
        return thetaI >= thetaJ;
    }

    private void copyVectors(UZ from, UZ to) {
        H vector;
        int j = from.I();
        resizeVectors(to, j);
        H pt2;
        for (int i = 0; i < j; i++) {
            vector = (H) from.I(i);
            pt2 = (H) to.I(i);
            pt2.copy(vector);
        }
    }

    private I getNode(int i) {
        return (I) nodes.I(i);
    }

    private int nodeCount() {
        return nodes.I();
    }

    private H getPoint(int index) {
        return (H) vertices.I(index);
    }

    private int vertexCount() {
        return vertices.I();
    }

    private H getVertex(int index) {
        return (H) outline.I(index);
    }

    /**
     * A new copy is stored, so the slot does not share the replacement object.
     */
    private void replaceVector(UZ vectors, int index, H replacement) {
        vectors.I(index, 1);
        H newVector = new H(replacement);
        vectors.I(index, newVector);
    }

	private static final Class loadClass(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
	
}
