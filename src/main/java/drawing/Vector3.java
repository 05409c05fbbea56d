/*
 * A mutable 3D float vector whose operations write their result into the receiver, used for face
 * points and normals.
 */
package drawing;

import com.mirafen.util.BaseValue;

public class Vector3 extends BaseValue {

   public float x, y, z;

   public Vector3() {
   }

   public Vector3(Vector3 copy) {
      set(copy);
   }

   /**
    * Overwrites all three vectors and leaves vector1 as the unit normal of (v2 − v1) × (v3 − v2).
    * vector3 is updated first, while vector2 still holds its input. For example, (0,0,0), (1,0,0),
    * (1,1,0) give (0,0,1).
    */
   public static final void normalizeEach(Vector3 vector1, Vector3 vector2, Vector3 vector3) {
      vector3.subtractNormalized(vector2);
      vector2.subtractNormalized(vector1);
      vector1.crossNormalized(vector2, vector3);
   }

   public final void copy(Vector3 other) {
      setComponents(other.x, other.y, other.z);
   }

   public final void cross(Vector3 vector1, Vector3 vector2) {
      // All three components are computed before assignment, so the receiver may also be one of
      // the inputs.
      setComponents(
            vector1.y * vector2.z - vector1.z * vector2.y,
            vector1.z * vector2.x - vector1.x * vector2.z,
            vector1.x * vector2.y - vector1.y * vector2.x);
   }

   public final void crossNormalized(Vector3 vector1, Vector3 vector2) {
      cross(vector1, vector2);
      normalize();
   }

   public final float dot(Vector3 other) {
      return x * other.x + y * other.y + z * other.z;
   }

   public final boolean equalsVector(Vector3 other) {
      return equalsComponents(other.x, other.y, other.z);
   }

   public final boolean equalsComponents(float otherX, float otherY, float otherZ) {
      // Uses exact float comparison with no tolerance.
      return otherX == x && otherY == y && otherZ == z;
   }

   public final void midpoint(Vector3 start, Vector3 end) {
      setComponents((start.x + end.x) / 2f, (start.y + end.y) / 2f, (start.z + end.z) / 2f);
   }

   public final void subtract(Vector3 other) {
      setComponents(x - other.x, y - other.y, z - other.z);
   }

   public final void subtractNormalized(Vector3 other) {
      subtract(other);
      normalize();
   }

   public final void normalize() {
      float length = length();
      // A zero-length vector is left unchanged rather than divided by zero.
      if (length != 0) {
         setComponents(x / length, y / length, z / length);
      }
   }

   public final void set(Vector3 copy) {
      setComponents(copy.x, copy.y, copy.z);
   }

   public final void setComponents(float newX, float newY, float newZ) {
      x = newX;
      y = newY;
      z = newZ;
   }

   public final float length() {
      // Squares are summed in double before the square root, then narrowed back to float.
      return (float)Math.sqrt((double) x * x + (double) y * y + (double) z * z);
   }

   public final String toString() {
      return super.toString();
   }
}
