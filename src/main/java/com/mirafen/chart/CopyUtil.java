/*
 * Gathers static helpers for chart settings: range checks on raw values, per-kind angle bounds,
 * lookups in constant tables indexed modulo their length, and copying of nodes and handles into a
 * copy scope. The angle helpers call each other: clampAngle takes its bounds from getMinBound,
 * which defers to getLimit for kind 4, and normalizeAngle uses getLimit directly. getDefaultValue
 * and getValueFor both read DEFAULT_TABLE through lookupValue.
 */
package com.mirafen.chart;

import math.MathUtil;

public class CopyUtil {
    /**
     * Read by mapKind modulo its 9 entries; for example, index 10 gives 10 % 9 = 1 and so entry 1,
     * the value 1.
     */
    private static final byte[] ORDER_TABLE = new byte[]{2, 1, 3, 4, 5, 8, 9, 6, 7};
    /**
     * Read by lookupValue when its flag is false, modulo its 56 entries.
     */
    private static final byte[] LIMIT_TABLE = new byte[]{
            24, 25, 26, 27, 28, 29, 30, 31, 32, 33,
            34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44,
            45, 46, 47, 48, 49, 50, 51, 52, 53, 54, 55,
            56, 57, 58, 59, 60, 61, 62, 63, 8, 9, 10,
            11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21,
            22, 23};
    /**
     * Read by lookupValue when its flag is true, modulo its 55 entries, so index 56 wraps to entry
     * 1, the value 33.
     */
    private static final byte[] DEFAULT_TABLE = new byte[]{
            32, 33, 34, 35, 36, 37, 38, 39, 40, 41,
            42, 43, 44, 45, 46, 47, 48, 49, 50, 51,
            52, 53, 54, 55, 56, 57, 58, 59, 60, 61,
            62, 63, 9, 10, 11, 12, 13, 14, 15, 16,
            17, 18, 19, 20, 21, 22, 23, 24, 25, 26,
            27, 28, 29, 30, 31};
    private static final short[] AXIS_ORDER = new short[]{8, 1, 2, 7, 3, 6, 5, 4};

    public static final boolean isValidKind(short kind) {
        return kind >= 0 && kind <= 10;
    }

    public static final boolean isValidStyleMask(int value) {
        // 268435455 is 2^28 - 1, so any non-negative value that fits in 28 bits passes.
        return value >= 0 && value <= 268435455;
    }

    public static final boolean isValidWeight(short kind) {
        return kind >= 1 && kind <= 5;
    }

    public static final boolean isValidAlignment(short kind) {
        return kind >= 0 && kind <= 3;
    }

    public static final boolean isValidPattern(short kind) {
        // 7 is excluded from the range 0 to 9.
        return kind >= 0 && kind <= 9 && kind != 7;
    }

    public static final boolean isValidOffset(int value) {
        return value >= -100 && value <= 100;
    }

    public static final boolean isValidIndex(int value) {
        return value >= 0 && value <= 31;
    }

    public static final boolean isValidId(int value) {
        // Besides 0 to Short.MAX_VALUE, -1 is also accepted.
        return value >= -1 && value <= Short.MAX_VALUE;
    }

    public static final int clampAngle(int value, short kind) {
        // The bounds are -90 and 90, except 0 and 44 for kind 4 and 10 and 80 for kind 6.
        return MathUtil.clampInt(CopyUtil.getMinBound(true, kind), value, CopyUtil.getMinBound(false, kind));
    }

    public static final boolean isValidDuration(int value) {
        return value >= 0 && value <= 1440;
    }

    public static final boolean isValidDurationMin(int value) {
        return value >= 40 && value <= 1440;
    }

    public static final int normalizeAngle(int value, short kind, boolean flag) {
        int lower = CopyUtil.getLimit(true, kind, flag);
        int upper = CopyUtil.getLimit(false, kind, flag);
        // When lower exceeds upper, the range wraps through 0. For the default kind with flag
        // false (315 and 44), a value from 0 to 180 such as 30 is bounded by 0 and 44, and any
        // other value such as 300 by 315 and 360.
        int result = lower > upper ? (value >= 0 && value <= 180 ? MathUtil.clampInt(0, value, upper) : MathUtil.clampInt(lower, value, 360)) : MathUtil.clampInt(lower, value, upper);
        return result;
    }

    public static final boolean isValidHour(short kind) {
        return kind >= 0 && kind <= 23;
    }

    public static final boolean isValidPercent(int value) {
        return value >= 0 && value <= 99;
    }

