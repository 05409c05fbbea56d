/*
 * A polygon face: a list of reusable 3D points plus its projected 2D polygon and a visibility
 * flag. updatePolygon sets visibility from the normal of the owner-resolved face and rebuilds the
 * polygon from transformed points. hitTest and the shape's polygon accessors read the result of
 * the last update. setPoint writes into the existing Vector3 objects.
 */
package drawing;

import app.format.PointList;

import com.mirafen.util.BaseValue;
import com.mirafen.util.Copyable;
import com.mirafen.util.ObjectArrayList;
import com.mirafen.util.Scope;
import com.mirafen.util.TransientNode;

/**
 * Single polygonal face. This is an abstract representation of what will appear
 * on screen.
 */
public class Face extends BaseValue {

   /**
    * The element class is looked up once and cached in the static field; loadClass turns a missing
    * class into NoClassDefFoundError.
    */
   private ObjectArrayList points = new ObjectArrayList(Face.pointClass == null ? (Face.pointClass = Face.loadClass(Vector3.class.getName())) : Face.pointClass);
   private PointList polygon;
   private boolean visible;
   Shape owner;

   static Class pointClass;

   
   // INITIALIZATION
   Face(Shape shape) {
      // Defaults to four points, one quad.
      this(shape, 4);
   }

   Face(Shape shape, int pointCount) {
      setPointCount(pointCount);
      polygon = new PointList();
      owner = shape;
   }

   public TransientNode copyWith(Scope scope) {
      throw new UnsupportedOperationException();
   }

   public void copy(Copyable source, Scope scope) {
      throw new UnsupportedOperationException();
   }

   
   // ACCESSING
   public final void computeCenter(Vector3 center) {
      // Uses the midpoint of point 0 and point count/2; for a quad that is point 2, the opposite
      // corner.
      center.midpoint(getPoint(0), getPoint(getPointCount() / 2));
   }

   public final Vector3 getFirstPoint() {
      return getPoint(0);
   }

   public final Vector3 getLastPoint() {
      return getPoint(getPointCount() - 1);
   }

   public final Vector3 getPoint(int index) {
      return (Vector3)points.getAt(index);
   }

   public final int getPointCount() {
      return points.size();
   }

   public final void setPointCount(int desired) {
      int original = getPointCount();
      if (original != desired) {
         // Only slots from the old count upward get new vectors; existing points are kept and
         // reused.
         points.resize(desired, true);
         for (int i = original; i < desired; i++) {
            points.set(i, new Vector3());
         }
      }
   }

   public boolean hitTest(int x, int y) {
      // A hidden face never hits, even when the point lies inside its last projected polygon.
      return visible && polygon.containsPoint(x, y);
   }

   final PointList getPolygon() {
      return polygon;
   }

   /**
    * Takes the first three points of the resolved face through painter slots 0 to 2, adds them to
    * the start or end of the transform, and then normalizeEach leaves p0 as the unit normal of (p1
    * - p0) × (p2 - p1).
    */
   final Vector3 computeNormal(Painter painter, boolean inverse) {
      TransformBuilder transform = painter.getTransform();
      Face face = owner.resolveFace(this);
      Vector3 p0 = painter.point(0, face.getPoint(0));
      Vector3 p1 = painter.point(1, face.getPoint(1));
      Vector3 p2 = painter.point(2, face.getPoint(2));
      if (inverse) {
         transform.addStart(p0);
         transform.addStart(p1);
         transform.addStart(p2);
      }
      else {
         transform.addEnd(p0);
         transform.addEnd(p1);
         transform.addEnd(p2);
      }
      Vector3.normalizeEach(p0, p1, p2);
      return p0;
   }

   public final boolean isVisible() {
      return visible;
   }

   final void setPoint(int index, Vector3 point) {
      setPoint(index, point.x, point.y, point.z);
   }

   final void setPoint(int index, float x, float y, float z) {
      getPoint(index).setComponents(x, y, z);
   }

   final void setVisible(boolean isVisible) {
      visible = isVisible;
   }

   final void updatePolygon(Painter painter) {
      // Establish visibility.
      visible = false;
      int pointCount = getPointCount();
      // Faces with two or fewer points stay hidden, since no normal can be formed.
      if (pointCount > 2) {
         Vector3 normal = computeNormal(painter, false);
         // A face is visible only when its normal's z is positive.
         visible = normal.z > 0;
      }

      // Prepare polygon for drawing.
      polygon.count = 0;
      // The int casts truncate toward zero, e.g. 3.9 becomes 3 and -3.9 becomes -3.
      for (int i = 0; i < pointCount; i++) {
         Vector3 current = painter.transform(getPoint(i));
         int x = (int) current.x;
         int y = (int) current.y;
         polygon.addPoint(x, y);
      }
   }

   private static final Class loadClass(String name) {
      try {
         return Class.forName(name);
      }
      catch (ClassNotFoundException e) {
         NoClassDefFoundError error = new NoClassDefFoundError(e.getMessage());
         throw error;
      }
   }
}
