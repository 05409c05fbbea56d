/*
 * Builds a closed arc solid from an elliptical slice in the x–z plane and draws it. buildArc sizes
 * the faces, fills the right and left end faces with a center point plus boundary points, stitches
 * a quad side panel between each pair of consecutive boundary points, and closes the two straight
 * cuts with the first and last side faces. It then draws every face and records the visible panel
 * runs. Faces 0 to 3 have fixed roles and panels start at index 4; ExtremumShape.paint reads
 * getFirstRun and getLastRun to decide which panel edges to outline.
 */
package drawing;

import math.MathUtil;

import com.mirafen.util.Copyable;
import com.mirafen.util.Scope;
import com.mirafen.util.TransientNode;

public class ArcShape extends Shape
{
    /**
     * Set only by linkRuns; both are null when no panel is visible.
     */
    private Face firstRun = null;
    private Face lastRun = null;

    public final TransientNode duplicate2(Scope scope)
    {
        throw new UnsupportedOperationException();
    }

    public final void copy(Copyable source, Scope scope)
    {
        throw new UnsupportedOperationException();
    }

    public final Face getLeftFace()
    {
        return getFace(0);
    }

    public final Face getFirstSideFace()
    {
        return getFace(2);
    }

    public final Face getFirstRun()
    {
        return firstRun;
    }

    /**
     * The cast relies on createFace, which supplies ExtremumShape faces.
     */
    public final ExtremumShape getSegment(int index)
    {
        return (ExtremumShape)faces.get2(index);
    }

    public final Face getLastSideFace()
    {
        return getFace(3);
    }

    public final Face getLastRun()
    {
        return lastRun;
    }

    public final Face getRightFace()
    {
        return getFace(1);
    }

    public final short getKind()
    {
        return 4;
    }