    public static final boolean isValidElevation(int value) {
        return value >= -90 && value <= 92;
    }

    public static final boolean isValidOrientation(short kind) {
        return kind == 0 || kind == 1 || kind == 2 || kind == 3;
    }

    public static final boolean isValidScale(int value) {
        return value >= 1 && value <= 100;
    }

    public static final int getMinBound(boolean low, short kind) {
        switch (kind) {
            case 4: {
                // Kind 4 has the same bounds as getLimit gives it: 0 and 44.
                return CopyUtil.getLimit(low, kind, false);
            }
            case 6: {
                return low ? 10 : 80;
            }
        }
        return low ? -90 : 90;
    }

    public static final int getLimit(boolean low, short kind, boolean flag) {
        switch (kind) {
            case 4: {
                return low ? 0 : 44;
            }
            case 6: {
                return low ? 0 : 360;
            }
        }
        // The flag matters only for kinds other than 4 and 6; when set, it gives the full 0 to 360
        // range instead of the wrapped 315 to 44.
        if (flag) {
            return low ? 0 : 360;
        }
        return low ? 315 : 44;
    }

    public static final int getDefaultValue(int value) {
        // The kind comes from mapKind, so value 4 maps to ORDER_TABLE[4] = 5 and yields -1, while
        // value 0 maps to kind 2 and yields DEFAULT_TABLE[0] = 32.
        switch (CopyUtil.mapKind(value)) {
            case 4: 
            case 5: 
            case 9: {
                return -1;
            }
        }
        return CopyUtil.lookupValue(value, true);
    }

    public static final int getValueFor(int value) {
        // Same lookup as getDefaultValue, without the -1 cases.
        return CopyUtil.lookupValue(value, true);
    }

    public static final int getDefaultLimit() {
        return 100;
    }

    public static final short mapKind(int index) {
        return CopyUtil.ORDER_TABLE[index % CopyUtil.ORDER_TABLE.length];
    }

    public static final int lookupValue(int index, boolean flag) {
        byte[] table = flag ? DEFAULT_TABLE : LIMIT_TABLE;
        // The index must not be negative, because Java's % keeps the sign and a negative remainder
        // is not a valid array index.
        return table[index % table.length];
    }

    public static final double sanitize(double value) {
        // Only infinities become 0.0; NaN is returned as it is.
        if (Double.isInfinite(value)) {
            value = 0.0;
        }
        return value;
    }

    public static final double initialExtreme(boolean positive) {
        return positive ? Double.POSITIVE_INFINITY : Double.NEGATIVE_INFINITY;
    }

    /**
     * The copy of an owned part for the scope; null stays null.
     */
    public static final com.mirafen.util.TransientNode copyOf(com.mirafen.util.Copyable node, com.mirafen.util.Scope scope) {
        // A non-null node must be a TransientNode, or the cast throws.
        return node == null ? null : ((com.mirafen.util.TransientNode) node).cloneFor(scope);
    }

    /**
     * A shared object's counterpart in the scope, or the object itself when the scope holds none;
     * null stays null.
     */
    public static final com.mirafen.util.Handle copyHandle(com.mirafen.util.Handle handle, com.mirafen.util.Scope scope) {
        // A non-null handle must be a Container2, or the cast throws.
        return handle == null ? null : ((com.mirafen.util.Container2) handle).wrapFor(scope);
    }

    /**
     * A series can be moved into one of the chart's first four groups (Series.setFormatIndex adds
     * the groups it needs).
     */
    public static final boolean isValidFormatIndex(int value) {
        return value >= 0 && value <= 3;
    }

    /**
     * The legend placements of ChartFormat: bottom (0), corner, top, right and left (4).
     */
    public static final boolean isValidPosition(short kind) {
        return kind >= ChartFormat.eLegendPlacementBottom && kind <= ChartFormat.eLegendPlacementLeft;
    }

    /**
     * The selection states an anchor position keeps (see AnchorPosition.readFrom): 5 to 12, 19 and
     * 22.
     */
    public static final boolean isAnchorState(short state) {
        return state >= 5 && state <= 12 || state == 19 || state == 22;
    }

    /**
     * Whether a chart of the type can be drawn in 3-D: the types the 3-D bar and pie plots
     * (BarChartRenderer, PieChartPlot) take.
     */
    public static final boolean isSupported(short type) {
        return type == 0 || type == 1 || type == 2 || type == 3 || type == 4 || type == 6 || type == 13;
    }
}
