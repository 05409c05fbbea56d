/*
 * Keeps an area as a list of rectangles in banded order and edits it in place: adding a rectangle
 * or region, subtracting, clipping to another region, and exclusive-or. Each edit first splits
 * bands with insertGap so the affected rows line up with the edit, then changes the segments
 * within a band, and finally calls coalesce to merge equal neighbouring bands. The rects array is
 * an object pool: only the first count entries are live, resize grows the array without discarding
 * objects, and deletes move values or rotate objects instead of freeing them. Static scratch
 * objects are shared by all instances and are used under locks on scratchA and scratchB.
 */
package app.format;

/**
 * A region kept as bands of rectangles: sorted by top edge, and within a band
 * (rectangles sharing the same top and bottom) sorted by left edge.
 */
public class CellRegion extends com.mirafen.util.BaseValue {

   /**
    * Pool of rectangle objects; entries at count and beyond are kept for reuse and are not part of
    * the region.
    */
   private Margins[] rects = new Margins[1];
   private int count;

   /**
    * Shared by every instance. scratch is only used inside clipTo's lock on scratchA, and
    * xorRegion locks scratchB and then, through clipTo, scratchA, always in that order.
    */
   private static final Margins scratch = new Margins();
   private static final CellRegion scratchA = new CellRegion();
   private static final CellRegion scratchB = new CellRegion();

   public CellRegion() {
      rects[0] = new Margins();
   }

   public final void addRect(int left, int top, int right, int bottom) {
      addRectInternal(left, top, right, bottom, true);
   }

   /**
    * Walks the bands from the top, keeping in top and bottom the part of the new rectangle still
    * to be placed. Bands above it are skipped, a gap above a band gets its own rectangle, and a
    * band only partly covered vertically is split so that the merge edits exactly the shared rows.
    * Example with left, top, right, bottom: adding 5,5,20,20 to 0,0,10,10 splits the old rectangle
    * into 0,0,10,5 and 0,5,10,10, widens the second to 0,5,20,10, then appends 5,10,20,20.
    */
   private void addRectInternal(int left, int top, int right, int bottom, boolean canCoalesce) {
      // Empty or inverted rectangles leave the region unchanged.
      if (left >= right || top >= bottom) {
         return;
      }
      int i = 0;
      int nextTop = 0;
      int savedBottom = 0;
      scan:
      for (;;) {
         if (i == count) {
            resize(i + 1);
            rects[i].set(left, top, right, bottom);
            break;
         }
         Margins cur = rects[i];
         if (cur.bottom <= top) {
            i++;
            continue;
         }
         if (cur.top >= bottom) {
            insertRectAt(left, top, right, bottom, i);
            break;
         }
         int runLen = countRunAt(i);

         // The band starts above the rectangle. If no segment spans it horizontally, the band is
         // split at top and work continues in its lower half.
         if (cur.top < top) {
            for (int j = 0; j < runLen; j++) {
               Margins seg = rects[i + j];
               if (seg.left <= left && seg.right >= right) {
                  // this band already covers the span; continue below it
                  top = seg.bottom;
                  if (top >= bottom) {
                     break scan;
                  }
                  i += runLen;
                  continue scan;
               }
            }
            insertGap(i, runLen, top);
            i += runLen;
         } else if (top < cur.top) {
            insertRectAt(left, top, right, cur.top, i);
            top = cur.top;
            i++;
         }

         boolean extended = false;
         if (rects[i].bottom > bottom) {
            insertGap(i, runLen, bottom);
         } else if (bottom > rects[i].bottom) {
            // handle this band now, the part below it in the next pass
            savedBottom = bottom;
            nextTop = bottom = rects[i].bottom;
            extended = true;
         }

         // Merges into the band from left to right. Take the first segment whose right edge
         // reaches left: if it lies wholly to the right, the new span is inserted before it;
         // otherwise it is widened, and any following segments it now reaches are absorbed and
         // deleted. If no segment reaches that far, the span is appended at the band's end.
         int k = 0;
         for (;;) {
            Margins seg = rects[i + k];
            if (seg.right >= left) {
               if (seg.left > right) {
                  insertRectAt(left, top, right, bottom, i + k);
                  // i is bumped for the inserted segment instead of runLen, so the i += runLen
                  // below still lands past the whole enlarged band.
                  i++;
               } else {
                  if (left < seg.left) {
                     seg.left = left;
                  }
                  if (right > seg.right) {
                     seg.right = right;
                     while (++k < runLen && rects[i + k].left <= seg.right) {
                        if (rects[i + k].right > seg.right) {
                           seg.right = rects[i + k].right;
                        }
                        delete(i + k);
                        k--;
                        runLen--;
                     }
                  }
               }
               break;
            }
            k++;
            if (k >= runLen) {
               insertRectAt(left, top, right, bottom, i + runLen);
               i++;
               break;
            }
         }
         i += runLen;
         if (!extended) {
            break;
         }
         top = nextTop;
         bottom = savedBottom;
      }
      // union passes false here so that coalescing runs only once, after all of the other region's
      // rectangles are added.
      if (canCoalesce) {
         coalesce();
      }
   }

