/*
 * Keeps, per thread context, two fixed tables of ChecksummedEntry objects and resolves entries by
 * Guid or by a numeric index. forSheet returns the registry from a static cache backed by
 * ShapeFactory, which builds it through the package constructor, and construction fills both lists
 * at once through initCells. Primary entries are numbered 196 to 243 and secondary ones 0 to 23,
 * and getCell maps a number in either range back to its list position. findCell searches primary
 * and then secondary by Guid, while indexOf searches only primary.
 */
package app.render;

public class CellRegistry {
    /**
     * Filled with 48 entries by initCells; position i holds the entry built with number i + 196.
     */
    com.mirafen.util.NodeList2 primary;
    /**
     * Filled with 24 entries by initCells at numbers 0 to 23; addSecondary can append more past
     * that.
     */
    com.mirafen.util.NodeList2 secondary;
    /**
     * Shared by every registry in the process; forSheet casts whatever it returns for a context to
     * CellRegistry.
     */
    private static com.mirafen.util.CachedValue cache = new ShapeFactory();
    /**
     * The context every entry is built with.
     */
    com.mirafen.util.ThreadContext context;

    private CellRegistry(com.mirafen.util.ThreadContext context) {
        super();
        this.context = context;
        this.initCells();
    }

    /**
     * Parallel to primaryKeys: initCells pairs primaryIds[i] with primaryKeys[i] for i from 0 to
     * 47, so both tables must keep the same order and hold at least 48 items.
     */
    private static int[] primaryIds={1073741824, 1073741830, 1073741836, 1073741842, 1073741848, 1073741854, 1073741860, 1073741866, 1073741825, 1073741831, 1073741837, 1073741843, 1073741849, 1073741855, 1073741861, 1073741867, 1073741826, 1073741832, 1073741838, 1073741844, 1073741850, 1073741856, 1073741862, 1073741868, 1073741827, 1073741833, 1073741839, 1073741845, 1073741851, 1073741857, 1073741863, 1073741869, 1073741828, 1073741834, 1073741840, 1073741846, 1073741852, 1073741858, 1073741864, 1073741870, 1073741829, 1073741835, 1073741841, 1073741847, 1073741853, 1073741859, 1073741865, 1073741871};
    private static com.mirafen.util.Guid[] primaryKeys={new com.mirafen.util.Guid(1575961316, 45602, 33507, 73, 60, 57, 107, 2, 187, 223, 95), new com.mirafen.util.Guid(-1574573966, 58699, 7504, 41, 115, 112, 58, 34, 28, 77, 195), new com.mirafen.util.Guid(1873618396, 35240, 64335, 193, 121, 173, 253, 121, 158, 64, 180), new com.mirafen.util.Guid(-1643384668, 12745, 43654, 61, 60, 42, 182, 73, 216, 156, 85), new com.mirafen.util.Guid(-45128924, 19793, 15994, 31, 146, 14, 240, 58, 173, 207, 140), new com.mirafen.util.Guid(1860412000, 38653, 52344, 24, 214, 188, 102, 8, 151, 97, 235), new com.mirafen.util.Guid(-1087253015, 4074, 9888, 83, 157, 159, 207, 240, 201, 21, 219), new com.mirafen.util.Guid(-1118529412, 15895, 59552, 243, 248, 253, 204, 127, 140, 186, 230), new com.mirafen.util.Guid(-59231335, 29729, 50006, 36, 206, 1, 160, 142, 100, 236, 187), new com.mirafen.util.Guid(1550306983, 20435, 31216, 10, 157, 180, 173, 247, 69, 107, 145), new com.mirafen.util.Guid(1598241190, 31081, 40194, 117, 235, 19, 209, 21, 85, 255, 238), new com.mirafen.util.Guid(241894294, 54929, 14167, 132, 123, 212, 121, 51, 229, 84, 127), new com.mirafen.util.Guid(-308653064, 63728, 30124, 137, 30, 237, 159, 163, 78, 92, 214), new com.mirafen.util.Guid(329339845, 47948, 269, 177, 177, 162, 238, 25, 69, 193, 181), new com.mirafen.util.Guid(213184937, 59328, 7038, 49, 62, 117, 80, 212, 193, 189, 44), new com.mirafen.util.Guid(-529304895, 30437, 53698, 252, 151, 42, 150, 9, 34, 219, 154), new com.mirafen.util.Guid(352806404, 13388, 49682, 179, 64, 49, 209, 242, 228, 129, 0), new com.mirafen.util.Guid(-1308444949, 59951, 26473, 138, 126, 170, 104, 81, 152, 183, 89), new com.mirafen.util.Guid(1568229422, 8126, 38239, 123, 96, 142, 64, 164, 237, 214, 85), new com.mirafen.util.Guid(-395792884, 51999, 63806, 200, 193, 34, 186, 102, 91, 103, 210), new com.mirafen.util.Guid(1707183715, 26201, 18472, 73, 33, 27, 62, 173, 161, 101, 64), new com.mirafen.util.Guid(746660491, 23066, 40539, 249, 159, 3, 200, 68, 113, 48, 139), new com.mirafen.util.Guid(160212546, 59264, 41100, 184, 157, 151, 75, 232, 94, 92, 221), new com.mirafen.util.Guid(-296910625, 9255, 11513, 127, 44, 241, 210, 204, 71, 140, 140), new com.mirafen.util.Guid(2011608209, 34322, 48407, 113, 214, 49, 14, 23, 118, 208, 38), new com.mirafen.util.Guid(1182814584, 28670, 59874, 215, 226, 245, 74, 108, 47, 238, 73), new com.mirafen.util.Guid(1666165301, 32239, 46510, 209, 131, 199, 37, 144, 52, 229, 1), new com.mirafen.util.Guid(1841335791, 32830, 61279, 155, 236, 224, 122, 54, 59, 43, 220), new com.mirafen.util.Guid(312528153, 61406, 5084, 129, 14, 78, 240, 12, 26, 24, 183), new com.mirafen.util.Guid(-1597820123, 21190, 38651, 72, 77, 146, 59, 232, 227, 34, 134), new com.mirafen.util.Guid(819810523, 50469, 12472, 234, 183, 162, 195, 111, 149, 39, 37), new com.mirafen.util.Guid(1250642660, 21572, 9921, 43, 62, 241, 160, 76, 128, 66, 235), new com.mirafen.util.Guid(-572387619, 49119, 40415, 88, 111, 241, 231, 242, 14, 185, 152), new com.mirafen.util.Guid(204394039, 36713, 48850, 197, 223, 63, 251, 79, 107, 205, 185), new com.mirafen.util.Guid(1640852348, 58432, 63055, 43, 6, 239, 56, 248, 197, 107, 148), new com.mirafen.util.Guid(-1562560886, 40964, 54529, 240, 72, 115, 212, 160, 208, 23, 163), new com.mirafen.util.Guid(-1650745, 24392, 42230, 19, 146, 197, 253, 8, 45, 238, 110), new com.mirafen.util.Guid(-722205251, 43921, 24054, 6, 62, 194, 212, 209, 93, 70, 1), new com.mirafen.util.Guid(266726868, 62702, 23342, 93, 45, 32, 61, 170, 39, 165, 62), new com.mirafen.util.Guid(-1257713076, 25012, 23996, 48, 135, 151, 124, 165, 209, 231, 114), new com.mirafen.util.Guid(311473663, 41265, 38162, 27, 235, 218, 1, 225, 164, 117, 38), new com.mirafen.util.Guid(-1447824953, 59422, 41489, 186, 145, 43, 221, 7, 184, 46, 170), new com.mirafen.util.Guid(843432996, 63492, 26291, 89, 95, 44, 228, 73, 150, 33, 41), new com.mirafen.util.Guid(717434189, 7156, 25532, 155, 104, 231, 72, 195, 72, 159, 226), new com.mirafen.util.Guid(-1116374583, 65408, 18715, 152, 211, 152, 113, 148, 16, 204, 1), new com.mirafen.util.Guid(-1848109196, 1590, 56260, 74, 198, 34, 43, 122, 99, 97, 190), new com.mirafen.util.Guid(1488479794, 12871, 4601, 46, 78, 229, 230, 176, 191, 169, 255), new com.mirafen.util.Guid(264072509, 26450, 56543, 57, 5, 146, 253, 119, 74, 117, 179)};
    /**
     * Parallel to secondaryKeys in the same way, read for i from 0 to 23.
     */
    private static int[] secondaryIds={1073741891, 1073741892, 1073741893, 1073741894, 1073741895, 1073741896, 1073741897, 1073741898, 1073741883, 1073741884, 1073741887, 1073741888, 1073741889, 1073741890, 1073741899, 1073741900, 1073741901, 1073741902, 1073741885, 1073741886, 1073741879, 1073741880, 1073741881, 1073741882};
    private static com.mirafen.util.Guid[] secondaryKeys={new com.mirafen.util.Guid(-986833859, 48585, 43000, 240, 94, 65, 192, 54, 78, 39, 217), new com.mirafen.util.Guid(-777016090, 61497, 7988, 21, 33, 174, 192, 1, 248, 217, 102), new com.mirafen.util.Guid(-34250930, 49292, 60042, 96, 156, 222, 60, 241, 42, 224, 56), new com.mirafen.util.Guid(-1745929755, 26191, 30753, 249, 127, 139, 130, 34, 233, 187, 1), new com.mirafen.util.Guid(1321392410, 17786, 4411, 217, 129, 58, 104, 151, 169, 235, 204), new com.mirafen.util.Guid(387203280, 22157, 50973, 116, 61, 32, 204, 134, 208, 132, 176), new com.mirafen.util.Guid(1877744063, 47207, 26136, 176, 77, 81, 223, 29, 214, 26, 60), new com.mirafen.util.Guid(1348379443, 48127, 24113, 245, 21, 175, 59, 127, 151, 75, 95), new com.mirafen.util.Guid(-349365159, 40978, 28245, 109, 153, 43, 200, 12, 217, 114, 147), new com.mirafen.util.Guid(-220506563, 27225, 19692, 230, 206, 35, 61, 47, 156, 125, 62), new com.mirafen.util.Guid(-551170859, 53464, 6930, 21, 94, 139, 113, 252, 97, 121, 220), new com.mirafen.util.Guid(1616179486, 53208, 57532, 94, 73, 190, 41, 127, 81, 3, 75), new com.mirafen.util.Guid(-926732011, 18485, 16290, 140, 213, 72, 84, 245, 226, 61, 149), new com.mirafen.util.Guid(402242934, 43297, 52662, 13, 41, 78, 176, 192, 250, 243, 246), new com.mirafen.util.Guid(308381430, 34238, 18811, 151, 37, 7, 110, 245, 137, 16, 131), new com.mirafen.util.Guid(2106785153, 3656, 56375, 57, 226, 36, 150, 167, 7, 134, 19), new com.mirafen.util.Guid(159666045, 41418, 25411, 242, 34, 117, 60, 138, 110, 209, 8), new com.mirafen.util.Guid(2013937533, 12709, 11096, 155, 38, 92, 37, 42, 144, 205, 146), new com.mirafen.util.Guid(1779180445, 64258, 5965, 122, 102, 13, 88, 139, 25, 250, 239), new com.mirafen.util.Guid(1251508164, 4428, 62137, 199, 171, 120, 63, 158, 159, 204, 127), new com.mirafen.util.Guid(-1545834085, 57377, 44522, 26, 104, 61, 59, 22, 154, 244, 173), new com.mirafen.util.Guid(1584293674, 62157, 39165, 32, 108, 65, 84, 76, 25, 39, 2), new com.mirafen.util.Guid(-1337550403, 17798, 44845, 81, 218, 155, 98, 245, 62, 135, 34), new com.mirafen.util.Guid(-78713192, 42767, 56754, 97, 82, 173, 65, 128, 32, 199, 71)};

