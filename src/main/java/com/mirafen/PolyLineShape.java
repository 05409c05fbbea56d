/*
 * Builds and draws a polyline shape. While it is being placed, beginPlacement and dragMove add
 * clicked or dragged positions to a linked PathNode list, painting each new segment and a
 * rubber-band line to the cursor; a click near the first node closes the shape, and afterPaint
 * turns the list into the points array. points holds each vertex normalized to 0..16384 across the
 * shape's bounding box, and painting, hit testing and handle placement scale it back by the
 * current size. For vertex editing, rebuildNodes rebuilds the node list from points, and setPoints
 * and readData fill points directly.
 */
package com.mirafen;

import com.mirafen.util.Scope;
import java.awt.Point;
import java.io.IOException;

public class PolyLineShape extends GRRectangle {

   /**
    * Screen-coordinate node list used while placing or editing; afterPaint discards it by clearing
    * firstNode and nodeCount.
    */
   PathNode firstNode;
   PathNode lastNode;
   /**
    * Length of the node list; appendPoint stops adding nodes at 0x1fff, and recomputePoints sizes
    * points by it.
    */
   short nodeCount;

   /**
    * Reused by getBoundsAt, so each call refills the same Margins object.
    */
   private app.format.Margins boundsCache;

   /**
    * Cursor end of the rubber-band segment; pendingUpdate is true while that segment is drawn, so
    * appendPoint redraws it first and setClipRect extends the path to it.
    */
   app.format.Point2 lastPoint = new app.format.Point2();

   /**
    * Vertices scaled so 0 and 16384 map to the bounding box edges; recomputePoints sets it to null
    * when there are no nodes.
    */
   app.format.Point2[] points;

   /**
    * Set by a placement click near the first node; setClipRect then also links the last node and
    * the first node around a dragged vertex.
    */
   boolean closed;
   boolean pendingUpdate;

   final boolean shouldPaint(CellEditor view)
   {
      return true;
   }

   public PolyLineShape(AxisMetrics sheet)
   {
      super(sheet);
   }

   /**
    * Draws with a pooled canvas. It first redraws any pending rubber band, then either appends (x,
    * y) as a node (keepPath set and fewer than 0x1fff nodes) or draws a new rubber band from the
    * last node. Points are recomputed after each call, any Throwable is swallowed, and the canvas
    * is released on every path.
    */
   private final void appendPoint(CellEditor view, int x, int y, boolean keepPath)
   {
      app.format.Canvas painter = view.getSheet().getCanvas();
      try {

         setupGraphics(view, painter);

         if (pendingUpdate) {
            painter.moveTo(lastNode);
            painter.lineTo(lastPoint);
            pendingUpdate = false;
         }

         // Once 0x1fff nodes exist, further positions only move the rubber band.
         if (keepPath && nodeCount < 0x1fff) {

            PathNode point = new PathNode(x, y);

            // The first node draws nothing; each later one draws the segment from the previous
            // node and sets painted, so afterPaint repaints the whole shape.
            if (firstNode == null) {
               firstNode = point;
            }
            else {
               lastNode.next = point;

               painter.moveTo(lastNode);
               painter.lineTo(point);

               painted = true;
            }

            lastNode = point;

            nodeCount++;

         }
         else {

            // rubber-band line from the last node to the cursor

            if (lastNode != null) {
               painter.moveTo(lastNode);
               painter.lineTo(x, y);
               lastPoint.set(x, y);
               pendingUpdate = true;
            }
         }

         finishGraphics(painter);

         // Keeps points and the shape bounds in step with the list after every added node.
         recomputePoints(view);

      }
      catch (Throwable any) {
      }
      finally {
         app.ui.RenderPool.getInstance().release(painter);
      }
   }

   final GRObject createCopy(AxisMetrics sheet, Scope scope)
   {
      PolyLineShape shape = new PolyLineShape(sheet);
      shape.copy(this, scope);
      return shape;
   }

   /**
    * Copies the closed flag and gives the copy its own Point2 objects, so moving one shape's
    * vertices does not change the other.
    */
   final void copy(GRObject object, Scope scope)
   {
      super.copy(object, scope);
      PolyLineShape shape = (PolyLineShape) object;
      closed = shape.closed;
      points = new app.format.Point2[shape.points.length];
      for (int i = 0; i < points.length; i++) {
         points[i] = new app.format.Point2(shape.points[i].x, shape.points[i].y);
      }
   }