   public final void addRect(Margins rect) {
      addRectInternal(rect.left, rect.top, rect.right, rect.bottom, true);
   }

   public final void union(CellRegion other) {
      for (int i = 0; i < other.count; i++) {
         Margins seg = other.rects[i];
         addRectInternal(seg.left, seg.top, seg.right, seg.bottom, false);
      }
      coalesce();
   }

   /**
    * Fast path for clipTo, which produces rectangles from top to bottom. A rectangle below the
    * last band, or in the same band, is copied straight to the end. Only one that overlaps the
    * last band's rows in a different band goes through addRectInternal.
    */
   private void appendRect(Margins r) {
      if (count > 0) {
         Margins last = rects[count - 1];
         if (last.bottom > r.top && (last.top != r.top || last.bottom != r.bottom)) {
            addRectInternal(r.left, r.top, r.right, r.bottom, false);
            return;
         }
      }
      resize(count + 1);
      rects[count - 1].set(r.left, r.top, r.right, r.bottom);
   }

   /**
    * Drops every rectangle but keeps the pooled objects, like resize(0).
    */
   public void flush2() {
      count = 0;
   }

   // Merges vertically adjacent bands whose rectangles have the same horizontal spans.
   private void coalesce() {
      if (count <= 1) {
         return;
      }
      int i = 0;
      int runLen = countRunAt(i);
      scan:
      while (i + runLen < count) {
         int nextLen = countRunAt(i + runLen);
         // Two bands merge only when they touch and have the same count with matching left and
         // right edges, pair by pair; e.g. 0,0,5,2 and 0,2,5,4 become 0,0,5,4. After a merge, i
         // stays put so the grown band is compared with the next one.
         if (runLen == nextLen && rects[i].bottom == rects[i + runLen].top) {
            for (int j = 0; j < runLen; j++) {
               if (rects[i + j].left != rects[i + runLen + j].left
                  || rects[i + j].right != rects[i + runLen + j].right) {
                  i += runLen;
                  runLen = nextLen;
                  continue scan;
               }
            }
            for (int j = runLen; --j >= 0; ) {
               rects[i + j].bottom = rects[i + runLen + j].bottom;
            }
            delete(i + runLen, runLen);
            continue;
         }
         i += runLen;
         runLen = nextLen;
      }
   }

   /**
    * Copies values into this region's own pooled objects, so the two regions never share a
    * rectangle; copy below does the same.
    */
   public final void assignFrom(CellRegion src) {
      resize(src.count);
      int n = src.count;
      while (n-- > 0) {
         rects[n].copy(src.rects[n]);
      }
   }

   /**
    * Length of the band starting at startIdx, counted by equal top edges. It is at least 1, so
    * startIdx must be below count.
    */
   private int countRunAt(int startIdx) {
      int idx = startIdx;
      int refTop = rects[startIdx].top;
      do {
         idx++;
      } while (idx < count && refTop == rects[idx].top);
      return idx - startIdx;
   }

   /**
    * The removed object is rotated into the last live slot rather than dropped, so each pooled
    * object stays referenced exactly once.
    */
   private void delete(int idx) {
      if (idx + 1 < count) {
         Margins kept = rects[idx];
         System.arraycopy(rects, idx + 1, rects, idx, count - idx - 1);
         rects[count - 1] = kept;
      }
      count--;
   }

   /**
    * Removes runLen entries by copying later values over them; the objects stay in place, so no
    * rotation is needed.
    */
   private void delete(int start, int runLen) {
      if (runLen == 1) {
         delete(start);
         return;
      }
      for (int i = start + runLen; i < count; i++) {
         rects[start].copy(rects[i]);
         start++;
      }
      count -= runLen;
   }

