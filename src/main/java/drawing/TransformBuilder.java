/*
 * Composes the matrices that map points to the screen: a viewport fit (transformation), a
 * perspective (pathMatrix) and a stack of pushed steps held in pooled StateNodes. Each push copies
 * the current top and composes the new matrix into all three of its matrices. applyStack rebuilds
 * every node's scale matrix from pathMatrix and its position matrix, and its rotation matrix from
 * transformation and that scale matrix. addPoint maps through the top rotation matrix, and
 * sortKey's form depends on the flags set by configure.
 */
package drawing;

import app.format.Point2;
import app.format.Rectangle2;

import com.mirafen.util.ObjectArrayList;

public class TransformBuilder
{
    private Matrix4 transformation;
    private Matrix4 pathMatrix;
    private Matrix4 stepMatrix;
    private Matrix4 translationMatrix;
    private StateNode stackTop;
    private boolean mirrored;
    private boolean active;
    private boolean polar;
    private int steps;
    private int angle;
    /**
     * Set by configure from the angle. The primary value uses 45-degree octants numbered 1 to 8;
     * the secondary value uses 90-degree sectors centered on 0, 90, 180 and 270.
     */
    private short primaryQuadrant;
    private short secondaryQuadrant;
    private Matrix4 pivotMatrix;
    private Matrix4 angleMatrix;
    /**
     * Nodes are reused by index: depth counts the nodes in use, and popping only lowers it.
     */
    private ObjectArrayList nodePool = new ObjectArrayList(nodeClass == null ? (nodeClass = loadClass(StateNode.class.getName())): nodeClass);
    private int depth;
    static Class nodeClass;

    TransformBuilder()
    {
        transformation = new Matrix4();
        pathMatrix = new Matrix4();
        stepMatrix = new Matrix4();
        translationMatrix = new Matrix4();
        pivotMatrix = new Matrix4();
        angleMatrix = new Matrix4();
        // The root node, copied from nothing; popNode never removes it.
        stackTop = pushState(null);
        mirrored = true;
    }

    public final void translate(float x, float y, float z)
    {
        if (active)
            translationMatrix.setTranslation(x, y, z);
    }

    public final void applyRotation()
    {
        if (active)
        {
            stepMatrix.setRotationX(steps).storeAndMultiply(pivotMatrix, angleMatrix.setRotationY(-angle));
        }
        else
        {
            stepMatrix.setRotationX(steps);
            angleMatrix.setRotationY(-angle);
            stepMatrix.m11 = 1;
            stepMatrix.m21 = 0;
            angleMatrix.m00 = 1;
            angleMatrix.m20 = 0;
            stepMatrix.storeAndMultiply(pivotMatrix, angleMatrix);
        }
    }

    public final void popAll()
    {
        // popNode reports whether a node above the root remains, so this loop stops with only the
        // root left. On a root-only stack it does nothing.
        while (popNode())
            ;
    }

    /**
     * Applies a perspective of the given focal length about the midpoint of a and b by translating
     * there, applying the perspective, and translating back; inactive builders just reset the path
     * matrix.
     */
    public final void applyPerspective(Vector3 a, Vector3 b, float focalLength)
    {
        if (active)
        {
            float centerX = (a.x + b.x) / 2;
            float centerY = (a.y + b.y) / 2;
            pathMatrix.setTranslation(centerX, centerY, 0);
            pathMatrix.storeAndMultiply(pivotMatrix, angleMatrix.setPerspective(-focalLength));
            pathMatrix.storeAndMultiply(pivotMatrix, angleMatrix.setTranslation(-centerX, -centerY, 0));
        }
        else
        {
            pathMatrix.reset();
        }
    }

    public final int getSteps()
    {
        return steps;
    }

    public final short getQuadrant(boolean primary)
    {
        return primary ? primaryQuadrant : secondaryQuadrant;
    }

    public final void configure(int newAngle, int newSteps, boolean activeFlag, boolean mirroredFlag, boolean polarFlag)
    {
        angle = newAngle;
        steps = newSteps;
        active = activeFlag;
        mirrored = mirroredFlag;
        polar = polarFlag;
        // Example: angle 100 gives primary 3 and secondary 2. Angles outside 0 to 359 give 1 for
        // both.
        primaryQuadrant = quadrantOf(angle, true);
        secondaryQuadrant = quadrantOf(angle, false);
    }

    public final boolean isActive()
    {
        return active;
    }

    public final void pushTranslate()
    {
        // Inactive builders push nothing here, whereas pushRotation always pushes.
        if (active)
            pushNode(translationMatrix);
    }

    public final void pushRotation()
    {
        pushNode(stepMatrix);
    }

    public final void addPoint(Vector3 point)
    {
        // The top rotation matrix reflects fitViewport and applyPerspective changes only after
        // applyStack has run following them.
        stackTop.rotationMatrix.transformPoint(point);
    }

    public final void addStyledPoint(Vector3 point, Point2 style)
    {
        stackTop.rotationMatrix.projectToScreen(point, style);
    }

    public final void applyStack()
    {
        // Walks from the top down to the root, so every node, not only the top, picks up the
        // current path and viewport matrices.
        for (StateNode node = stackTop; node != null; node = node.next)
        {
            node.scaleMatrix.setProduct(pathMatrix, node.positionMatrix);
            node.rotationMatrix.setProduct(transformation, node.scaleMatrix);
        }
    }