   /**
    * Returns true when the click lies within -3..4 pixels of the first node on both axes, which
    * closes and finishes the shape; otherwise the click becomes the anchor and a new node, and the
    * method returns false. For example, with the first node at (100, 50), a click at (103, 46) has
    * offsets (3, -4) and does not close.
    */
   final boolean beginPlacement(CellEditor view, int x, int y)
   {
      app.format.Point2 base = new app.format.Point2(x, y);
      if (isLocked(view)) {
         view.getCellSpace().extendTo(base);
      }

      if (firstNode != null) {

         int colorIx = base.x - firstNode.x;
         int dY = base.y - firstNode.y;

         if (colorIx >= -3 && colorIx <= 4 && dY >= -3 && dY <= 4) {
            // a click near the first node closes the shape
            closed = true;
            afterPaint(view);
            return true;
         }
      }
      else {
         // On the first click, the shape bounds start as a single point at the click.
         view.getCellSpace().markShapesDirty();
         view.getCellSpace().setShapeBounds(m_pos, base.x, base.y, base.x, base.y);
      }

      anchorPoint.copyFrom(base);
      appendPoint(view, base.x, base.y, true);

      return false;
   }

   /**
    * Coordinates arrive relative to the anchor and are made absolute here. With the button down
    * the position becomes a node; otherwise it only moves the rubber band. Needs a prior
    * beginPlacement, because lastNode is read.
    */
   final void dragMove(CellEditor view, int x, int y)
   {
      x += anchorPoint.x;
      y += anchorPoint.y;

      boolean keepPath = view.getSheet().isButtonDown();

      app.format.Point2 base = new app.format.Point2(x, y);
      if (keepPath && isLocked(view)) {
         view.getCellSpace().extendTo(base);
      }

      if (base.x != lastNode.x || base.y != lastNode.y) {
         appendPoint(view, base.x, base.y, keepPath);
      }
   }

   /**
    * Finds the node list's bounding box, passes it to the cell space, and maps each node with
    * rounding: ((coord - min) * 16384 + size / 2) / size, where size = max - min + 1. For example,
    * with left 100, right 199 (wd 100) and x 150, the result is (50*16384 + 50) / 100 = 8192.
    */
   private final void recomputePoints(CellEditor view)
   {
      points = null;

      if (firstNode != null) {

         PathNode g = firstNode;

         app.format.Margins bounds = new app.format.Margins(g.x, g.y, g.x, g.y);

         while ((g = g.next) != null) {
            // Bounds start at the first node, so a value below left cannot also exceed right; one
            // comparison per branch is enough.
            if (g.x < bounds.left) {
               bounds.left = g.x;
            }
            else if (g.x > bounds.right) {
               bounds.right = g.x;
            }

            if (g.y < bounds.top) {
               bounds.top = g.y;
            }
            else if (g.y > bounds.bottom) {
               bounds.bottom = g.y;
            }
         }

         // We need to scale the points normalized to bounds

         view.getCellSpace().setShapeBounds(m_pos, bounds.left, bounds.top, bounds.right, bounds.bottom);

         try {

            points = new app.format.Point2[nodeCount];

            int wd = bounds.right - bounds.left + 1;
            int ht = bounds.bottom - bounds.top + 1;

            int count = 0;

            g = firstNode;
            while (g != null) {
               points[count++] =
                  new app.format.Point2(
                     ((g.x - bounds.left) * 16384 + wd / 2) / wd,
                     ((g.y - bounds.top) * 16384 + ht / 2) / ht);
               g = g.next;
            }
         }
         catch (Throwable any) {
         }
      }
   }

   public final short getType()
   {
      return 9;
   }

   final boolean isEditable(CellEditor view, int x, int y)
   {
      return false;
   }

   /**
    * Paints the normalized points with the shape's fill and line style, passing 16384 as the full
    * scale on both axes.
    */
   final void layoutHandle(CellGridView controller, ShapeNode drawAttributes,
                     int preferredWidth, int alignFormat,
                     app.format.Margins bounds)
   {
      controller.painter.setPenPattern(fillStyle);
      controller.painter.setPen(lineStyle);

      controller.painter.drawScaledPoints(
         points, points.length, closed,
         preferredWidth, alignFormat, 16384, 16384);

   }

