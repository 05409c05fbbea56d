/*
 * Extrudes an outline of n points between two z values into a prism: a bottom face at index 0, a
 * top face at index 1 and one four-point side face per outline edge from index 2. buildFromOutline
 * writes the face points, lets the cap lay out its faces, projects every face, applies the hide
 * requests, and then caches left and right edge outlines from the projected first and last side
 * polygons. paint and paintOverlay choose a back-to-front order from the painter's transform,
 * while prepare, depth and hit testing also consult the cap.
 */
package drawing;

import app.format.PointList;

import com.mirafen.util.Copyable;
import com.mirafen.util.ObjectArrayList;
import com.mirafen.util.Scope;
import com.mirafen.util.TransientNode;

/**
 * Shape extruded from endpoints and outline.
 */
public class ExtrudedShape extends Shape {

   private Cap cap;
   private PointList rightEdges;
   private PointList leftEdges;
   private boolean flat;

   public ExtrudedShape() {
      // Starts with no faces; buildFromOutline sets the count from the outline size.
      super(0);
      cap = new Cap();
   }

   public final TransientNode copyWith(Scope scope) {
      throw new UnsupportedOperationException();
   }

   public final void copy(Copyable source, Scope scope) {
      throw new UnsupportedOperationException();
   }

   @Override
   public final void prepare(Painter painter, short kind) {
      cap.prepare(painter, kind);
      // Copying the cap's depth makes depth sorting in compareValue follow the cap.
      depth = cap.depth;
   }

   @Override
   public final boolean hitTest(int x, int y) {
      // A hit needs both the cap and one of this shape's own visible faces to contain the point.
      return cap.hitTest(x, y) && super.hitTest(x, y);
   }

   @Override
   public final void paint(Painter painter) {
      painter.setRenderer(appearance);
      // A flat shape draws only the inner sides, with no caps and no outer faces.
      if (flat) {
         drawInnerSides(painter);
      }
      else {
         // The sign of the transform's steps decides whether caps or inner sides are drawn first;
         // outer faces always come last so they cover both.
         if (painter.getTransform().getSteps() < 0) {
            drawInnerSides(painter);
            drawCaps(painter);
         }
         else {
            drawCaps(painter);
            drawInnerSides(painter);
         }
         drawOuterFaces(painter);
      }
   }

   @Override
   public final void paintOverlay(Painter painter) {
      painter.setRenderer(appearance);
      drawCaps(painter);
      drawOuterFaces(painter);
   }

   @Override
   public final Face getTopFace() {
      return getFace(1);
   }

   @Override
   public final PointList getLeftPolygon(boolean projected) {
      // Uses the cached outline built by buildEdges while the left face is visible, otherwise the
      // cap's polygon.
      return leftEdges != null ? leftEdges : cap.getLeftPolygon(projected);
   }

   @Override
   public final Face getLeftFace() {
      return cap.getLeftFace();
   }

   @Override
   public final Face getBottomFace() {
      return getFace(0);
   }

   @Override
   public final Face getRightFace() {
      return cap.getRightFace();
   }

   @Override
   public final Face getFirstSideFace() {
      return getFace(getFirstSideIndex());
   }

   @Override
   public final Face getLastSideFace() {
      return getFace(getLastSideIndex());
   }

   @Override
   public final PointList getRightPolygon(boolean projected) {
      return rightEdges != null ? rightEdges : cap.getRightPolygon(projected);
   }

   public final int getFirstSideIndex() {
      return 2;
   }

   public final int getLastSideIndex() {
      // Derived from the face count, e.g. 6 faces give last side 2 + (6 - 4) / 2 + 1 = 4,
      // penultimate 3, cap start 5 and cap end 5.
      return getFirstSideIndex() + (getFaceCount() - 4) / 2 + 1;
   }

   public final int getSecondSideIndex() {
      return getFirstSideIndex() + 1;
   }

   public final int getPenultimateSideIndex() {
      return getLastSideIndex() - 1;
   }

   public final int getCapStartIndex() {
      return getLastSideIndex() + 1;
   }

   public final int getCapEndIndex() {
      return getFaceCount() - 1;
   }

   @Override
   public final short getKind() {
      return (short)0;
   }

   public final void buildFromOutline(
         Painter painter,
         ObjectArrayList outline,
         PointPair endPoints,
         boolean isFlat,
         boolean hideFirstSide,
         boolean hideLastSide) {
      flat = isFlat;
      int pointCount = outline.size();
      // Two extra faces for the bottom and top; e.g. a 4-point outline gives 6 faces.
      setFaceCount(pointCount + 2);

      Face bottomFace = getBottomFace();
      bottomFace.setPointCount(pointCount);
      Face topFace = getTopFace();
      topFace.setPointCount(pointCount);

      // The bottom takes the z of the end point and the top the z of the start point.
      float startZ = endPoints.getEnd().z;
      float endZ = endPoints.getStart().z;

      for (int i = 0; i < pointCount; i++) {
         Vector3 current = getVertex(outline, i);
         Vector3 next;
         // The last point wraps to point 0, so the final side closes the outline.
         if (i < pointCount - 1) {
            next = getVertex(outline, i + 1);
         }
         else {
            next = getVertex(outline, 0);
         }

         float startX = current.x;
         float startY = current.y;
         float endX = next.x;
         float endY = next.y;

         // Create face for each side that connects bottom's and top's points.
         bottomFace.setPoint(i, startX, startY, startZ);
         topFace.setPoint(i, startX, startY, endZ);

         // Side i sits at index i + 2, its corners ordered bottom current, bottom next, top next,
         // top current.
         Face face = getFace(i + 2);
         face.setPoint(0, startX, startY, startZ);
         face.setPoint(1, endX, endY, startZ);
         face.setPoint(2, endX, endY, endZ);
         face.setPoint(3, startX, startY, endZ);
      }

      // Create faces for caps in appropriate terminal spaces.
      cap.renderBounds(painter, endPoints);
      
      // Update face polygons and hide suppressed faces.
      drawHidingFaces(painter, hideFirstSide, hideLastSide);
      
      // Prepare outlines joining the first and last side faces.
      buildEdges();
   }