    public final void fitViewport(Rectangle2 target, Vector3 min, Vector3 max)
    {
        float minX = min.x;
        float minY = min.y;
        float maxX = max.x;
        float maxY = max.y;
        float targetWidth = target.width;
        float targetHeight = target.height;
        float spanX = maxX - minX;
        float spanY = maxY - minY;
        // Widens the narrower span, split evenly on both sides, so the box matches the target's
        // aspect ratio. Example: min (0,0), max (10,10) and a 200 by 100 target give 10*100 <
        // 10*200, so adjust = (10*200/100 - 10)/2 = 5. Then x runs from -5 to 15, spanX is 20, and
        // the scales become 10 and -10.
        if (spanX * targetHeight < spanY * targetWidth)
        {
            float adjust = (spanY * targetWidth / targetHeight - spanX) / 2.0F;
            minX -= adjust;
            spanX = (maxX + adjust) - minX;
        }
        else
        {
            float adjust = (spanX * targetHeight / targetWidth - spanY) / 2.0F;
            minY -= adjust;
            maxY += adjust;
            spanY = maxY - minY;
        }

        transformation.setTranslation(target.x, target.y, 0);
        // angleMatrix is scratch space, rebuilt for each factor; the y scale is negative, which
        // flips y.
        transformation.storeAndMultiply(pivotMatrix, angleMatrix.setScale(targetWidth / spanX, -targetHeight / spanY, 1));
        transformation.storeAndMultiply(pivotMatrix, angleMatrix.setTranslation(-minX, -maxY, 0));
    }

    private final boolean popNode()
    {
        // The root, whose next is null, always stays; releasing only lowers the pool depth and
        // leaves the node for reuse.
        if (stackTop.next != null)
        {
            releaseState();
            stackTop = stackTop.next;
        }
        return stackTop.next != null;
    }

    private final void pushNode(Matrix4 matrix4)
    {
        // allocate element
        StateNode prevNode = stackTop;
        stackTop = pushState(prevNode);
        
        // The new node starts as a copy of the previous top, so the same factor is composed into
        // each of its three matrices.
        stackTop.positionMatrix.storeAndMultiply(pivotMatrix, matrix4);
        stackTop.scaleMatrix.storeAndMultiply(pivotMatrix, matrix4);
        stackTop.rotationMatrix.storeAndMultiply(pivotMatrix, matrix4);
    }

    final void addStart(Vector3 point)
    {
        stackTop.positionMatrix.transformPoint(point);
    }

    final void addEnd(Vector3 point)
    {
        stackTop.scaleMatrix.transformPoint(point);
    }

    final float sortKey(Vector3 point)
    {
        // When active, y is zeroed, the point is mapped through the top position matrix, and its
        // length becomes the key; the caller's point is changed in place.
        if (active)
        {
            point.y = 0.0F;
            addStart(point);
            return point.length();
        }
        if (polar)
        {
            float x;
            float y;
            // When mirrored, x flips for primary quadrants 5 to 8 and y flips for negative steps;
            // otherwise x and y swap roles.
            if (mirrored)
            {
                x = getQuadrant(true) <= 4 ? point.x : -point.x;
                y = getSteps() >= 0 ? point.y : -point.y;
            }
            else
            {
                x = point.y;
                y = point.x;
            }
            // z outweighs x, which outweighs y. For example, z 1, x 2, y 3 gives -1000000 - 2000 -
            // 3 = -1002003.
            return (-(point.z * 1E6F) - x * 1000.0F - y);
        }
        // Default case: the point is mapped in place through the top position matrix and sorted by
        // its negated z.
        addStart(point);
        return -point.z;
    }

    private int poolSize()
    {
        return nodePool.size();
    }

    private StateNode pushState(StateNode source)
    {
        // The pool grows only when every existing node is in use. A reused node's matrices are
        // overwritten by copyFrom, except when source is null.
        if (depth >= poolSize())
            nodePool.add(new StateNode());
        StateNode node = (StateNode)nodePool.getAt(depth++);
        node.copyFrom(source);
        return node;
    }

    private void releaseState()
    {
        depth--;
    }

    private short quadrantOf(int angle, boolean primary)
    {
        if (primary)
        {
            if (angle >= 0 && angle < 45)
                return 1;
            if (angle >= 45 && angle < 90)
                return 2;
            if (angle >= 90 && angle < 135)
                return 3;
            if (angle >= 135 && angle < 180)
                return 4;
            if (angle >= 180 && angle < 225)
                return 5;
            if (angle >= 225 && angle < 270)
                return 6;
            if (angle >= 270 && angle < 315)
                return 7;
            if (angle >= 315 && angle < 360)
                return 8;
            return 1;
        }
        if (angle >= 0 && angle <= 45)
            return 1;
        if (angle > 45 && angle <= 135)
            return 2;
        if (angle > 135 && angle <= 225)
            return 3;
        if (angle > 225 && angle <= 315)
            return 4;
        return 1;
    }

    /**
     * Lazily loads the pool's element class into nodeClass, throwing an unchecked error if it is
     * missing.
     */
    private static final Class loadClass(String name)
    {
        try
        {
            return Class.forName(name);
        }
        catch (ClassNotFoundException e)
        {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