   /**
    * Ends placement or vertex dragging. It repaints if segments were drawn live, rebuilds points
    * from the nodes, refreshes and selects the shape, then discards the list. A result with fewer
    * than two points is removed from the owner's objects before the base class finishes.
    */
   final void afterPaint(CellEditor view)
   {
      if (painted) {

         paint(view);

         pendingUpdate = false;
         painted = false;
      }

      recomputePoints(view);

      view.getCellSpace().markShapesDirty();

      owner.refreshObject(this, true, false);
      view.getTableState().select(this);

      // The list is dropped only after recomputePoints has captured it in points.
      firstNode = null;
      nodeCount = 0;

      if (points.length < 2) {
         owner.objects.remove(this);
      }

      super.afterPaint(view);

   }

   /**
    * Each margin is half the pen weight in pixels, rounded; for example, 3 pixels gives (int)(1.5
    * + 0.5) = 2.
    */
   final void computeBounds(app.format.Canvas painter, app.format.Margins bounds)
   {
      int rgb = getPen().getWeight();

      int extent = (int) (painter.toPixelX(rgb) / 2.0 + 0.5);
      int extentY = (int) (painter.toPixelY(rgb) / 2.0 + 0.5);

      bounds.left = extent;
      bounds.top = extentY;
      bounds.right = extent;
      bounds.bottom = extentY;
   }

   /**
    * Returns null when all four margins are zero; otherwise it returns the shared cache, which the
    * next call overwrites.
    */
   final app.format.Margins getBoundsAt(app.format.Canvas painter, int calcWidth, int alignFormat)
   {
      if (boundsCache == null) {
         boundsCache = new app.format.Margins();
      }

      computeBounds(painter, boundsCache);

      if (boundsCache.left == 0 && boundsCache.top == 0 && boundsCache.right == 0
         && boundsCache.bottom == 0) {
         return null;
      }

      return boundsCache;
   }

   /**
    * With column width code 0 the base class's grip handles apply. Otherwise handle
    * controllerIndex sits on that vertex, scaled to the current size, as a rectangle from -2 to +3
    * around it.
    */
   final void computeHandle(CellEditor view, int refClip, int clipRight, int controllerIndex,
                      app.format.Margins r)
   {
      if (view.getColumnWidthCode() == 0) {
         super.computeHandle(view, refClip, clipRight, controllerIndex, r);
      }
      else {
         app.format.Point2 tmpPoint = new app.format.Point2();
         scaleInto(tmpPoint, points[controllerIndex], refClip, clipRight);
         r.set(tmpPoint.x - 2, tmpPoint.y - 2, tmpPoint.x + 3, tmpPoint.y + 3);
      }
   }

   /**
    * Vertex mode has one handle per point, matching computeHandle's index into points.
    */
   final int countHandles(CellEditor view)
   {
      if (view.getColumnWidthCode() == 0) {
         return 8; // 8 grip handles
      }

      return points.length;

   }

   /**
    * In vertex mode every handle returns 9, the same value beginEdit and finishDrag compare
    * hitKind with.
    */
   final short getLineWeightAt(CellEditor view, int controllerIndex)
   {
      if (view.getColumnWidthCode() == 0) {
         return super.getLineWeightAt(view, controllerIndex);
      }

      return 9;
   }

   final short getHandleIndex(CellEditor view, int index)
   {
      if (view.getColumnWidthCode() == 0) {
         return super.getHandleIndex(view, index);
      }

      return 9;
   }

   /**
    * Walks index links from firstNode; index must lie in 0..nodeCount-1.
    */
   private final PathNode nodeAt(int index)
   {
      PathNode gc = firstNode;
      while (index-- > 0) {
         gc = gc.next;
      }
      return gc;
   }