   @Override
   final Face resolveFace(Face face) {
      // Maps the bottom and top faces to the cap's faces, so Face.computeNormal takes their
      // normals from the cap's points.
      if (face == getBottomFace()) {
         return cap.getBottomFace();
      }
      if (face == getTopFace()) {
         return cap.getTopFace();
      }
      return super.resolveFace(face);
   }

   private void buildEdges() {
      // Reads corners 0 to 3 of each side polygon, so both side faces must hold four projected
      // points.
      PointList hidingPoints = getFirstSidePolygon(true);
      PointList hiddenPoints = getLastSidePolygon(true);
      if (getRightFace().isVisible()) {
         if (rightEdges == null) {
            rightEdges = new PointList();
         }
         rightEdges.count = 0;
         // The right outline joins corners 1 and 2 of the first side to corners 3 and 0 of the
         // last side.
         rightEdges.addPoint(hidingPoints.xs[1], hidingPoints.ys[1]);
         rightEdges.addPoint(hidingPoints.xs[2], hidingPoints.ys[2]);
         rightEdges.addPoint(hiddenPoints.xs[3], hiddenPoints.ys[3]);
         rightEdges.addPoint(hiddenPoints.xs[0], hiddenPoints.ys[0]);
      }
      else {
         rightEdges = null;
      }
      if (getLeftFace().isVisible()) {
         if (leftEdges == null) {
            leftEdges = new PointList();
         }
         leftEdges.count = 0;
         leftEdges.addPoint(hidingPoints.xs[0], hidingPoints.ys[0]);
         leftEdges.addPoint(hidingPoints.xs[3], hidingPoints.ys[3]);
         leftEdges.addPoint(hiddenPoints.xs[2], hiddenPoints.ys[2]);
         leftEdges.addPoint(hiddenPoints.xs[1], hiddenPoints.ys[1]);
      }
      else {
         leftEdges = null;
      }
   }

   private void drawCaps(Painter painter) {
      // Drawn from the cap end index down to the cap start index, unless drawRange swaps the
      // bounds.
      drawRange(painter, getCapEndIndex(), getCapStartIndex());
   }

   private void drawOuterFaces(Painter painter) {
      painter.drawPolygon(getFirstSideFace());
      painter.drawPolygon(getLastSideFace());
      painter.drawPolygon(getTopFace());
      painter.drawPolygon(getBottomFace());
   }

   private void drawInnerSides(Painter painter) {
      drawRange(painter, getSecondSideIndex(), getPenultimateSideIndex());
   }

   private void drawRange(Painter painter, int firstIndex, int lastIndex) {
      // A quadrant above 4 swaps the bounds, which reverses the drawing direction for that view.
      if (painter.getTransform().getQuadrant(true) > 4) {
         int lastResult = firstIndex;
         int firstResult = lastIndex;
         firstIndex = firstResult;
         lastIndex = lastResult;
      }
      // The loop runs downward when the first index exceeds the last, so either order of bounds
      // draws the whole range.
      if (firstIndex > lastIndex) {
         for (int i = firstIndex; i >= lastIndex; i--) {
            Face face = getFace(i);
            painter.drawPolygon(face);
         }
      }
      else {
         for (int i = firstIndex; i <= lastIndex; i++) {
            Face face = getFace(i);
            painter.drawPolygon(face);
         }
      }
   }

   /**
    * @return Vector3
    */
   private Vector3 getVertex(ObjectArrayList outline, int index) {
      return (Vector3) outline.getAt(index);
   }

   private void drawHidingFaces(Painter painter, boolean suppressFirstSide, boolean suppressLastSide) {
      // Updates every face's polygon and visibility first, so the setVisible(false) calls below
      // are not overwritten in this pass.
      super.drawAll(painter);

      // Hiding the first side clears the second through penultimate sides and the cap's right
      // face.
      if (suppressFirstSide) {
         int firstIndex = getSecondSideIndex();
         int lastIndex = getPenultimateSideIndex();
         for (int i = firstIndex; i <= lastIndex; i++) {
            Face face = getFace(i);
            face.setVisible(false);
         }
         getRightFace().setVisible(false);
      }
      if (suppressLastSide) {
         int firstIndex = getCapStartIndex();
         int lastIndex = getCapEndIndex();
         for (int i = firstIndex; i <= lastIndex; i++) {
            Face face = getFace(i);
            face.setVisible(false);
         }
         getLeftFace().setVisible(false);
      }
   }
}
