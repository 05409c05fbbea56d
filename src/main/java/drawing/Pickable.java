/*
 * Defines a scene item that paints, paints an overlay, is hit-tested at screen coordinates and
 * reports a depth for ordering.
 */
package drawing;

public interface Pickable {

   void paint(Painter painter);

   void paintOverlay(Painter painter);

   boolean hitTest(int x, int y);

   float getDepth();
}