   /**
    * Tests the view-relative point (fontMetrics, edge) against the shape scaled to refClip by
    * clipRight, after resetting hitKind to 8. Handles are tried first when raced is set. Then,
    * within a 3-pixel margin of the box, an unfilled shape or one with fewer than three points
    * counts as hit near any segment, and a filled one counts as hit by an even-odd crossing count.
    */
   final boolean hitTest(CellEditor view, int refClip, int clipRight, int
      fontMetrics, int edge, boolean raced, report.ViewState within)
   {
      hitKind = 8;

      boolean found = raced && hitHandle(view, refClip, clipRight, fontMetrics, edge, within);

      if (!found && fontMetrics >= -3 && fontMetrics < refClip + 3
         && edge >= -3 && edge < clipRight + 3) {

         if (fillStyle.getPattern() == 0 || points.length < 3) {

            int x2 = 0;
            int y2 = 0;
            for (int i = 0; i < points.length; i++) {
               // Scales each vertex to pixels, rounding by half of 16384; for example, x 8192 in a
               // width of 200 gives (1638400 + 8192) / 16384 = 100.
               int x3 = (points[i].x * refClip + 8192) / 16384;
               int y3 = (points[i].y * clipRight + 8192) / 16384;

               if (i > 0) {
                  if (math.MathUtil.isNearLine(
                     x3, y3, x2, y2, fontMetrics, edge, 3)) {
                     found = true;
                     break;
                  }
               }

               x2 = x3;
               y2 = y3;

            }
         }
         else {

            // Point-in-polygon test

            int xx = (fontMetrics * 16384 + refClip / 2) / refClip;
            // The probe is mapped into the 0..16384 space with the same rounding as xx, so
            // vertices need no scaling.
            int yy = (edge * 16384 + clipRight / 2) / clipRight;

            int nvert = points.length;
            // ignore a closing point that repeats the first one
            if (points[nvert - 1].x == points[0].x && points[nvert - 1].y == points[0].y) {
               nvert--;
            }

            int count = 0;

            app.format.Point2 prev = points[nvert - 1];

            for (int i = 0; i < nvert; i++) {

               app.format.Point2 p = points[i];

               int side;

               // side is the sign of prev.y - p.y; a horizontal edge gives 0 and is skipped.
               int dP = prev.y - p.y;
               side = (dP >= 0 ? (dP <= 0 ? 0 : 1) : -1);
               if (side != 0) {

                  byte next = -1;

                  // Finds the next vertex after p at a different height, so hitSegment learns
                  // whether the edges before and after p run the same vertical way. The loop ends
                  // because prev itself differs in height from p.
                  for (int j = i; true;) {
                     int nxt = p.y - points[++j % nvert].y;
                     next = (nxt >= 0 ? (nxt
                        <= 0 ? (byte) 0 : (byte) 1) : (byte) -1);

                     if (next != 0) {
                        break;
                     }
                  }

                  if (GRObject.hitSegment(prev, p, xx, yy, side == next) == 2) {
                     count++;
                  }
               }

               prev = p;
            }

            // An odd number of crossings puts the probe inside.
            found = (count & 1) != 0;
         }
      }

      return found;
   }

   /**
    * While nodes exist: if drawn is set, it draws the whole list plus any pending rubber band;
    * otherwise it moves node handleIndex to dragPoint and draws only the segments touching it,
    * wrapping to the other end when closed. Without nodes, it draws the stored points, in XOR mode
    * with line style 1 while previewing.
    */
   final void setClipRect(CellEditor view, app.format.Canvas painter, int alignFormat,
                    int width)
   {
      if (firstNode != null) {
         painter.setOrigin(0, 0);

         if (drawn) {

            PathNode g = firstNode;
            while (g != null) {
               if (g == firstNode) {
                  painter.moveTo(g);
               }
               else {
                  painter.lineTo(g);
               }
               g = g.next;
            }

            if (pendingUpdate) {
               painter.lineTo(lastPoint);
            }

         }
         else {

            // At most three nodes are used: the previous node, the dragged node and the next node.
            app.format.Point2[] nodes = new app.format.Point2[4];

            int count = 0;

            if (handleIndex != 0) {
               nodes[count++] = nodeAt(handleIndex - 1);
            }
            else {
               if (closed) {
                  nodes[count++] = nodeAt(nodeCount - 1);
               }
            }

            // The list itself is updated, so afterPaint later normalizes the dragged position into
            // points.
            nodeAt(handleIndex).copyFrom(dragPoint);

            nodes[count++] = nodeAt(handleIndex);

            if (handleIndex < nodeCount - 1) {
               nodes[count++] = nodeAt(handleIndex + 1);
            }
            else if (closed) {
               nodes[count++] = nodeAt(0);
            }

            painter.moveTo(nodes[0]);
            for (int i = 1; i < count; i++) {
               painter.lineTo(nodes[i]);
            }
         }

         return;
      }

      if (points != null) {
         if (previewing) {
            painter.setLineStyle(1);
            painter.setXorMode();
         }
         else {
            painter.setPaintMode();
            painter.setFillMode(0);
         }

         painter.drawScaledPoints(points, points.length, closed, alignFormat, width, 16384, 16384);
      }
   }

   /**
    * Multiplies by a fraction of 16384 with rounding; for example, mulFixed(4096, 300) = (1228800
    * + 8192) / 16384 = 75.
    */
   private final int mulFixed(int n1, int n2)
   {
      return (n1 * n2 + 8192) / 16384;
   }

