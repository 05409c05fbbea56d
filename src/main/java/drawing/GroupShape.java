/*
 * Groups a head Cap with child Caps kept in the face list, and prepares, hit-tests and paints them
 * together. drawPolyline turns a point list into one extruded box per consecutive pair of points,
 * with child i - 1 drawing the segment that ends at point i; it then renders the head over the
 * depth range. Children are indexed by segment, so setChildCount needs to provide at least
 * points.size() - 1 of them before drawPolyline runs.
 */
package drawing;

import com.mirafen.util.Copyable;
import com.mirafen.util.ObjectArrayList;
import com.mirafen.util.Scope;
import com.mirafen.util.TransientNode;

public class GroupShape extends Shape
{
    /**
     * Prepared before the children; it supplies this group's depth and gates hitTest.
     */
    private Cap headShape = new Cap();

    public final TransientNode duplicate2(Scope scope)
    {
        throw new UnsupportedOperationException();
    }

    public final void copy(Copyable source, Scope scope)
    {
        throw new UnsupportedOperationException();
    }

    /**
     * Prepares the head first so its depth can be copied, then each child, then sorts the
     * children (Shape.compareValue: the deepest first).
     */
    public final void prepare(Painter painter, short kind)
    {
        headShape.prepare(painter, kind);
        depth = headShape.depth;
        int count = getFaceCount();
        for (int i = 0; i < count; i++)
        {
            Cap child = getChild(i);
            child.prepare(painter, kind);
        }
        
        faces.sort();
    }

    public final boolean hitTest(int x, int y)
    {
        // A hit needs both the head and at least one child; a miss on the head skips the children
        // entirely.
        if (headShape.hitTest(x, y))
        {
            int count = getFaceCount();
            for (int i = 0; i < count; i++)
            {
                Cap child = getChild(i);
                if (child.hitTest(x, y))
                    return true;
            }
        }
        
        return false;
    }

    public final void paint(Painter painter)
    {
        int count = getFaceCount();
        for (int i = 0; i < count; i++)
        {
            Cap child = getChild(i);
            child.paint(painter);
        }
    }

    public final Cap getChild(int index)
    {
        return (Cap) faces.get2(index);
    }

    public final int getChildCount()
    {
        return getFaceCount();
    }

    public final short getKind()
    {
        return 6;
    }

    public final void setChildCount(int count)
    {
        // Growing fills only the new slots, from currentCount upward, with fresh Caps, so existing
        // children keep their state. Shrinking adds nothing.
        int currentCount = getFaceCount();
        if (currentCount != count)
        {
            faces.resize(count, true);
            for (int i = currentCount; i < count; i++)
                faces.set(i, new Cap());
        }
    }

    public final void drawPolyline(Painter painter, ObjectArrayList points, PointPair depthRange)
    {
        float previousX = 0;
        float previousY = 0;
        // The end z is used as the upper depth and the start z as the lower; every box spans these
        // two values.
        float depthUpper = depthRange.getEnd().z;
        float depthLower = depthRange.getStart().z;
        int count = points.size();
        for (int i = 0; i < count; i++)
        {
            Vector3 point = getPoint(points, i);
            float pointX = point.x;
            float pointY = point.y;
            // The first point only seeds the previous endpoint; each later point closes one
            // segment.
            if (i > 0)
            {
                Cap segment = getChild(i - 1);
                // All eight corners sit at either the previous or the current point, and each
                // depth layer holds two copies of each endpoint. For example, points (0,0), (5,0),
                // (5,5) give child 0 a box from (0,0) to (5,0) and child 1 a box from (5,0) to
                // (5,5).
                segment.renderBeveledBox(painter,
                previousX, previousY, depthUpper, // p1
                pointX, pointY, depthUpper, // p2
                pointX, pointY, depthUpper, // p3
                previousX, previousY, depthUpper,  // p4
                pointX, pointY, depthLower, // p5
                previousX, previousY, depthLower,  // p6
                previousX, previousY, depthLower,  // p7
                pointX, pointY, depthLower,  // p8
                1, 1, true, false, false);
            }
            previousX = pointX;
            previousY = pointY;
        }
        headShape.renderBounds(painter, depthRange);
    }

    private Vector3 getPoint(ObjectArrayList list, int index)
    {
        return (Vector3)list.getAt(index);
    }
}
