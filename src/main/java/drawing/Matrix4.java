/*
 * A 4×4 float matrix whose field mRC holds row R, column C, used to move, rotate, scale and
 * project 3D points. Each builder resets to identity, sets a few entries and returns this so calls
 * can chain. setProduct combines matrices, and transformPoint and projectToScreen apply the matrix
 * with a divide by the homogeneous w from row 3.
 */
package drawing;

import app.format.Point2;
import math.MathUtil;

class Matrix4 {

   /**
    * Translation lives in column 3 (m03, m13, m23), and perspective in row 3.
    */
   float m00, m01, m02, m03;
   float m10, m11, m12, m13;
   float m20, m21, m22, m23;
   float m30, m31, m32, m33;

   Matrix4() {
      reset();
   }

   final void reset() {
      m00 = m11 = m22 = m33 = 1;
      m10 = m20 = m30 = m01 = m21 = m31 = m02 = m12 = m32 = m03 = m13 = m23 = 0;
   }

   /**
    * Stores matrix1 × matrix2. Every entry is written while the inputs are still being read, so
    * neither argument may be this object.
    */
   final void setProduct(Matrix4 matrix1, Matrix4 matrix2) {
      m00 = matrix1.m00 * matrix2.m00 + matrix1.m01 * matrix2.m10 + matrix1.m02 * matrix2.m20 + matrix1.m03 * matrix2.m30;
      m01 = matrix1.m00 * matrix2.m01 + matrix1.m01 * matrix2.m11 + matrix1.m02 * matrix2.m21 + matrix1.m03 * matrix2.m31;
      m02 = matrix1.m00 * matrix2.m02 + matrix1.m01 * matrix2.m12 + matrix1.m02 * matrix2.m22 + matrix1.m03 * matrix2.m32;
      m03 = matrix1.m00 * matrix2.m03 + matrix1.m01 * matrix2.m13 + matrix1.m02 * matrix2.m23 + matrix1.m03 * matrix2.m33;
      m10 = matrix1.m10 * matrix2.m00 + matrix1.m11 * matrix2.m10 + matrix1.m12 * matrix2.m20 + matrix1.m13 * matrix2.m30;
      m11 = matrix1.m10 * matrix2.m01 + matrix1.m11 * matrix2.m11 + matrix1.m12 * matrix2.m21 + matrix1.m13 * matrix2.m31;
      m12 = matrix1.m10 * matrix2.m02 + matrix1.m11 * matrix2.m12 + matrix1.m12 * matrix2.m22 + matrix1.m13 * matrix2.m32;
      m13 = matrix1.m10 * matrix2.m03 + matrix1.m11 * matrix2.m13 + matrix1.m12 * matrix2.m23 + matrix1.m13 * matrix2.m33;
      m20 = matrix1.m20 * matrix2.m00 + matrix1.m21 * matrix2.m10 + matrix1.m22 * matrix2.m20 + matrix1.m23 * matrix2.m30;
      m21 = matrix1.m20 * matrix2.m01 + matrix1.m21 * matrix2.m11 + matrix1.m22 * matrix2.m21 + matrix1.m23 * matrix2.m31;
      m22 = matrix1.m20 * matrix2.m02 + matrix1.m21 * matrix2.m12 + matrix1.m22 * matrix2.m22 + matrix1.m23 * matrix2.m32;
      m23 = matrix1.m20 * matrix2.m03 + matrix1.m21 * matrix2.m13 + matrix1.m22 * matrix2.m23 + matrix1.m23 * matrix2.m33;
      m30 = matrix1.m30 * matrix2.m00 + matrix1.m31 * matrix2.m10 + matrix1.m32 * matrix2.m20 + matrix1.m33 * matrix2.m30;
      m31 = matrix1.m30 * matrix2.m01 + matrix1.m31 * matrix2.m11 + matrix1.m32 * matrix2.m21 + matrix1.m33 * matrix2.m31;
      m32 = matrix1.m30 * matrix2.m02 + matrix1.m31 * matrix2.m12 + matrix1.m32 * matrix2.m22 + matrix1.m33 * matrix2.m32;
      m33 = matrix1.m30 * matrix2.m03 + matrix1.m31 * matrix2.m13 + matrix1.m32 * matrix2.m23 + matrix1.m33 * matrix2.m33;
   }

