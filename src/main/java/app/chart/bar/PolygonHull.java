/*
 * Holds a list of 2D points and rebuilds it as a boundary path. computeHull walks the point chain
 * and, when allowA is set, tests each segment against later non-adjacent segments. It inserts each
 * crossing into vertices and records it as a LabelBounds node. It then writes an outline copy,
 * finds the two outline positions of each node, clears vertices and re-traces the outline into it,
 * choosing a turn at every node by an angle test. computeBounds fills bounds with the x/y extent
 * and can rotate the points so that a chosen one comes first. scratch and the two Segment3 fields
 * are shared work objects, so calls must not overlap.
 */
package app.chart.bar;

import com.mirafen.util.ObjectArrayList;
import drawing.PointPair;
import drawing.Segment3;
import drawing.Vector3;

class PolygonHull {

    /**
     * Field initializers run in order, so this one loads and caches hClass before outline's
     * initializer reads it; bClass is cached the same way for nodes.
     */
    private ObjectArrayList vertices = new ObjectArrayList(hClass==null?hClass=loadClass(Vector3.class.getName()):hClass);
    private ObjectArrayList outline = new ObjectArrayList(hClass);   // contains boundary vertices
    private ObjectArrayList nodes = new ObjectArrayList(bClass==null?bClass=loadClass(LabelBounds.class.getName()):bClass);      // contains intersection nodes
    private Vector3 scratch = new Vector3();
    private Segment3 workSegment = new Segment3();  // temporary calculation segment
    private Segment3 testSegment = new Segment3();  // temporary calculation segment
    private Vector3 origin = new Vector3();
    private PointPair bounds = new PointPair();
    static Class hClass;
	static Class bClass;

    PolygonHull() {
    }

    /**
     * Empties all three lists through flush2; bounds and origin keep their values.
     */
    public final void reset() {
        vertices.flush2();
        outline.flush2();
        nodes.flush2();
    }

    final ObjectArrayList getVertices() {
        return vertices;
    }

    final PointPair getBounds() {
        return bounds;
    }

    final Vector3 getOrigin() {
        return origin;
    }

