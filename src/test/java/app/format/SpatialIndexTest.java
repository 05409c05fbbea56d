/*
 * Checks NodePool's rectangle query against a brute-force overlap test over every inserted entry,
 * then checks that delete removes entries and refuses one the pool never held. Item gives an entry
 * fixed bounds, and found drains a query into a set. The test builds 60 entries, runs four
 * queries, deletes half the entries and queries once more over an area that covers every box.
 */
package app.format;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.Set;
import org.junit.jupiter.api.Test;

class SpatialIndexTest {

    // An entry with fixed bounds, measured as SpatialNode measures its own boxes.
    static class Item extends SpatialNode {
        Item(long left, long top, long right, long bottom) {
            super(null);
            set(left, top, right, bottom);
        }

        @Override
        public SpatialNode asNode() {
            return null;
        }

        @Override
        public NodeType getType() {
            return null;
        }
    }

    /**
     * Collects every entry the pool's query iterator yields, taking the rows first and the columns
     * second; assertTrue on add fails the test if the iterator returns the same entry twice.
     */
    static Set<ChildItem> found(NodePool pool, int firstRow, int firstColumn, int lastRow, int lastColumn) {
        Set<ChildItem> found = new HashSet<>();
        for (ObjectIterator it = pool.query(null, firstRow, firstColumn, lastRow, lastColumn); it.hasNext(); )
            assertTrue(found.add(it.next()));
        return found;
    }

    @Test
    void queryFindsExactlyTheEntriesOverlappingARectangle() {
        NodePool pool = new NodePool();
        Item[] items = new Item[60];
        for (int i = 0; i < items.length; i++) {
            // Spreads the entries over a 100 by 100 area with boxes up to 6 wide and 4 high; for i
            // = 3, x = 111 % 100 = 11 and y = 159 % 100 = 59, giving a box from 11,59 to 14,62,
            // while i = 0 gives a single point at 0,0.
            long x = i * 37 % 100, y = i * 53 % 100;
            pool.insert(items[i] = new Item(x, y, x + i % 7, y + i % 5));
        }
        // Covers a partial rectangle, the whole area, a single point and a region beyond every box
        // (the largest reaches 105 by 103), so an empty result is checked too.
        int[][] queries = {{10, 20, 40, 60}, {0, 0, 100, 100}, {50, 50, 50, 50}, {200, 200, 300, 300}};
        for (int[] q : queries) {
            Set<ChildItem> expected = new HashSet<>();
            RectDouble box = new RectDouble();
            // The query takes rows before columns, while set takes left, top, right, bottom, so
            // the columns go on the x axis and the rows on the y axis.
            box.set(q[1], q[0], q[3], q[2]);
            for (Item item : items)
                if (item.overlapsRect(box)) expected.add(item);
            assertEquals(expected, found(pool, q[0], q[1], q[2], q[3]));
        }

        // Deleted entries are no longer found; one never inserted is refused.
        for (int i = 0; i < 30; i++)
            assertTrue(pool.delete(items[i]));
        assertFalse(pool.delete(new Item(0, 0, 1, 1)));
        // The area 0 to 200 covers every box, so exactly the 30 entries that were not deleted must
        // come back.
        Set<ChildItem> all = found(pool, 0, 0, 200, 200);
        assertEquals(30, all.size());
        assertFalse(all.contains(items[0]));
    }
}
