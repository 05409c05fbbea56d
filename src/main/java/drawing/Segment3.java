package drawing;

import app.format.Rect;

import com.mirafen.util.Copyable;
import com.mirafen.util.Scope;
import com.mirafen.util.TransientNode;

/**
 * 3D line segment subclassed from 2D rectangle for its bounds.
 */
public class Segment3 extends Rect {

   private Vector3 start = new Vector3();
   private Vector3 end = new Vector3();

   public Segment3() {
      super();
   }

   public final TransientNode copyWith(Scope scope) {
      throw new UnsupportedOperationException();
   }

   public final void copy(Copyable source, Scope scope) {
      throw new UnsupportedOperationException();
   }

   public final Vector3 getStart() {
      return start;
   }

   public final Vector3 getEnd() {
      return end;
   }

   /**
    * Works only in the XY plane and returns z as 0. The point is written even when strictly is
    * true and the intersection falls outside a segment. Parallel lines, with a determinant of 0,
    * return false and leave point untouched.
    */
   public final boolean intersect(Segment3 other, Vector3 point, boolean strictly) {
      // Determine and set the intersection point of both lines.
      Vector3 otherStart = other.getStart();
      Vector3 otherEnd = other.getEnd();
      float x1 = start.x;
      float x2 = end.x;
      float y1 = start.y;
      double dY1 = (double) y1 - end.y;
      double dX1 = (double) x2 - x1;
      double dY2 = (double) otherStart.y - otherEnd.y;
      double dX2 = (double) otherEnd.x - otherStart.x;
      double determinate = dY1 * dX2 - dY2 * dX1;
      if (determinate != 0) {
         // Line equations take the form dY*x + dX*y = offset. For example, a segment from (0,0) to
         // (2,2) gives dY = -2, dX = 2 and offset = 0.
         double offset1 = dY1 * x1 + dX1 * y1;
         double offset2 = dY2 * otherStart.x + dX2 * otherStart.y;
         double intersectX = (offset1 * dX2 - offset2 * dX1) / determinate;
         double intersectY = (dY1 * offset2 - dY2 * offset1) / determinate;
         point.setComponents((float) intersectX, (float) intersectY, 0);
         // Validate that intersection is within each segment's range.
         return !strictly || (withinSegment(intersectX, intersectY) && other.withinSegment(intersectX, intersectY));
      }
      return false;
   }

   public final boolean isParallelTo(Segment3 other) {
      // Slopes are taken relative to the dominant axis of this segment.
      Vector3 otherStart = other.getStart();
      Vector3 otherEnd = other.getEnd();
      float x1 = start.x;
      float x2 = end.x;
      float y1 = start.y;
      float y2 = end.y;
      float dX1 = x2 - x1;
      float dY1 = y2 - y1;
      float dX2 = otherEnd.x - otherStart.x;
      float dY2 = otherEnd.y - otherStart.y;
      float slope1;
      float slope2;
      // Slope is taken along the dominant axis to avoid dividing by a near-zero delta. A
      // zero-length segment gives a slope of 1 by convention; otherwise a zero delta in the other
      // segment gives an infinite slope.
      if (Math.abs(dX1) >= Math.abs(dY1)) {
         slope1 = dX1 == 0 ? 1 : dY1 / dX1;
         slope2 = dX2 == 0 ? (dY2 == 0 ? 1 : Float.POSITIVE_INFINITY) : dY2 / dX2;
      }
      else {
         slope1 = dY1 == 0 ? 1 : dX1 / dY1;
         slope2 = dY2 == 0 ? (dX2 == 0 ? 1 : Float.POSITIVE_INFINITY) : dX2 / dY2;
      }
      // Treats the lines as parallel when the slopes differ by less than 0.001.
      return Math.abs(slope1 - slope2) < 0.001;
   }

   public final void setEndpoints(Vector3 point1, Vector3 point2) {
      start.set(point1);
      end.set(point2);
   }

   public final void setEndpoints(float x1, float y1, float z1, float x2, float y2, float z2) {
      start.setComponents(x1, y1, z1);
      end.setComponents(x2, y2, z2);
   }

   /**
    * Stores the projected, truncated endpoints in the inherited bounds.
    */
   public final void draw(Painter painter) {
      Vector3 drawStart = painter.transform(start);
      int startX = (int) drawStart.x;
      int startY = (int) drawStart.y;
      Vector3 drawEnd = painter.transform(end);
      set(startX, startY, (int) drawEnd.x, (int) drawEnd.y);
   }

   /**
    * Checks the range only along the axis with the larger extent, and the bounds are inclusive.
    * Despite their names, max and min simply hold start and end.
    */
   private boolean withinSegment(double x, double y) {
      double maxX = start.x;
      double minX = end.x;
      double maxY = start.y;
      double minY = end.y;
      if (Math.abs(minX - maxX) > Math.abs(minY - maxY)) {
         return maxX >= minX ? minX <= x && x <= maxX : maxX <= x && x <= minX;
      }
      return maxY >= minY ? minY <= y && y <= maxY : maxY <= y && y <= minY;
   }
}
