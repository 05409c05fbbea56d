/*
 * A face of an arc solid that holds one depth value for sorting and paints itself. computeValue
 * stores a depth chosen by type, and getDepth returns it. paint draws the polygon and, for side
 * panels, adds edge strokes depending on whether the face starts or ends a visible run of its
 * ArcShape.
 */
package drawing;

import app.format.Fill2;
import app.format.PointList;

import com.mirafen.util.Copyable;
import com.mirafen.util.Scope;
import com.mirafen.util.TransientNode;

public class ExtremumShape extends Face implements Pickable
{
    private float extremum;

    ExtremumShape(Shape shape)
    {
        this(shape, 4);
    }

    ExtremumShape(Shape shape, int pointCount)
    {
        super(shape, pointCount);
    }

    public final TransientNode duplicate2(Scope scope)
    {
        throw new UnsupportedOperationException();
    }

    public final void copy(Copyable source, Scope scope)
    {
        throw new UnsupportedOperationException();
    }

    public final void computeValue(Painter painter, int type)
    {
        // Types below 2 skip point 0, which is the center on the end faces built by
        // ArcShape.buildArc. The default case takes the minimum sampled depth over the remaining
        // points; for example, type 0 on a five-point face samples points 1 to 4.
        boolean skipFirst = type < 2;
        switch (type)
        {
            default:
            {
                int pointCount = getPointCount();
                // Starts near Float.MAX_VALUE so that any sample lowers it; if there is no point
                // to sample, it stays there.
                extremum = 3.402823E38F;
                for (int i = skipFirst ? 1 : 0; i < pointCount; i++)
                {
                    Vector3 point = getPoint(i);
                    extremum = Math.min(extremum, painter.sampleDepth(point));
                }
                break;
            }
            
            case 1:
                // Type 1 takes the lowest float value without sampling anything.
                extremum = -3.402823E38F;
                break;
                
            case 2:
                extremum = painter.sampleDepth(getPoint(2));
                break;
                
            case 3:
                extremum = painter.sampleDepth(getPoint(3));
                break;
        }
    }

    public final void paint(Painter painter)
    {
        painter.setRenderer(owner.appearance);
        Fill2 fill = owner.appearance.getFill();
        // Only side panels with a non-volatile fill get edge strokes; the four fixed faces just
        // draw their polygon.
        boolean highlightEdges = isPlain() && !fill.isVolatile();
        if (highlightEdges)
        {
            painter.beginBatch();
            painter.drawPolygon(this);
            owner.appearance.renderFill(painter);
            PointList polygon = getPolygon();
            painter.drawBottom(polygon);
            painter.drawFront(polygon);
            
            // firstRun and lastRun are the silhouette panels recorded by ArcShape.linkRuns, so
            // only those two get the extra left or top stroke.
            ArcShape arc = (ArcShape)owner;
            if (this == arc.getFirstRun())
                painter.drawLeft(polygon);
            if (this == arc.getLastRun())
                painter.drawTop(polygon);
        }
        else
        {
            painter.drawPolygon(this);
        }
    }

    public final void paintOverlay(Painter painter)
    {
    }

    public final Shape getOwner()
    {
        return owner;
    }

    public final float getDepth()
    {
        return extremum;
    }
    
    private boolean isPlain()
    {
        // True only for side panels, meaning any face other than the four fixed ones.
        return this != owner.getRightFace() && this != owner.getLeftFace() && this != owner.getLastSideFace() && this != owner.getFirstSideFace();
    }
}