    private void initCells() {
        // Matches the loop bound over primaryIds and primaryKeys; raising it without lengthening
        // both tables throws ArrayIndexOutOfBoundsException.
        int primaryCount = 48;
        this.primary = new com.mirafen.util.NodeList2();
        // Sized before the set calls so positions 0 to 47 can be written in order.
        this.primary.ensureSize(primaryCount);

        for(int i = 0; i < primaryCount; ++i) {
            // The last argument offsets the position by 196, so position 0 gets 196 and position
            // 47 gets 243, exactly the range isPrimaryIndex accepts.
            this.primary.set(i, new ChecksummedEntry(this.context,  primaryIds[i], primaryKeys[i], i + 196));
        }

        int secondaryCount = 24;
        this.secondary = new com.mirafen.util.NodeList2();
        this.secondary.ensureSize(secondaryCount);

        int i;
        for(i = 0; i < secondaryCount; ++i) {
            // Secondary numbers equal their positions, 0 to 23, exactly the range isSecondaryIndex
            // accepts.
            this.secondary.set(i, new ChecksummedEntry(this.context,  secondaryIds[i], secondaryKeys[i], 0 + i));
        }

    }

    /**
     * Looks up the registry for the context in the shared cache rather than constructing one.
     */
    public static final CellRegistry forSheet(com.mirafen.util.ThreadContext sheet) {
        return (CellRegistry) cache.get(sheet);
    }