   private final void scaleInto(app.format.Point2 point, app.format.Point2 normalized, int
                                objectHeight, int allocateW)
   {
      point.x = mulFixed(normalized.x, objectHeight);
      point.y = mulFixed(normalized.y, allocateW);

   }

   /**
    * When hitKind is 9, rebuilds the screen-space node list from points over the edit rectangle,
    * so single vertices can be dragged.
    */
   final void beginEdit(CellEditor view, app.format.Margins editCoord,
                  int compOffset, int refWidth)
   {
      super.beginEdit(view, editCoord, compOffset, refWidth);
      if (hitKind == 9) {
         rebuildNodes(view, editCoord.left, editCoord.top, editCoord.width(), editCoord.height());
      }
   }

   /**
    * Applies the final position first; in vertex mode afterPaint then renormalizes points from the
    * edited nodes.
    */
   final void finishDrag(CellEditor view, int x, int y)
   {
      updateDrag(view, x, y);
      if (hitKind == 9) {
         owner.refreshObject(this, true, false);

         afterPaint(view);
      }
      else {
         super.finishDrag(view, x, y);
      }
   }

   /**
    * Mirrors every normalized point in place on each axis whose extent is negative; for example, x
    * 4000 becomes 12384.
    */
   final void invalidate(CellEditor view, app.format.Margins maxClip)
   {
      app.format.Point2 point;

      int colCount = points.length;
      for (int colIn = 0; colIn < colCount; colIn++) {

         point = points[colIn];

         // mirror the normalized points when the bounds are flipped
         if (maxClip.width() < 0) {
            point.x = 16384 - point.x;
         }

         if (maxClip.height() < 0) {
            point.y = 16384 - point.y;
         }

      }

      super.invalidate(view, maxClip);

   }

   /**
    * Shifts every node and the rubber-band end by the same delta as the base shape; points are
    * relative to the bounds and stay unchanged.
    */
   final void offsetBy(int x, int y)
   {
      super.offsetBy(x, y);

      PathNode point = firstNode;
      while (point != null) {
         point.x += x;
         point.y += y;
         point = point.next;
      }

      lastPoint.x += x;
      lastPoint.y += y;

   }

   /**
    * Inverse of recomputePoints: scales each point by width clipRight and height clipTop, then
    * offsets it by (totalAllots, verticalAlign) into a new node list.
    */
   private final void rebuildNodes(CellEditor view, int totalAllots, int verticalAlign, int
                                   clipRight, int clipTop)
   {
      PathNode prev = null;

      nodeCount = 0;

      app.format.Point2 p = new app.format.Point2();

      for (int i = 0; i < points.length; i++) {

         scaleInto(p, points[i], clipRight, clipTop);

         PathNode point = new PathNode(p.x + totalAllots, p.y + verticalAlign);

         if (prev == null) {
            firstNode = point;
         }
         else {
            prev.next = point;
         }

         prev = point;

         nodeCount++;
      }

   }

   /**
    * Reads one 4-byte record per existing array slot, as unsigned 16-bit little-endian x and y, so
    * points must already have its length. For example, bytes 00 40 00 20 give (16384, 8192).
    */
   final void readData(SheetReader reader)
      throws IOException
   {

      byte[] data = new byte[4];

      for (int i = 0; i < points.length; i++) {

         reader.readFully(data, 4);

         int x = (data[0] & 0xFF) | (data[1] & 0xFF) << 8;
         int y = (data[2] & 0xFF) | (data[3] & 0xFF) << 8;

         points[i] = new app.format.Point2(x, y);
      }

   }

   /**
    * Copies the first i entries into new Point2 objects, so later changes to val do not reach the
    * shape.
    */
   private final void setPointArray(Point[] val, int i)
   {
      app.format.Point2[] array = new app.format.Point2[i];

      for (int j = 0; j < i; j++) {
         array[j] = new app.format.Point2(val[j].x, val[j].y);
      }

      this.points = array;
   }

   /**
    * Under the object lock, every coordinate must lie in 0..16384, or CellException code 2 is
    * thrown before any field changes. After that, b1 becomes the closed flag and points is
    * replaced. The lock is released on every path.
    */
   public final void setPoints(Point[] val, boolean b1) throws CellException
   {

      lock();

      try {

         for (int i = val.length; i-- > 0;) {
            Point convert = val[i];
            if (convert.x < 0 || convert.x > 16384
               || convert.y < 0 || convert.y > 16384) {
               throw new CellException((short) 2);
            }
         }

         this.closed = b1;

         setPointArray(val, val.length);

      }
      finally {
         unlock();
      }

   }

}