    public final void buildArc(Painter painter, float outerLeft, float outerRight,
    float innerLeft, float innerRight, float outerDepth, float innerDepth,
    double startAngle, double sweep, float radiusRatio, int angleStep)
    {
        // Counts the points of each end face: 2, plus one for each angleStep tried below sweep.
        // For example, sweep 90 with angleStep 30 counts angles 0, 30 and 60, so segmentCount is
        // 5: the center plus boundary points at pitch 0, 30, 60 and 90.
        int segmentCount = 2;
        for (float angle = 0; angle < sweep; angle += (float)angleStep)
            segmentCount++;
        float outerCenterX = (outerLeft + outerRight) / 2;
        float outerCenterZ = (outerDepth + innerDepth) / 2;
        float outerRadiusX = Math.abs(outerRight - outerLeft) / 2;
        float outerRadiusZ = Math.abs(innerDepth - outerDepth) / 2;

        // size faces
        setFaceCount(segmentCount + 2);
        // setFaceCount above gives the four fixed faces plus segmentCount - 2 panels, so
        // segmentCount 5 gives panels 4 to 6. Both end faces hold segmentCount points: index 0 is
        // the center, followed by the boundary.
        Face outerFace = getRightFace();
        Face innerFace = getLeftFace();
        
        outerFace.setPointCount(segmentCount);
        innerFace.setPointCount(segmentCount);
        
        // setup center points
        outerFace.setPoint(0, outerCenterX, innerRight, outerCenterZ);
        innerFace.setPoint(0, outerCenterX, innerLeft, outerCenterZ);
        
        // False only when segmentCount is 2, which happens when sweep is not above 0; then there
        // are just the four fixed faces and no panels.
        boolean useSideFaces = getFaceCount() > 4;
        
        // boundaries
        for (int i = 1; i < segmentCount; i++)
        {
            // The pitch is clamped to sweep, so no boundary point goes past startAngle + sweep.
            double pitchDegrees = Math.min((i - 1) * angleStep, sweep);
            // The right face walks from startAngle + sweep back toward startAngle, while the left
            // face walks forward from startAngle.
            double angle = startAngle + sweep - pitchDegrees;
            float cx = (float) MathUtil.cosDegrees(angle);
            float cy = (float) MathUtil.sinDegrees(angle);
            // x1 and y1 use the full radii, x2 and y2 the radii times radiusRatio; each panel
            // joins the two rings.
            float x1 = outerCenterX + cx * outerRadiusX;
            float y1 = outerCenterZ + cy * outerRadiusZ;
            float x2 = outerCenterX + cx * outerRadiusX * radiusRatio;
            float y2 = outerCenterZ + cy * outerRadiusZ * radiusRatio;
            outerFace.setPoint(i, x2, innerRight, y2);
            angle = startAngle + pitchDegrees;
            innerFace.setPoint(i, outerCenterX + (float) MathUtil.cosDegrees(angle) * outerRadiusX, innerLeft, outerCenterZ + (float) MathUtil.sinDegrees(angle) * outerRadiusZ);
            
            // move to panels
            if (useSideFaces)
            {
                // Each boundary point is shared by two panels: it ends panel 4 + (i - 2) as points
                // 1 and 2, and starts panel 4 + (i - 1) as points 0 and 3. The first point only
                // starts panel 4, and the last point only ends the final panel. With segmentCount
                // 5, i = 2 ends panel 4 and starts panel 5.
                if (i == 1)
                {
                    Face sidePanel = getFace(4);
                    sidePanel.setPoint(0, x1, innerLeft, y1);
                    sidePanel.setPoint(3, x2, innerRight, y2);
                }
                else
                {
                    Face sidePanel = getFace(4 + (i - 2));
                    sidePanel.setPoint(1, x1, innerLeft, y1);
                    sidePanel.setPoint(2, x2, innerRight, y2);
                    
                    if (i < segmentCount - 1)
                    {
                        sidePanel = getFace(4 + (i - 1));
                        sidePanel.setPoint(0, x1, innerLeft, y1);
                        sidePanel.setPoint(3, x2, innerRight, y2);
                    }
                }
            }
        }
        // Index 0 is the center on both faces. Pitch 0 puts outer point 1 at startAngle + sweep
        // and inner point 1 at startAngle; the last points take the final pitch from the opposite
        // side.
        Vector3 v1 = outerFace.getFirstPoint();
        Vector3 v2 = outerFace.getPoint(1);
        Vector3 v3 = outerFace.getLastPoint();
        
        Vector3 v4 = innerFace.getFirstPoint();
        Vector3 v5 = innerFace.getPoint(1);
        Vector3 v6 = innerFace.getLastPoint();
        
        // Face 2 joins both centers with outer point 1 and the inner last point; face 3 joins them
        // with inner point 1 and the outer last point. Together they close the two straight cuts.
        Face lowerFace = getFirstSideFace();
        lowerFace.setPoint(0, v4);
        lowerFace.setPoint(1, v6);
        lowerFace.setPoint(2, v2);
        lowerFace.setPoint(3, v1);
        
        Face upperFace = getLastSideFace();
        upperFace.setPoint(0, v5);
        upperFace.setPoint(1, v4);
        upperFace.setPoint(2, v1);
        upperFace.setPoint(3, v3);
        
        // Runs are linked after drawAll, so they use each panel's isVisible state at that point.
        drawAll(painter);
        linkRuns();
    }

    final Face createFace()
    {
        return new ExtremumShape(this);
    }

    /**
     * Records the first panel of the last visible run and the last panel of the last run that
     * closes before the end; a run reaching the end counts only if no earlier run has closed. A
     * slice that wraps round the back has two runs, and these are the start of the second and the
     * end of the first: the two silhouette edges that ExtremumShape.paint outlines.
     */
    private void linkRuns()
    {
        Face priorFace = null;
        firstRun = null;
        lastRun = null;
        // Example: panels 4 to 8 are visible, visible, hidden, visible, visible. Then firstRun
        // becomes face 7 and lastRun becomes face 5. If every panel is visible, no hidden face is
        // seen, and the fallback below sets lastRun to face 8.
        for (int i = firstRunIndex(); i < getFaceCount(); i++)
        {
            Face nextFace = getFace(i);
            if (nextFace.isVisible())
            {
                if (priorFace == null)
                    firstRun = nextFace;
                priorFace = nextFace;
            }
            else
            {
                if (priorFace != null)
                    lastRun = priorFace;
                priorFace = null;
            }
        }
        
        if (firstRun != null && lastRun == null)
            lastRun = priorFace;
    }

    /**
     * Panels follow the four fixed faces, 0 to 3.
     */
    private int firstRunIndex()
    {
        return 4;
    }
}