   // Splits the band starting at start into two bands at the given y value.
   private void insertGap(int start, int runLen, int value) {
      // resize adds runLen pooled objects at the tail. When the band is not last, those objects
      // are lifted out, the following entries shift down by runLen, and the lifted objects go back
      // right after the band, so no two slots share an object. Each segment is then duplicated:
      // 0,0,5,10 split at 4 gives 0,0,5,4 and 0,4,5,10.
      resize(count + runLen);
      if (count > start + runLen * 2) {
         Margins[] buf = new Margins[runLen];
         System.arraycopy(rects, count - runLen, buf, 0, runLen);
         System.arraycopy(rects, start + runLen, rects, start + runLen * 2, count - (start + runLen * 2));
         System.arraycopy(buf, 0, rects, start + runLen, runLen);
      }
      for (int i = 0; i < runLen; i++) {
         Margins upper = rects[start + i];
         Margins lower = rects[start + runLen + i];
         lower.copy(upper);
         lower.top = value;
         upper.bottom = value;
      }
   }

   public final int size() {
      return count;
   }

   /**
    * Returns the live internal object, so changing it alters the region directly, with no
    * coalescing.
    */
   public final Margins rectAt(int i) {
      return rects[i];
   }

   /**
    * Top comes from the first rectangle and bottom from the last, which the band order makes the
    * extremes. Left and right need a scan over all rectangles. An empty region yields 0,0,0,0.
    */
   public final int boundsInto(Margins out) {
      if (count == 0) {
         out.set(0, 0, 0, 0);
         return emptyState();
      }
      out.copy(rects[0]);
      out.bottom = rects[count - 1].bottom;
      for (int i = 1; i < count; i++) {
         Margins cur = rects[i];
         if (cur.left < out.left) {
            out.left = cur.left;
         }
         if (cur.right > out.right) {
            out.right = cur.right;
         }
      }
      return emptyState();
   }

   /**
    * Returns 2 for no rectangles, 3 for exactly one and 0 for more; boundsInto returns the same
    * value.
    */
   public final int emptyState() {
      if (count == 1) {
         return 3;
      }
      return count <= 1 ? 2 : 0;
   }

   private void insertRectAt(int left, int top, int right, int bottom, int idx) {
      resize(count + 1);
      if (idx < count - 1) {
         Margins last = rects[count - 1];
         System.arraycopy(rects, idx, rects, idx + 1, count - idx - 1);
         rects[idx] = last;
      }
      rects[idx].set(left, top, right, bottom);
   }

   /**
    * Keeps, in order, each rectangle for which intersect with the given bounds returns true, and
    * compacts the survivors to the front.
    */
   public final void removeArea(int left, int top, int right, int bottom) {
      int dst = 0;
      for (int src = 0; src < count; src++) {
         if (rects[src].intersect(left, top, right, bottom)) {
            if (dst < src) {
               rects[dst].copy(rects[src]);
            }
            dst++;
         }
      }
      count = dst;
      coalesce();
   }

   public final void clip(Margins r) {
      removeArea(r.left, r.top, r.right, r.bottom);
   }

   /**
    * Rebuilds this region in scratchA as its overlap with other, and an empty other empties it.
    * Rows above other's first top are skipped, and the scan ends at other's last bottom. For each
    * remaining rectangle, other is scanned until a rectangle starts below it. If one contains it,
    * it is kept whole; a single overlapping one gives one intersection; several overlapping ones
    * lead to trying the intersection with every rectangle of other.
    */
   public final void clipTo(CellRegion other) {
      if (other.count == 0) {
         resize(0);
      } else {
         synchronized (scratchA) {
            scratchA.resize(0);
            int otherTop = other.rects[0].top;
            int otherBottom = other.rects[other.count - 1].bottom;
            int i = 0;
            while (i < count && rects[i].bottom <= otherTop) {
               i++;
            }
            Margins sole = null;
            rows:
            for (; i < count && rects[i].top < otherBottom; i++) {
               Margins cur = rects[i];
               int hits = 0;
               scratch.copy(cur);
               for (int j = 0; j < other.count; j++) {
                  Margins seg = other.rects[j];
                  if (seg.top >= scratch.bottom) {
                     break;
                  }
                  if (seg.bottom <= scratch.top || seg.left >= scratch.right || seg.right <= scratch.left) {
                     continue;
                  }
                  if (seg.containsMargins(scratch)) {
                     scratchA.appendRect(scratch);
                     continue rows;
                  }
                  if (hits == 0) {
                     sole = seg;
                  }
                  hits++;
               }
               if (hits > 1) {
                  for (int j = 0; j < other.count; j++) {
                     if (scratch.setIntersection(rects[i], other.rects[j])) {
                        scratchA.appendRect(scratch);
                     }
                  }
               } else if (hits == 1 && scratch.intersectWith(sole)) {
                  scratchA.appendRect(scratch);
               }
            }
            assignFrom(scratchA);
         }
      }
      coalesce();
   }