    /**
     * Appends after the 24 built-in entries; getSecondary reaches the new entry by position, but
     * getCell only accepts 0 to 23.
     */
    public final void addSecondary(ChecksummedEntry cell) {
        this.secondary.addItem(cell);
    }

    public final ChecksummedEntry findCell(com.mirafen.util.Guid id) {
        int i;
        ChecksummedEntry cell;
        // Primary is searched first, so a Guid present in both lists resolves to the primary
        // entry; within a list the first match wins.
        for(i = 0; i < this.primary.getSize(); ++i) {
            cell = (ChecksummedEntry) this.primary.get2(i);
            if (cell.owner.equalsGuid(id)) {
                return cell;
            }
        }

        for(i = 0; i < this.secondary.getSize(); ++i) {
            cell = (ChecksummedEntry) this.secondary.get2(i);
            if (cell.owner.equalsGuid(id)) {
                return cell;
            }
        }

        // Null when no entry in either list matches, so callers must check the result.
        return null;
    }

    public final ChecksummedEntry getSecondary(int index) {
        return (ChecksummedEntry) this.secondary.get2(index);
    }

    public final ChecksummedEntry getPrimary(int index) {
        return (ChecksummedEntry) this.primary.get2(index);
    }

    public final ChecksummedEntry getCell(int index) {
        // Examples: 5 returns secondary position 5, 200 returns primary position 4 (200 - 196),
        // and 100 or 24 fall in neither range and return null.
        if (this.isSecondaryIndex(index)) {
            return this.getSecondary(index);
        } else {
            return this.isPrimaryIndex(index) ? this.getPrimary(index - 196) : null;
        }
    }

    /**
     * Returns a zero-based position in primary, not the 196-based number, so a match at position 4
     * gives 4, which getPrimary accepts but getCell would not; secondary is never searched, and no
     * match gives -1.
     */
    public final int indexOf(com.mirafen.util.Guid id) {
        for(int i = 0; i < this.primary.getSize(); ++i) {
            if (((ChecksummedEntry) this.primary.get2(i)).owner.equalsGuid(id)) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Inclusive bounds covering the 48 primary numbers.
     */
    private boolean isPrimaryIndex(int index) {
        return index >= 196 && index <= 243;
    }

    /**
     * Inclusive bounds covering the 24 built-in secondary numbers.
     */
    private boolean isSecondaryIndex(int index) {
        return index >= 0 && index <= 23;
    }

    // Lets ShapeFactory reach the private constructor.
    CellRegistry(com.mirafen.util.ThreadContext context, ShapeFactory factory) {
        // Delegates to the private constructor, which stores the context and fills both lists.
        this(context);
    }
}
