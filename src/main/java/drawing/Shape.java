/*
 * Base for 3D shapes built from a resizable list of faces, with a depth for ordering and an
 * Appearance for drawing. drawAll projects every face and refreshes its visibility, and hitTest
 * and getFlaggedPolygon then read those projected polygons. The named face accessors return null
 * here, so the polygon accessors that call them only work when a subclass overrides the face
 * accessors. compareValue orders shapes by descending depth.
 */
package drawing;

import app.format.PointList;

import com.mirafen.util.BaseValue;
import com.mirafen.util.Copyable;
import com.mirafen.util.ObjectList;

/**
 * Defines shared aspects for three-dimensional geometrical shapes. This
 * abstract class is specialized by concrete shapes with different orientations.
 */
public abstract class Shape extends BaseValue implements Pickable {

   // FIELDS
   float depth;
   /**
    * Each shape gets its own Appearance in the constructor.
    */
   Appearance appearance;


   // PROTECTED FIELDS
   protected ObjectList faces = new ObjectList();


   // INITIALIZATION
   Shape() {
      this(0);
   }

   Shape(int faceCount) {
      setFaceCount(faceCount);
      appearance = new Appearance();
   }

   public abstract short getKind();

   public void prepare(Painter painter, short kind) {
      // Allow concrete shapes do their work.
   }

   @Override
   public int compareValue(Copyable rightCopyable) {
      Shape right = (Shape)rightCopyable;
      double rightDepth = right.depth;
      // A deeper shape compares as smaller. For example, depth 2 against depth 5 returns 1, so an
      // ascending sort puts the depth-5 shape first.
      if (depth < rightDepth) {
         return 1;
      }
      return depth <= rightDepth ? 0 : -1;
   }

   @Override
   public boolean hitTest(int x, int y) {
      int faceCount = getFaceCount();
      for (int i = 0; i < faceCount; i++) {
         // Returns on the first face that is visible and contains the point, using the polygons
         // from the last drawAll.
         if (getFace(i).hitTest(x, y)) {
            return true;
         }
      }
      return false;
   }

   @Override
   public void paint(Painter painter) {
      // Allow concrete shapes to do their work.
   }

   @Override
   public void paintOverlay(Painter painter) {
      // Allow concrete shapes to do their work.
   }

   public Face getTopFace() {
      return null;
   }

   public final PointList getTopPolygon(boolean projected) {
      // The projected flag is ignored; the polygon from the last update is returned.
      return getTopFace().getPolygon();
   }

   public Face getBottomFace() {
      return null;
   }

   public PointList getBottomPolygon(boolean projected) {
      return getBottomFace().getPolygon();
   }

   public PointList getLeftPolygon(boolean projected) {
      return getLeftFace().getPolygon();
   }

   public Face getLeftFace() {
      return null;
   }

   public final PointList getFirstSidePolygon(boolean projected) {
      return getFirstSideFace().getPolygon();
   }

   public Face getFirstSideFace() {
      return null;
   }

   public final PointList getLastSidePolygon(boolean projected) {
      return getLastSideFace().getPolygon();
   }

   public Face getLastSideFace() {
      return null;
   }

   public PointList getRightPolygon(boolean projected) {
      return getRightFace().getPolygon();
   }

   public Face getRightFace() {
      return null;
   }

   public float getDepth() {
      return depth;
   }

   public void buildExtrusion(
         Painter painter,
         float width,
         float depth,
         float height,
         float widthAt,
         float depthAt,
         float heightAt,
         float widthTo,
         float depthTo,
         boolean fillTop,
         boolean fillSides,
         boolean fillBottom) {
      // Allow concrete classes to do their work.
   }

   /**
    * Call after the face points are set and before hit testing or getFlaggedPolygon, which rely on
    * the updated polygons and visibility.
    */
   public final void drawAll(Painter painter) {
      int count = getFaceCount();
      for (int i = 0; i < count; i++) {
         Face face = getFace(i);
         face.updatePolygon(painter);
      }
   }

   public final void setFaceCount(int desired) {
      int original = getFaceCount();
      // Existing faces are kept; only new slots are filled through createFace.
      if (original != desired) {
         faces.resize(desired, true);
         for (int i = original; i < desired; i++) {
            faces.set(i, createFace());
         }
      }
   }

   Face createFace() {
      return new Face(this);
   }

   /**
    * Lets a subclass substitute another face whose points define this face's normal.
    */
   Face resolveFace(Face face) {
      return face;
   }

   public final Face getFace(int index) {
      return (Face) faces.get2(index);
   }

   public final int getFaceCount() {
      return faces.getSize();
   }

   /**
    * Returns the polygon of the lowest-index visible face, or null when there are no faces or none
    * is visible.
    */
   public final PointList getFlaggedPolygon() {
      Face face;
      int i = 0;
      for (int count = getFaceCount(); i < count; ++i) {
         face = getFace(i);
         if (face.isVisible()) {
            return face.getPolygon();
         }
      }
      return null;
   }

   public final Appearance getAppearance() {
      return appearance;
   }
}