   public boolean isEmpty() {
      return count == 0;
   }

   public final void offset(int deltaTop, int deltaLeft) {
      for (int i = 0; i < count; i++) {
         rects[i].offset(deltaTop, deltaLeft);
      }
   }

   /**
    * A rectangle with no width or height, or an inverted one, gives an empty region rather than an
    * error; setFromRect behaves the same.
    */
   public final void setRect(int left, int top, int right, int bottom) {
      if (left < right && top < bottom) {
         resize(1);
         rects[0].set(left, top, right, bottom);
      } else {
         resize(0);
      }
   }

   public final void setFromRect(Margins r) {
      if (r.left < r.right && r.top < r.bottom) {
         resize(1);
         rects[0].copy(r);
      } else {
         resize(0);
      }
   }

   private void resize(int n) {
      int cap = rects.length;
      if (n > cap) {
         Margins[] grown = new Margins[n];
         System.arraycopy(rects, 0, grown, 0, cap);
         while (cap < n) {
            grown[cap++] = new Margins();
         }
         rects = grown;
      }
      count = n;
   }

   /**
    * Walks the bands until one starts at or below bottom. In an overlapping band, the first
    * segment hit triggers splits at top and bottom so only the middle band changes, and top moves
    * to that band's bottom for the next one. Each segment hit is trimmed on one side, split around
    * the hole when the cut lies strictly inside it, or deleted when nothing is left. Example:
    * subtracting 3,0,6,10 from 0,0,10,10 leaves 0,0,3,10 and 6,0,10,10.
    */
   private void subtractArea(int left, int top, int right, int bottom, boolean canCoalesce) {
      int i = 0;
      for (;;) {
         if (i >= count) {
            break;
         }
         Margins cur = rects[i];
         int curBottom = cur.bottom;
         int curTop = cur.top;
         if (curTop >= bottom) {
            break;
         }
         int runLen = countRunAt(i);
         if (curBottom <= top) {
            i += runLen;
            continue;
         }
         boolean pinned = false;
         int k = 0;
         while (k < runLen) {
            Margins seg = rects[i + k];
            if (seg.left >= right) {
               break;
            }
            if (seg.right > left) {
               if (!pinned) {
                  pinned = true;
                  if (curTop < top) {
                     insertGap(i, runLen, top);
                     // After the split at top, i moves to the lower half and seg is re-read there.
                     seg = rects[(i += runLen) + k];
                  }
                  if (curBottom > bottom) {
                     insertGap(i, runLen, bottom);
                  }
                  top = seg.bottom;
               }
               if (left <= seg.left) {
                  seg.left = right;
               } else if (right < seg.right) {
                  // A cut strictly inside the segment duplicates it and trims the two copies to
                  // either side of the hole; the loop then stops for this band.
                  insertRectAt(seg.left, seg.top, seg.right, seg.bottom, i + k);
                  rects[i + k].right = left;
                  rects[i + k + 1].left = right;
                  runLen++;
                  break;
               } else {
                  seg.right = left;
               }
               if (seg.left >= seg.right) {
                  delete(i + k);
                  runLen--;
                  if (runLen == 0) {
                     break;
                  }
                  // After a deletion, k steps back so the segment moved into this slot is examined
                  // next.
                  k--;
               }
            }
            k++;
         }
         i += runLen;
      }
      if (canCoalesce) {
         coalesce();
      }
   }

   public final void subtractRectOnly(Margins r) {
      subtractArea(r.left, r.top, r.right, r.bottom, true);
   }

   public final void subtractRegion(CellRegion other) {
      for (int i = 0; i < other.count; i++) {
         Margins seg = other.rects[i];
         subtractArea(seg.left, seg.top, seg.right, seg.bottom, false);
      }
      coalesce();
   }

   public final String toString() {
      return super.toString();
   }

   /**
    * Computes the union minus the intersection, building the intersection in scratchB before this
    * region changes. The lock on scratchB is held across the nested clipTo, which locks scratchA.
    */
   public final void xorRegion(CellRegion other) {
      synchronized (scratchB) {
         scratchB.assignFrom(this);
         scratchB.clipTo(other);
         union(other);
         subtractRegion(scratchB);
      }
   }

   // xorRegion with one rectangle.
   public final void xor(Margins r) {
      CellRegion rect = new CellRegion();
      rect.setFromRect(r);
      xorRegion(rect);
   }

   public final void copy(CellRegion other) {
      resize(other.count);
      int n = other.count;
      while (n-- > 0) {
         rects[n].copy(other.rects[n]);
      }
   }
}