   /**
    * Saves this matrix into pushed, then sets this to saved × current; the operand order matters
    * because matrix products do not commute.
    */
   final void storeAndMultiply(Matrix4 pushed, Matrix4 current) {
      pushed.copyFrom(this);
      setProduct(pushed, current);
   }

   final void transformPoint(Vector3 point) {
      // w is 1 for affine matrices. Under setPerspective(500), the point (100, 50, 1000) gives w =
      // 2 and becomes (50, 25, 500). A point with z = 0 makes w 0, and the float division then
      // yields infinite or NaN components.
      float w = m30 * point.x + m31 * point.y + m32 * point.z + m33;

      // All three components are computed from the old x, y and z before setComponents writes any
      // of them.
      point.setComponents(
            (m00 * point.x + m01 * point.y + m02 * point.z + m03) / w,
            (m10 * point.x + m11 * point.y + m12 * point.z + m13) / w,
            (m20 * point.x + m21 * point.y + m22 * point.z + m23) / w);
   }

   final void projectToScreen(Vector3 point, Point2 result) {
      float w = m30 * point.x + m31 * point.y + m32 * point.z + m33;
      // Keeps only x and y, truncated toward zero as ints.
      result.set(
            (int)((m00 * point.x + m01 * point.y + m02 * point.z + m03) / w),
            (int)((m10 * point.x + m11 * point.y + m12 * point.z + m13) / w));
   }

   final Matrix4 setPerspective(float focalLength) {
      reset();
      // With m33 at 0, w becomes z / focalLength, so x and y are scaled by focalLength / z.
      m32 = 1.0f / focalLength;
      m33 = 0f;
      return this;
   }

   final Matrix4 setRotationX(float angle) {
      reset();
      
      // Rotation about x in degrees: y' = cos·y − sin·z and z' = sin·y + cos·z, so 90° maps (0, 1,
      // 0) to (0, 0, 1).
      m11 = (float)MathUtil.cosDegrees(angle);
      m12 = - (float)MathUtil.sinDegrees(angle);
      m21 = - m12;
      m22 = m11;
      return this;
   }

   final Matrix4 setRotationY(float angle) {
      reset();
      // Rotation about y in degrees: x' = cos·x + sin·z and z' = −sin·x + cos·z, so 90° maps (1,
      // 0, 0) to (0, 0, −1).
      m00 = (float) MathUtil.cosDegrees(angle);
      m20 = - (float) MathUtil.sinDegrees(angle);
      m02 = - m20;
      m22 = m00;
      return this;
   }

   final Matrix4 setScale(float scaleX, float scaleY, float scaleZ) {
      reset();
      m00 = scaleX;
      m11 = scaleY;
      m22 = scaleZ;
      return this;
   }

   final void copyFrom(Matrix4 other) {
      m00 = other.m00;
      m01 = other.m01;
      m02 = other.m02;
      m03 = other.m03;
      m10 = other.m10;
      m11 = other.m11;
      m12 = other.m12;
      m13 = other.m13;
      m20 = other.m20;
      m21 = other.m21;
      m22 = other.m22;
      m23 = other.m23;
      m30 = other.m30;
      m31 = other.m31;
      m32 = other.m32;
      m33 = other.m33;
   }

   final Matrix4 setTranslation(float moveX, float moveY, float moveZ) {
      reset();
      // Translation only moves points because transformPoint treats each point as having a w of 1.
      m03 = moveX;
      m13 = moveY;
      m23 = moveZ;
      return this;
   }

   public final String toString() {
      return super.toString();
   }
}