    final void computeHull(boolean allowA) {
        int i = 0;
        int jMax = vertexCount();
        Vector3 ptI = getPoint(i);
        // A chain whose last point equals its first is treated as closed: the shared start point
        // is written to the outline once, the walk begins one point later, and the final trace
        // stops one position earlier.
        boolean isRegion = ptI.equalsVector(getPoint(jMax - 1));

        if (isRegion) {
            appendPoint(outline, ptI);
            i++;
            ptI = getPoint(i);
        }
        i++;

        // ptI and ptC are the ends of segment (i-1, i); the last point is left for the appends
        // after the loop.
        for (; i < jMax - 1; i++) {
            appendPoint(outline, ptI);
            Vector3 ptC = getPoint(i);

            // find intersections with the following segments,
            // note there are order(n2) comparisons
            if (allowA) {
                Vector3 ptJ = getPoint(i + 1);
                // Testing starts at segment (i+1, i+2), so the adjacent segment sharing ptC is
                // skipped; jMax bounds the scan to the current vertex count.
                for (int j = i + 2; j < jMax; j++) {
                    Vector3 ptJnext = getPoint(j);

                    workSegment.setEndpoints(ptI, ptC);
                    testSegment.setEndpoints(ptJ, ptJnext);
                    // The first segment that intersects ends the scan through the break below, so
                    // each walk step records at most one crossing; a parallel hit adds no node.
                    if (workSegment.intersect(testSegment, scratch, true)) {
                        if (!workSegment.isParallelTo(testSegment)) {
                            // add node for intersection
                            LabelBounds node = addNode(scratch);
                            Vector3 nodePt = node.point;

                            // A crossing strictly inside the later segment is inserted at j,
                            // between ptJ and ptJnext; j is past i, so indices up to i do not
                            // move.
                            if (!nodePt.equalsVector(ptJ) && !nodePt.equalsVector(ptJnext)) {
                                replaceVector(vertices, j, nodePt);
                            }
                            // A crossing at ptI adds no outline point; the decrement cancels the
                            // increment below, so ptC is re-read at the same index.
                            if (nodePt.equalsVector(ptI)) {
                                i--;
                            } else {
                                // Otherwise a crossing inside the current segment is inserted at
                                // i, before ptC, and is appended to the outline; after the
                                // increment below, ptC is re-read one index later, which is the
                                // original ptC when an insertion happened.
                                if (!nodePt.equalsVector(ptC)) {
                                    replaceVector(vertices, i, nodePt);
                                }
                                appendPoint(outline, nodePt);
                            }

                            // Insertions grow the list, so the bound is re-read.
                            jMax = vertexCount();

                            i++;
                            ptC = getPoint(i);
                        }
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
            LabelBounds node = getNode(n);
            Vector3 nodePt = node.point;
            // Searches stop at jMax, so a node point that is not found leaves the index equal to
            // jMax; the second search starts just past the first match.
            for (; q < jMax && !nodePt.equalsVector(getVertex(q)); q++) {
            }
            node.rowIndex = q;
            q++;
            for (; q < jMax && !nodePt.equalsVector(getVertex(q)); q++) {
            }
            node.colIndex = q;
        }

        // vertices is emptied and refilled from outline by the trace below, which adds jMax - 1
        // points after the first, so the result has jMax points.
        resizeVectors(vertices, 0);

        // trace the bounding path along the perimeter, choosing the
        // direction to follow at each intersection node
        int step = 1;
        int start = 1;
        int startU = jMax - (isRegion ? 2 : 1);
        Vector3 first = getVertex(0);
        Vector3 second = getVertex(start);
        // The reference segment is horizontal, ends at the first point and points toward the
        // second point's x side: with first (2,0) and second (5,1) it runs from (-1,0) to (2,0).
        workSegment.setEndpoints(2.0f * first.x - second.x, first.y, 0.0f, first.x, first.y, first.z);
        // If the second outline point is not at a larger relative angle than the point at startU,
        // the trace starts at startU and walks backward with step -1.
        if (!isCcwOrder(workSegment, second, getVertex(startU))) {
            i = startU;
            step = -step;
        } else {
            i = start;
        }
        ptI = first;
        appendPoint(vertices, first);
        for (int k = 1; k < jMax; k++) {
            Vector3 pt = getVertex(i);
            appendPoint(vertices, pt);

            LabelBounds node;
            for (int q = 0; q < nodeCount; q++) {
                node = getNode(q);
                // An outline position holding an intersection node offers two ways on: j continues
                // past this occurrence in the current direction, and r leaves the node's other
                // occurrence going the opposite way.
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
                    // The just-walked segment is the reference. The continuation is kept when it
                    // lies at the larger relative angle; otherwise i is set so that the step added
                    // below, after step is negated, lands exactly on r.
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

    final void computeBounds(boolean allowA) {
        int i = 0;
        int jMax = vertexCount();
        Vector3 min = bounds.getStart();
        Vector3 max = bounds.getEnd();

        // Starting from infinities lets the first point set every extent; with no points the
        // bounds stay infinite and no reordering happens.
        min.setComponents(Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY, origin.y);
        max.setComponents(Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY, origin.x);

        for (int j = 0; j < jMax; j++) {
            Vector3 s = getPoint(j);
            float x = s.x, y = s.y;
            min.x = Math.min(min.x, x);
            max.x = Math.max(max.x, x);
            min.y = Math.min(min.y, y);
            max.y = Math.max(max.y, y);

            // A point is chosen when its next point, wrapping from the last back to index 0, has
            // the same x and that x is the smallest seen so far; a later match replaces an earlier
            // one.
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
     * Sets the vertex count, adding new Vector3 slots as needed; with allowA the outline and node
     * lists are also emptied.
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
        Vector3 vector = getPoint(i);
        vector.x = x;
        vector.y = y;
    }

    private final void setVertex(int i, Vector3 vector) {
        getPoint(i).set(vector);
    }

    private LabelBounds addNode(Vector3 vector) {
        int i = nodes.size();
        resizeNodes(i + 1);
        LabelBounds node = getNode(i);
        node.point.copy(vector);
        node.colIndex = 0;
        node.rowIndex = 0;
        return node;
    }

    private void appendPoint(ObjectArrayList vectors, Vector3 vector) {
        int i = vectors.size();
        resizeVectors(vectors, i + 1);
        Vector3 pt = (Vector3) vectors.getAt(i);
        pt.copy(vector);
    }

    private void resizeNodes(int i) {
        int j = nodeCount();
        if (j != i) {
            nodes.resize(i, false);
            for (int k = j; k < i; k++) {
                Object obj = nodes.getAt(k);
                if (obj == null) {
                    nodes.set(k, new LabelBounds());
                }
            }
        }
    }

    /**
     * Only slots from the old size up to the new one that come back null get a new Vector3;
     * nothing happens when the size already matches.
     */
    private void resizeVectors(ObjectArrayList vectors, int i) {
        int j = vectors.size();
        if (j != i) {
            vectors.resize(i, false);
            for (int k = j; k < i; k++) {
                Object obj = vectors.getAt(k);
                if (obj == null) {
                    vectors.set(k, new Vector3());
                }
            }
        }
    }

    /**
     * Inputs here are differences of two atan2 results, each within -pi to pi, so one shift by
     * 2*pi brings the value back to about -pi to pi.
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
     * Measures each point's angle around the segment's end, relative to the segment's direction,
     * and returns true when ptI's angle is at least ptJ's. Example: for segment (0,0) to (1,0),
     * ptI (1,1) is at +pi/2 and ptJ (1,-1) is at -pi/2, giving true.
     */
    private static boolean isCcwOrder(Segment3 referenceSegment, Vector3 ptI, Vector3 ptJ) {
        Vector3 startA = referenceSegment.getStart();
        Vector3 startB = referenceSegment.getEnd();
        double theta = Math.atan2(startB.y - startA.y, startB.x - startA.x);
        double thetaI = Math.atan2(ptI.y - startB.y, ptI.x - startB.x);
        double thetaJ = Math.atan2(ptJ.y - startB.y, ptJ.x - startB.x);
        // compare the angles of both points relative to the segment's direction
        thetaI = normalizeAngle(thetaI - theta);
        thetaJ = normalizeAngle(thetaJ - theta);
        return thetaI >= thetaJ;
    }

    private void copyVectors(ObjectArrayList from, ObjectArrayList to) {
        Vector3 vector;
        int j = from.size();
        resizeVectors(to, j);
        Vector3 pt2;
        for (int i = 0; i < j; i++) {
            vector = (Vector3) from.getAt(i);
            pt2 = (Vector3) to.getAt(i);
            pt2.copy(vector);
        }
    }

    private LabelBounds getNode(int i) {
        return (LabelBounds) nodes.getAt(i);
    }

    private int nodeCount() {
        return nodes.size();
    }

    private Vector3 getPoint(int index) {
        return (Vector3) vertices.getAt(index);
    }

    private int vertexCount() {
        return vertices.size();
    }

    private Vector3 getVertex(int index) {
        return (Vector3) outline.getAt(index);
    }

    /**
     * Shifts the list by one at index and stores there a fresh Vector3 built from replacement;
     * computeHull uses this to insert crossing points and re-reads the vertex count afterward.
     */
    private void replaceVector(ObjectArrayList vectors, int index, Vector3 replacement) {
        vectors.shiftRange(index, 1);
        Vector3 newVector = new Vector3(replacement);
        vectors.set(index, newVector);
    }

	/**
	 * A Class.forName failure surfaces as NoClassDefFoundError carrying the original message.
	 */
	private static final Class loadClass(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
	
}
